package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanel$6 implements ActionListener {
	final ControlPanel panel;

	ControlPanel$6(ControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ViewableImage image = panel.displayFrame.getCurrentImage();
		// Pages forward by the image's paging increment. Nothing happens when there is no image.
		if (image != null)
			((MainDisplayFrame) panel.displayFrame).displaySliceLinked(image.getPagingIncrement());
	}
}
