package com.velsavia.apps.mask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An {@link java.awt.event.ActionListener} for disabling the background field when the user chooses binary output.
 */
class DisableOnSelectListener implements ActionListener
{
	final MaskingFrame dialog;

	/**
	 * Constructor.
	 *
	 * @param dialog the MaskingFrame.
	 */
	DisableOnSelectListener(final MaskingFrame dialog)
	{
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The label and field are enabled only while binary output is unticked, so a background
		// value can be entered only for non-binary output.
		this.dialog.backgroundLabel.setEnabled(!this.dialog.binaryOutputCheckBox.isSelected());
		this.dialog.backgroundField.setEnabled(!this.dialog.binaryOutputCheckBox.isSelected());
	}

} // class DisableOnSelectListener
