package com.velsavia.apps.jim;

import com.velsavia.display.DisplayableImage;
import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.HollowROI;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.List;
import javax.vecmath.Point3d;

public class ViewableImage implements DisplayableImage, ReadableImage, InfoStorer
{

	/**
	 * The background colour used to display image slices.
	 */
	protected final static Color backgroundColour = Color.BLACK;

	private static final Color WHITE_COLOR = Color.WHITE;

	/**
	 * The XOR colour of the profile line and the profile marker.
	 */
	private static final Color CROSSHAIR_COLOR = Color.RED;

	private static final Color DRAG_RECT_COLOR = Color.RED;

	/**
	 * The base size of the profile marker, for unscaled displays.
	 */
	private static final int BASE_HANDLE_SIZE = 11;

	/**
	 * The size of the profile marker, as scaled by the system's UI scale.
	 */
	private static final int HANDLE_SIZE = UIScaling.scaleOddInt(BASE_HANDLE_SIZE);

	/**
	 * Default width and height to use when creating images.
	 */
	final static int defaultSize = 100;
	private static final byte[] ZERO_BYTES = new byte[]{0};

	/**
	 * A reference to the {@link ViewableSlice} that represents the 2D view of this object.
	 */
	final ViewableSlice slice;

	/**
	 * The Class of the underlying image.
	 */
	private final Class<? extends ReadableImage> imageClass;

	/**
	 * The pixel data type of the image (the same for each slice).
	 */
	final PixelDataType pixelDataType;

	/**
	 * The histogram for this image.<br>
	 * <code>null</code> if the histogram has not been calculated yet.
	 */
	protected Histogram histogram = null;

	/**
	 * The parent ImageDisplayFrame.
	 */
	protected final ImageDisplayFrame displayFrame;

	/**
	 * The image width, in pixels.
	 */
	private final int imageWidth;

	/**
	 * The image height, in pixels.
	 */
	private final int imageHeight;

	/**
	 * The width of each pixel, in mm.
	 */
	private final float pixelWidth;

	/**
	 * The height of each pixel, in mm.
	 */
	private final float pixelHeight;

	/**
	 * The slice index of the currently selected slice, starting at zero for the first slice.<br>
	 * Set to null if no slice is selected.
	 */
	protected Integer selectedSlice = null;

	/**
	 * The array of ViewableSlice's that represents the image.
	 */
	final ViewableSlice[] slices;

	/**
	 * The layout of the ViewableImageSlices on the image display pane.<br>
	 */
	ImageLayout layout;

	/**
	 * The list of Pending ROI's - ROI's that have been drawn onto the screen
	 * but not yet applied to the image, and so may be discarded if the user so wishes.
	 */
	List<ROI> pendingROIs = null;

	/**
	 * The point in io coors (i.e. viewable slice relative) of the cursor, when displaying
	 * cursor ROI points.
	 */
	private Point3d cursorPoint = null;

	/**
	 * The points collected while erasing irregular ROIs in one slice.
	 */
	private ROIErasePoints erasePoints = null;

	/**
	 * Stores the width with which we are erasing, for repaint purposes.
	 */
	int eraseWidth;

	/**
	 * The rectangle dragged in one slice, used to select the ROIs inside it.
	 */
	private DragRectangle dragRectangle = null;

	/**
	 * The profile point.
	 */
	private Point2D.Double profilePoint = null;

	/**
	 * The position of the profile marker along the profile.<br>
	 * If null, we have no marker to repaint.
	 */
	Double profileValue = null;

	/**
	 * Repaints a rectangle between two points on a pane.<br>
	 * We do some symmetric extra repainting of 3 io coors, in order to clean up edge effects.
	 *
	 * @param point1     The top left point.
	 * @param point2     The bottom right point.
	 * @param sliceIndex the index of the slice.
	 */
	private void repaintBetween(Point2D point1, Point2D point2, int sliceIndex)
	{
		Point2D io1 = this.toSliceRelativeFromPane(point1, sliceIndex); // convert to io coors
		Point2D io2 = this.toSliceRelativeFromPane(point2, sliceIndex); // convert to io coors
		int x1 = (int) io1.getX();
		int y1 = (int) io1.getY();
		int x2 = (int) io2.getX();
		int y2 = (int) io2.getY();
		// Width and height are made non-negative, with x1 and y1 moved to the smaller coordinate,
		// so the points may arrive in any order.
		int w = x2 - x1;
		if(w < 0)
		{
			w *= -1;
			x1 = x2;
		}
		int h = y2 - y1;
		if(h < 0)
		{
			h *= -1;
			y1 = y2;
		}
		// Pads the area by 3 on every side. For example, points (10,20) and (4,25) give x1=4, w=6,
		// y1=20, h=5, so the repaint area is Rectangle(1,17,12,11).
		Rectangle repaintRect = new Rectangle(x1 - 3, y1 - 3, w + 6, h + 6);
		this.displayFrame.displayPanel.getLayoutPanel().repaint(repaintRect);
	}

