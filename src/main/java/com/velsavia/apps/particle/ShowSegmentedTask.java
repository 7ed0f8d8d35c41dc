/*
 * Runs on the event thread to repaint the viewer panel held by a particle worker, so the slices
 * being segmented can be shown while the work goes on.
 */
package com.velsavia.apps.particle;

/**
 * Redraws the viewer of a particle analysis on the event thread, to show the slices being segmented.
 */
class ShowSegmentedTask implements Runnable
{
	private final ParticleWorker worker;

	/**
	 * Creates the task.
	 *
	 * @param worker the particle analysis.
	 */
	ShowSegmentedTask(final ParticleWorker worker)
	{
		this.worker = worker;
	}

	@Override
	public void run()
	{
		// The worker's panel may be null, for example with no viewer, and then nothing is redrawn.
		if (this.worker.panel != null)
			this.worker.panel.refreshView();
	}
}
