package com.velsavia.apps.jim;

import javax.swing.JFrame;
import com.velsavia.util.WindowGeometry;

import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.platform.Platform;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.event.MouseListener;
import com.velsavia.platform.ErrorReporter;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;
import javax.vecmath.Point3d;

/**
 * SKELETON ImageDisplayFrame
 */
public class ImageDisplayFrame extends JFrame
{
	ImageDisplayFrame(ImageDisplayFrame parentFrame, WindowGeometry geometry)
	{
	}

	final static class ImageZoomScrollMouseMotionListener
	implements MouseMotionListener {

		ImageZoomScrollMouseMotionListener(final ImageDisplayFrame $owner) {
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

	} // class ImageDisplayFrame.ImageZoomScrollMouseMotionListener

	final static class ImageZoomScrollMouseListener
	implements MouseListener {

		ImageZoomScrollMouseListener(final ImageDisplayFrame $owner) {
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
	} // class ImageDisplayFrame.ImageZoomScrollMouseListener

	final static class MenuActionListener
	implements ActionListener {

		MenuActionListener(final ImageDisplayFrame $owner) {
			this.owner = $owner;
		}

		final ImageDisplayFrame owner;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Dispatch matches exact command strings. A menu label with no matching branch reaches the
			// InternalError at the end.
			final String command = e.getActionCommand();

			if (command.equals("Load ...")) {
				this.owner.loadImageDialog();
			}

			else if (command.equals("Reload")) {
				this.owner.loadFile(this.owner.currentFile, true, true);
			}

			else if (command.equals("Image Converter ...")) {
				this.owner.showImageConverter();
			}

			else if (command.equals("Raw Data Converter ...")) {
				this.owner.showRawDataConverter();
			}

			else if (command.equals("Picture Converter ...")) {
				this.owner.showPictureConverter();
			}

			else if (command.equals("DICOM Query/Retrieve ...")) {
				this.owner.showDicomQueryRetrieve();
			}

			else if (command.equals("Image Anonymiser ...")) {
				this.owner.showImageAnonymiser();
			}

			else if (command.equals("Unload")) {
				this.owner.unloadImage();
			}

			else if (command.equals("File Manager ...")) {
				this.owner.showFileManager();
			}

			else if (command.equals("Save As ...")) {
				// Null name and class mean no fast-save preset, unlike fast-save items, which supply
				// both.
				ImageDisplayFrame.saveFileSet(this.owner, (String)null, (Class)null, false);
			}

			else if (command.equals("Manage Fast Save Lists ...")) {
				ImageDisplayFrame.manageFastSaveLists(this.owner);
			}

			else if (command.equals("Spawn")) {
				// Only master main frames and movie frames spawn a copy. Other frame types ignore
				// Spawn.
				if (this.owner instanceof MasterMainDisplayFrame) {
					new MainDisplayFrame((MasterMainDisplayFrame)this.owner).setVisible(true);
				}
				else if (this.owner instanceof MovieFrame) {
					final MovieFrame movieFrame = new MovieFrame((MovieFrame)this.owner);
					movieFrame.setVisible(true);
				}
			}

			else if (command.equals("Interpolated")) {
				this.owner.getCurrentView().getCanvas().repaint();
				// Dependent controls are enabled only while Interpolated is ticked.
				this.owner.interpolatedDependent.setEnabled(this.owner.interpolatedItem.isSelected());
			}

			else if (command.equals("Zoom ...")) {
					ImageDisplayFrame.showZoomDialog(this.owner);
			}

			else if (command.equals("Profiles")) {
				this.owner.showProfiles();
			}

			else if (command.equals("Ortho Views")) {
				this.owner.showOrthoViews();
			}

			else if (command.equals("Overlay Image")) {
				this.owner.showOverlayImage();
			}

			else if (command.equals("Image Stats")) {
				this.owner.showImageStats();
			}

			else if (command.equals("Exit") || command.equals("Close")) {
				// Exit and Close share one path by clicking the close item, so its listeners run.
				this.owner.closeItem.doClick();
			}

			else if (command.equals("About")) {
				ImageDisplayFrame.showAbout(this.owner);
			}

			else if (command.equals("Disclaimer")) {
				this.owner.showDisclaimer();
			}

			else if (command.equals("Error Console")) {
				ErrorReporter.showConsole();
			}

			else {
				// Unknown commands fail loudly instead of being silently ignored.
				throw new InternalError(command + " not implemented");
			}

		}

	} // class ImageDisplayFrame.MenuActionListener

	final static class PaneShapeActionListener
	implements ActionListener {

		PaneShapeActionListener(final ImageDisplayFrame $owner,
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
				(LinkState.LinkStateButton.Main.getInstance().isSelected())) {
				for (MainDisplayFrame frame : ((MasterMainDisplayFrame)this.owner).getFrameList()) {
					frame.setAspectRatio(this.aspectRatio);
				}
			}

		}

	} // class ImageDisplayFrame.PaneShapeActionListener