	/**
	 * Deletes points from an irregular ROI, using the collected erase points.
	 *
	 * @param roi          The ROI to erase points from.
	 * @param eraseXRadius The "x" radius of the erase tool, in pixels.
	 * @return a <code>List</code> of (perhaps new) ROI's from erasing points.
	 */
	List<ROI> eraseROIPoints(IrregularROI roi, int eraseXRadius)
	{
		Rectangle bounds = this.getSliceRectangle(roi.getSlice());
		// Diameter of the erase tool, scaled by pixelWidth and the ratio of slice rectangle width
		// to layout slice width. For example, radius 5, pixelWidth 0.8, bounds width 256 and slice
		// width 512 give 2*5*0.8*0.5 = 4.0.
		float pixelErd = (float) (2 * eraseXRadius * pixelWidth * bounds.getWidth() / this.layout.getSliceWidth());
		// that gives the diameter of the erase tool
		final List<IrregularROI> irregularROIs;
		// The finally block restores the cursors and drops the collected track even if erasePoints
		// throws, so the next eraseAt always starts a fresh track.
		try
		{
			this.displayFrame.busyCursors();
			irregularROIs = roi.erasePoints(this.erasePoints, pixelErd, imageWidth, imageHeight, this.pixelWidth, this.pixelHeight);
		}
		finally
		{
			this.displayFrame.readyCursors();
			this.erasePoints = null;
		}

		final List<ROI> results = new LinkedList<ROI>();
		// Copies the elements because a List<IrregularROI> cannot be returned as a List<ROI>.
		for(ROI irregularROI : irregularROIs)
		{
			results.add(irregularROI);
		}
		return results;
	}

