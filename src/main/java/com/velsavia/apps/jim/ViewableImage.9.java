package com.velsavia.apps.jim;

import com.velsavia.dicom.DCMImage;
import com.velsavia.display.DisplayableImage;
import com.velsavia.display.DisplayableImageException;
import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.BitSet;
import com.velsavia.util.InfoList;
import com.velsavia.util.InfoListException;
import com.velsavia.util.LocaleIndependentFormats;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

public class ViewableImage implements DisplayableImage, ReadableImage, InfoStorer
{
	/**
	 * The background colour.
	 */
	protected static final Color backgroundColour = Color.BLACK;

	/**
	 * The default size hint.
	 */
	static final int defaultSize = 100;
    
	/**
	 * The slice.
	 */
	final ViewableSlice slice;

	// read-only attributes of the viewable image
	private final Class<? extends ReadableImage> imageClass;
	final PixelDataType pixelDataType;
	private PixArray pixArray; // image pixel data
	private final ColourMapping colourMapping;
	protected Histogram histogram=null;
	protected final ImageDisplayFrame displayFrame;
	private final int imageWidth;
	private final int imageHeight;
	private final int depth; // number of slices in one volume
	private final int viewWidth;
	private final float pixelWidth; // voxel width
	private final float pixelHeight; // voxel height
	private final float zSpacing;
	private final Float zoom;
	private final float paneWidth; // the physical width of the image
	private final float paneHeight; // the physical height of the image
	private final String sourceName; 

	// mutable state information
	protected Integer selectedSlice = null; // index of the selected slice (may be >= 0, or null)
	/**
	 * This is the index of the slice in the first cell. All pane and slice mappings count cells
	 * from it.
	 */
	private int currentSliceIndex = 0; // index of the first slice displayed
	final ViewableSlice[] slices; // the viewable slices

	// pane and layout objects and state information
	boolean visible=true;
	ImageLayout layout;
	private final String suggestedFileName;
	String description="";
	private String[] sliceDescriptions;
	String htmlDescription="";
	private String[] sliceHtmlDescriptions;

	List<ROI> pendingROIs = null;

	private boolean dataModified = false;
	/**
	 * Tracks ROI changes, as opposed to dataModified, which tracks pixel changes.
	 */
	private boolean modified = false;

    
	/**
	 * Computes the margins around an image slice on the pane at the current image layout, given a suggested image size.
	 *
	 * @param sliceIndex The sliceIndex of the image slice to compute the margins for.
	 * @param size    the intended size of the slice on the pane.
	 * @return an Insets object containing the margins to use.
	 */
	Insets computeInsets(final int sliceIndex, final Rectangle size)
	{

		// we compute each margin in turn
		int w1=0, w2=0, h1=0, h2=0; // the default
		// required image size in pixels
		final double paneZoom = this.getSliceZoom(sliceIndex);
		// Image pixels are converted to screen pixels through physical size. For example, 50
		// columns × 2.0 units × 1.5 pixels per unit = 150.
		final int wd = (int)Math.round( (float)size.getWidth() * this.pixelWidth * paneZoom );
		final int ht = (int)Math.round( (float)size.getHeight() * this.pixelHeight  * paneZoom );
		final int wd2 = this.layout.getCellWidth() - wd;
		final int ht2 = this.layout.getCellHeight() - ht;
		// Margins are added only when the image is smaller than the cell. Otherwise all margins
		// stay 0.
		if ( wd2 > 0 ) {
			w1 = wd2/2;
			// The right margin takes the remainder, so an odd leftover pixel goes right. For
			// example, cell 201 and image 150 give 25 on the left and 26 on the right.
			w2 = this.layout.getCellWidth() - w1 - wd;
		}
		if ( ht2 > 0 ) {
			h1 = ht2/2;
			h2 = this.layout.getCellHeight() - h1 - ht;
		}

		// return the margins
		return new Insets(h1, w1, h2, w2);

	} // end of computeInsets() method


	/**
	 * Gets the x-co-ordinate of a given image column.
	 *
	 * @param col column number starting from 0.
	 * @return the x-co-ordinate on the pane in pixels.
	 */
	int getColumnX(final int col)
	{
		// For example, x offset 5, cell width 100 and column 2 give 205.
		return this.layout.getXOffset() + col*this.layout.getCellWidth();
	} // end of getColumnX() method


	/**
	 * Gets the y-co-ordinate of a given image row.
	 *
	 * @param row row number starting from 0.
	 * @return the y-co-ordinate on the pane in pixels.
	 */
	int getRowY(final int row)
  {
    return this.layout.getYOffset() + row * this.layout.getCellHeight();
  }



	/**
	 * Gets the rectangle that a slice encompasses, as a rectangle with origin and dimensions relative to the left hand
	 * edge and top of the slice.
	 *
	 * @return the selected rectangle in slice coordinates.
	 */
	Rectangle getSelectedRectangle()
	{
        // With nothing selected, a displayed single-slice image falls back to slice 0. Otherwise
        // there is no selection rectangle.
        if (this.isSliceSelected())
            return this.getSliceRectangle(this.selectedSlice);
        else if (this.isSingleSliceImage() && this.isImageDisplayed())
            return this.getSliceRectangle(0);
        return (Rectangle)null;
	}

