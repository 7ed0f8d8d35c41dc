package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ImageDisplayFrame$3
implements ActionListener {

	ImageDisplayFrame$3(final ImageDisplayFrame $owner) {
		this.owner = $owner;
	}


	final ImageDisplayFrame owner;

	/**
	 * Zooms the owning frame out by one step per action.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		this.owner.zoomOut();
	}

} // class ImageDisplayFrame$3
