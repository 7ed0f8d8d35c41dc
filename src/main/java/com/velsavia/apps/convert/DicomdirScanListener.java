/*
 * Hands every press of the DICOMDIR button to the frame's scanDicomdir and ignores the event
 * itself.
 */
package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener of the Image Converter's DICOMDIR button: it scans a DICOMDIR for images.
 */
final class DicomdirScanListener implements ActionListener
{
	final ImageConverterFrame frame;

	DicomdirScanListener(ImageConverterFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.frame.scanDicomdir();
	}
}
