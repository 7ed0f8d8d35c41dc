/*
 * Defines what a window must offer for telling the user things: status and error messages, busy
 * and ready cursors, and the component that dialogs are placed over. Only the suppressible error
 * has a body, and it builds its dialog from getParentComponent, so implementers need not write it.
 */
package com.velsavia.util;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * Something that shows status and error messages to the user, and the parent component for its dialogs.
 */
public interface MessageShower
{
	/**
	 * Gets the parent component for dialogs such as option panes and file choosers.
	 *
	 * @return the parent component.
	 */
	Component getParentComponent();

	/**
	 * Shows a status message.
	 *
	 * @param message the status message.
	 */
	void showStatus(String message);

	/**
	 * Shows an error message.
	 *
	 * @param message the error message.
	 */
	void showError(String message);

	/**
	 * Shows an error message of several lines.
	 *
	 * @param messages the lines of the error message.
	 */
	void showError(String[] messages);

	/**
	 * Shows an error message with the option not to show such messages again.
	 *
	 * @param message the error message.
	 * @return true if the user asked not to see such messages again.
	 */
	default boolean showSuppressibleError(String message)
	{
		// The check box goes into the message array beside the text, so the option pane shows it
		// inside the dialog. The dialog is modal, so once showMessageDialog returns the user's
		// choice can be read from the box. The message gets "Error: " before it and a full stop
		// after it, so callers pass a bare phrase.
		Beep.boop();
		JCheckBox notAgain = new JCheckBox("Do not show this message again");
		JOptionPane.showMessageDialog(this.getParentComponent(), new Object[] {"Error: " + message + '.', notAgain},
			"Error!", JOptionPane.ERROR_MESSAGE);
		return notAgain.isSelected();
	}

	/**
	 * Sets the busy cursors.
	 */
	void busyCursors();

	/**
	 * Sets the ready cursors.
	 */
	void readyCursors();
}
