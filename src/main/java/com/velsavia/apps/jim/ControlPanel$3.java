package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

class ControlPanel$3 implements ActionListener {
	final ControlPanel panel;

	ControlPanel$3(ControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only selecting the toggle refreshes the image state; deselecting changes just the status
		// message.
		if (((JToggleButton) (e.getSource())).isSelected()) {
			((MainDisplayFrame) panel.displayFrame).refreshImageState();
			panel.displayFrame.showStatus("zoom and scroll are auto-linked between slices");
		} else {
			panel.displayFrame.showStatus("zoom and scroll are set for slices individually");
		}
	}
}
