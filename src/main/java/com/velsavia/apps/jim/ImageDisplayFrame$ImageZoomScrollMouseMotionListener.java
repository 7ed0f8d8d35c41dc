package com.velsavia.apps.jim;

import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.platform.Platform;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

final class ImageDisplayFrame$ImageZoomScrollMouseMotionListener
implements MouseMotionListener {

	ImageDisplayFrame$ImageZoomScrollMouseMotionListener(final ImageDisplayFrame $owner) {
		this.owner = $owner;
	}


	final ImageDisplayFrame owner;

	/**
	 * Mouse dragged. (Used to apply zoom, scroll and point.)
	 * Button 1 applies the point, button 2 zooms and button 3 scrolls.
	 *
	 * @param e the MouseEvent.
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		if (this.owner.imagePane != null) {
			final int modifiers = e.getModifiers();
			final int currentX = e.getX();
			final int currentY = e.getY();
			// Buttons are tested independently, so a drag with several buttons held applies point,
			// zoom and scroll together.
			if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
				this.owner.applyPoint(e.getPoint(), false);
			}
			if ((modifiers & InputEvent.BUTTON2_MASK) != 0) { // zoom
				int dy = 0;
				// Zoom needs a selected slice or linked zoom/scroll. Otherwise only the status
				// line changes.
				if (!this.owner.imagePane.hasSelectedSlice() && !this.owner.imagePane.isLinkedZoomScroll()) {
					this.owner.showStatus("cannot zoom: select a slice or link zoom/scroll first");
				}
				else {
					if (this.owner.zoomDragPoint != null) {
						// Only the sign of the vertical motion counts. Each event zooms by a fixed
						// 1.05, whatever the distance. Down zooms in and up zooms out, reversed on
						// Mac.
						dy = (currentY - (int)this.owner.zoomDragPoint.getY());
						final boolean invert = Platform.isMac();
						if (dy > 0) {
							if (invert)
							// zoom out
							{
								this.owner.zoomOutBy(1.05f);
							}
							else
							// zoom in
							{
								this.owner.zoomInBy(1.05f);
							}
						}
						else if (dy < 0) {
							if (invert)
							// zoom in
							{
								this.owner.zoomInBy(1.05f);
							}
							else
							// zoom out
							{
								this.owner.zoomOutBy(1.05f);
							}
						}
					}
					// Reset each event so the next delta is incremental. The first event after a
					// press with no point only records it.
					this.owner.zoomDragPoint = e.getPoint();
				}
			}
			if ((modifiers & InputEvent.BUTTON3_MASK) != 0) { // scroll
				// With no recorded start, this event only stores the position below.
				if (this.owner.scrollDragPoint != null) {
					Point2D imageDragPoint = null;
					Point2D imageCurrentPoint = null;
					// Converts both screen points to image coordinates. A failure leaves them
					// null, so no scroll happens.
					if (this.owner.imagePane.hasSelectedSlice()) {
						try {
							imageDragPoint = this.owner.imagePane.toImageCoords(this.owner.scrollDragPoint);
							imageCurrentPoint = this.owner.imagePane.toImageCoords(e.getPoint());
						}
						catch (NoSliceSelectedException exTNS) {
							// do nothing
						}
						this.owner.refreshLinked(true);
					}
					else if (this.owner.imagePane.isLinkedZoomScroll() && this.owner.imagePane.isZoomable()) {
						Integer sliceNumber = null;
						try {
							sliceNumber = this.owner.imagePane.sliceAt(e.getPoint());
							Point2D screenDragPoint = this.owner.imagePane.toScreenPoint(this.owner.scrollDragPoint.getX(), this.owner.scrollDragPoint.getY(), sliceNumber, true);
							imageDragPoint = this.owner.imagePane.toImagePoint(screenDragPoint, sliceNumber);
							Point2D screenCurrentPoint = this.owner.imagePane.toScreenPoint(currentX, currentY, sliceNumber, true);
							imageCurrentPoint = this.owner.imagePane.toImagePoint(screenCurrentPoint, sliceNumber);
						}
						catch (SliceOutOfRangeException exSRO) {
							// do nothing
						}
						catch (NoSliceSelectedException exTNS) {
							// do nothing
						}
						this.owner.redraw();
					}
					else {
						this.owner.showStatus("cannot scroll: select a slice or link zoom/scroll first");
					}
					if ((imageDragPoint != null) && (imageCurrentPoint != null)) { // image drag point and current point calculated successfully
						final double incrementX = imageCurrentPoint.getX() - imageDragPoint.getX();
						final double incrementY = imageCurrentPoint.getY() - imageDragPoint.getY();

						final Rectangle displayBounds = this.owner.imagePane.getDisplayBounds();
						final double offsetX = this.owner.viewport.getOffsetX();
						final double offsetY = this.owner.viewport.getOffsetY();
						// Offsets are fractions of the image size, so the increment is divided by
						// the column or row count. For example, an increment of 64 across 256
						// columns lowers the X offset by 0.25.
						double xScroll = offsetX - (incrementX / this.owner.imagePane.getNCols());
						double yScroll = offsetY - (incrementY / this.owner.imagePane.getNRows());

						this.owner.viewport.updateViewport(this.owner.imagePane.getNCols(),
														   this.owner.imagePane.getNRows(),
						 (int)Math.round(displayBounds.getWidth()),
						 (int)Math.round(displayBounds.getHeight()),
						 xScroll, yScroll, true);
					}
				}
				// Recorded even when scrolling was refused, so the next event measures from here.
				this.owner.scrollDragPoint = e.getPoint();
			}
		}
	}

	/**
	 * Mouse moved. (Not used.)
	 *
	 * @param e the MouseEvent.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
	}

} // class ImageDisplayFrame$ImageZoomScrollMouseMotionListener
