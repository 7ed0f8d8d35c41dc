/*
 * A cancellable, indeterminate progress window that a worker thread may create, update and close.
 * Every Swing change goes to the event dispatch thread through runOnEDT, while the volatile
 * cancelled flag lets the worker poll isCanceled() from its own thread. Off the event thread the
 * dialog is built later, but a following close() is queued behind the build, so it still finds and
 * disposes the window.
 */
package com.velsavia.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small window that shows that a job of unknown length is in progress, with a button to cancel it.
 * It may be created and used from any thread. Without a parent component, or without a display, nothing is
 * shown, and it can only be closed.
 */
public class IndeterminateProgressMonitor
{
	/** Set when the user presses Cancel. */
	private volatile boolean cancelled = false;

	/** The window, or null when nothing is shown. */
	private JDialog dialog = null;

	/** The message shown above the progress bar. */
	private final JLabel messageLabel;

	/**
	 * Creates and shows the monitor.
	 *
	 * @param parent  the component over which the monitor is shown, or null.
	 * @param message the message describing the job.
	 * @param title   the title of the window.
	 */
	public IndeterminateProgressMonitor(final Component parent, final String message, final String title)
	{
		// The label is made here, outside the queued task, so setMessage works even when no window
		// is shown.
		this.messageLabel = new JLabel(message);
		// Returning early leaves dialog null, so close() does nothing and isCanceled() stays
		// false.
		if (parent == null || GraphicsEnvironment.isHeadless())
			return;
		runOnEDT(new Runnable()
		{
			@Override
			public void run()
			{
				JProgressBar bar = new JProgressBar();
				bar.setIndeterminate(true);
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(e -> {
					IndeterminateProgressMonitor.this.cancelled = true;
					IndeterminateProgressMonitor.this.close();
				});
				JPanel panel = new JPanel(new BorderLayout(5, 5));
				panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				panel.add(IndeterminateProgressMonitor.this.messageLabel, BorderLayout.NORTH);
				panel.add(bar, BorderLayout.CENTER);
				panel.add(cancelButton, BorderLayout.EAST);
				// The owner is the parent itself if it is a window, otherwise the window holding
				// it, which is null if the parent is not yet in one.
				JDialog d = new JDialog(parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent), title);
				// The close box is ignored, so the window ends only through Cancel or close().
				d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				d.setContentPane(panel);
				d.pack();
				d.setLocationRelativeTo(parent);
				d.setVisible(true);
				IndeterminateProgressMonitor.this.dialog = d;
			}
		});
	}

	/**
	 * Tells whether the user has pressed Cancel.
	 *
	 * @return true if the job was cancelled.
	 */
	public boolean isCanceled()
	{
		return this.cancelled;
	}

	/**
	 * Changes the message describing the job.
	 *
	 * @param message the new message.
	 */
	public void setMessage(final String message)
	{
		runOnEDT(() -> this.messageLabel.setText(message));
	}

	/**
	 * Closes the monitor's window.
	 */
	public void close()
	{
		runOnEDT(() -> {
			if (this.dialog != null)
			{
				this.dialog.dispose();
				this.dialog = null;
			}
		});
	}

	private static void runOnEDT(Runnable runnable)
	{
		// On the event thread the task runs at once, so the change has taken effect when the call
		// returns.
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}
}
