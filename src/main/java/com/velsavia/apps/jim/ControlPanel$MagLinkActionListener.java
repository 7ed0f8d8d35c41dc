package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Class for magnify link button action listener.
 */
final class ControlPanel$MagLinkActionListener implements ActionListener {
	private final MainDisplayFrame frame;

	ControlPanel$MagLinkActionListener(MainDisplayFrame frame) {
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each press refreshes the state of the frame given at construction, not the panel's frame
		// field.
		this.frame.refreshImageState();
	}
}