	/**
	 * Erases ROI points at the specified point.
	 *
	 * @param g        the Graphics object in which to draw the erase track.
	 * @param point    the pixel in the ViewableSlice to erase at.<br>
	 *                 If null, deselect the erase tool.
	 * @param eraseROI the radius of the erase tool, in pixels.
	 * @throws NoSliceSelectedException if the mouse has moved outside of the slice on which the
	 *                                  erase was started, or outside the image.
	 */
	void eraseAt(Graphics g, Point point, int eraseROI)
		throws NoSliceSelectedException
	{
		// Stored before the null check, so repainting uses the latest width even when erasing
		// ends.
		this.eraseWidth = eraseROI;

		// A null point ends erasing: the track is discarded and the frame is told the erase is
		// done.
		if(point == null)
		{
			this.erasePoints = null;
			this.displayFrame.eraseDone();
			return;
		}

		// so we have something to erase

		Graphics2D g2D = (Graphics2D) g;

		try
		{
			g2D.setColor(WHITE_COLOR);
			// The stroke width is the erase diameter (twice the radius). Round caps make the
			// single-point start below draw as a dot.
			g2D.setStroke(new BasicStroke(eraseROI * 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			final int sliceIndex = this.getSliceIndex(point);
			final Point2D.Double mmPosition = this.toMMPosition(this.toSliceCoordinates(point, sliceIndex), sliceIndex);
			// The first point starts a new track tied to the slice under the mouse. Later points
			// must stay on that slice.
			if(this.erasePoints == null)
			{
				this.erasePoints = new ROIErasePoints(mmPosition, sliceIndex);
				// do a single point to mark the start of the line
				g2D.drawLine((int) Math.round(point.getX()), (int) Math.round(point.getY()),
				             (int) Math.round(point.getX()), (int) Math.round(point.getY())
				);
			}
			else
			{   // we are erasing after a drag
				// Leaving the starting slice aborts the erase with an exception rather than mixing
				// slices in one track.
				if(sliceIndex != this.erasePoints.slice)
				{
					throw new NoSliceSelectedException("mouse moved outside slice");
				}

				Point2D prevPoint = this.erasePoints.get(this.erasePoints.size() - 1);
				Point2D imageCoord = this.toSliceRelativeWrapped(prevPoint, this.erasePoints.slice);
				// We won't draw anything unless we've moved at least half a pixel.
				if(prevPoint.distance(mmPosition) < 0.5 * (this.pixelWidth + this.pixelHeight) / 2.0)
				{
					return;
				}

				// find out where was the coordinate of the previous screen point
				final Point2D prevScreenPoint = this.toPaneOnSlice((int) imageCoord.getX(), (int) imageCoord.getY(), this.erasePoints.slice);
				// A point is recorded only when the previous point maps back onto the pane.
				// Otherwise it is neither drawn nor added.
				if(prevScreenPoint != null)
				{
					g2D.drawLine((int) prevScreenPoint.getX(), (int) prevScreenPoint.getY(), (int) point.getX(), (int) point.getY());
					this.erasePoints.add(mmPosition);
				}
			}
		}
		catch(SliceOutOfRangeException e)
		{
			throw new NoSliceSelectedException("erase outside image");
		}
	}

	/**
	 * Called to update the drag rectangle, when dragging in the image.<br>
	 * If point is null, the drag is complete, and the ROIs inside the rectangle are selected.
	 *
	 * @param point the point on the current pane, pixel coordinates, which is null if the drag is complete.
	 * @param g     the appropriate Graphics object.
	 */
	void updateDragRectangle(Point point, Graphics g)
	{
		// need to remove the old one from the display
		this.drawDragRectangle(g);

		if(point != null)
		{
			try
			{
				int sliceIndex = this.getSliceIndex(point);
				// so the mouse is dragging inside an image
				Point2D paneCoord = this.toPaneCoordinatesOnSlice(point, sliceIndex);
				// The first point anchors a zero-sized rectangle on the slice under the mouse.
				if(this.dragRectangle == null)
				{
					this.dragRectangle =
						new DragRectangle(paneCoord.getX(), paneCoord.getY(), 0.0, 0.0, sliceIndex);
				}
				else
				{   // being dragged
					// Dragging into another slice leaves the rectangle as it was on the anchor
					// slice.
					if(sliceIndex == this.dragRectangle.slice)
					{
						// haven't dragged into different slice
						this.dragRectangle.setRect(
							this.dragRectangle.getX(),
							this.dragRectangle.getY(),
							paneCoord.getX() - this.dragRectangle.getX(),
							paneCoord.getY() - this.dragRectangle.getY()
						);
					}
				}
			}
			catch(NoSliceSelectedException | SliceOutOfRangeException e)
			{
			} // carry on
		}
		else
		{   // The mouse button was released - deal with the dragged rectangle
			// Rectangle2D.contains returns false for any rectangle with a negative width or
			// height, so a drag up or to the left must be normalised before the selection tests.
			if(this.dragRectangle != null)
			{
				// normalize the rectangle, so height and width positive
				double x = this.dragRectangle.getX();
				double y = this.dragRectangle.getY();
				double w = this.dragRectangle.getWidth();
				double h = this.dragRectangle.getHeight();
				if(w < 0)
				{
					x += w;
					w *= -1;
				}
				if(h < 0)
				{
					y += h;
					h *= -1;
				}
				this.dragRectangle.setRect(x, y, w, h);

				// this is used to select any ROI's in the slice that are
				// inside the drag rectangle.
				List<ROI> ROIs = this.slices[this.dragRectangle.slice].getROIs();
				// A null list means the slice has no ROIs, so nothing is selected or repainted.
				if(ROIs != null)
				{
					// first get hold of the ROI toolkit, if there is one,
					// so we can see which ROI mode we're in
					ROIToolkitDialog roiToolkitDialog = null;
					if(this.displayFrame instanceof MainDisplayFrame)
					{
						roiToolkitDialog = ((MainDisplayFrame) this.displayFrame).roiToolkitDialog;
					}

					for(ROI roi : ROIs)
					{
						boolean selectThisROI = false;
						/*
						 * Note that the drag rectangle is in pixel positions, not mm
						 * positions.
						 */
						if(roi instanceof Marker)
						{
							Marker marker = (Marker) roi;
							if(this.dragRectangle.contains(new Point2D.Double(
								ROI.mmPosToPix(marker.getX(), this.pixelWidth, this.imageWidth),
								ROI.mmPosToPix(marker.getY(), this.pixelHeight, this.imageHeight)
							)))
							{
								selectThisROI = true;
							}
						}
						else if(roi instanceof LineROI)
						{
							LineROI lroi = (LineROI) roi;
							if(this.dragRectangle.contains(new Point2D.Double(
								ROI.mmPosToPix(lroi.getX1(), this.pixelWidth, this.imageWidth),
								ROI.mmPosToPix(lroi.getY1(), this.pixelHeight, this.imageHeight)
							)))
							{
								if(this.dragRectangle.contains(new Point2D.Double(
									ROI.mmPosToPix(lroi.getX2(), this.pixelWidth, this.imageWidth),
									ROI.mmPosToPix(lroi.getY2(), this.pixelHeight, this.imageHeight)
								)))
								{
									selectThisROI = true;
								}
							}
						}
						else
						{
							// Any other ROI is selected only when its whole bounding rectangle
							// lies inside the rectangle.
							if(this.dragRectangle.contains(roi.getBoundingRectangle(imageWidth, imageHeight,
							                                                        this.pixelWidth, this.pixelHeight)))
							{
								selectThisROI = true;
							}
						}

						if(selectThisROI)
						{
							// in edit mode, make the ROI editable rather than just selected
							if(roiToolkitDialog != null && roiToolkitDialog.isEditMode())
							{
								roi.setState(ROIState.EDITABLE);
							}
							else
							{
								roi.setState(ROIState.SELECTED);
							}
							this.selectROI(roi);
						}
					}

					// repaint the slice in the display
					this.slices[this.dragRectangle.slice].clearOverlay();
					Rectangle sliceBounds = this.getSliceBounds(this.dragRectangle.slice);
					if(sliceBounds != null)
					{
						this.displayFrame.displayPanel.getLayoutPanel().repaint(sliceBounds);
					}

					// the following code propagates this drag rectangle to the linked frames
					if(this.displayFrame instanceof MasterMainDisplayFrame)
					{
						if(LinkState.LinkStateButton.Main.getInstance().isSelected())
						{
							if(ROILockButton.isLocked())
							{
								// the ROI Lock is set, so carry on propagating the edit
								// to each of the linked frames
								for(MainDisplayFrame frame : ((MasterMainDisplayFrame) this.displayFrame).getFrameList())
								{
									frame.selectROIsInSlice(this.dragRectangle.slice, true);
								}
							}
						}
					}
				}
			}
			// Cleared whether or not anything was selected, so the drawDragRectangle call below
			// draws nothing and the XOR erase at the top of this method is the last trace of the
			// rectangle.
			this.dragRectangle = null;
		}

		// and draw the new one
		this.drawDragRectangle(g);
	}

	/**
	 * Finishes drawing a drag rectangle.<br>
	 * Removes it from the display and clears the drag rectangle.
	 *
	 * @param g the appropriate Graphics object.
	 */
	void finishDragRectangle(Graphics g)
	{
		try
		{
			// The finally block clears the rectangle even if drawing it throws, so a failed erase
			// cannot leave a stale drag.
			this.drawDragRectangle(g);
		}
		finally
		{
			this.dragRectangle = null;
		}
	}

	/**
	 * Draws the drag rectangle.<br>
	 * Will do nothing if the rectangle variable is null.
	 *
	 * @param g the appropriate Graphics object.
	 */
	private void drawDragRectangle(Graphics g)
	{

		// maybe nothing to do
		if(this.dragRectangle != null)
		{
			Graphics2D g2D = (Graphics2D) g;
			g2D.setColor(DRAG_RECT_COLOR);
			g2D.setXORMode(Color.GRAY);

			Stroke tmpStroke = g2D.getStroke();
			// One-pixel line with a dash pattern of 5 on and 4 off.
			g2D.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f,
			                              new float[]{5.0f, 4.0f}, 0.0f));

			// normalize the rectangle from coords that may be negative
			double x = this.dragRectangle.getX();
			double y = this.dragRectangle.getY();
			double w = this.dragRectangle.getWidth();
			double h = this.dragRectangle.getHeight();
			// Only the local copies are normalised. The stored rectangle keeps its anchor corner,
			// so later drags still grow from the original press point.
			if(w < 0)
			{
				x += w;
				w *= -1;
			}
			if(h < 0)
			{
				y += h;
				h *= -1;
			}
			Point2D sliceCoord = this.toPaneOnSliceWrapped(new Point2D.Double(x, y), this.dragRectangle.slice), paneCoord = null;
			paneCoord = this.toPaneOnSliceWrapped(new Point2D.Double(x + w, y + h), this.dragRectangle.slice);
			// Nothing is drawn unless both corners map onto the pane.
			if((sliceCoord != null) && (paneCoord != null))
			{
				g2D.draw(new Rectangle2D.Double(sliceCoord.getX(), sliceCoord.getY(),
				                                paneCoord.getX() - sliceCoord.getX(), paneCoord.getY() - sliceCoord.getY()));

			}
			g2D.setStroke(tmpStroke);
		}
	}

