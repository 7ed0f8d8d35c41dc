package com.velsavia.apps.jim;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

final class ImageDisplayFrame$ImageZoomScrollMouseListener
implements MouseListener {

	ImageDisplayFrame$ImageZoomScrollMouseListener(final ImageDisplayFrame $owner) {
		this.owner = $owner;
	}


	final ImageDisplayFrame owner;

	/**
	 * Mouse clicked. (Not used.)
	 *
	 * @param e the MouseEvent.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Pressed.
	 *
	 * @param e the MouseEvent.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		// The middle and right buttons each record their own drag start, and both may be set at
		// once. Drags measure from these points.
		if ((e.getModifiers() & InputEvent.BUTTON2_MASK) != 0) {
			this.owner.zoomDragPoint = e.getPoint();
		}
		if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
			this.owner.scrollDragPoint = e.getPoint();
		}
	}

	/**
	 * Mouse released.
	 *
	 * @param e the MouseEvent.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		// Clearing both points means the next drag starts fresh instead of jumping from a stale
		// point.
		this.owner.zoomDragPoint = null;
		this.owner.scrollDragPoint = null;
	}

	/**
	 * Mouse entered.
	 *
	 * @param e the MouseEvent.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * Mouse exited.
	 *
	 * @param e the MouseEvent.
	 */
	@Override
	public void mouseExited(MouseEvent e) {
		this.owner.zoomDragPoint = null;
		this.owner.scrollDragPoint = null;
	}
} // class ImageDisplayFrame$ImageZoomScrollMouseListener
