package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanel$4 implements ActionListener {
	final ControlPanel panel;

	ControlPanel$4(ControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ViewableImage currentImage = panel.displayFrame.getCurrentImage();
		// Does nothing for no image or a non-linkable image.
		if (currentImage != null && currentImage.isLinkable()) {
			panel.displayFrame.showStatus("please wait ...");
			try {
				// Cursors are restored in finally even if linkContrast throws; in that case the
				// final status message is skipped.
				panel.displayFrame.busyCursors();
				panel.contrastAdjuster.setEnabled(true);
				panel.displayFrame.linkContrast(true);
			} finally {
				panel.displayFrame.readyCursors();
			}
			panel.displayFrame.showStatus("all slices have same contrast");
		}
	}
}