	/**
	 * Joins ROIs, where possible.<br>
	 * Only valid when the ROIs are in the same slice.
	 *
	 * @param params the ROIs to join.
	 * @return the joined ROIs.
	 * @throws ROIException if the ROIs are in different slices, or cannot be joined.
	 */
	List<ROI> joinROIs(List<ROI> params)
		throws ROIException
	{
		// params must hold at least one ROI; an empty list fails at get(0).
		int theSlice = params.get(0).getSlice();
		for(int i = 1; i < params.size(); i++)
		{
			if(params.get(i).getSlice() != theSlice)
			{
				throw new ROIException("cannot join ROIs in that are in different image slices");
			}
		}

		final List<ROI> newParams;
		try
		{
			this.displayFrame.busyCursors();
			newParams = ROI.join(params);
			// After joining, the first result becomes the selected ROI and every result is put
			// back on the original slice.
			if(newParams.size() > 0)
			{
				// make the first ROI the selected one afterwards
				newParams.get(0).setState(ROIState.SELECTED);
				for(ROI roi : newParams)
				{
					roi.setSlice(theSlice);
				}
			}
		}
		finally
		{
			this.displayFrame.readyCursors();
		}
		return newParams;
	}


	/**
	 * Makes a HollowROI.<br>
	 * Only valid when ROIs are all in the same image slice.
	 *
	 * @param params the ROIs to make a hollow ROI from.
	 * @return a <code>LinkedList</code> holding the new hollow ROI.
	 * @throws ROIException if there are fewer than two ROIs, or the ROIs are in different slices.
	 */
	List<ROI> makeHollowROI(List<ROI> params)
		throws ROIException
	{
		// Fewer than two ROIs cannot form a hollow ROI. Every ROI must be on the same slice, and
		// the result is made editable on that slice.
		if(params.size() < 2)
		{
			throw new ROIException("cannot make a hollow ROI from one ROI");
		}

		// do a sanity check on the ROI slices
		int theSlice = params.get(0).getSlice();
		for(int i = 1; i < params.size(); i++)
		{
			if(theSlice != params.get(i).getSlice())
			{
				throw new ROIException("can only make a hollow from ROIs that are in the same slice");
			}
		}

		final List<ROI> newParams;
		try
		{
			this.displayFrame.busyCursors();
			newParams = new LinkedList<ROI>();
			HollowROI hROI = new HollowROI(params, ROIState.EDITABLE);
			hROI.setSlice(theSlice);
			newParams.add(hROI);
		}
		finally
		{
			this.displayFrame.readyCursors();
		}

		return newParams;
	}

