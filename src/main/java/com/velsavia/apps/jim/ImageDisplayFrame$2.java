package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ImageDisplayFrame$2
implements ActionListener {

	ImageDisplayFrame$2(final ImageDisplayFrame $owner) {
		this.owner = $owner;
	}


	final ImageDisplayFrame owner;

	/**
	 * Zooms the owning frame in by one step per action.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		this.owner.zoomIn();
	}
} // class ImageDisplayFrame$2