	/**
	 * Gets the rectangle of a given slice that actually contains the image data, as a rectangle with origin and dimensions
	 * relative to the left hand edge and top of the slice.
	 *
	 * @param s the slice index.
	 * @return the rectangle for the slice, or null if the slice is not visible.
	 */
	Rectangle getSliceRectangle(final Integer s)
	{
		if ( this.layout == null || s == null )
			return (Rectangle)null;
		final int sliceIndex = s;

		if ( sliceIndex < 0 || sliceIndex >= this.getTotalNSlices() )
			return (Rectangle)null;

		// get the number of pixels to take at this sliceIndex
		final double paneZoom = this.getSliceZoom(sliceIndex);
		final double q = paneZoom*this.pixelWidth;
		final double r = paneZoom*this.pixelHeight;
		// get the width of the image needed in pixels to fill up the available pane
		int w = (int)Math.round(this.layout.getCellWidth()/q);
		// At low zoom the whole image fits, so the width is capped at the image size. It is also
		// kept at least 1 so callers dividing by the rectangle width never divide by zero. For
		// example, a cell of 300 with q 2.0 gives 150 columns.
		if ( w > this.imageWidth )
			w = this.imageWidth;
		if ( w < 1 )
			w = 1;
		int h = (int)Math.round(this.layout.getCellHeight()/r);
		if ( h > this.imageHeight )
			h = this.imageHeight;
		if ( h < 1 )
			h = 1;
		// work out the top left corner of the selection
		int x = 0, y = 0;
		// Only when the scale exceeds 1 is part of the image cropped. Otherwise the rectangle
		// starts at the image origin.
		if ( this.getScale(sliceIndex) > 1.0f ) {
			// offset the rectangle from the centre of the slice
            final double windLevX = this.getWindowLevel(sliceIndex) * this.imageWidth;
            final double windLevY = this.getWindowWidth(sliceIndex) * this.imageHeight;
			// Centres the visible part. For example, 256 columns with 150 visible gives an offset
			// of 53.
			final double dx = (this.imageWidth - w)/2.0;
			final double dy = (this.imageHeight - h)/2.0;
			x = (int)Math.round(dx + windLevX);
			if ( x < 0 )
				x = 0;
			y = (int)Math.round(dy + windLevY);
			if ( y < 0 )
				y = 0;
		}

		return new Rectangle(x, y, w, h);

	} // end of getSliceRectangle() method


	/**
	 * Compute the actual zoom of this slice, given the pane layout. There are some rounding errors in this computation,
	 * so flooring and rounding techniques are employed to try to equalise the rounding errors applied to both the image
	 * dimensions (slice height and width) and the dimensions of the layout area.
	 *
	 * @param sliceIndex index of slice to compute the pane zoom for.
	 * @return the actual zoom.
	 */
	private double getSliceZoom(final int sliceIndex)
	{
		// get the number of pixels to take at this sliceIndex
		final double nominalZoom = this.getScale(sliceIndex);
		// q and r are screen pixels per image pixel at the nominal scale. The layout must be set
		// before this is called.
		final double q = nominalZoom*this.layout.getCellWidth()/this.imageWidth;
		final double r = nominalZoom*this.layout.getCellHeight()/this.imageHeight;
		// The zoom is screen pixels per physical unit. Below a nominal scale of 1 the displayed
		// extent is rounded to whole screen pixels and divided by the physical size. For example,
		// scale 0.5, cell width 300 and 256 columns of width 1 give 150 pixels, so the zoom is
		// 150/256. The axis with fewer cell pixels per pane unit is the limiting one.
		if ( nominalZoom < 1 ) {
			// need to make sure zoom is consistently rounded on a logical dimension
			if ( this.layout.getCellWidth()/this.paneWidth < this.layout.getCellHeight()/this.paneHeight ) {
				// will drop columns, so pixel height and width must be properly rounded
				return (double)((int)Math.round(this.imageWidth*q))/(this.imageWidth*this.pixelWidth);
			}
			else {
				// pixel height and width must be properly rounded
				return (double)((int)Math.round(this.imageHeight*r))/(this.imageHeight*this.pixelHeight);
			}
		}
		else {
			// need to make sure zoom is consistently rounded on an actual (layout) dimension
			if ( this.layout.getCellWidth()/this.paneWidth < this.layout.getCellHeight()/this.paneHeight ) {
				// will drop columns, so pixel height and width must be properly rounded
				final int w = (int)Math.ceil(this.layout.getCellWidth()/q);
				// When zoomed in, the number of whole columns that fit is rounded up so the cell
				// is always fully covered, and the zoom is then recomputed from that count. For
				// example, nominal scale 1.5, cell width 300 and image width 256 give q = 1.7578
				// and 300/q = 170.67, so 171 columns. With a pixel width of 1 the zoom becomes
				// 300/171 = 1.754 screen pixels per unit.
				return (double)this.layout.getCellWidth()/(w*this.pixelWidth);
			}
			else { // will drop rows, so pixel height and width must be properly rounded
				final int h = (int)Math.ceil(this.layout.getCellHeight()/r);
				return (double)this.layout.getCellHeight()/(h*this.pixelHeight);
			}
		}

	} // end of getSliceZoom() method


    /*
    * InfoList access methods.
    */
	@Override
	public InfoList getInfoList()
	{
		// The image's info list is parsed from its HTML description on every call. A parse failure
		// yields an empty list instead of an exception.
		try
		{
			return new InfoList(this.htmlDescription);
		}
		catch (InfoListException e)
		{
			return new InfoList(); // dodgy!
		}
	}

