package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ImageDisplayFrame$4
implements ActionListener {

	ImageDisplayFrame$4(final ImageDisplayFrame $owner) {
		this.owner = $owner;
	}


	final ImageDisplayFrame owner;

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Resets zoom to 1 and pan to 0,0. Does nothing until an image pane exists.
		if (this.owner.imagePane != null) {

			this.owner.setZoom(1.0f, this.owner.isLinkedZoom());
			this.owner.imagePane.setPan(0.0, 0.0, this.owner.isLinkedZoom());
		}
	}

} // class ImageDisplayFrame$4
