package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanel$7 implements ActionListener {
	final ControlPanel panel;

	ControlPanel$7(ControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ViewableImage image = panel.displayFrame.getCurrentImage();
		// Pages back by the image's paging increment. Nothing happens when there is no image.
		if (image != null)
			((MainDisplayFrame) panel.displayFrame).displaySliceLinked(-1 * image.getPagingIncrement());
	}
}
