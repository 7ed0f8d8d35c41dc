/*
 * Runs a program's job on a SwingWorker thread and keeps the user informed. Subclasses call
 * setAction to open a progress monitor for each stage. They call checkCancelled often, to post
 * notes and progress and to stop by exception once the user cancels. Messages reach the starting
 * component through the event queue when it is a MessageShower. Without a component, no monitor is
 * made and errors go to standard error. done closes whatever monitors are still open.
 */
package com.velsavia.util;

import com.velsavia.platform.ExitStatus;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * A background job of a program, that reports its progress and status to the component that started it,
 * and that the user can cancel. Its result is the job's {@link ExitStatus}.
 * Without a component (on the command line) nothing is shown, and errors are written to standard error.
 */
public abstract class MonitorWorker extends SwingWorker<ExitStatus, Void>
{
	/**
	 * The component that started the job, or null.
	 */
	private final Component component;

	/**
	 * The name of the program doing the job.
	 */
	private final String progName;

	/**
	 * The message of the error that stopped the job, or null.
	 */
	public String errorMessage = null;

	/**
	 * The monitor of the current action's progress, or null.
	 */
	public ProgressMonitor monitor = null;

	/**
	 * The monitor of an action of unknown length, or null.
	 */
	public IndeterminateProgressMonitor indeterminateMonitor = null;

	/**
	 * Creates a worker.
	 *
	 * @param component the component that started the job, to which progress is reported, or null.
	 * @param progName  the name of the program doing the job.
	 */
	public MonitorWorker(final Component component, final String progName)
	{
		// A null component marks a command-line run, and the later methods check it before
		// touching the screen.
		this.component = component;
		this.progName = progName;
	}

	/**
	 * Gets the name of the program doing the job.
	 *
	 * @return the program name.
	 */
	public String getProgName()
	{
		return this.progName;
	}

	/**
	 * Gets the component that started the job.
	 *
	 * @return the component, or null.
	 */
	public Component getComponent()
	{
		return this.component;
	}

	/**
	 * Shows a status message in the component that started the job, if it shows messages.
	 *
	 * @param message the status message.
	 */
	public void showStatus(final String message)
	{
		// The job runs off the event thread, so the message is queued with invokeLater rather than
		// shown here. A component that is not a MessageShower gets no status at all.
		if (this.component instanceof MessageShower)
			SwingUtilities.invokeLater(() -> ((MessageShower)this.component).showStatus(message));
	}

	/**
	 * Shows an error message in the component that started the job, or writes it to standard error.
	 *
	 * @param message the error message.
	 */
	public void showError(final String message)
	{
		// On the command line the error reads like "prog: ERROR: file not found.", with the
		// program name first and a full stop added.
		if (this.component instanceof MessageShower)
			SwingUtilities.invokeLater(() -> ((MessageShower)this.component).showError(message));
		else
			System.err.println(this.progName + ": ERROR: " + message + ".");
	}

	/**
	 * Starts a new action whose progress runs from <code>min</code> to <code>max</code>, shown in a progress
	 * monitor over the component that started the job.
	 *
	 * @param action the description of the action.
	 * @param min    the progress at the start.
	 * @param max    the progress at the end.
	 */
	public void setAction(final String action, final int min, final int max)
	{
		// Only one progress monitor is open at a time. The previous action's monitor is closed,
		// and the field is cleared, so a run without a screen or component keeps no stale monitor.
		if (this.monitor != null)
			this.monitor.close();
		this.monitor = null;
		// A ProgressMonitor needs a display and a parent, so none is made when headless or without
		// a component. The action text still goes to the status line.
		if (this.component != null && !GraphicsEnvironment.isHeadless())
			this.monitor = new ProgressMonitor(this.component, this.progName, action, min, max);
		this.showStatus(action);
	}

	/**
	 * Checks whether the job has been cancelled, by a call to <code>cancel</code> or from a progress monitor.
	 *
	 * @throws CancelledException if the job has been cancelled.
	 */
	public void checkCancelled() throws CancelledException
	{
		// Cancellation has three sources: cancel called on the worker, the Cancel button of the
		// current monitor, and that of the indeterminate monitor. Any one of them throws, which
		// unwinds the job to wherever CancelledException is caught.
		if (this.isCancelled()
			|| (this.monitor != null && this.monitor.isCanceled())
			|| (this.indeterminateMonitor != null && this.indeterminateMonitor.isCanceled()))
			throw new CancelledException("cancelled");
	}

	/**
	 * Checks whether the job has been cancelled, and shows what it is doing.
	 *
	 * @param note what the job is doing.
	 * @throws CancelledException if the job has been cancelled.
	 */
	public void checkCancelled(final String note) throws CancelledException
	{
		// The cancel check comes before any display update, so a cancelled job posts no note for
		// work it will not do.
		this.checkCancelled();
		if (this.monitor != null)
			this.monitor.setNote(note);
		if (this.indeterminateMonitor != null)
			this.indeterminateMonitor.setMessage(note);
		this.showStatus(note);
	}

	/**
	 * Checks whether the job has been cancelled, and shows its progress in the current action.
	 *
	 * @param progress the progress, between the action's limits.
	 * @throws CancelledException if the job has been cancelled.
	 */
	public void checkCancelled(final int progress) throws CancelledException
	{
		this.checkCancelled();
		if (this.monitor != null)
			this.monitor.setProgress(progress);
	}

	/**
	 * Checks whether the job has been cancelled, and shows what it is doing and its progress.
	 *
	 * @param note     what the job is doing.
	 * @param progress the progress, between the action's limits.
	 * @throws CancelledException if the job has been cancelled.
	 */
	public void checkCancelled(final String note, final int progress) throws CancelledException
	{
		// The progress is in the units of the min and max last passed to setAction.
		this.checkCancelled(note);
		if (this.monitor != null)
			this.monitor.setProgress(progress);
	}

	/**
	 * Closes the progress monitors when the job is done.
	 */
	@Override
	public void done()
	{
		// SwingWorker calls done on the event thread after the job ends, whether it finished,
		// threw or was cancelled, so the monitors always close. The fields are cleared so that a
		// later checkCancelled reads no closed monitor.
		if (this.monitor != null)
			this.monitor.close();
		this.monitor = null;
		if (this.indeterminateMonitor != null)
			this.indeterminateMonitor.close();
		this.indeterminateMonitor = null;
	}
}