	/**
	 * Moves the profile line to the mouse point.
	 *
	 * @param x              the x position of the mouse.
	 * @param y              the y position of the mouse.
	 * @param paintPane      the panel to repaint.
	 * @param profilesDialog the dialog for the profile.
	 */
	void dragProfileLine(int x, int y, LayoutPanel paintPane, final ProfilesDialog profilesDialog)
	{
		Point mousePoint = new Point(x, y);
		// we don't allow the profile line to move if are trying to click on an ROI handle
		if(this.getHandleAt(mousePoint) == null &&
		   this.pendingROIs == null && // check there are no pending ROIs
		   this.cursorPoint == null)
		{
			try
			{
				Point2D thisPoint = this.toPaneCoordinates(mousePoint);
				Rectangle sliceBounds = this.getSliceBounds(this.selectedSlice);
				if(sliceBounds != null)
				{   // non-null if the display exists

					// get our frame bounds
					Rectangle selectedFrame = this.getSelectedRectangle();
					// profilePoint is kept in normalised form, so it is converted back to find
					// where the old line was drawn.
					Point2D previousPaneCoord = this.fromNormalisedPoint(this.profilePoint);
					switch(profilesDialog.getOrientation())
					{
						// Orientation 0 is a horizontal line at fixed y. A 2-pixel band around the
						// old y is repainted across the slice.
						case 0:
						{
							// repaint the old profile line
							Point2D ioPos = this.toSliceRelativePoint(selectedFrame.getX(), previousPaneCoord.getY(), this.selectedSlice);
							if(ioPos != null)
							{
								Point2D wrappedPos = this.wrapPointToPane(ioPos);
								if(wrappedPos != null)
								{
									paintPane.repaint(new Rectangle(
										(int) sliceBounds.getX(), (int) wrappedPos.getY() - 1,
										(int) sliceBounds.getWidth(), 2));
								}
							}

							// constrain y to lie within our frame
							double selectedFrameX0 = selectedFrame.getY();
							double selectedFrameX1 = selectedFrameX0 + selectedFrame.getHeight();
							if(thisPoint.getY() < selectedFrameX0)
							{
								thisPoint.setLocation(thisPoint.getX(), selectedFrameX0);
							}
							if(thisPoint.getY() > selectedFrameX1)
							{
								thisPoint.setLocation(thisPoint.getX(), selectedFrameX1);
							}

							// The new line is repainted at the raw mouse y, before clamping.
							paintPane.repaint(new Rectangle(
								(int) sliceBounds.getX(), y, (int) sliceBounds.getWidth(), 1));
							break;
						}
						// Orientation 1 is a vertical line at fixed x. This mirrors case 0 with
						// the axes swapped.
						case 1:
						{
							// repaint the old profile line
							Point2D ioPos = this.toSliceRelativePoint(previousPaneCoord.getX(), selectedFrame.getY(), this.selectedSlice);
							if(ioPos != null)
							{
								Point2D wrappedPos = this.wrapPointToPane(ioPos);
								if(wrappedPos != null)
								{
									paintPane.repaint(new Rectangle(
										(int) wrappedPos.getX() - 1, (int) sliceBounds.getY(),
										2, (int) sliceBounds.getHeight()));
								}
							}

							// constrain x to lie within selected frame
							double selectedFrameY0 = selectedFrame.getX();
							double selectedFrameY1 = selectedFrameY0 + selectedFrame.getWidth();
							if(thisPoint.getX() < selectedFrameY0)
							{
								thisPoint.setLocation(selectedFrameY0, thisPoint.getY());
							}
							if(thisPoint.getX() > selectedFrameY1)
							{
								thisPoint.setLocation(selectedFrameY1, thisPoint.getY());
							}

							paintPane.repaint(new Rectangle(x, (int) sliceBounds.getY(), 1, (int) sliceBounds.getHeight()));
							break;
						}
						default:
							break;
					}
					// Stored in normalised form, matching what fromNormalisedPoint expects
					// elsewhere.
					this.profilePoint = this.toNormalisedPoint(thisPoint);
				}
				// Profiles are updated even when the slice bounds are unavailable.
				displayFrame.updateProfiles();
			}
			catch(NoSliceSelectedException e)
			{
			} // do nothing
		}
	}

	/**
	 * Initializes the profile point to the origin.
	 */
	void resetProfilePoint()
	{
		this.profilePoint = new Point2D.Double(0.0, 0.0);
	}

