package com.velsavia.apps.jim;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.vecmath.Point3d;

final class ImageDisplayFrame$ImageDisplayMouseListener
implements MouseListener {

	ImageDisplayFrame$ImageDisplayMouseListener(final ImageDisplayFrame $owner) {
		this.owner = $owner;
	}


	final ImageDisplayFrame owner;

	/* ------------------- mouse events in canvas -------------------------- */

	/**
	 * Mouse clicked. (Used to apply point.)
	 *
	 * @param e the MouseEvent.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		// Only a single left-button click applies the point, and only once an image pane exists. A
		// click passes true while a press passes false, so one click calls applyPoint twice with
		// different flags.
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
			switch (e.getClickCount()) {
				case 1:
					if (this.owner.imagePane != null) {
						this.owner.applyPoint(e.getPoint(), true);
					}
					break;
				default:
				}
		}
	}

	/**
	 * Pressed.
	 *
	 * @param e the MouseEvent.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
			switch (e.getClickCount()) {
				case 1:
					if (this.owner.imagePane != null) {
						this.owner.applyPoint(e.getPoint(), false);
					}
					break;
				default:
				}
		}
	}

	/**
	 * Mouse released.
	 *
	 * @param e the MouseEvent.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Mouse entered.
	 *
	 * @param e the MouseEvent.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
		// Tracks the cursor for redraws. It is cleared again on exit.
		this.owner.lastMousePoint = e.getPoint();
	}

	/**
	 * Mouse exited.
	 *
	 * @param e the MouseEvent.
	 */
	@Override
	public void mouseExited(MouseEvent e) {
		// Clears the tracked point and the shared point for main or movie frames, then redraws
		// without them.
		this.owner.lastMousePoint = null;
		if (this.owner instanceof MainDisplayFrame) {
			MainDisplayFrame.setPointSource((Point3d)null, (MainDisplayFrame)this.owner);
		}
		else if (this.owner instanceof MovieFrame) {
			MovieFrame.setSharedPoint((Point3d)null, (MovieFrame)this.owner);
		}
		this.owner.redrawImage(true);
	}
} // class ImageDisplayFrame$ImageDisplayMouseListener
