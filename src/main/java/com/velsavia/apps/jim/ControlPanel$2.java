package com.velsavia.apps.jim;

import com.velsavia.image.ComplexMode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Reset action: widens both adjusters back to the image's full range for the frame's complex mode.
 */
class ControlPanel$2 implements ActionListener {
	final ControlPanel panel;

	ControlPanel$2(ControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ViewableImage currentImage = panel.displayFrame.getCurrentImage();
		if (currentImage != null) {
			// The current values are read first so the reset keeps them.
			double minVal = panel.contrastAdjuster.contrastMinAdj.getValue();
			double maxVal = panel.contrastAdjuster.contrastMaxAdj.getValue();
			ComplexMode pixelsMode = panel.displayFrame.complexMode;
			panel.contrastAdjuster.contrastMinAdj.reset(currentImage.getMinValue(pixelsMode), currentImage.getMaxValue(pixelsMode), minVal, currentImage.getPixelDataType());
			panel.contrastAdjuster.contrastMaxAdj.reset(currentImage.getMinValue(pixelsMode), currentImage.getMaxValue(pixelsMode), maxVal, currentImage.getPixelDataType());
		}
	}
}
