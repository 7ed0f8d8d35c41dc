package com.velsavia.apps.jim;

import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.platform.Platform;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

final class ImageDisplayFrame$MouseZoomListener
implements MouseWheelListener {

	ImageDisplayFrame$MouseZoomListener(final ImageDisplayFrame $owner) {
		this.owner = $owner;
	}


	final ImageDisplayFrame owner;

	/**
	 * Called when the mouse wheel is rotated.
	 *
	 * @param e the MouseWheelEvent.
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		Point windowPoint = e.getPoint();

		// Wheel zoom needs an image pane plus a selected slice or linked zoom/scroll. Otherwise
		// the wheel is ignored.
		if ((this.owner.imagePane != null) &&
			(this.owner.imagePane.hasSelectedSlice() || this.owner.imagePane.isLinkedZoomScroll())) {

			Integer sliceNumber = null;
			try {
				// sliceNumber stays null when the pointer is outside every slice.
				sliceNumber = this.owner.imagePane.sliceAt(windowPoint);
			}
			catch (SliceOutOfRangeException exSORO) {
			}  // probably outside the images
			Point2D imageZoomAnchorPoint = null;
			double imageXFraction = 0.0, imageYFraction = 0.0;
			try {
				// Keeps the anchor's fractional place in the display bounds, so it can stay under
				// the cursor after zooming. For example, x 150 in bounds starting at 100 with
				// width 200 gives 0.25.
				imageZoomAnchorPoint = this.owner.imagePane.toImageCoords(windowPoint, sliceNumber); // where the mouse is pointing
				Rectangle imageBounds = this.owner.imagePane.getDisplayBounds(); // the bounds of the image currently (probably panned)
				imageXFraction = (imageZoomAnchorPoint.getX() - imageBounds.getX()) / imageBounds.getWidth();
				imageYFraction = (imageZoomAnchorPoint.getY() - imageBounds.getY()) / imageBounds.getHeight();
			}
			catch (NoSliceSelectedException exTNSS) {
			}

			// on a Mac, the zoom direction of the mouse wheel is inverted
			boolean inverted = Platform.isMac();
			// A rotation of 0, as fine-grained wheels can report, takes the else branch.
			if (e.getWheelRotation() > 0)
			// wheel rotated towards the user
			{
				if (inverted) {
					this.owner.zoomOut();
				}
				else {
					this.owner.zoomIn();
				}
			}
			else
			// wheel rotated away from the user
			{
				if (inverted) {
					this.owner.zoomIn();
				}
				else {
					this.owner.zoomOut();
				}
			}
			// work out the current pan and offsets from the new zoom
			if (imageZoomAnchorPoint != null) {
				// find out the new image bounds
				Rectangle imageBounds = this.owner.imagePane.getDisplayBounds(); // the bounds of the image currently (probably panned)
				if (imageBounds != null) {
					// Places the new bounds so the anchor keeps its fraction. With 0.25 and a new
					// width of 400, the left edge is the anchor minus 100.
					double newImageX = imageZoomAnchorPoint.getX() - (imageXFraction * imageBounds.getWidth());
					double newImageY = imageZoomAnchorPoint.getY() - (imageYFraction * imageBounds.getHeight());
					// now we can work out the panning factors
					float newXPan = ((float)(newImageX + imageBounds.getWidth() / 2.0) / this.owner.imagePane.getNCols()) - 0.5f;
					float newYPan = ((float)(newImageY + imageBounds.getHeight() / 2.0) / this.owner.imagePane.getNRows()) - 0.5f;
					// Pan is the bounds centre over the image size, minus 0.5, so 0 means centred.
					// The pane and viewport get the same values.
					this.owner.imagePane.setPan(newXPan, newYPan, this.owner.isLinkedZoom());
					this.owner.viewport.setOffsetX(newXPan);
					this.owner.viewport.setOffsetY(newYPan);
				}
			}
			// A selected slice refreshes linked frames. The linked-layout case redraws only this
			// frame.
			if (this.owner.imagePane.hasSelectedSlice()) {
				this.owner.refreshLinked(true);
			}
			else {
				this.owner.redraw();
			}
		}
	}

} // class ImageDisplayFrame$MouseZoomListener
