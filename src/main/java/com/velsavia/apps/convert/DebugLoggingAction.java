package com.velsavia.apps.convert;

import com.velsavia.dicom.DicomDebugDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action to be taken when the debugging button is pressed.
 *
 */
final class DebugLoggingAction implements ActionListener
{
	final ConverterWindow converter;

	/**
	 * Constructor.
	 *
	 * @param converter the ConverterWindow with which this action is associated.
	 */
	DebugLoggingAction(final ConverterWindow converter)
	{
		this.converter = converter;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		DicomDebugDialog dicomDebugDialog = new DicomDebugDialog(converter);
		dicomDebugDialog.setVisible(true);

		// The label is re-read from debugStatus() once setVisible returns, rather than being taken
		// from the dialog.
		converter.debugLabel.setText(converter.debugStatus());
		converter.showStatus("debug logging set");
	}
}