	/**
	 * Draws the profile line.
	 *
	 * @param g              the Graphics object in which to draw, in pane coordinates.
	 * @param profilesDialog the dialog for the profile.
	 */
	void drawProfileLine(Graphics g, ProfilesDialog profilesDialog)
	{
		if(this.profilePoint != null)
		{
			try
			{
				// Gray XOR red, so drawing the line again erases it.
				g.setColor(Color.GRAY);
				g.setXORMode(CROSSHAIR_COLOR);

				// The drawable area is the overlap of the layout slice cell and the image extent,
				// in slice-relative coordinates.
				Point2D sliceTopLeftIOCoord = this.toSliceRelativePoint(0, 0, this.selectedSlice);
				Point2D sliceBottomRightIOCoord = this.toSliceRelativePoint(this.imageWidth, this.imageHeight, this.selectedSlice);

				// get io coors of the slice
				int ioMinX = 0, ioMinY = 0, ioMaxX = this.layout.getSliceWidth() - 1, ioMaxY = this.layout.getSliceHeight() - 1;
				// clip the slice boundaries to the layout
				if(sliceTopLeftIOCoord.getX() > ioMinX)
				{
					ioMinX = (int) sliceTopLeftIOCoord.getX();
				}
				if(sliceTopLeftIOCoord.getY() > ioMinY)
				{
					ioMinY = (int) sliceTopLeftIOCoord.getY();
				}

				if(sliceBottomRightIOCoord.getX() < ioMaxX)
				{
					ioMaxX = (int) sliceBottomRightIOCoord.getX();
				}
				if(sliceBottomRightIOCoord.getY() < ioMaxY)
				{
					ioMaxY = (int) sliceBottomRightIOCoord.getY();
				}

				// convert back to pane on selected slice coordinates
				Point2D paneOnSelectedTopLeftCoord = this.toPaneOnSelected(ioMinX, ioMinY);
				Point2D paneOnSelectedBottomRightCoord = this.toPaneOnSelected(ioMaxX, ioMaxY);
				if(paneOnSelectedTopLeftCoord != null && paneOnSelectedBottomRightCoord != null)
				{
					Point2D previousPointIO = this.toSliceRelativeWrapped(this.fromNormalisedPoint(this.profilePoint), this.selectedSlice);
					int coord;
					switch(profilesDialog.getOrientation())
					{
						case 0:
							coord = (int) previousPointIO.getY(); // get y in slice relative coordinates
							// The line is drawn only when it falls inside the slice cell. It is
							// offset by ioMinY because the top-left pane corner corresponds to
							// ioMinY; for example, top-left y 110, ioMinY 10 and coord 40 give
							// pane y 140.
							if(coord >= 0 && coord < this.layout.getSliceHeight())
							{
								g.drawLine(
									(int) paneOnSelectedTopLeftCoord.getX(),
									(int) (paneOnSelectedTopLeftCoord.getY() + coord - ioMinY),
									(int) paneOnSelectedBottomRightCoord.getX(),
									(int) (paneOnSelectedTopLeftCoord.getY() + coord - ioMinY));
							}
							break;
						case 1:
							coord = (int) previousPointIO.getX(); // get x in slice relative coordinates
							if(coord >= 0 && coord < this.layout.getSliceWidth())
							{
								g.drawLine(
									(int) (paneOnSelectedTopLeftCoord.getX() + coord - ioMinX),
									(int) paneOnSelectedTopLeftCoord.getY(),
									(int) (paneOnSelectedTopLeftCoord.getX() + coord - ioMinX),
									(int) paneOnSelectedBottomRightCoord.getY());
							}
							break;
					}
				}

				// and draw the profile marker
				this.drawProfileMarker(g, profilesDialog);
			}
			catch(NoSliceSelectedException e)
			{
			} // do nothing
		}
	}

	/**
	 * Repaints the area around the profile marker line.
	 *
	 * @param paintPane      the panel to repaint.
	 * @param profilesDialog the dialog for the profile.
	 */
	void repaintProfileMarker(LayoutPanel paintPane, ProfilesDialog profilesDialog)
	{
		Point markerPoint = this.getProfileMarkerPoint(profilesDialog);
		// NB the above method also sets the profileValue to null if appropriate
		if(markerPoint != null)
		{
			switch(profilesDialog.getOrientation())
			{
				case 0:
					// Repaints a 3-pixel-wide strip covering the twin marker lines at x-1 and x+1.
					// With the unscaled handle size of 11, the strip runs from y-5 to y+5, which
					// matches the drawn lines.
					paintPane.repaint(new Rectangle((int) markerPoint.getX() - 1, (int) markerPoint.getY() - (HANDLE_SIZE) / 2, 3, (HANDLE_SIZE)));
					break;
				case 1:
					paintPane.repaint(new Rectangle((int) markerPoint.getX() - (HANDLE_SIZE) / 2, (int) markerPoint.getY() - 1, (HANDLE_SIZE), 3));
					break;
			}
		}
		// Cleared unconditionally, so after a repaint no marker is considered present until
		// setProfileValue supplies a new position.
		this.profileValue = null;
	}

	/**
	 * Returns the profile point.
	 *
	 * @return the profile point.
	 */
	Point2D.Double getProfilePoint()
	{
		return this.profilePoint;
	}

	/**
	 * Sets the profile point.
	 *
	 * @param point the new profile point.
	 */
	void setProfilePoint(Point2D.Double point)
	{
		this.profilePoint = point;
	}

