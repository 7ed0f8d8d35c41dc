package com.velsavia.apps.jim;

import com.velsavia.image.PixelDataType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Expand action: narrows both adjusters' range to the current min..max values, keeping those
 * values as the new ends.
 */
class ControlPanel$1 implements ActionListener {
	final ControlPanel panel;

	ControlPanel$1(ControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ViewableImage currentImage = panel.displayFrame.getCurrentImage();
		if (currentImage != null) {
			double minVal = panel.contrastAdjuster.contrastMinAdj.getValue();
			double maxVal = panel.contrastAdjuster.contrastMaxAdj.getValue();
			// Equal or inverted values (for example min 100, max 100) would give an empty range,
			// so an error is shown and nothing changes.
			if (minVal >= maxVal) {
				panel.displayFrame.showError(new String[]{"cannot expand this contrast range.",
						"Minimum value must be less than than maximum value"});
			} else {
				PixelDataType dType = currentImage.getPixelDataType();
				panel.contrastAdjuster.contrastMinAdj.reset(minVal, maxVal, minVal, dType);
				panel.contrastAdjuster.contrastMaxAdj.reset(minVal, maxVal, maxVal, dType);
			}
		}
	}
}