	/**
	 * Per-frame lists are always empty, and all the setters and put methods below discard what
	 * they are given. Only the HTML descriptions supply info.
	 */
	@SuppressWarnings("EmptyMethod")
	@Override
	public InfoList getInfoList(int sliceIndex, int frameIndex)
	{
		return new InfoList();
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void appendInfoList(InfoList info)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void appendInfoList(InfoList info, int sliceIndex, int frameIndex)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void setInfoList(InfoList info)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void setInfoList(final InfoList info, final int frameNums, final int frameIdx)
	{
	}

	@Override
	public InfoList getSliceInfoList(int sliceIndex)
	{
		try
		{
			// The slice index is used directly and is not wrapped by depth as it is in
			// getHTMLDescription.
			return new InfoList( this.sliceHtmlDescriptions[sliceIndex]);
		}
		catch (InfoListException e)
		{
			return new InfoList(); // dodgy!
		}
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void setSliceInfoList(InfoList info, int sliceIndex)
		  {
		  }

	@SuppressWarnings("EmptyMethod")
	@Override
	public InfoList getFrameInfoList(int frameIndex)
	{
		return new InfoList();
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void setFrameInfoList(InfoList info, int frameNum)
	{
	}

	// we are only interested in info lists
	@SuppressWarnings("EmptyMethod")
	@Override
	public void putInfo(String name, String value)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putInfo(String name, int value)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putInfo(String name, float value)
	{
	}

	/**
	 * Lookups go through a freshly parsed list, so they see the current htmlDescription.
	 */
	@Override
	public String getInfo(String name) throws InfoNotFoundException
	{
		return getInfoList().getInfo(name);
	}

	@Override
	public String getInfo(String name, int frameNum, int frameIdx) throws InfoNotFoundException
	{
		return getInfoList(frameNum, frameIdx).getInfo(name);
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putInfo(String infoName, String infoValue, int frameNum, int frameIdx)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putInfo(String infoName, int infoValue, int frameNum, int frameIdx)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putInfo(String infoName, float infoValue, int frameNum, int frameIdx)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putSliceInfo(InfoList info, int frameNum)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putSliceInfo(String infoName, String infoValue, int frameNum)
	{
	}


	@Override
	public String getSliceInfo(String name, int frameNum) throws InfoNotFoundException
	{
		return getSliceInfoList(frameNum).getInfo(name);
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putFrameInfo(InfoList info, int frameNum)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void putFrameInfo(String name, String value, int frameNum)
	{
	}


	/**
	 * There is no per-frame information, so every lookup throws.
	 */
	@Override
	public String getFrameInfo(String name, int frameNum) throws InfoNotFoundException
	{
		// we have no info lists currently
		throw new InfoNotFoundException(name + " not found for frame" + frameNum);
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void removeInfo(String name)
	{
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void removeInfo(String name, int frameNums, int frameIdx)
	{
	}

  /**
   * Gets a byte array serialisation of the ROI information describing objects in this viewable image.
   *
   * @return a byte array, or null if no ROIs objects were available.
   */
  public byte[] getROIFileBytes() throws IOException
  {
    List<ROI> roiList = this.getROIs();
    final List<ROI> extraROIs = this.getExtraROIs();
    // The extra ROIs are appended to the list returned by getROIs, so the written set is both
    // lists in that order.
    if (roiList != null) {
      roiList.addAll(extraROIs);
    } else {
      roiList = extraROIs;
    }
    // only write if there are ROIs
    if (roiList != null && roiList.size() > 0) {
      try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
        // The writer is closed before toByteArray is called, so any characters it still buffers
        // reach byteStream. Reading the bytes inside this block could return them incomplete. The
        // OutputStreamWriter uses the platform default charset.
        try (final Writer roiWriter = new OutputStreamWriter(byteStream)) {
          ROI.write(roiList,
                    roiWriter,
                    this.getSuggestedFileName(),
                    this.pixArray.__getPix(),
                    this.imageWidth,
                    this.imageHeight,
                    this.pixelWidth,
                    this.pixelHeight,
                    this.pixelDataType,
                    ComplexMode.MAGNITUDE);
        }
        return byteStream.toByteArray();
      }
    } else {
      // Null means there was nothing to write, and writeImage then leaves the ROI modified flag
      // unchanged.
      return null;
    }
  } // end of getROIFileBytes() method


	/**
	 * Writes this viewable image to an image file.
	 *
	 * @param writerClass    the WritableImage class to use to write the image.
	 * @param filename       the filename of the image to write.
	 * @param outputDataType the desired pixel data type of the file.
	 * @param dum            the ImageDisplayFrame into which any dialogs should be posted.
	 * @throws java.io.IOException if there was a problem writing the image.
	 */
	public synchronized void writeImage(Class<? extends WritableImage> writerClass,
																		String filename,
																		PixelDataType outputDataType,
																		ImageDisplayFrame dum)
		throws IOException
	{
    byte[] roiFileBytes = null;
    // ROIs travel with the image only for DICOM output. Other writers get null ROI bytes.
    if (writerClass == DCMImage.class) { // only DICOM images get the ROIs written with them
      // get the roi file contents as a byte array
      roiFileBytes = this.getROIFileBytes();
    }
		ImageWriter.write(this, filename, writerClass, outputDataType, dum.complexMode, true, dum, roiFileBytes);
		// This is reached only if ImageWriter.write returns normally, so a failed write leaves
		// both modified flags set.
		this.dataModified = false;
		// The ROI modified flag is cleared only when ROI bytes were actually written alongside the
		// image.
		if (roiFileBytes != null) {
      this.modified = false;
    }
	} // end of writeImage() method


	/**
	 * Gets the Class of the image as a ReadableImage.
	 *
	 * @return the class of this image as a ReadableImage.
	 */
	@Override
	public Class<? extends ReadableImage> getImageClass()
	{
		return this.imageClass;
	}


	/**
	 * Converts a given point on the pane to an absolute pixel on the selected slice.
	 *
	 * @param p the point on the image pane.
	 * @return the point in the slice coordinates.
	 * @throws NoSliceSelectedException if a slice has not been selected, or if the point given
	 *                                  is not contained within a pane.
	 */
	Point2D.Double toPaneCoordinates(final Point2D p)
		throws NoSliceSelectedException
	{
		return this.toSliceCoordinates(this.toSliceDisplayPoint(p.getX(), p.getY(), this.getSliceIndex(),
																														true));
	} // end of toPaneCoordinates() method


	/**
	 * Converts a given point on a given slice pane to an absolute pixel on that slice.
	 *
	 * @param p  the point on the pane.
	 * @param s the slice sliceIndex of the slice in question.
	 * @return the corresponding point in the slice image coordinates.
	 * @throws NoSliceSelectedException if the point is not contained within a pane.
	 */
	Point2D.Double toPaneCoordinatesOnSlice(final Point2D p, final Integer s)
		throws NoSliceSelectedException
	{
		return this.toSliceCoordinatesOnSlice(this.toSliceDisplayPoint(p.getX(), p.getY(), s, true), s);
	} // end of toPaneCoordinatesOnSlice() method


	/**
	 * Converts a given point on the image pane on the selected slice to an absolute pixel on the
	 * selected slice.
	 *
	 * @param xp x-co-ordinate on the image display.
	 * @param yp y-co-ordinate on the image display.
	 * @return the point in the slice coordinates.
	 * @throws NoSliceSelectedException if a slice has not been selected, or if the point given
	 *                                  is not contained within a pane.
	 */
	Point2D.Double toImageCoordinates(final double xp, final double yp)
		throws NoSliceSelectedException
	{
		return this.toSliceCoordinates(this.toSliceDisplayPoint(xp, yp, this.getSliceIndex(), true));
	} // end of toImageCoordinates() method


	/**
	 * Converts a given point on the image pane on a given slice to an absolute pixel on the selected slice.
	 *
	 * @param xp x-co-ordinate on the image display.
	 * @param yp y-co-ordinate on the image display.
	 * @param s the slice sliceIndex of the slice in question.
	 * @return the point in the slice coordinates.
	 * @throws com.velsavia.display.NoSliceSelectedException if a slice has not been selected, or if the point given
	 *                                  is not contained within a pane.
	 */
	Point2D.Double toSliceImageCoordinates(final double xp, final double yp, final Integer s)
		throws NoSliceSelectedException
	{
		if ( this.layout == null )
			throw new NoSliceSelectedException("image layout not yet set");

		// find the absolute pixel taking into account where the clicked point is
		final Point2D pt = this.toSliceDisplayPoint(xp, yp, s, true);

		// The cell bounds are half-open, so a point on the right or bottom edge of the cell is
		// rejected.
		if ( pt.getX() < 0 ||
				 pt.getX() >= this.layout.getCellWidth() ||
				 pt.getY() < 0 ||
				 pt.getY() >= this.layout.getCellHeight() )
			throw new NoSliceSelectedException("point (" + pt.getX() + "," + pt.getY() +
																				 ") is outside the pane");

		return this.toSliceCoordinatesOnSlice(pt, s);

	} // end of toSliceImageCoordinates() method


	/**
	 * Converts a given point on the pane of the selected slice to an absolute pixel on the selected slice in slice
	 * coordinates.
	 *
	 * @param p the x- and y-coordinates of the point on the pane, on the currently selected slice.
	 * @return the point converted to slice coordinates.
	 * @throws NoSliceSelectedException if the point is not contained within a pane.
	 */
	Point2D.Double toSliceCoordinates(final Point2D p)
		throws NoSliceSelectedException
	{
		return this.toSliceCoordinatesOnSlice(p, this.getSliceIndex());
	} // end of toSliceCoordinates() method


	/**
	 * Converts a given point on the pane of a given slice to an absolute pixel on that slice in slice coordinates.
	 *
	 * @param p the x and y-coordinates of the point on the pane, on the given slice.
	 * @param s the sliceIndex of the slice in question.
	 * @return the point converted to slice coordinates.
	 * @throws NoSliceSelectedException if the point is not contained within a pane.
	 */
	Point2D.Double toSliceCoordinatesOnSlice(final Point2D p, final Integer s)
		throws NoSliceSelectedException
	{
		return this.convertToSlice(p.getX(), p.getY(), s, false);

	} // end of toSliceCoordinatesOnSlice() method

    private Point2D.Double convertToSlice(final double xp,
                                          final double yp,
                                          final Integer s,
                                          final boolean allowWrapped)
            throws NoSliceSelectedException
    {
        if ( s == null )
            throw new NoSliceSelectedException("no image slice selected");

        // get the bounds of the pane
        final Rectangle sliceRect = this.getSliceRectangle(s);
        if ( sliceRect == null )
            throw new NoSliceSelectedException("slice " + s.toString() +
                    " is not visible");

        // find out whereabouts we are in the selected slice
        final Insets insets = this.computeInsets(s,sliceRect);
        // scale up according to zoom
        final double width = this.layout.getCellWidth() - insets.left - insets.right;
        final double height = this.layout.getCellHeight() - insets.top - insets.bottom;
        // Image pixels per screen pixel within the drawn area, which is the cell less its margins.
        double xFrac = sliceRect.getWidth()/width;
        double yFrac = sliceRect.getHeight()/height;
        // Takes off the left margin, scales to image pixels and adds the rectangle origin. For
        // example, a rectangle at x 53 and 150 wide in a 300-pixel cell with no margins maps xp
        // 100 to 53 + 0.5 × 100 = 103.
        double xAbs = sliceRect.getX() + xFrac*(xp - insets.left);
        double yAbs = sliceRect.getY() + yFrac*(yp - insets.top);
        // toSliceCoordinatesOnSlice passes false, so any point outside the image makes it throw
        // rather than return out-of-range pixels.
        if ( !allowWrapped && (xAbs < 0 || xAbs >= this.imageWidth ||
                yAbs < 0 || yAbs >= this.imageHeight) )
            throw new NoSliceSelectedException("pixel (" +
                    LocaleIndependentFormats.TWO_DP_FORMAT.format(xAbs) + "," +
                    LocaleIndependentFormats.TWO_DP_FORMAT.format(yAbs) +
                    ") is outside slice boundary");

        return new Point2D.Double(xAbs, yAbs);
    } // end of convertToSlice() method


	/**
	 * Translates a point on the pane into a point relative to the cell of the selected slice.
	 *
	 * @param p point on the pane.
	 * @return the point relative to the selected slice's cell.
	 * @throws NoSliceSelectedException if no slice is selected, or if it is scrolled off screen.
	 */
	protected Point2D toSliceCoords(final Point2D p)
		throws NoSliceSelectedException
	{
		if ( ! this.isSliceSelected() )
			throw new NoSliceSelectedException("no slice is selected");

		return this.toSlicePoint(p, this.getSliceIndex());
	} // end of toSliceCoords() method


	/**
	 * Translates a point on the pane into a point relative to the cell of a given slice.
	 *
	 * @param p the point on the pane.
	 * @param s the slice of the point.
	 * @return the point relative to the slice's cell.
	 * @throws NoSliceSelectedException if the point is not within the slice's cell, or the slice is not on screen.
	 */
	protected Point2D toSlicePoint(final Point2D p, final int s)
		throws NoSliceSelectedException
	{
		if ( this.layout == null )
			throw new NoSliceSelectedException("image layout not yet set");

		// find this slice on the current layout
		final Point thisPoint = this.findPointForSlice(this.layout, s);
		if ( thisPoint != null ) {
			// slice is visible - get the slice details
			final int col = (int)thisPoint.getX();
			final int row = (int)thisPoint.getY();
			final int c = this.getColumnX(col);
			int x = (int)p.getX();
			// Truncates to whole pane pixels and accepts the half-open cell range [c, c +
			// cellWidth).
			if ( x >= c && x < c + this.layout.getCellWidth() ) {
				final int r = this.getRowY(row);
				final int y = (int)p.getY();
				if ( y >= r && y < r + this.layout.getCellHeight() )
					return new Point(x - c, y - r);
				else
					throw new NoSliceSelectedException("point outside selected row");
			}
			else
				throw new NoSliceSelectedException("point outside selected column");
		}
		else
			throw new NoSliceSelectedException("slice is not on screen");

	} // end of toSlicePoint() method


	/**
	 * Translates a point on the pane into a point relative to the cell of a given slice.
	 *
	 * @param xp     the x-co-ordinate of the point on the pane.
	 * @param yp     the y-co-ordinate of the point on the pane.
	 * @param s the slice of the point.
	 * @param restrictToDisplayed if true, the slice must lie within the displayed slice range.
	 * @return the point relative to the slice's cell.
	 * @throws com.velsavia.display.NoSliceSelectedException if the point is not displayed for any reason.
	 */
	protected Point2D toSliceDisplayPoint(final double xp,
																				final double yp,
																				final Integer s,
																				final boolean restrictToDisplayed)
		throws NoSliceSelectedException
	{
		if ( s == null )
			throw new NoSliceSelectedException("invalid slice");
		int curSlice = s.intValue();
		if ( curSlice < 0 || curSlice >= this.getTotalNSlices() )
			throw new NoSliceSelectedException("invalid slice");
		if ( this.layout == null )
			throw new NoSliceSelectedException("image layout not set");

		int cols = this.layout.getNCols();
		int rows = this.layout.getNRows();

		// find the column and row of the slice's cell
		int col = 0;
		int row = 0;
		// Walks from the first displayed slice to the target, wrapping to the next row every cols
		// cells. For example, 4 columns, first slice 10 and target 15 give column 1 and row 1. A
		// target before the first displayed slice never enters the loop and so maps to cell (0,0).
		for ( int i=this.currentSliceIndex; i<curSlice; i++ ) {
			col++;
			if ( col >= cols ) {
				col = 0;
				row++;
			}
			// With restrictToDisplayed false, rows past the grid are allowed, giving pane points
			// below the visible layout.
			if ( row >= rows && restrictToDisplayed )
				throw new NoSliceSelectedException("point outside displayed slice range");
		}
		final int c = this.getColumnX(col);
		final int r = this.getRowY(row);
		return new Point2D.Double(xp-c, yp-r);

	} // end of toSliceDisplayPoint() method


	/**
	 * Wraps a point on the pane into a single cell of the current layout.
	 *
	 * @param x the x co-ord of the point on the pane.
	 * @param y the y co-ord of the point on the pane.
	 * @return the wrapped point.
	 */
	protected Point2D wrapToPane(double x, double y)
	{
		// wrap into the visible pane
		x -= this.layout.getXOffset();
		// Removes the layout offset and then whole cells, like a modulo for non-negative input.
		// For example, x 255 with offset 10 and cell width 100 gives 45. Points left of or above
		// the offset stay negative.
		y -= this.layout.getYOffset();

		// subtract whole cells
		while ( x >= this.layout.getCellWidth() )
			x -= this.layout.getCellWidth();
		while ( y >= this.layout.getCellHeight() )
			y -= this.layout.getCellHeight();

		return new Point2D.Double(x, y);
	} // end of wrapToPane() method


	/**
	 * Finds the pane coordinates of a point relative to the cell of the selected slice.
	 *
	 * @param p   point relative to the selected slice's cell.
	 * @return the point on the pane, or null if the point is not visible.
	 */
	protected Point2D wrapPointToPane(Point2D p)
	{
		return this.toPaneOnSelected(p.getX(), p.getY());
	}


	/**
	 * Scrolling can cause cursors to be moved off the visible screen. This method finds out where such a cursor may
	 * be.
	 *
	 * @param pt  point relative to the slice's cell.
	 * @param s the slice of the point.
	 * @return the point on the pane, or null if the slice is not on screen.
	 */
	protected Point2D toPanePoint(final Point2D pt, final Integer s)
	{
		return this.toPaneOnSlice(pt.getX(), pt.getY(), s);

	} // end of toPanePoint() method


	/**
	 * Finds the pane coordinates of a point on the selected slice.
	 *
	 * @param x the x-co-ordinate of the point relative to the slice's cell.
	 * @param y the y-co-ordinate of the point relative to the slice's cell.
	 * @return the point on the pane, or (Point2D)null if the point is not visible.
	 */
	protected Point2D toPaneOnSelected(final double x, final double y )
	{
		return this.toPaneOnSlice(x, y, this.getSliceIndex());

	} // end of toPaneOnSelected() method


	/**
	 * Finds the pane coordinates of a point on a given slice.
	 *
	 * @param x the x-co-ordinate of the point relative to the slice's cell.
	 * @param y the y-co-ordinate of the point relative to the slice's cell.
	 * @param s the slice of the point.
	 * @return the point on the pane, or (Point2D)null if the point is not visible.
	 */
	protected Point2D toPaneOnSlice(final double x, final double y, final Integer s)
	{
		if ( s != null ) {
			final int sliceIndex = s;
			// find this slice on the current layout
			final Point thisPoint = this.findPointForSlice(this.layout, sliceIndex);
			if ( thisPoint != null ) {
				// slice is visible - get the slice details
				final int col = this.getColumnX((int)thisPoint.getX());
				final int row = this.getRowY((int)thisPoint.getY());

				// Inverse of toSlicePoint: adds the origin of the slice's cell back on.
				return new Point2D.Double(x + col, y + row);
			}
		}

		return (Point2D)null;

	} // end of toPaneOnSlice() method


	/**
	 * Converts a point in absolute slice coordinates to a point relative to the slice's cell.
	 *
	 * @param p the point in absolute slice coordinates.
	 * @param s the slice of the point.
	 * @return the point relative to the slice's cell, or null if the slice is not visible.
	 */
	private Point2D toPaneOnSliceWrapped(final Point2D p,
																			 final Integer s)
	{
		return this.toSliceRelativePoint(p.getX(), p.getY(), s);
	} // end of toPaneOnSliceWrapped() method


	/**
	 * Converts a point on an absolute slice to the relative click point on that slice.
	 *
	 * @param x        the x-co-ordinate of the point on the slice, in slice coordinates.
	 * @param y        the y-co-ordinate of the point on the slice, in slice coordinates.
	 * @param s the slice of the point.
	 * @return the slice-relative point on the pane, in slice coordinates, or (Point2D)null if the point is not in a valid position.
	 */
	private Point2D toSliceRelativePoint(final double x, final double y, final Integer s)
	{
		// get the bounds of the pane for this slice
		final Rectangle sliceRect = this.getSliceRectangle(s);
		if ( sliceRect == null ) // slice is not visible
			return (Point2D)null;

		final Insets sliceInsets = this.computeInsets(s,sliceRect);
        final double col = x - sliceRect.getX();
		final double row = y - sliceRect.getY();
		final double w = this.layout.getCellWidth() - sliceInsets.left - sliceInsets.right;
		final double h = this.layout.getCellHeight() - sliceInsets.top - sliceInsets.bottom;
		// Screen pixels per image pixel, which inverts convertToSlice. The pixel at x 103 in the
		// example there maps back to (103 - 53) × 2 + 0 = 100.
		final double sw = w/sliceRect.getWidth();
		final double sh = h/sliceRect.getHeight();
		final double xp = col*sw + sliceInsets.left;
		final double yp = row*sh + sliceInsets.top;

		return new Point2D.Double(xp, yp);
	} // end of toSliceRelativePoint() method


	/**
	 * Finds the pane coordinates of a point given in absolute slice coordinates.
	 *
	 * @param p  the slice point, in absolute slice coordinates.
	 * @param s the slice of the point.
	 * @return the point on the pane.
	 */
	private Point2D toSliceRelativeWrapped(final Point2D p, final Integer s)
	{
		final Point2D pt = this.toSliceRelativePoint(p.getX(), p.getY(), s);
		return this.toPanePoint(pt, s);

	} // end of toSliceRelativeWrapped() method

	/**
	 * Converts a point on the pane of the selected slice to a normalised point.
	 *
	 * @param p a point on the pane, on the current slice.
	 * @return the normalised point.
	 */
	Point2D.Double toPaneFromPoint(Point p)
		throws NoSliceSelectedException
	{
		// get the point in slice coordinates
		final Point2D pt = this.toPaneCoordinates(p);
		return this.toNormalisedPoint(pt);

	} // end of toPaneFromPoint() method


	/**
	 * Converts a point on the pane of a given slice to a normalised point.
	 *
	 * @param p  a point on the pane.
	 * @param s the slice of the point.
	 * @return a Point2D object.
	 */
	Point2D.Double toPaneFromPointOnSlice(Point p, Integer s)
		throws NoSliceSelectedException
	{
		// get the point in slice coordinates
		final Point2D pt = this.toPaneCoordinatesOnSlice(p, s);
		return this.toNormalisedPoint(pt);

	} // end of toPaneFromPointOnSlice() method


	/**
	 * Converts a normalised point to a point on the pane.
	 *
	 * @param p the normalised point.
	 * @param s the sliceIndex of the slice on which the point lies.
	 * @return the point on the pane.
	 */
	Point2D toSliceRelativeFromPane(Point2D p, final Integer s)
	{
		// convert to absolute slice coordinates
		p = this.fromNormalisedPoint(p);
		// convert to pane coordinates
		return this.toSliceRelativeWrapped(p, s);
	} // end of toSliceRelativeFromPane() method


	/**
	 * Converts a point in absolute slice coordinates to a point in normalised coordinates.
	 *
	 * @param p a point in absolute slice coordinates.
	 * @return the normalised point.
	 */
	Point2D.Double toNormalisedPoint(Point2D p)
	{
		// Normalised coordinates are physical units measured from the image centre. With 256
		// columns and pane width 230.4, x 128 maps to 0 and x 0 maps to -115.2.
		double x = p.getX();
		x /= this.imageWidth;
		x -= 0.5;
		x *= this.paneWidth;

		double y = p.getY();
		y /= this.imageHeight;
		y -= 0.5;
		y *= this.paneHeight;

		return new Point2D.Double(x, y);

	} // end of toNormalisedPoint() method

	/**
	 * Converts a point in normalised coordinates to a point on the absolute slice.
	 *
	 * @param p a point in normalised coordinates.
	 * @return the point in absolute slice coordinates.
	 */
	Point2D.Double fromNormalisedPoint(Point2D p)
	{
		// Exact inverse of toNormalisedPoint, so a round trip returns the same pixel position.
		double x = p.getX();
		x /= this.paneWidth;
		x += 0.5;
		x *= this.imageWidth;

		double y = p.getY();
		y /= this.paneHeight;
		y += 0.5;
		y *= this.imageHeight;

		return new Point2D.Double(x, y);

	} // end of fromNormalisedPoint() method


	/**
	 * Gets the suggested file name.
	 *
	 * @return the suggested file name.
	 */
	@Override
	public String getSuggestedFileName()
	{
		return this.suggestedFileName;
	}


	/**
	 * Gets the native colour mapping.
	 *
	 * @return the colour mapping of the image.
	 */
	@Override
	public ColourMapping getNativeColourMapping()
	{
		return this.colourMapping;
	}

	/**
	 * Returns whether the image is currently visible on the pane.
	 *
	 * @return true if visible.
	 */
	boolean isVisible()
	{
		return this.visible;
	}


	/**
	 * Returns a desciption of the image.
	 *
	 * @return the description of the image.
	 */
	@Override
	public String getDescription()
	{
		return this.description;
	}


	/**
	 * Returns a desciption of a particular slice.
	 *
	 * @param sliceIndex the index of the slice to get the description for (0 for a single slice image).
	 * @return the description of the slice.
	 */
	@Override
	public String getDescription(int sliceIndex)
	{
		// When several volumes are loaded, descriptions repeat per volume. With depth 20 and 60
		// slices, slice 45 uses description 5. The array must hold at least depth entries.
		if ( this.getTotalNSlices() > this.depth )
			return this.sliceDescriptions[sliceIndex%this.depth]; // multiple volumes: index of the slice within its volume
		else
			return this.sliceDescriptions[sliceIndex];

	} // end of getDescription() method (single argument version)

	/**
	 * Returns an HTML desciption of the image.
	 *
	 * @return the HTML description of the image.
	 */
	@Override
	public String getHTMLDescription()
	{
		return this.htmlDescription;
	}


	/**
	 * Returns an HTML desciption of a particular slice.
	 *
	 * @param sliceIndex the index of the slice to get the description for.
	 * @return the HTML description of the slice.
	 */
	@Override
	public String getHTMLDescription(int sliceIndex)
	{
		if ( this.getTotalNSlices() > this.depth )
			return this.sliceHtmlDescriptions[sliceIndex%this.depth]; // multiple volumes: index of the slice within its volume
		else
			return this.sliceHtmlDescriptions[sliceIndex];

	} // end of getHTMLDescription() method (single argument version)


	/**
	 * Returns whether the ROI information associated with the image has been modified since it was last written
	 * with the image.
	 *
	 * @return true if the ROIs have been modified.
	 */
	boolean isROIsModified()
	{
		return this.modified;
	}

	/**
	 * Selects a slice of the current image, removing any mask from it.
	 *
	 * @param sliceIndex the index of the slice to select.
	 */
	@Override
	public void selectSlice(int sliceIndex)
	{
		// Selecting a slice removes its mask.
		this.slices[sliceIndex].clearMask();
	}


	/**
	 * Apply a mask to the current pixel data.
	 *
	 * @param sliceIndex the index of the slice to mask.
	 * @param mask      the mask to apply to the slice.
	 */
	@Override
	public void applyMask(int sliceIndex, BitSet mask)
		throws DisplayableImageException
	{
		this.slices[sliceIndex].setMask(mask);
	}


	/**
	 * Unselects a slice of the current image.
	 *
	 * @param sliceIndex the index of the slice to unselect.
	 */
	@Override
	public void unselectSlice(int sliceIndex)
	{
		// Cached slice data is updated before the refresh recomputes its histogram. Errors go to
		// the frame rather than to the caller.
		this.slices[sliceIndex].updateCachedData();
		try
		{
			this.refreshSlice(sliceIndex, true, true);
		}
		catch (InvalidImageException e)
		{
			this.displayFrame.showError(e.getMessage());
		}
	} // end of unselectSlice() method


	/**
	 * Update all details of this viewable image. If there are several slices,
	 * the histogram and statistics of all slices will be redone. The display will be repainted.
	 * It is only necessary for a containing program to call this method if the underlying pixel
	 * data has changed.
	 *
	 * @param updateStatsOnly update the statistics only.
	 * @param modified        whether or not this is a modification, rather than a replacement.
	 * @throws InvalidImageException if the image could not be updated.
	 */
	void refreshAll(final boolean updateStatsOnly,
									final boolean modified)
		throws InvalidImageException
	{
		// The flag is set before any work, so it stays set even if the refresh throws.
		if ( modified )
			this.dataModified = true;
		// update cached info
		final int nSlices = this.getTotalNSlices();
		boolean changed = false;
		for ( int i=0; i<nSlices; i++ ) {
			changed = changed || this.slices[i].computeHistogram(this.displayFrame.complexMode,
																													 updateStatsOnly);
			// Every slice is marked dirty so that all of them are redrawn, not just the selected
			// one.
			this.slices[i].markDirty();
		}

		this.updateHistogramPanel(changed, this.displayFrame.complexMode);

		// update the displays
		if ( this.isSliceSelected() ) {
			// Only the selected slice gets a full refreshSlice, which also updates the profile and
			// object histogram. Without a selection, only the object histogram is refreshed.
			int sliceIndex = this.selectedSlice;
			if ( sliceIndex >= 0 && sliceIndex < this.getTotalNSlices() ) {
				this.refreshSlice(sliceIndex, updateStatsOnly, modified);
			}
		}
		else if ( this.displayFrame.objectHistogramFrame != null && this.displayFrame.objectHistogramFrame.isVisible() ) {
			this.displayFrame.objectHistogramFrame.refresh();
			this.displayFrame.objectHistogramFrame.repaint();
		}

		// Repaints last, after all histograms have been recomputed.
		this.displayFrame.updateDisplay(true);

	} // end of refreshAll() method


	/**
	 * Completely updates a particular slice of this image. If the profile for the slice is visible, it will be
	 * redone. The display will be repainted.
	 *
	 * @param sliceIndex      the index of the slice to update.
	 * @param updateStatsOnly if true, only the slice statistics will be updated.
	 * @param modified        whether or not this is a modification, rather than a replacement.
	 * @throws InvalidImageException if the slice could not be updated.
	 */
	void refreshSlice(final int sliceIndex, boolean updateStatsOnly,boolean modified)
		throws InvalidImageException
	{
		if ( modified )
			this.dataModified = true;
		// update cached data and displayed images
		final boolean changed = this.slices[sliceIndex].computeHistogram(this.displayFrame.complexMode,
																																		 updateStatsOnly);
		this.slices[sliceIndex].markDirty();
		this.displayFrame.updateSlice(sliceIndex, false);

		// The null check comes first because comparing the Integer with an int unboxes it.
		if ( this.selectedSlice != null &&
				 this.selectedSlice == sliceIndex &&
				 this.displayFrame.profileFrame != null && this.displayFrame.profileFrame.isVisible() )
			this.updateProfile(this.displayFrame.profileFrame);

		// update the object histogram if necessary
		if ( this.displayFrame.objectHistogramFrame != null && this.displayFrame.objectHistogramFrame.isVisible() ) {
			this.displayFrame.objectHistogramFrame.refresh();
			this.displayFrame.objectHistogramFrame.repaint();
		}

		// now update the histogram panel and parameters if visible
		this.updateHistogramPanel(changed, this.displayFrame.complexMode);

	} // end of refreshSlice() method


	/**
	 * Tells whether any of the data of this image has been modified (rather than replaced).
	 *
	 * @return true if the pixel data has been modified since the image was load, created or saved.
	 */
	boolean isDataModified() // don't display to user
	{
		return this.dataModified;
	}


	/**
	 * Clears the 'data modified' flag of this image.
	 */
	void clearDataModified()
	{
		this.dataModified = false;
	}


	/**
	 * Find out if the selected slice lies within a given pane layout, and if so, which one.
	 *
	 * @param layout the image pane layout.
	 * @return the Point coordinates of the slice relative to the top left corner of the selection, or
	 *         null if the selected slice is not within the pane.
	 */
	Point findSelectedPoint(ImageLayout layout)
	{
		if ( this.selectedSlice == null )
			return (Point)null;
		else
			return this.findPointForSlice(layout, (int)this.selectedSlice);
	} // end of findSelectedPoint() method


	/**
	 * Find a particular slice within a given slice pane layout, and if so, which one.
	 *
	 * @param layout     the pane layout.
	 * @param sliceIndex the index of the slice on the pane.
	 * @return the column and row of the slice's cell, or
	 *         null if the slice is not within the pane.
	 */
	Point findPointForSlice(ImageLayout layout, int sliceIndex)
	{
		if ( layout == null )
			return (Point)null;

		final int rows = layout.getNRows();
		final int cols = layout.getNCols();

		// Slices before the first displayed slice are never on screen.
		final int offset = sliceIndex - this.currentSliceIndex;
		if ( offset < 0 )
			return (Point)null;

		// find the column and row of the slice's cell
		int row = 0;
		int col = 0;
		// This gives col = offset % cols and row = offset / cols.
		for ( int i=0; i<offset; i++ ) {
			col++;
			if ( col >= cols ) {
				col = 0;
				row++;
			}
		}
		// Offsets past the last row are scrolled off the bottom.
		if ( row >= rows )
			return (Point)null;

		return new Point(col, row);
	} // end of findPointForSlice() method


	/**
	 * Gets the pane coordinates of the selection, if the selected slice is displayed on the pane.
	 *
	 * @param s the slice to find the pane coordinates of.
	 * @return a Rectangle object containing the co-ordinates in pixels. The size and position
	 *         are those used by the fillRect() method of the Graphics class. Null if the slice is not
	 *         visible.
	 */
	Rectangle getSliceBounds(Integer s)
	{
		if ( this.layout == null )
			return (Rectangle)null;

		if ( s != null )
			return this.getSliceBoundsOnScreen(s);

		// A null slice gives the bounds of the whole grid of cells.
		return new Rectangle(this.layout.getXOffset(),
												 this.layout.getYOffset(),
												 this.layout.getNCols() * this.layout.getCellWidth(),
												 this.layout.getNRows() * this.layout.getCellHeight());
	} // end of getSliceBounds() method


	/**
	 * Gets the pane coordinates of a given slice.
	 *
	 * @param s the slice sliceIndex to find the pane boundary of.
	 * @return a Rectangle object containing the coordinates in pixels. The size and position
	 *         are those used by the fillRect() method of the Graphics class. Null if slice is not visible.
	 */
	Rectangle getSliceBoundsOnScreen(Integer s)
	{
		if ( s == null )
			return (Rectangle)null;

		// first, check if this is a valid slice
		int sliceIndex = s;
		// The layout must already be set. getSliceBounds checks this before calling.
		if ( sliceIndex < this.currentSliceIndex ||
				 sliceIndex >= this.currentSliceIndex + this.layout.getNSlicesShown() )
			return (Rectangle)null;

		Point p = this.findPointForSlice(this.layout, sliceIndex);
		if ( p != null ) // slice exists in the current layout
			return new Rectangle(this.getColumnX((int)p.getX()), this.getRowY((int)p.getY()),
													 this.layout.getCellWidth(), this.layout.getCellHeight());
		else
			return (Rectangle)null;
	} // end of getSliceBoundsOnScreen() method


	/**
	 * Disposes of the pixel data of this image.
	 */
	@Override
	public void disposeImageData()
	{
		// After this, isOpen returns false. getROIFileBytes and getCopy read pixArray, so they
		// need the image open.
		this.pixArray = null;

	} // end of disposeImageData() method


	/**
	 * Releases any resources associated with this image.
	 */
	@Override
	public void close()
	{
		this.disposeImageData();
	} // end of close() method


	/**
	 * Returns whether the image is open (i.e. has had its associated data read), or is closed (has had its associated
	 * data freed).
	 *
	 * @return true if the pixel data is present.
	 */
	@Override
	public boolean isOpen()
	{
		return !(this.pixArray == null);
	} // end of isOpen() method


	/**
	 * Returns a copy of this ReadableImage.
	 *
	 * @return a copy of this image.
	 */
	@Override
	public ReadableImage getCopy()
		throws IOException
	{
		try {
			final ViewableImage theClone = (ViewableImage)super.clone();
			// Apart from the pixel array, all fields, including slices and layout, are shared with
			// the original by the field-by-field clone.
			theClone.pixArray = this.pixArray.clone();
			return theClone;
		} catch (final CloneNotSupportedException ex) {
			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * Returns the image header, or <code>&lt;none&gt;</code> if the image doesn't have one.
	 *
	 * @return always "&lt;none&gt;".
	 */
	@Override
	public String getNativeHeader()
	{
		return "<none>";
	}

} // end of ViewableImage class
