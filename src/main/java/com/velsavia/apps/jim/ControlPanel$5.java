package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanel$5 implements ActionListener {
	final ControlPanel panel;

	ControlPanel$5(ControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// On select, contrast is linked at once if the image is linkable. The auto-link status
		// shows even when there is no image or it is not linkable.
		if (((AutoLinkContrastToggleButton) (e.getSource())).isSelected()) {
			ViewableImage currentImage = panel.displayFrame.getCurrentImage();
			if (currentImage != null && currentImage.isLinkable()) {
				panel.displayFrame.showStatus("please wait ...");
				try {
					panel.displayFrame.busyCursors();
					panel.contrastAdjuster.setEnabled(true);
					panel.displayFrame.linkContrast(true);
				} finally {
					panel.displayFrame.readyCursors();
				}
			}
			panel.displayFrame.showStatus("contrast is auto-linked between slices");
		} else {
			panel.displayFrame.showStatus("contrast is set for slices individually");
		}
	}
}
