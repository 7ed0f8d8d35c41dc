/*
 * Shows a modal dialog with one checkbox that sets the shared debug-logging flag when Done is
 * pressed. setDebugLogging keeps the static flag and Platform.setDebug in step, and isDebugLogging
 * reads the flag from any thread.
 */
package com.velsavia.dicom;

import com.velsavia.platform.Platform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A modal dialog that turns the logging of DICOM debugging messages on or off.
 */
public class DicomDebugDialog extends JDialog
{
	/** Set while debugging messages are logged. */
	private static volatile boolean debugLogging = false;

	/**
	 * Creates the dialog.
	 *
	 * @param parent the component over which the dialog is shown.
	 */
	public DicomDebugDialog(Component parent)
	{
		// A Window parent owns the dialog directly. Any other component lends its enclosing
		// window, and null leaves the dialog without an owner.
		super(parent instanceof Window ? (Window)parent : parent == null ? null : SwingUtilities.getWindowAncestor(parent),
			"DICOM debug logging", ModalityType.APPLICATION_MODAL);
		// The checkbox opens showing the current setting.
		JCheckBox box = new JCheckBox("Log DICOM debugging messages", debugLogging);
		JButton done = new JButton("Done");
		// The choice is applied only through Done. Closing the dialog any other way leaves the
		// setting unchanged.
		done.addActionListener(e -> {
			setDebugLogging(box.isSelected());
			this.dispose();
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(done);
		this.getContentPane().add(box, BorderLayout.CENTER);
		this.getContentPane().add(buttons, BorderLayout.SOUTH);
		this.pack();
		this.setLocationRelativeTo(parent);
	}

	/**
	 * Tells whether DICOM debugging messages are logged.
	 *
	 * @return true while debugging messages are logged.
	 */
	public static boolean isDebugLogging()
	{
		return debugLogging;
	}

	/**
	 * Turns the logging of DICOM debugging messages on or off.
	 *
	 * @param on true to log debugging messages.
	 */
	public static void setDebugLogging(boolean on)
	{
		debugLogging = on;
		Platform.setDebug(on);
	}
}
