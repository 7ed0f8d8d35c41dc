/*
 * Runs a single VolumeInterpolator.interpolate call on its own thread. A caller can start two of
 * these, for example one for an image and one for its mask, and have both sets of values filled in
 * at once.
 */
package com.velsavia.apps.register;

import com.velsavia.image.VolumeInterpolator;

/**
 * A thread that interpolates a volume at a set of points, so that the image and its mask can be interpolated at
 * the same time.
 */
class InterpolationThread extends Thread
{
	/** The interpolator. */
	private final VolumeInterpolator interpolator;

	/** The points (x, y, z in mm) at which to interpolate. */
	private final float[] points;

	/** The interpolated values, one for each point. */
	private final float[] values;

	/**
	 * Constructor.
	 *
	 * @param interpolator the interpolator.
	 * @param points       the points (x, y, z in mm) at which to interpolate.
	 * @param values       receives the interpolated values.
	 */
	InterpolationThread(final VolumeInterpolator interpolator, final float[] points, final float[] values)
	{
		this.interpolator = interpolator;
		this.points = points;
		this.values = values;
	}

	@Override
	public void run()
	{
		// The values array is written on this thread, so the caller must wait for the thread to
		// end, as with join(), before reading any of it.
		this.interpolator.interpolate(this.points, this.values);
	}
}
