package com.velsavia.apps.jim;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

final class ImageDisplayFrame$ImageDisplayMouseMotionListener
implements MouseMotionListener {

	ImageDisplayFrame$ImageDisplayMouseMotionListener(final ImageDisplayFrame $owner) {
		this.owner = $owner;
	}


	final ImageDisplayFrame owner;

	/**
	 * Mouse dragged. (Used to apply point.)
	 *
	 * @param e the MouseEvent.
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		// A left-drag applies the point with flag false, as a press does, then records the new
		// position and redraws.
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
			if (this.owner.imagePane != null) {
				this.owner.applyPoint(e.getPoint(), false);
				this.owner.lastMousePoint = e.getPoint();
				this.owner.redrawImage(true);
			}
		}
	}

	/**
	 * Mouse moved.
	 *
	 * @param e the MouseEvent.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		// Every move records the cursor and redraws, even when there is no image pane.
		this.owner.lastMousePoint = e.getPoint();
		this.owner.redrawImage(true);
	}

} // class ImageDisplayFrame$ImageDisplayMouseMotionListener
