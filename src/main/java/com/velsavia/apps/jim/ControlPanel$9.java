package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanel$9 implements ActionListener {
	final ControlPanel panel;

	ControlPanel$9(ControlPanel panel) {
		this.panel = panel;
	}

	/**
	 * Steps one slice back; unlike paging, this runs even with no current image.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		((MainDisplayFrame) panel.displayFrame).displaySliceLinked(-1);
	}
}