	/**
	 * Sets the position of the profile marker.
	 *
	 * @param paintPane       the panel to repaint.
	 * @param currentPosition the current position on the appropriate axis.
	 * @param profilesDialog  the dialog for the profile.
	 */
	void setProfileValue(LayoutPanel paintPane, double currentPosition, ProfilesDialog profilesDialog)
	{
		// Erases the previous marker first; this also sets profileValue to null, so the new value
		// must be assigned after this call.
		this.repaintProfileMarker(paintPane, profilesDialog); // make sure the last marker was erased
		if(this.displayFrame.isProfileNormalised())
		{
			Point2D imagePoint = null;
			switch(profilesDialog.getOrientation())
			{
				case 0:
					imagePoint = this.fromNormalisedPoint(new Point2D.Double(currentPosition, 0.0));
					currentPosition = imagePoint.getX();
					break;
				case 1:
					imagePoint = this.fromNormalisedPoint(new Point2D.Double(0.0, currentPosition));
					currentPosition = imagePoint.getY();
					break;
			}
		}
		this.profileValue = currentPosition;
		Point markerPoint = this.getProfileMarkerPoint(profilesDialog);
		// NB the above method also sets the profileValue to null if appropriate
		if(markerPoint != null)
		{
			switch(profilesDialog.getOrientation())
			{
				case 0:
					paintPane.repaint(new Rectangle((int) markerPoint.getX() - 1, (int) markerPoint.getY() - (HANDLE_SIZE) / 2, 3, (HANDLE_SIZE)));
					break;
				case 1:
					paintPane.repaint(new Rectangle((int) markerPoint.getX() - (HANDLE_SIZE) / 2, (int) markerPoint.getY() - 1, (HANDLE_SIZE), 3));
					break;
			}
		}
	}

	/**
	 * Draws the profile marker line.
	 *
	 * @param g              the Graphics object in which to draw, in pane coordinates.
	 * @param profilesDialog the dialog for the profile.
	 */
	private void drawProfileMarker(Graphics g, ProfilesDialog profilesDialog)
	{
		Point markerPoint = this.getProfileMarkerPoint(profilesDialog);
		// NB the above method also sets the profileValue to null if appropriate
		if(markerPoint != null)
		{
			g.setColor(Color.GRAY);
			g.setXORMode(CROSSHAIR_COLOR);
			switch(profilesDialog.getOrientation())
			{
				case 0:
					// Draw twin markers on either side of the profile line.
					g.drawLine((int) markerPoint.getX() - 1, (int) markerPoint.getY() - HANDLE_SIZE / 2,
					           (int) markerPoint.getX() - 1, (int) markerPoint.getY() + HANDLE_SIZE / 2);
					g.drawLine((int) markerPoint.getX() + 1, (int) markerPoint.getY() - HANDLE_SIZE / 2,
					           (int) markerPoint.getX() + 1, (int) markerPoint.getY() + HANDLE_SIZE / 2);
					break;
				case 1:
					// Draw twin markers on either side of the profile line.
					g.drawLine((int) markerPoint.getX() - HANDLE_SIZE / 2, (int) markerPoint.getY() - 1,
					           (int) markerPoint.getX() + HANDLE_SIZE / 2, (int) markerPoint.getY() - 1);
					g.drawLine((int) markerPoint.getX() - HANDLE_SIZE / 2, (int) markerPoint.getY() + 1,
					           (int) markerPoint.getX() + HANDLE_SIZE / 2, (int) markerPoint.getY() + 1);
					break;
			}
		}
	}

	/**
	 * Returns the point at which to draw the profile marker.
	 *
	 * @return the location, in pane coordinates, of the profile marker point.
	 * <code>null</code> if we can't draw the profile marker.
	 */
	private Point getProfileMarkerPoint(ProfilesDialog profilesDialog)
	{
		if(this.profileValue != null)
		{
			try
			{
				// first work out layout coordinates of [0, 0]
				Point2D ulhcoSelectedSlice = this.toPaneOnSelected(0.0, 0.0);
				if(ulhcoSelectedSlice != null)
				{
					Point2D origin = null;
					if(this.profilePoint != null)
					{
						Point2D currentPosition = this.fromNormalisedPoint(this.profilePoint);
						switch(profilesDialog.getOrientation())
						{
							case 0:
								// Adding 0.49 before the floor below rounds the position nearly to
								// the nearest pixel instead of always down; in image units 12.6
								// becomes 13.09, while 12.5 becomes 12.99.
								origin = this.toSliceRelativePoint(this.profileValue + 0.49, currentPosition.getY(), this.selectedSlice);
								break;
							case 1:
								origin = this.toSliceRelativePoint(currentPosition.getX(), this.profileValue + 0.49, this.selectedSlice);
								break;
							default:
								assert false : "bad ProfilesDialog orientation";
						}
						// The marker is returned only inside the slice cell; otherwise this falls
						// through to the null return.
						int imageX = (int) Math.floor(origin.getX());
						int imageY = (int) Math.floor(origin.getY());
						if((imageX >= 0) && (imageX < this.layout.getSliceWidth()) &&
						   (imageY >= 0) && (imageY < this.layout.getSliceHeight()))
						{   // we are within the image bounds
							return new Point((int) (ulhcoSelectedSlice.getX() + (imageX)), (int) (ulhcoSelectedSlice.getY() + (imageY)));
						}
					}
				}   // end if(ulhcoSelectedSlice != null)
			}
			catch(NoSliceSelectedException e)
			{
			}
		} // end if(profileValue != null)
		// Every path that cannot place the marker clears profileValue as a side effect. Callers
		// rely on this to know there is no marker left to repaint.
		this.profileValue = null;
		return (Point) null;
	}

