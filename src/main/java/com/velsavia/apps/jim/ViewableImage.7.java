package com.velsavia.apps.jim;
import com.velsavia.display.DisplayableImage;
import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.geom3d.Cuboid;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.ROI;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.List;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class ViewableImage implements DisplayableImage, ReadableImage, InfoStorer
{
	/** The background colour. */
	protected static final Color backgroundColour = Color.BLACK;

	private static final Color DRAG_RECT_COLOR = Color.RED;

	private static final int BASE_HANDLE_SIZE = 11;

	static final int defaultSize = 100;

	/** The viewable slice. */
	final ViewableSlice slice;

	/** The raw pixels' data type in the original image. */
	final PixelDataType pixelDataType;

	private PixArray pixArray;

	private final ColourMapping imageColourMapping;

	protected Histogram histogram = null;

	/** The frame in which this image is displayed. */
	protected final ImageDisplayFrame displayFrame;

	private final int nDim;

	private final int[] dims;

	private final int imageWidth;

	private final int imageHeight;

	private final int depth;

	private final float pixelWidth;

	private final float pixelHeight;

	private final float zSpacing;

	private final Float scaleFactor;

	/** The currently selected slice. */
	protected Integer selectedSlice = null;

	/** The index of the first slice shown in the layout. */
	private int currentSliceIndex = 0;

	/** The (one or more) ViewableSlice objects associated with this image. */
	final ViewableSlice[] slices;

	boolean visible = true;

	/** The current layout for all panes. */
	ImageLayout layout;

	private final Point3f origin;

	String htmlDescription = "";

	List<ROI> pendingROIs = null;

	/** The position of the linked cursor, or null. */
	private Point3d cursorPoint = null;

	private boolean dirty;

	/** The current normalised position of a profile point, or null if not shown. */
	private Point2D.Double profilePoint = null;

	/**
	 * Draws the cursor if desired.
	 *
	 * @param g the graphics context on which to draw.
	 */
	void drawProfileCursor(final Graphics g)
	{
		if (this.profilePoint != null)
		{
			try
			{
				if (false)
				{
					// keeps the handler below reachable for the compiler
					throw (NoSliceSelectedException) null;
				}
				// get the pane coordinates corresponding to the profile point
				// translating the normalised profile point into a relative coordinate for the selected slice.
				final Point2D originPoint = this.toPaneOnSelected(0D, 0D);
				final Point2D farPoint = this.toPaneOnSelected(this.layout.getPaneWidth() - 1,
															   this.layout.getPaneHeight() - 1);
				// The cursor position is relative to the selected slice, so the pane origin is
				// added below to get panel coordinates.
				final Point2D cursorPane = this.toPaneOnSliceWrapped(fromNormalisedPoint(profilePoint), this.selectedSlice);
				if (originPoint != null &&
					farPoint != null &&
					cursorPane != null)
				{
					g.setColor(Color.GRAY);
					// Drawing in XOR mode means that drawing the same lines again erases them and
					// restores the image underneath.
					g.setXORMode(OrthoViewPanel.xorColor);
					final int cursorX = (int) (cursorPane.getX() + originPoint.getX());
					final int cursorY = (int) (cursorPane.getY() + originPoint.getY());
					switch (this.displayFrame.orthogonalViewsDialog.getCursorType())
					{
						case NONE:
							break;

						case CROSS_HAIR:
							// The cross hair is two parallel lines on each axis, one pixel either
							// side of the centre. A gap is left around the centre point, and each
							// arm reaches CursorType.size/2 from it.
							g.drawLine(cursorX - 1, cursorY - CursorType.size / 2, // up
									   cursorX - 1, cursorY - 2);
							g.drawLine(cursorX - 1, cursorY + 2, // down
									   cursorX - 1, cursorY + CursorType.size / 2);
							g.drawLine(cursorX + 1, cursorY - CursorType.size / 2, // up
									   cursorX + 1, cursorY - 2);
							g.drawLine(cursorX + 1, cursorY + 2, // down
									   cursorX + 1, cursorY + CursorType.size / 2);
							g.drawLine(cursorX - CursorType.size / 2, cursorY - 1, // left
									   cursorX - 1, cursorY - 1);
							g.drawLine(cursorX + 1, cursorY - 1, // right
									   cursorX + CursorType.size / 2, cursorY - 1);
							g.drawLine(cursorX - CursorType.size / 2, cursorY + 1, // left
									   cursorX - 1, cursorY + 1);
							g.drawLine(cursorX + 1, cursorY + 1, // right
									   cursorX + CursorType.size / 2, cursorY + 1);
							break;

						default:
							// draw a horizontal and vertical line across the images
							g.drawLine((int) originPoint.getX(), cursorY,
									   (int) farPoint.getX(), cursorY);
							g.drawLine(cursorX, (int) originPoint.getY(),
									   cursorX, (int) farPoint.getY());
					}
				}
			}
			catch (final NoSliceSelectedException e)
			{
				// do nothing
			}

		}
		return;
	}

	/**
	 * Moves the profile point to the mouse position, kept inside the selected rectangle.
	 *
	 * @param p          the current mouse position.
	 * @param ovp        the LayoutPanel on which the mouse action occurred.
	 * @param ovd        the OrthogonalViewsDialog
	 */
	void dragProfilePoint(final Point p,
						  final LayoutPanel ovp,
						  final OrthogonalViewsDialog ovd)
	{
		// Dragging moves the profile point only when the mouse is not on a handle, no ROIs are
		// pending and no linked cursor is set. This keeps those interactions from competing for
		// the drag.
		if (getHandle(p) == null &&
			this.pendingROIs == null &&
			this.cursorPoint == null)
		{
			try
			{
				final Point2D pointPane = this.screenToSlice((Point2D) p);
				final Rectangle sliceRect = this.getSliceBounds(this.selectedSlice);
				if (sliceRect != null)
				{
					final Rectangle viewRect = this.getSelectedRectangle();
					final double left = viewRect.getX();
					final double right = left + viewRect.getWidth();
					final double top = viewRect.getY();
					final double bottom = top + viewRect.getHeight();
					// The point is clamped to the selected rectangle before being normalised, so
					// the stored profile point never lies outside the visible view.
					if (pointPane.getX() < left)
						pointPane.setLocation(left, pointPane.getY());
					if (pointPane.getX() > right)
						pointPane.setLocation(right, pointPane.getY());
					if (pointPane.getY() < top)
						pointPane.setLocation(pointPane.getX(), top);
					if (pointPane.getY() > bottom)
						pointPane.setLocation(pointPane.getX(), bottom);
					// The point is stored in normalised form and converted back to pixel
					// coordinates on every read.
					this.profilePoint = this.toNormalisedPoint(pointPane);
					// Only the selected slice's area is repainted, not the whole panel.
					ovp.repaint(new Rectangle((int) sliceRect.getX(), (int) sliceRect.getY(),
											  (int) sliceRect.getWidth(), (int) sliceRect.getHeight()));
					this.displayFrame.profileMoved();
				}
			}
			catch (final NoSliceSelectedException e)
			{
				// no slice selected: leave the profile point where it is
			}

		}
	}

	/**
	 * Creates the (rotated) slices, and sends them to the OrthogonalViewsDialog for painting.
	 *
	 * @param forceRedraw if true, repaint everything.
	 */
	void updateOrthogonalViews(final boolean forceRedraw)
	{
		final OrthogonalViewsDialog ovd = this.displayFrame.orthogonalViewsDialog;

		// Nothing is built or updated unless the dialog is showing and a profile point exists.
		if (ovd != null &&
			ovd.isVisible() &&
			this.profilePoint != null)
		{
			final int nSlices = this.displayFrame.getNSlices();
			final int step = this.displayFrame.getSliceStep();
			final int index = this.displayFrame.getSliceIndex();
			final boolean contiguous = this.displayFrame.isContiguous();

			try
			{
				final int totalNSlices = getTotalNSlices();

				final ImageOverlayDialog overlayDialog = this.displayFrame.overlayDialog;
				final ColourMapping colourMapping = displayFrame.colourMappingSelector.getSelectedColourMapping();

				/* width * height: the number of pixels in one slice */
				final int singleVolumeLength = this.imageWidth * this.imageHeight;
				/* width * (number of slices) pixels, used for the side view */
				final Object orthogSidePixels = this.pixelDataType.getPixels(null, this.imageWidth * nSlices);
				/* height * (number of slices) pixels, used for the top view */
				final Object orthogTopPixels = this.pixelDataType.getPixels(null, this.imageHeight * nSlices);
				// the same for overlays
				Object[] orthogSideOverlaysPixels = null;
				Object[] orthogTopOverlaysPixels = null;
				PixelDataType[] orthogOverlaysDataType = null;
				ColourMapping[] orthogOverlaysColourMapping = null;
				float[] orthogOverlaysOpacity = null;
				boolean[] orthogOverlaysUseThreshold = null;
				if (overlayDialog != null)
				{
					final int nOverlays = this.displayFrame.overlayDialog.getNOverlays();
					orthogSideOverlaysPixels = new Object[nOverlays];
					orthogTopOverlaysPixels = new Object[nOverlays];
					orthogOverlaysDataType = new PixelDataType[nOverlays];
					orthogOverlaysColourMapping = new ColourMapping[nOverlays];
					orthogOverlaysOpacity = new float[nOverlays];
					orthogOverlaysUseThreshold = new boolean[nOverlays];
					for (int i = 0; i < nOverlays; i++)
					{
						try
						{
							final ImageOverlayDialog.OverlayImagePanel panel = overlayDialog.getOverlayPanel(i);
							// An overlay is used only when a matching image is returned. If it
							// returns null or throws, that overlay's entries stay null, and every
							// later loop skips it by those null checks.
							if (panel.getOverlayImage(this.imageWidth,
													  this.imageHeight,
													  totalNSlices,
													  this.pixelWidth,
													  this.pixelHeight,
													  totalNSlices - 1) != null)
							{
								orthogOverlaysDataType[i] = panel.getPixelDataType();
								orthogOverlaysColourMapping[i] = panel.getColourMapping();
								orthogOverlaysOpacity[i] = panel.getOpacity();
								orthogOverlaysUseThreshold[i] = panel.usesThreshold();
								orthogSideOverlaysPixels[i] = orthogOverlaysDataType[i].getPixels(null, this.imageWidth * nSlices);
								orthogTopOverlaysPixels[i] = orthogOverlaysDataType[i].getPixels(null, this.imageHeight * nSlices);
							}
						}
						catch (final InvalidImageException e)
						{
							// don't include the overlay
						}
					}
				}
				final MostLikePlane orthogonalPlane = ovd.getPlane();
				final boolean flipZ = ovd.isFlipped();
				ViewableSlice[] orthogOverlays = null;
				ViewableSlice[] orthogOverlaysAlt = null;
				Object[] overlaySlicePixels = null;
				// This stays 0 when there is no overlay dialog, so all overlay loops below do
				// nothing.
				int nOverlays = 0;
				if (orthogOverlaysDataType != null)
				{
					nOverlays = orthogOverlaysDataType.length;
					orthogOverlays = new ViewableSlice[nOverlays];
					orthogOverlaysAlt = new ViewableSlice[nOverlays];
					overlaySlicePixels = new Object[nOverlays];
				}
				// The cursor is converted once to pixel coordinates. Its truncated x and y select
				// the column and row that are cut.
				final Point2D cursorPt = this.fromNormalisedPoint(this.profilePoint);

				// we've now got to convert from native location to viewer location, which
				// may be flipped from native geometry
				ViewableSlice orthogSide;
				int i;
				int sliceNumber;
				int offset;
				if (orthogonalPlane == MostLikePlane.SAGITTAL)
				{
					// get the pixels for the side view side
					final Object slicePixels = this.pixelDataType.getPixels(null, 1);
					for (int j = 0; j < nOverlays; j++)
					{
						if (orthogOverlaysDataType[j] != null)
							overlaySlicePixels[j] = orthogOverlaysDataType[j].getPixels(null, 1);
					}
					for (i = 0; i < nSlices; i++)
					{
						// Contiguous layouts take a block of nSlices consecutive slices starting
						// at index*nSlices. Otherwise every step-th slice starting at index is
						// taken. For example, index=1 and nSlices=10 gives slices 10..19
						// contiguously, or 1, 4, 7... with step=3.
						if (contiguous)
							sliceNumber = index * nSlices + i;
						else
							sliceNumber = i * step + index;
						int startPos;
						final int y = (int) cursorPt.getY();
						// Slices outside the image, or a cursor row outside it, copy nothing, so
						// that strip of the view keeps the buffer's initial contents.
						if (sliceNumber >= 0 &&
							sliceNumber < totalNSlices &&
							y >= 0 &&
							y < this.imageHeight)
						{
							// This is the start of row y inside slice sliceNumber. For example,
							// with a 256x256 image, slice 2 and y=10 it is 2*65536+10*256=133632.
							// It is advanced by one per column below.
							startPos = sliceNumber * singleVolumeLength + y * this.imageWidth;
							for (int j = 0; j < this.imageWidth; j++)
							{
								// grab pixels (as an array) from the current PixelSet
								this.pixelDataType.copyPixels(this.getPix(), startPos, slicePixels);
								for (int k = 0; k < nOverlays; k++)
								{
									if (orthogOverlaysDataType[k] != null)
										orthogOverlaysDataType[k].copyPixels(overlayDialog.getOverlayPanel(k).getPix(),
																			 startPos,
																			 overlaySlicePixels[k]);
								}
								// copy the current slice pixels into position to form an orthogonal view
								if (flipZ)
								{
									// The side-view buffer is nSlices wide and imageWidth high, so
									// image column j becomes row j and slice i becomes column i.
									// For example, with nSlices=4, j=2 and i=1 the pixel goes to
									// 2*4+1=9, or to 2*4+(4-1-1)=10 when flipped.
									this.pixelDataType.copyPixels(slicePixels, orthogSidePixels, j * nSlices +
																								 (nSlices - 1 - i));
									for (int k = 0; k < nOverlays; k++)
									{
										if (orthogSideOverlaysPixels[k] != null)
											orthogOverlaysDataType[k].copyPixels(overlaySlicePixels[k],
																				 orthogSideOverlaysPixels[k],
																				 j * nSlices + (nSlices - 1 - i));
									}
								}
								else
								{
									this.pixelDataType.copyPixels(slicePixels, orthogSidePixels, j * nSlices + i);
									for (int k = 0; k < nOverlays; k++)
									{
										if (orthogSideOverlaysPixels[k] != null)
											orthogOverlaysDataType[k].copyPixels(overlaySlicePixels[k],
																				 orthogSideOverlaysPixels[k],
																				 j * nSlices + i);
									}
								}
								startPos++;
							}
						}
					}
					// render the orthogonal views
					orthogSide = ViewableSlice.create(orthogSidePixels, this.pixelDataType,
													  colourMapping,
													  nSlices,
													  this.imageWidth,
													  0,
													  this.displayFrame.complexMode);
					if (orthogSideOverlaysPixels != null)
						for (int j = 0; j < nOverlays; j++)
						{
							if (orthogSideOverlaysPixels[j] != null)
								orthogOverlays[j] =
									ViewableSlice.create(orthogSideOverlaysPixels[j],
														 orthogOverlaysDataType[j],
															 orthogOverlaysColourMapping[j],
															 nSlices,
															 this.imageWidth,
															 0,
															 true,
															 ComplexMode.DEFAULT_COMPLEX_MODE);
						}
				}
				else
				{
					// coronal or axial
					// get the pixels for the side view side, which will be the top if axial.
					final Object slicePixels = this.pixelDataType.getPixels(null, this.imageWidth);
					if (orthogOverlaysDataType != null)
					{
						for (int j = 0; j < nOverlays; j++)
						{
							if (orthogOverlaysDataType[j] != null)
								overlaySlicePixels[j] = orthogOverlaysDataType[j].getPixels(null,
																								this.imageWidth);
						}
					}
					for (i = 0; i < nSlices; i++)
					{
						if (contiguous)
							sliceNumber = index * nSlices + i;
						else
							sliceNumber = i * step + index;
						final int y = (int) cursorPt.getY();
						// The offset may point outside the pixel data here. It is only used after
						// the range check below.
						offset = sliceNumber * singleVolumeLength + y * this.imageWidth;
						if (sliceNumber >= 0 &&
							sliceNumber < totalNSlices &&
							y >= 0 &&
							y < this.imageHeight)
						{
							// grab pixels (as an array) from the current PixelSet
							this.pixelDataType.copyPixels(this.getPix(), offset, slicePixels);
							if (orthogOverlaysDataType != null)
							{
								for (int j = 0; j < nOverlays; j++)
								{
									if (orthogOverlaysDataType[j] != null)
										orthogOverlaysDataType[j].copyPixels(overlayDialog.getOverlayPanel(j).getPix(),
																			 offset,
																			 overlaySlicePixels[j]);
								}
							}
							// copy the current slice pixels into position to form an orthogonal view
							if (orthogonalPlane == MostLikePlane.CORONAL)
							{
								if (flipZ)
								{
									this.pixelDataType.copyPixels(slicePixels, orthogSidePixels,
																  (nSlices - 1 - i) * this.imageWidth);
									if (orthogSideOverlaysPixels != null)
									{
										for (int j = 0; j < nOverlays; j++)
										{
											if (orthogOverlaysDataType[j] != null)
												orthogOverlaysDataType[j].copyPixels(overlaySlicePixels[j],
																					 orthogSideOverlaysPixels[j],
																					 (nSlices - 1 - i) * this.imageWidth);
										}
									}
								}
								else
								{
									this.pixelDataType.copyPixels(slicePixels, orthogSidePixels, i * this.imageWidth);
									if (orthogSideOverlaysPixels != null)
									{
										for (int j = 0; j < nOverlays; j++)
										{
											if (orthogOverlaysDataType[j] != null)
												orthogOverlaysDataType[j].copyPixels(overlaySlicePixels[j],
																					 orthogSideOverlaysPixels[j],
																					 i * this.imageWidth);
										}
									}
								}
							}
							else if (flipZ)
							{
								// For AXIAL the side view also places rows opposite to CORONAL:
								// flipZ keeps slice order and no flip reverses it. Both cases must
								// be changed together with the CORONAL branch above.
								this.pixelDataType.copyPixels(slicePixels,
															  orthogSidePixels,
															  i * this.imageWidth);
								if (orthogSideOverlaysPixels != null)
								{
									for (int j = 0; j < nOverlays; j++)
									{
										if (orthogOverlaysDataType[j] != null)
											orthogOverlaysDataType[j].copyPixels(overlaySlicePixels[j],
																				 orthogSideOverlaysPixels[j],
																				 i * this.imageWidth);
									}
								}
							}
							else
							{
								this.pixelDataType.copyPixels(slicePixels,
															  orthogSidePixels,
															  (nSlices - 1 - i) * this.imageWidth);
								if (orthogSideOverlaysPixels != null)
								{
									for (int j = 0; j < nOverlays; j++)
									{
										if (orthogOverlaysDataType[j] != null)
											orthogOverlaysDataType[j].copyPixels(overlaySlicePixels[j],
																				 orthogSideOverlaysPixels[j],
																				 (nSlices - 1 - i) * this.imageWidth);
									}
								}
							}
						}
					}
					// render the orthogonal views
					orthogSide = ViewableSlice.create(orthogSidePixels, this.pixelDataType,
													  colourMapping,
													  this.imageWidth,
													  nSlices,
													  0,
													  this.displayFrame.complexMode);
					if (orthogSideOverlaysPixels != null)
						for (int k = 0; k < nOverlays; k++)
						{
							if (orthogOverlaysDataType[k] != null)
								orthogOverlays[k] =
									ViewableSlice.create(orthogSideOverlaysPixels[k],
														 orthogOverlaysDataType[k],
															 orthogOverlaysColourMapping[k],
															 this.imageWidth,
															 nSlices,
															 0,
															 true,
															 ComplexMode.DEFAULT_COMPLEX_MODE);
						}
				}
				// The base views use the main contrast sliders. Overlays use their own panel
				// sliders but share the main inverted flag.
				orthogSide.setWindow(this.displayFrame.contrastPanel.contrastSliders.contrastMinAdj.getValue(),
									 this.displayFrame.contrastPanel.contrastSliders.contrastMaxAdj.getValue(),
									 this.displayFrame.colourMappingSelector.getInverted());
				if (orthogOverlays != null)
				{
					for (int j = 0; j < nOverlays; j++)
					{
						if (orthogOverlays[j] != null)
						{
							final ImageOverlayDialog.OverlayImagePanel panel = overlayDialog.getOverlayPanel(j);
							orthogOverlays[j].setWindow(panel.sliders.contrastMinAdj.getValue(),
														panel.sliders.contrastMaxAdj.getValue(),
														this.displayFrame.colourMappingSelector.getInverted(),
														orthogOverlaysOpacity[j],
														orthogOverlaysUseThreshold[j]);
						}
					}
				}

				// now the orthogonal view from above
				final Object slicePixels = this.pixelDataType.getPixels(null, 1);
				if (orthogOverlaysDataType != null)
				{
					for (int j = 0; j < nOverlays; j++)
					{
						if (orthogOverlaysDataType[j] != null)
							overlaySlicePixels[j] = orthogOverlaysDataType[j].getPixels(null, 1);
					}
				}
				for (i = 0; i < nSlices; i++)
				{
					if (contiguous)
						sliceNumber = index * nSlices + i;
					else
						sliceNumber = i * step + index;
					final int x = (int) cursorPt.getX();
					// This points at column x of row 0 in slice sliceNumber. Adding imageWidth on
					// each pass walks down that column one row at a time.
					offset = sliceNumber * singleVolumeLength + x;
					if (sliceNumber >= 0 &&
						sliceNumber < totalNSlices &&
						x >= 0 &&
						x < this.imageWidth)
					{

						for (int j = 0; j < this.imageHeight; j++)
						{
							// grab pixels (as an array) from the current PixelSet
							this.pixelDataType.copyPixels(this.getPix(),
														  offset,
														  slicePixels);
							if (orthogOverlaysDataType != null)
							{
								for (int k = 0; k < nOverlays; k++)
								{
									if (orthogOverlaysDataType[k] != null)
										orthogOverlaysDataType[k].copyPixels(overlayDialog.getOverlayPanel(k).getPix(),
																			 offset,
																			 overlaySlicePixels[k]);
								}
							}
							// copy the current slice pixels into position to form an orthogonal view
							if (orthogonalPlane == MostLikePlane.AXIAL)
							{
								if (flipZ)
								{
									// For AXIAL the top buffer is imageHeight wide and nSlices
									// high. Here flipZ writes slice i to row i, and the unflipped
									// branch reverses it to row nSlices-1-i. This is the opposite
									// of the SAGITTAL and CORONAL placements.
									this.pixelDataType.copyPixels(slicePixels, orthogTopPixels,
																  i * this.imageHeight + j);
									if (orthogTopOverlaysPixels != null)
									{
										for (int k = 0; k < nOverlays; k++)
										{
											if (orthogOverlaysDataType[k] != null)
												orthogOverlaysDataType[k].copyPixels(overlaySlicePixels[k],
																					 orthogTopOverlaysPixels[k],
																					 i * this.imageHeight + j);
										}
									}
								}
								else
								{
									this.pixelDataType.copyPixels(slicePixels, orthogTopPixels,
																  (nSlices - 1 - i) * this.imageHeight + j);
									if (orthogTopOverlaysPixels != null)
									{
										for (int k = 0; k < nOverlays; k++)
										{
											if (orthogOverlaysDataType[k] != null)
												orthogOverlaysDataType[k].copyPixels(overlaySlicePixels[k],
																					 orthogTopOverlaysPixels[k],
																					 (nSlices - 1 - i) * this.imageHeight + j);
										}
									}
								}
							}
							else if (flipZ)
							{
								// For SAGITTAL and CORONAL the top buffer is nSlices wide and
								// imageHeight high. Image row j becomes buffer row j and slice i
								// becomes a column, reversed when flipZ is set.
								this.pixelDataType.copyPixels(slicePixels,
															  orthogTopPixels,
															  j * nSlices + (nSlices - 1 - i));
								if (orthogTopOverlaysPixels != null)
								{
									for (int k = 0; k < nOverlays; k++)
									{
										if (orthogOverlaysDataType[k] != null)
											orthogOverlaysDataType[k].copyPixels(overlaySlicePixels[k],
																				 orthogTopOverlaysPixels[k],
																				 j * nSlices +
																				 (nSlices - 1 - i));
									}
								}
							}
							else
							{
								this.pixelDataType.copyPixels(slicePixels,
															  orthogTopPixels,
															  j * nSlices + i);
								if (orthogTopOverlaysPixels != null)
								{
									for (int k = 0; k < nOverlays; k++)
									{
										if (orthogOverlaysDataType[k] != null)
											orthogOverlaysDataType[k].copyPixels(overlaySlicePixels[k],
																				 orthogTopOverlaysPixels[k],
																				 j * nSlices + i);
									}
								}
							}
							offset += this.imageWidth;
						}
					}
				}
				// render the orthogonal views
				ViewableSlice orthogTop;
				// The width and height given here must match the buffer layout used when filling:
				// imageHeight by nSlices for AXIAL, nSlices by imageHeight otherwise.
				if (orthogonalPlane == MostLikePlane.AXIAL)
				{
					orthogTop = ViewableSlice.create(orthogTopPixels, this.pixelDataType,
													 colourMapping, this.imageHeight,
													 nSlices, 0,
													 this.displayFrame.complexMode);
					if (orthogTopOverlaysPixels != null)
						for (int j = 0; j < nOverlays; j++)
						{
							if (orthogOverlaysDataType[j] != null)
								orthogOverlaysAlt[j] =
									ViewableSlice.create(orthogTopOverlaysPixels[j],
														 orthogOverlaysDataType[j],
															 orthogOverlaysColourMapping[j],
															 this.imageHeight,
															 nSlices,
															 0,
															 true,
															 ComplexMode.DEFAULT_COMPLEX_MODE);
						}
				}
				else
				{
					orthogTop =
							ViewableSlice.create(orthogTopPixels, this.pixelDataType,
												 colourMapping, nSlices,
												 this.imageHeight, 0,
												 this.displayFrame.complexMode);
					if (orthogTopOverlaysPixels != null)
						for (int j = 0; j < nOverlays; j++)
						{
							if (orthogOverlaysDataType[j] != null)
								orthogOverlaysAlt[j] =
									ViewableSlice.create(orthogTopOverlaysPixels[j],
														 orthogOverlaysDataType[j],
															 orthogOverlaysColourMapping[j],
															 nSlices,
															 this.imageHeight,
															 0,
															 true,
															 ComplexMode.DEFAULT_COMPLEX_MODE);
						}
				}
				orthogTop.setWindow(this.displayFrame.contrastPanel.contrastSliders.contrastMinAdj.getValue(),
									this.displayFrame.contrastPanel.contrastSliders.contrastMaxAdj.getValue(),
									this.displayFrame.colourMappingSelector.getInverted());
				if (orthogOverlaysAlt != null)
				{
					for (int j = 0; j < nOverlays; j++)
					{
						final ImageOverlayDialog.OverlayImagePanel panel = overlayDialog.getOverlayPanel(j);
						if (orthogOverlaysAlt[j] != null)
						{
							orthogOverlaysAlt[j].setWindow(panel.sliders.contrastMinAdj.getValue(),
														   panel.sliders.contrastMaxAdj.getValue(),
														   this.displayFrame.colourMappingSelector.getInverted(),
														   orthogOverlaysOpacity[j],
														   orthogOverlaysUseThreshold[j]);
						}
					}
				}
				ovd.setSlices(orthogSide,
							  orthogTop,
							  orthogOverlays,
							  orthogOverlaysAlt,
							  this.pixelWidth,
							  this.pixelHeight,
							  this.zSpacing,
							  (float) cursorPt.getX(),
							  (float) cursorPt.getY(),
							  this.displayFrame.getInterpolation(),
							  ViewableImage.backgroundColour,
							  forceRedraw);
				ovd.setPlane(orthogonalPlane);
			}
			catch (final InvalidImageException e)
			{
				// With assertions disabled the failure is silently dropped. The dialog is still
				// told to update with whatever it held before.
				assert false : e.getMessage(); // programming error
			}
			ovd.updateDisplay();
		}
	}

	void initProfilePoint()
	{
		// An existing profile point is kept. Only a missing one is set to the normalised origin.
		if (this.profilePoint == null)
			this.profilePoint = new Point2D.Double(0.0D, 0.0D);

	}

	void setProfilePoint(final Point2D.Double normPoint)
	{
		this.profilePoint = normPoint;

	}

	void setProfileX(int xPos)
	{
		if (this.profilePoint != null)
		{
			// The current point is converted to pixels, one coordinate is replaced and the result
			// is normalised again. The other coordinate is therefore kept in pixel terms.
			final Point2D current = this.fromNormalisedPoint(profilePoint);
			this.profilePoint = this.toNormalisedPoint(new Point2D.Double((double) xPos, current.getY()));
			// The orthogonal views are rebuilt with a forced redraw, since the cutting line has
			// moved.
			this.updateOrthogonalViews(true);
			final Rectangle sliceRect = this.getSliceBounds(this.selectedSlice);
			// The image panel is repainted only when the selected slice has bounds.
			if (sliceRect != null)
				this.displayFrame.imageCanvas.getPanel().repaint(sliceRect);

		}
	}

	void setProfileY(int yPos)
	{
		if (this.profilePoint != null)
		{
			final Point2D current = this.fromNormalisedPoint(profilePoint);
			// The current point is converted to pixels, only the row is replaced, and the result
			// is normalised again.
			this.profilePoint = this.toNormalisedPoint(new Point2D.Double(current.getX(), (double) yPos));
			this.updateOrthogonalViews(true);
			final Rectangle sliceRect = this.getSliceBounds(this.selectedSlice);
			if (sliceRect != null)
				this.displayFrame.imageCanvas.getPanel().repaint(sliceRect);

		}
	}

	Point2D getProfilePoint()
	{
		// This returns pixel coordinates, or null when no profile point is set.
		if (this.profilePoint != null)
			return this.fromNormalisedPoint(this.profilePoint);

		return null;
	}

	Point2D.Double getNormalisedProfilePoint()
	{
		if (this.profilePoint != null)
			return new Point2D.Double(this.profilePoint.getX(), this.profilePoint.getY());

		return null;
	}

	/**
	 * Draws the linked cursor if desired, and reports the pixel value under it.
	 *
	 * @param g         the graphics context on which to draw.
	 * @param cursorPt  the normalised cursor point in image coordinates.
	 */
	void drawLinkedCursor(final Point3d cursorPt,
						  final Graphics g)
	{
		if (cursorPt != null)
			if (this.layout != null)
			{
				// The slice is taken from the truncated z coordinate of the cursor.
				int sliceIndex = (int) cursorPt.z;
				LinkState linkState;
				if (this.displayFrame instanceof MovieFrame)
					linkState = LinkState.LinkStateButton.Movie.getLinkState();
				else
					linkState = LinkState.LinkStateButton.Main.getLinkState();

				// Do we show the linked cursor in this display frame?
				if (!linkState.isLinked())
					return;

				// With a single pane the cursor is always drawn on the displayed slice, whatever
				// its z.
				if (this.layout.getNPanes() == 1)
				{
					sliceIndex = this.currentSliceIndex; // if there is only one slice in layout then show the cursor on that one
				}
				if (this.displayFrame instanceof MainDisplayFrame)
				{
					// The main display draws nothing when the cursor's slice is outside the image
					// or not among the slices currently laid out, that is outside
					// [currentSliceIndex, currentSliceIndex + number of panes).
					if (sliceIndex < 0 ||
						sliceIndex < this.currentSliceIndex ||
						sliceIndex >= getTotalNSlices() ||
						sliceIndex >= (this.currentSliceIndex + this.layout.getNPanes()))
					{
						return;
					}
				}
				else if (this.displayFrame instanceof MovieFrame)
					sliceIndex = this.currentSliceIndex;

				final Rectangle rect = this.getSliceBoundsOnScreen(sliceIndex);

				// first make a 2D point, to translate it between slice and pane coordinates
				final Point2D.Double pt = new Point2D.Double(cursorPt.x, cursorPt.y);
				// translate normalised coordinates into pixel coordinates
				final Point2D normalisedPt = this.fromNormalisedPoint(pt);
				// tranlate to pane coordinates relative to the relevant slice

				final Point2D sliceXY = this.toSliceRelativeFromPane(pt, sliceIndex);
				final int x = (int) Math.round(sliceXY.getX());
				final int y = (int) Math.round(sliceXY.getY());

				// draw the cursor
				g.setColor(Color.GRAY);
				g.setXORMode(ImageDisplayFrame.xorColor);

				CursorType ct;
				if (this.displayFrame instanceof MovieFrame)
					ct = CursorType.LinkedCursorButton.getMovieCursorType();
				else
					ct = CursorType.LinkedCursorButton.getMainCursorType();


				switch (ct)
				{
					case NONE:
						break;

					case CROSS_HAIR:
						g.drawLine(x - 1, y - CursorType.size / 2, // up
								   x - 1, y - 2);
						g.drawLine(x - 1, y + 2, // down
								   x - 1, y + CursorType.size / 2);
						g.drawLine(x + 1, y - CursorType.size / 2, // up
								   x + 1, y - 2);
						g.drawLine(x + 1, y + 2, // down
								   x + 1, y + CursorType.size / 2);
						g.drawLine(x - CursorType.size / 2, y - 1, // left
								   x - 1, y - 1);
						g.drawLine(x + 1, y - 1, // right
								   x + CursorType.size / 2, y - 1);
						g.drawLine(x - CursorType.size / 2, y + 1, // left
								   x - 1, y + 1);
						g.drawLine(x + 1, y + 1, // right
								   x + CursorType.size / 2, y + 1);
						break;

					default:
						// draw a horizontal and vertical line
						g.drawLine((int) rect.getX(), y,
								   (int) (rect.getX() + rect.getWidth()), y);
						g.drawLine(x, (int) rect.getY(),
								   x, (int) (rect.getY() + rect.getHeight()));
				}

				try
				{
					double value = this.getPixelValue(normalisedPt, sliceIndex, this.displayFrame.complexMode);
					// With sub-pixel display the raw cursor coordinates are reported. Otherwise
					// the pixel coordinates are floored to whole pixel indices.
					if (this.displayFrame.showsSubPixelPosition())
						this.displayFrame.showCursorValue(sliceIndex, cursorPt.x, cursorPt.y,
														  value, this.pixelDataType);
					else
						this.displayFrame.showCursorValue(sliceIndex, (int) Math.floor(normalisedPt.getX()),
														  (int) Math.floor(normalisedPt.getY()),
														  value, this.pixelDataType);
				}
				catch (final SliceOutOfRangeException e)
				{
					// no value to show
				}
			}
	}

	/**
	 * Causes the 3D geometry of the corresponding pixelset to be shown in the MPR Viewer, if appropriate.
	 */
	void notifyMPRFrame()
	{
		if (this.displayFrame instanceof MainDisplayFrame)
		{
			final MPRFrame mpr = ((MainDisplayFrame) this.displayFrame).mprFrame;
			if (mpr != null)
			{
				Cuboid cuboid = null;
				// A cuboid is built only for 3-D images with more than one slice. Otherwise null
				// is passed to the MPR frame.
				if (getNDim() == 3 && this.depth > 1)
					cuboid = new Cuboid(0.0f, 0.0f, 0.0f,
										new Vector3f(this.pixelWidth, 0.0f, 0.0f),
										new Vector3f(0.0f, this.pixelHeight, 0.0f),
										new Vector3f(0.0f, 0.0f, this.zSpacing),
										this.imageWidth / 2,
										this.imageHeight / 2,
										this.depth / 2);

				mpr.showCuboid(cuboid);
			}
		}
	}

}