	final static class MouseZoomListener
	implements MouseWheelListener {

		MouseZoomListener(final ImageDisplayFrame $owner) {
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

	} // class ImageDisplayFrame.MouseZoomListener

	final static class ImageDisplayMouseMotionListener
	implements MouseMotionListener {

		ImageDisplayMouseMotionListener(final ImageDisplayFrame $owner) {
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

	} // class ImageDisplayFrame.ImageDisplayMouseMotionListener

	final static class ZoomScrollKeyListener
	implements KeyListener {

		ZoomScrollKeyListener(final ImageDisplayFrame $owner) {
			this.owner = $owner;
		}

		final ImageDisplayFrame owner;

		/**
		 * Key typed.
		 * For zoom/scroll operations, use "u", "d", "l", "r" (upper case for larger steps),
		 * "+", "-" and "=".
		 * Does nothing if the component is a JTextComponent or JMenuItem, or if Alt, Meta
		 * or Control is held down.
		 *
		 * @param e the KeyEvent.
		 */
		@Override
		public void keyTyped(KeyEvent e) {

			// don't do anything if we're editing in a dialog or popup menu
			if (e.getComponent() instanceof JTextComponent || e.getComponent() instanceof JMenuItem)
			{;
			}
			// ignore keys typed with a modifier held down
			else if (e.isAltDown() || e.isMetaDown() || e.isControlDown())
			{;
			}
			// ignore keys in a main display frame that is in interactive mode
			else if ((this.owner instanceof MainDisplayFrame) && ((MainDisplayFrame)this.owner).isInteractiveMode()) {;
			}
			else {
				// Keys pass through AcceleratorMapping first, so the cases name resolved characters,
				// not necessarily the ones typed.
				switch (AcceleratorMapping.resolveKey(e.getKeyChar())) {
					case 'u': // scroll up a little
						// Small steps are 0.1 and large steps 0.8, negative for up and left.
						this.owner.scrollVertical(-0.1f);
						break;
					case 'd': // scroll down a little
						this.owner.scrollVertical(0.1f);
						break;
					case 'l': // scroll left a little
						this.owner.scrollHorizontal(-0.1f);
						break;
					case 'r': // scroll right a little
						this.owner.scrollHorizontal(0.1f);
						break;
					case 'U': // scroll up
						this.owner.scrollVertical(-0.80f);
						break;
					case 'D': // scroll down
						this.owner.scrollVertical(0.80f);
						break;
					case 'L': // scroll left
						this.owner.scrollHorizontal(-0.80f);
						break;
					case 'R': // scroll right
						this.owner.scrollHorizontal(0.80f);
						break;
					case '+': // zoom in
						this.owner.zoomIn();
						break;
					case '-': // zoom out
						this.owner.zoomOut();
						break;
					case '=': // remove zoom
						// Without an image pane the pan reset is skipped, but zoom still returns to 1.
						if (this.owner.imagePane != null) {
							this.owner.imagePane.setPan(0.0, 0.0, this.owner.isLinkedZoom());
						}
						this.owner.setZoom(1.0f, this.owner.isLinkedZoom());
						break;
					default: // ignore
						break;
				}

				// Redraws after every accepted key, including ones the switch ignores.
				this.owner.redrawImage(false);
			}
		}

		/**
		 * Key pressed. (Not used.)
		 *
		 * @param e the KeyEvent.
		 */
		@Override
		public void keyPressed(KeyEvent e) {
		}

		/**
		 * Key released. (Not used.)
		 *
		 * @param e the KeyEvent.
		 */
		@Override
		public void keyReleased(KeyEvent e) {
		}

	} // class ImageDisplayFrame.ZoomScrollKeyListener

	final static class ImageDisplayMouseListener
	implements MouseListener {

		ImageDisplayMouseListener(final ImageDisplayFrame $owner) {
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
	} // class ImageDisplayFrame.ImageDisplayMouseListener

}
