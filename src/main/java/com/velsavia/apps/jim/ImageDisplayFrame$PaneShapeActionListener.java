package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ImageDisplayFrame$PaneShapeActionListener
implements ActionListener {

	ImageDisplayFrame$PaneShapeActionListener(final ImageDisplayFrame $owner,
											  final PaneAspectRatio aspectRatio) {
		this.owner = $owner;
		this.aspectRatio = aspectRatio;
	}


	private final PaneAspectRatio aspectRatio;
	final ImageDisplayFrame owner;

	@Override
	public void actionPerformed(final ActionEvent e) {
		this.owner.setAspectRatio(this.aspectRatio);
		// With main-frame linking selected, the master pushes the same ratio to every listed
		// frame. Other frames change only themselves.
		if ((this.owner instanceof MasterMainDisplayFrame) &&
			(LinkState$LinkStateButton$Main.getInstance().isSelected())) {
			for (MainDisplayFrame frame : ((MasterMainDisplayFrame)this.owner).getFrameList()) {
				frame.setAspectRatio(this.aspectRatio);
			}
		}

	}

} // class ImageDisplayFrame$PaneShapeActionListener