	/**
	 * Runs the profile updater.
	 */
	void updateProfile(ProfilesDialog profilesDialog)
	{
		if((this.profilePoint != null) && (profilesDialog != null))
		{
			int ap = profilesDialog.getOrientation();
			if(this.isSliceSelected())
			{
				// The isSliceSelected check guarantees selectedSlice is non-null here, so unboxing
				// is safe.
				int currentSlice = selectedSlice;

				// get a region to consider - this is the selected frame rectangle
				Rectangle selectedFrame = this.getSelectedRectangle();

				if(selectedFrame != null)
				{
					// get coords of region in io coordinates
					int selRegionMinX = (int) selectedFrame.getX();
					int selRegionMinY = (int) selectedFrame.getY();
					int selRegionWidth = (int) selectedFrame.getWidth();
					int selRegionHeight = (int) selectedFrame.getHeight();

					// clip the region to the image
					if(selRegionMinX < 0)
					{
						selRegionWidth += selRegionMinX;
						selRegionMinX = 0;
					}
					if(selRegionMinY < 0)
					{
						selRegionHeight += selRegionMinY;
						selRegionMinY = 0;
					}
					if((selRegionMinX + selRegionWidth) > this.imageWidth)
					{
						selRegionWidth = this.imageWidth - selRegionMinX;
					}
					if((selRegionMinY + selRegionHeight) > this.imageHeight)
					{
						selRegionHeight = this.imageHeight - selRegionMinY;
					}

					// generate selection rectangle for profile
					Rectangle profileSelection = new Rectangle(selRegionMinX, selRegionMinY, selRegionWidth, selRegionHeight);
					if(profileSelection != null)
					{
						boolean inSlice = profilesDialog.isNormalised();
						Point2D.Double onSlice = this.fromNormalisedPoint(this.profilePoint);
						Point2D.Double spanStart;
						Point2D.Double spanEnd;
						Point2D.Double actual = new Point2D.Double(this.profilePoint.getX(), this.profilePoint.getY());
						// With normalised profiles the span runs between pixel centres; a width of
						// 100 from x=0 gives 0.5 to 99.5 before normalising. Otherwise the span is
						// the first and last pixel index, 0 to 99, and actual is converted out of
						// normalised form.
						if(inSlice)
						{
							// get the span of the profile over the selection region
							spanStart = new Point2D.Double(profileSelection.getX() + 0.5, profileSelection.getY() + 0.5);
							spanEnd = new Point2D.Double(profileSelection.getX() + profileSelection.getWidth() - 0.5, profileSelection.getY() + profileSelection.getHeight() - 0.5);

							// and normalize them
							spanStart = this.toNormalisedPoint(spanStart);
							spanEnd = this.toNormalisedPoint(spanEnd);
						}
						else
						{
							// get the span of the profile over the selection region
							spanStart = new Point2D.Double(profileSelection.getX(), profileSelection.getY());
							spanEnd = new Point2D.Double(profileSelection.getX() + profileSelection.getWidth() - 1.0, profileSelection.getY() + profileSelection.getHeight() - 1.0);
							actual = this.fromNormalisedPoint(actual);
						}

						try
						{
							switch(ap)
							{
								case 0:
								{
									double[] profileData = this.getProfileData(currentSlice,
									                                           ap,
									                                           (int) onSlice.getY(),
									                                           (int) profileSelection.getX(),
									                                           (int) profileSelection.getWidth(),
									                                           this.displayFrame.complexMode);

									// and render it
									profilesDialog.setProfile(
										(float) actual.getY(),        // the position of the profile in the image
										spanStart.getX(),                // the minimum profile position in the span
										spanEnd.getX(),                // the maximum profile position in the span
										profileData,
										this.slices[currentSlice].windowMin,            // slice min, max for comparison
										this.slices[currentSlice].windowMax,            // slice min, max for comparison
										this.pixelDataType,
										this.displayFrame.complexMode
									);
									break;

								}
								case 1:
								{
									double[] profileData = this.getProfileData(currentSlice,
									                                           ap,
									                                           (int) onSlice.getX(),
									                                           (int) profileSelection.getY(),
									                                           (int) profileSelection.getHeight(),
									                                           this.displayFrame.complexMode);

									// and render it
									profilesDialog.setProfile(
										(float) actual.getX(),        // the position of the profile in the image
										spanStart.getY(),                // the minimum profile position in the span
										spanEnd.getY(),                // the maximum profile position in the span
										profileData,
										this.slices[currentSlice].windowMin,            // slice min, max for comparison
										this.slices[currentSlice].windowMax,            // slice min, max for comparison
										this.pixelDataType,
										this.displayFrame.complexMode
									);
									break;
								}
							}
						}
						catch(SliceOutOfRangeException e)
						{
							// A slice out of range clears the profile instead of showing stale
							// data.
							profilesDialog.clearProfile();
						}
					}
				}
			}
			else
			{   // no slice is selected
				// The dialog repaints below whether or not a profile was set.
				profilesDialog.clearProfile();
			}

			// tell the profiles dialog to do the repainting
			profilesDialog.repaintProfile();
		}
	}

	/**
	 * Disables the profile line.
	 *
	 * @param paintPane      the panel on which the profile is drawn.
	 * @param profilesDialog the dialog for the profile.
	 */
	void clearProfile(LayoutPanel paintPane, ProfilesDialog profilesDialog)
	{
		// The dialog may be null; the display is repainted regardless.
		if(profilesDialog != null)
		{
			profilesDialog.clearProfile();
			profilesDialog.repaintProfile();
		}
		this.displayFrame.repaintDisplay();
	}

} // end of ViewableImage class
