package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ImageDisplayFrame$5
implements ActionListener {

	ImageDisplayFrame$5(final ImageDisplayFrame $owner) {
		this.owner = $owner;
	}


	final ImageDisplayFrame owner;

	@Override
	public void actionPerformed(final ActionEvent e) {

		// The source must be a FastSaveMenuItem or the cast throws. Its file name and class choose
		// the save target.
		final FastSaveFileSet$FastSaveMenuItem menuItem = (FastSaveFileSet$FastSaveMenuItem)e.getSource();
		ImageDisplayFrame.saveFileSet(this.owner, menuItem.getFileName(), menuItem.getFileClass(), FastSaveFileSet.isExtendedOption());
	}

} // class ImageDisplayFrame$5
