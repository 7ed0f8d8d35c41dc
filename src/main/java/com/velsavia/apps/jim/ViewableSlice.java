package com.velsavia.apps.jim;

import com.velsavia.display.DisplayableImageException;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.image.Histogram;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.util.BitSet;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.awt.Color;

/**
 * A class encapsulating a 2D image slice for the <i>Jim</i> application.
 *
 */
abstract class ViewableSlice implements Cloneable
{

    /**
     * A pointer to the pixel data.
     */
    Object pixelData;

    /**
     * The pixel data type.
     */
    protected PixelDataType pixelType = null;

    /**
     * Whether a throughplane array has transparent pixels.
     */
    boolean transparent = false;

    /**
     * Mask.
     */
    BitSet mask = null;

    /**
     * The image window min.
     */
    double windowMin;

    /**
     * The image window max.
     */
    double windowMax;

    /**
     * Whether the colour map is inverted.
     */
    boolean inverted = false;

    /**
     * The alpha channel, if this is a colour map image.
     */
    float alpha = 1.0f;

    /**
     * Whether zero valued elements are transparent, if this is a colour map image.
     */
    boolean zeroTransparent = false;

    /**
     * Whether the buffered image has been processed for double resolution.
     */
    boolean doubled = false;

    /**
     * The last complex mode.
     */
    ComplexMode complexMode = null;
    boolean dirty;  // whether the image data has changed

    /**
     * The image histogram.
     */
    private Histogram histogram = null;

    /**
     * The image cumulative histogram.
     */
    Histogram cumulativeHistogram = null;

    /**
     * The slice width.
     */
    int width;

    /**
     * The slice height.
     */
    int height;

    /**
     * The slice seq number.
     */
    int sliceIndex;

    /**
     * The offset, in pixels, of this slice within the pixel data.
     */
    int pixelCount;

    /**
     * The ColourMapping object to convert the grey-scale values into.
     */
    ColourMapping colourMapping;

    /**
     * The BufferedImage that can be passed to the display canvas.
     */
    private BufferedImage image = null;

    /**
     * The list of ROIs.
     */
    private final List<ROI> rois = new LinkedList<ROI>();

    /**
     * The list of deleted ROIs.
     */
    private final List<ROI> deletedRois = new LinkedList<ROI>();

    /**
     * The main display frame.
     */
    private final MasterMainDisplayFrame mainFrame;

    /**
     * The current scale of the display.
     */
    public float scale = 1.0f;

    /**
     * The current offset of the display.
     */
    public double offsetX = 0.0D;

    public double offsetY = 0.0F;

    /**
     * The overlay in which the ROI are drawn.
     */
    private Overlay overlay = null;

    private static final float DEFAULT_ALPHA = 1.0f;

    ViewableSlice(final Object pixelData,
                  final PixelDataType pixelType,
                  final int width,
                  final int height,
                  final int sliceIndex,
                  final ColourMapping colourMapping,
                  final boolean transparent,
                  final MasterMainDisplayFrame mainFrame)
        throws InvalidImageException
    {
        // The public-facing constructor passes no complex mode, so the first histogram is computed
        // with a null mode.
        this(pixelData,
             pixelType,
             width,
             height,
             sliceIndex,
             colourMapping,
             transparent,
             (ComplexMode) null,
             mainFrame);
    }

    private ViewableSlice(final Object pixelData,
                          final PixelDataType pixelType,
                          final int width,
                          final int height,
                          final int sliceIndex,
                          final ColourMapping colourMapping,
                          final boolean transparent,
                          final ComplexMode complexMode,
                          final MasterMainDisplayFrame mainFrame)
        throws InvalidImageException
    {
        // Pixel data is required. Every pixel access and the histogram below read it.
        if (pixelData == null)
            throw new InvalidImageException("null pixel data");

        this.pixelData = pixelData;
        this.pixelType = pixelType;
        this.width = width;
        this.height = height;
        this.sliceIndex = sliceIndex;
        // Offset of this slice's first pixel in the multi-slice pixel array. For example, a 256 x
        // 256 image at sliceIndex 3 starts at 256 * 256 * 3 = 196608. The product is evaluated in
        // int, so it must stay below Integer.MAX_VALUE.
        this.pixelCount = width * height * sliceIndex;
        this.colourMapping = colourMapping;
        this.transparent = transparent;
        this.mainFrame = mainFrame;

        // Computes the histograms at construction, so cumulativeHistogram is never null once a
        // slice exists.
        this.computeHistogram(complexMode,
                              false);
    }


    /**
     * Creates a ViewableSlice, depending on the data type of the viewableArray passed to it.
     *
     * @param pixelArray       array of pixel data.
     * @param pixelType        pixel data type.
     * @param colourMapping    ColourMapping object.
     * @param width            image width in pixels.
     * @param height           image height in pixels.
     * @param sliceIndex       sequence number in multi-slice image.
     * @param transparent      if True, the viewableArray is transparent.
     * @param complexMode      complex image display mode.
     * @throws InvalidImageException if there is something wrong with the data.
     */
    static ViewableSlice create(final Object pixelArray,
                                final PixelDataType pixelType,
                                final ColourMapping colourMapping,
                                final int width,
                                final int height,
                                final int sliceIndex,
                                final boolean transparent,
                                final ComplexMode complexMode)
        throws InvalidImageException
    {
        // Without a main frame, ROIs from a locked slice are never drawn on this slice.
        return ViewableSlice.create(pixelArray,
                                    pixelType,
                                    colourMapping,
                                    width,
                                    height,
                                    sliceIndex,
                                    transparent,
                                    complexMode,
                                    (MasterMainDisplayFrame) null);
    }


    /**
     * Creates a ViewableSlice, depending on the data type of the viewableArray passed to it.
     *
     * @param pixelArray       array of pixel data.
     * @param pixelType        pixel data type.
     * @param colourMapping    ColourMapping object.
     * @param width            image width in pixels.
     * @param height           image height in pixels.
     * @param sliceIndex       sequence number in multi-slice image.
     * @param complexMode      complex image display mode.
     * @param mainMultiSliceUI Multi-slice viewer main UI.
     * @throws InvalidImageException if there is something wrong with the data.
     */
    static ViewableSlice create(final Object pixelArray,
                                final PixelDataType pixelType,
                                final ColourMapping colourMapping,
                                final int width,
                                final int height,
                                final int sliceIndex,
                                final ComplexMode complexMode,
                                final MasterMainDisplayFrame mainMultiSliceUI)
        throws InvalidImageException
    {
        // Slices made through this overload are never transparent.
        return ViewableSlice.create(pixelArray,
                                    pixelType,
                                    colourMapping,
                                    width,
                                    height,
                                    sliceIndex,
                                    false,
                                    complexMode,
                                    mainMultiSliceUI);
    }


    /**
     * Creates a ViewableSlice, depending on the data type of the viewableArray passed to it.
     *
     * @param pixelArray    array of pixel data.
     * @param pixelType     pixel data type.
     * @param colourMapping ColourMapping object.
     * @param width         image width in pixels.
     * @param height        image height in pixels.
     * @param sliceIndex    sequence number in multi-slice image.
     * @param complexMode   complex image display mode.
     * @throws InvalidImageException if there is something wrong with the data.
     */
    static ViewableSlice create(final Object pixelArray,
                                final PixelDataType pixelType,
                                final ColourMapping colourMapping,
                                final int width,
                                final int height,
                                final int sliceIndex,
                                final ComplexMode complexMode)
        throws InvalidImageException
    {
        // Not transparent and with no main frame.
        return ViewableSlice.create(pixelArray,
                                    pixelType,
                                    colourMapping,
                                    width,
                                    height,
                                    sliceIndex,
                                    false,
                                    complexMode,
                                    (MasterMainDisplayFrame) null);
    }


    /**
     * Creates a ViewableSlice, depending on the data type of the viewableArray passed to it.
     *
     * @param pixelArray    array of pixel data.
     * @param pixelType     type of the pixel data.
     * @param colourMapping ColourMapping object.
     * @param width         image width in pixels.
     * @param height        image height in pixels.
     * @param sliceIndex    sequence number in multi-slice image.
     * @param transparent   if True, the viewableArray is transparent.
     * @param complexMode   complex image display mode.
     * @param mainFrame     Multi-slice viewer main UI.
     * @throws InvalidImageException if there is something wrong with the data.
     */
    static ViewableSlice create(final Object pixelArray,
                                final PixelDataType pixelType,
                                final ColourMapping colourMapping,
                                final int width,
                                final int height,
                                final int sliceIndex,
                                final boolean transparent,
                                final ComplexMode complexMode,
                                final MasterMainDisplayFrame mainFrame)
        throws InvalidImageException
    {
        // The pixel array must be the Java array type for pixelType, otherwise the cast throws
        // ClassCastException. Colour types ignore colourMapping, and only the complex types use
        // complexMode.
        switch (pixelType)
        {
            case BINARY:
                return new ViewableSlice.Binary((BitSet) pixelArray,
                                                colourMapping,
                                                width,
                                                height,
                                                sliceIndex,
                                                transparent,
                                                mainFrame);
            case UBYTE:
                return new ViewableSlice.UnsignedByte((byte[]) pixelArray,
                                                      colourMapping,
                                                      width,
                                                      height,
                                                      sliceIndex,
                                                      transparent,
                                                      mainFrame);
            case BYTE:
                return new ViewableSlice.SignedByte((byte[]) pixelArray,
                                                    colourMapping,
                                                    width,
                                                    height,
                                                    sliceIndex,
                                                    transparent,
                                                    mainFrame);
            case RGB_INTERLACED:
                return new ViewableSlice.RGBInterlaced((byte[]) pixelArray,
                                                       width,
                                                       height,
                                                       sliceIndex,
                                                       transparent,
                                                       mainFrame);
            case RGB_BY_PLANE:
                return new ViewableSlice.RGBByPlane((byte[]) pixelArray,
                                                    width,
                                                    height,
                                                    sliceIndex,
                                                    transparent,
                                                    mainFrame);
            case COLOURPACKED:
                return new ViewableSlice.ColourPacked((byte[]) pixelArray,
                                                      width,
                                                      height,
                                                      sliceIndex,
                                                      transparent,
                                                      mainFrame);
            case SHORT:
                return new ViewableSlice.SignedShort((short[]) pixelArray,
                                                     colourMapping,
                                                     width,
                                                     height,
                                                     sliceIndex,
                                                     transparent,
                                                     mainFrame);
            case USHORT:
                return new ViewableSlice.UnsignedShort((short[]) pixelArray,
                                                       colourMapping,
                                                       width,
                                                       height,
                                                       sliceIndex,
                                                       transparent,
                                                       mainFrame);
            case INT:
                return new ViewableSlice.SignedInt((int[]) pixelArray,
                                                   colourMapping,
                                                   width,
                                                   height,
                                                   sliceIndex,
                                                   transparent,
                                                   mainFrame);
            case UINT:
                return new ViewableSlice.UnsignedInt((int[]) pixelArray,
                                                     colourMapping,
                                                     width,
                                                     height,
                                                     sliceIndex,
                                                     transparent,
                                                     mainFrame);
            case LONG:
                return new ViewableSlice.SignedLong((long[]) pixelArray,
                                                    colourMapping,
                                                    width,
                                                    height,
                                                    sliceIndex,
                                                    transparent,
                                                    mainFrame);
            case FLOAT:
                return new ViewableSlice.Float((float[]) pixelArray,
                                               colourMapping,
                                               width,
                                               height,
                                               sliceIndex,
                                               transparent,
                                               mainFrame);
            case DOUBLE:
                return new ViewableSlice.Double((double[]) pixelArray,
                                                colourMapping,
                                                width,
                                                height,
                                                sliceIndex,
                                                transparent,
                                                mainFrame);
            case COMPLEX:
                return new ViewableSlice.Complex((float[]) pixelArray,
                                                 colourMapping,
                                                 width,
                                                 height,
                                                 sliceIndex,
                                                 complexMode,
                                                 transparent,
                                                 mainFrame);
            case DOUBLECOMPLEX:
                return new ViewableSlice.DoubleComplex((double[]) pixelArray,
                                                       colourMapping,
                                                       width,
                                                       height,
                                                       sliceIndex,
                                                       complexMode,
                                                       transparent,
                                                       mainFrame);
            // Any pixel type not listed above cannot be displayed.
            default:
                throw new InvalidImageException("cannot display images of type " + pixelType);
        }
    }

    /**
     * Sets the pixel values for the complete ViewableSlice from the supplied array.
     * Any necessary type conversions are done inside this method.
     *
     * @param pixels array of pixel values, correct for the image type.
     */
    void setPixelsFrom(final Object pixels)
    {
        // Writes the supplied values into this slice's region of the shared pixel array, starting
        // at pixelCount.
        this.pixelType.copyPixels(pixels,
                                  this.pixelData,
                                  this.pixelCount);
    }

    /**
     * Gets a copy of the pixel values for this ViewableSlice, returned in an array of the correct type.
     * You should cast the returned array to the appropriate primitive datatype by consulting its type via
     * the {@link #pixelType} field.
     *
     * @return an array of pixel values of the type indicated by this.pixelType.
     */
    Object getPixelsCopy()
    {
        return this.copyPixelsInto(null);
    }

    /**
     * Gets a copy of the pixel values for this ViewableSlice, into the array supplied.
     *
     * @param pixels array of pixel values of the correct type suitable for copying the pixel values into. If null, a new array is allocated.
     * @return pixels, filled with pixel data (or a new array if pixels was null).
     */
    Object copyPixelsInto(Object pixels)
    {
        // A null target gets a new array sized for one slice, width * height pixels.
        if (pixels == null)
            pixels = this.pixelType.getPixels(null,
                                              this.width *
                                                  this.height);

        return this.pixelType.copyPixels(this.pixelData,
                                         this.pixelCount,
                                         pixels);
    } // copyPixelsInto()

    /**
     * Gets the overlay for this ViewableImage.
     * May be null if there is no overlay, for example if ROI are not being displayed.
     *
     * @param displayFrame  the ImageDisplayFrame is which this will be shown.
     * @param width         the width of the display at scale 1.0 (i.e. zoom = 1.0), which is used to 'snap' the boundary of the overlay to the display boundary.
     * @param height        the height of the display at scale 1.0 (i.e. zoom = 1.0), which is used to 'snap' the boundary of the overlay to the display boundary.
     * @param bounds        the extent of the 3D image to display.
     * @param logicalWidth  the logical (unscaled) width of the data in the overlay. Need not be the same as the size of the bounds.
     * @param logicalHeight the logical (unscaled) width of the data in the overlay. Need not be the same as the size of the bounds.
     * @param left          the left-most extent, in the ROI logical co-ordinates, of the data being displayed on the screen.
     * @param top           the top-most extent, in the ROI logical co-ordinates, of the data being displayed on the screen.
     * @param canvasWidth   the width of the canvas on which the ROIs are drawn.
     * @param canvasHeight  the height of the canvas on which the ROIs are drawn.
     * @param scaleX        the scaling to apply to the ROI extent in the x-dimension.
     * @param scaleY        the scaling to apply to the ROI extent in the y-dimension.
     * @param drawDeleted   if true, draw the deleted ROIs.
     * @param drawHandles   if true, draw the ROI editing handles.
     * @return the Overlay for this DisplayableImage.
     */
    public Overlay getOverlay(final ImageDisplayFrame displayFrame,
                              final int width,
                              final int height,
                              final Rectangle bounds,
                              final int logicalWidth,
                              final int logicalHeight,
                              final int left,
                              final int top,
                              final int canvasWidth,
                              final int canvasHeight,
                              final float scaleX,
                              final float scaleY,
                              final boolean drawDeleted,
                              final boolean drawHandles)
    {
        // An existing overlay is returned unchanged only when its size, bounds and offset all
        // match. A null bounds never matches.
        if (this.overlay != null)
        {
            final Dimension size = this.overlay.getSize();
            final Dimension off = this.overlay.getOffset();

            if (size.equals(new Dimension(width,
                                          height)))   // overlay size is correct
            {
                // see if the set-up parameters are the same
                if (bounds != null &&
                    this.overlay.bounds.equals(bounds) &&
                    left == off.width &&
                    top == off.height)
                    return this.overlay;

                this.overlay.clear();  // clear from the last slice

                // reset the offset
                this.overlay.setOffset(left,
                                       top);
                // draw ROIs on the Graphics of the jimOverlay
                this.drawROIs(this.overlay.image.getGraphics(),
                              displayFrame,
                              bounds,
                              logicalWidth,
                              logicalHeight,
                              left,
                              top,
                              canvasWidth,
                              canvasHeight,
                              scaleX,
                              scaleY,
                              drawDeleted,
                              drawHandles);
            }
        }

        // check if we would like to draw the locked slice (if any)
        LinkState linkState = LinkState.LinkStateButton.Main.getLinkState();
        // No overlay is kept when nothing could be drawn: no ROIs, no deleted ROIs to draw, and no
        // locked slice to copy ROIs from.
        if (this.rois.isEmpty() &&
            (!drawDeleted || this.deletedRois.isEmpty()) &&
            (!linkState.isLinked() || !ROILockButton.isLocked() || this.mainFrame == null))
            this.overlay = null;
        else
        {
            this.overlay = new Overlay(width,
                                       height,
                                       bounds,
                                       logicalWidth,
                                       logicalHeight,
                                       left,
                                       top,
                                       false);

            boolean overlayNotEmpty = this.drawROIs(this.overlay.image.getGraphics(),
                                                    displayFrame,
                                                    bounds,
                                                    logicalWidth,
                                                    logicalHeight,
                                                    left,
                                                    top,
                                                    canvasWidth,
                                                    canvasHeight,
                                                    scaleX,
                                                    scaleY,
                                                    drawDeleted,
                                                    drawHandles);

            // drawROIs() may still draw nothing, for example when the locked slice has no ROIs,
            // and an empty overlay is dropped.
            if (!overlayNotEmpty)
                this.overlay = null;
        }

        return this.overlay;
    }


    /**
     * Clear the current overlay and associated resources.
     */
    public void clearOverlay()
    {
        // The next getOverlay() call rebuilds the overlay from the ROI lists.
        this.overlay = null;
    }

    /**
     * Draws all ROIs for this ViewableSlice into the supplied Graphics.
     * This is then normally used to create an overlay, or the image is flattened.
     *
     * @param g             the Graphics object in which to draw the ROIs.
     * @param displayFrame  the displayFrame, used to identify if this is the current slice.
     * @param bounds        the logical extent of the ROIs.
     * @param logicalWidth  the logical (unscaled) width of the image.
     * @param logicalHeight the logical (unscaled) height of the image.
     * @param left          left-most part of the image in the logical space.
     * @param top           top-most part of the image in the logical space.
     * @param width         The width of the canvas (or Buffered Image) which will be used to hold the image.
     * @param height        The height of the canvas (usually the same height as the logicalHeight, unless the image is being rotated).
     * @param scaleX        The magnification in the x-dimension.
     * @param scaleY        The magnification in the y-dimension.
     * @param drawDeleted   if true, draw the deleted ROIs.
     * @param drawHandles   if true, draw the ROI editing handles.
     * @return true if any ROIs were drawn.
     */
    public boolean drawROIs(final Graphics g,
                            final ImageDisplayFrame displayFrame,
                            final Rectangle bounds,
                            final int logicalWidth,
                            final int logicalHeight,
                            final int left,
                            final int top,
                            final int width,
                            final int height,
                            final float scaleX,
                            final float scaleY,
                            final boolean drawDeleted,
                            final boolean drawHandles)
    {
        boolean ret = false;

        // Drawing order sets stacking: deleted ROIs first, then ROIs copied from the locked slice,
        // then unselected ROIs, and selected ROIs last so they paint on top.
        if (drawDeleted)
            synchronized (this.deletedRois)
            {
                for (ROI roi : this.deletedRois)
                {
                    roi.draw(g,
                             bounds,
                             logicalWidth,
                             logicalHeight,
                             left,
                             top,
                             width,
                             height,
                             scaleX,
                             scaleY,
                             drawHandles);
                    ret = true;
                }
            }

        // check if there is an ROI in the locked slice (if any) and draw it
        LinkState linkState = LinkState.LinkStateButton.Main.getLinkState();
        if (this.mainFrame != null && linkState.isLinked() &&
            ROILockButton.isLocked())
        {
            // A null selected slice means no slice is locked, and nothing is copied from another
            // slice.
            Integer lockedSliceCnt = this.mainFrame.getSelectedSlice();
            if (lockedSliceCnt != null)
            {
                List<ROI> lockedSliceROIs = this.mainFrame.getROIs(lockedSliceCnt);
                int curSliceCount = this.sliceIndex;
                if (displayFrame != null)   // try and get a slice layout
                {
                    ImageLayout sliceLayout = displayFrame.getDisplayPanel().getLayoutPanel().getLayout();
                    if (sliceLayout != null)
                    {
                        // In a single-slice layout the locked slice's ROIs are drawn on whichever
                        // slice is shown, by forcing the slice numbers to match.
                        if (sliceLayout.getNSlices() == 1)  // single-slice layout
                            lockedSliceCnt = curSliceCount;
                        if (curSliceCount == lockedSliceCnt &&
                            lockedSliceROIs != null &&
                            lockedSliceROIs.size() > 0)
                            synchronized (lockedSliceROIs)
                            {
                                for (ROI roi : lockedSliceROIs)
                                {
                                    // The locked slice's ROI is cloned and moved to this slice, so
                                    // drawing here never alters the original ROI's slice or state.
                                    // Any state other than NORMAL is drawn as SELECTED.
                                    ROI lockedSliceROI = roi.clone();
                                    lockedSliceROI.setSlice(this.sliceIndex);
                                    if (roi.getState() == ROIState.NORMAL)
                                        lockedSliceROI.setState(ROIState.NORMAL);
                                    else
                                        lockedSliceROI.setState(ROIState.SELECTED);
                                    lockedSliceROI.draw(g,
                                                        bounds,
                                                        logicalWidth,
                                                        logicalHeight,
                                                        left,
                                                        top,
                                                        width,
                                                        height,
                                                        scaleX,
                                                        scaleY,
                                                        drawHandles);
                                    ret = true;
                                }
                            }
                    }
                }
            }
        }

        // draw the editable ROI ....
        synchronized (this.rois)
        {
            // Two passes over the same list keep selected ROIs above unselected ones, whatever
            // their position in the list.
            for (ROI roi : this.rois)
                if (!roi.isSelected())
                {
                    roi.draw(g,
                             bounds,
                             logicalWidth,
                             logicalHeight,
                             left,
                             top,
                             width,
                             height,
                             scaleX,
                             scaleY,
                             drawHandles);
                    ret = true;
                }
            // ... make sure the selected ones come after
            for (ROI roi : this.rois)
                if (roi.isSelected())
                {
                    roi.draw(g,
                             bounds,
                             logicalWidth,
                             logicalHeight,
                             left,
                             top,
                             width,
                             height,
                             scaleX,
                             scaleY,
                             drawHandles);
                    ret = true;
                }
        }
        return ret;
    } // drawROIs()

    /**
     * Adds a ROI to the multi-slice image.
     * If the ROI state is set to be deleted, it is added to the list of deleted ROIs.
     *
     * @param roi        The ROI to be added.
     * @param scaleX     The scale's magnification in the x-dimension.
     * @param scaleY     The scale's magnification in the y-dimension.
     * @param drawDeleted if true, draw deleted ROIs.
     * @param drawHandles if true, draw ROI 'handles'.
     */
    public void addROI(final ROI roi,
                       final float scaleX,
                       final float scaleY,
                       final boolean drawDeleted,
                       final boolean drawHandles)
    {
        if (roi.isDeleted())
        {
            synchronized (this.deletedRois)
            {
                this.deletedRois.add(roi);
            }
        }
        else
        {
            // put at the start, so we don't have to wade through all the old ones
            synchronized (this.rois)
            {
                // New ROIs go at the head of the list. Searches such as selectROIAt() and
                // getHandleAt() walk from the head, so the newest ROI wins where ROIs overlap.
                this.rois.add(0,
                              roi);
            }
        }

        // if the deletedROIs are drawn, even deleted ROIs should be drawn in the overlay
        if ((!(roi.isDeleted()) || drawDeleted) && this.overlay != null)
        {
            final Dimension logicalSize = this.overlay.getLogicalSize();
            final Dimension offset = this.overlay.getOffset();
            // draw the ROI on the jimOverlay
            roi.draw(this.overlay.image.getGraphics(),   // graphics context
                     this.overlay.bounds,                // image extent
                     logicalSize.width,                  // logical image width
                     logicalSize.height,                 // logical image height
                     offset.width,                       // x-offset
                     offset.height,                      // y-offset
                     this.width,                         // drawing canvas width
                     this.height,                        // drawing canvas height
                     scaleX,
                     scaleY,
                     drawHandles);
        }

    } // addROI()


    /**
     * Removes a deleted ROI from the deleted ROI list.
     *
     * @param roi The ROI to be removed.
     */
    void forgetDeletedROI(final ROI roi)
    {
        synchronized (this.deletedRois)
        {
            // Clearing the deletion history makes the ROI's removal from the deleted list final.
            this.deletedRois.remove(roi);  // remove the deleted ROI
            roi.clearDeletionHistory();
        }
    } // forgetDeletedROI()


    /**
     * Select (or deselect) a ROI at a supplied position.
     *
     * @param p          A Point in slice coordinates.
     * @param keepState  if false, all other ROIs are deselected once a ROI has been selected.
     * @param editable   true if the selected ROI is to be editable.
     * @param addToSelection If true, then if an ROI is selected, it will be added to the selection.
     * @return a List of ROIs which have been selected, or an empty List if none.
     */
    public List<ROI> selectROIAt(final Point p,
                                 final boolean keepState,
                                 final boolean editable,
                                 final boolean addToSelection)
    {
        List<ROI> selectedROIs = new ArrayList<ROI>(1);

        synchronized (this.rois)
        {
            // search for a ROI to select
            int cntSelected = 0;
            // The count of already-selected ROIs is passed to selectDeselect(), which uses it to
            // decide the outcome.
            List<ROI> selected = this.getSelectedROIs();
            if (selected != null)
                cntSelected = selected.size();

            for (ROI roi : this.rois)
                if (roi.selectDeselect(p,
                                       editable,
                                       addToSelection,
                                       cntSelected))
                {
                    // selectAllROIs(false) resets every ROI, including this one, and also returns
                    // deleted ROIs to the DELETED state. Saving the hit ROI's state first lets
                    // only it keep its new selection.
                    if (!keepState)      // keep this ROI's state
                    {
                        ROIState state = roi.getState();
                        this.selectAllROIs(false,
                                           editable);  // deselect all, regardless of editable
                        roi.setState(state);
                    }
                    selectedROIs.add(roi);
                    // Only the first hit in each list is taken, so at most one editable and one
                    // deleted ROI are returned.
                    break;
                }
        }

        // Deleted ROIs are searched independently of the result above, so a point over both kinds
        // can select one of each.
        synchronized (this.deletedRois)
        {
            // search for a ROI to select
            int cntSelected = 0;
            final List<ROI> selectedDeletedROIs = this.getSelectedDeletedROIs();
            if (selectedDeletedROIs != null)
                cntSelected = selectedDeletedROIs.size();

            for (ROI roi : this.deletedRois)
                if (roi.selectDeselect(p,
                                       editable,
                                       addToSelection,
                                       cntSelected))
                {
                    if (!keepState)  // keep this ROI's state
                    {
                        ROIState state = roi.getState();
                        this.selectAllROIs(false,
                                           editable);  // deselect all, regardless of editable
                        roi.setState(state);
                    }
                    selectedROIs.add(roi);
                    break;
                }
            return selectedROIs;
        }
    } // selectROIAt()


    /**
     * Select the first or last ROI with a given step from the current selection.
     *
     * @param step     the step by which the selection is to proceed, +ve for next ROIs, -ve for previous.
     * @param editable true if the selected ROI is to be editable.
     * @return a List of any ROIs that have been reselected or have had their states changed, or an empty List.
     * This will a maximum of two ROIs. First the selected (or editable, if editable==true)
     * one before the change in selection, then the new seleted (or editable) one.
     */
    public List<ROI> stepSelection(final int step,
                                   final boolean editable)
    {
        final List<ROI> ret = new ArrayList<ROI>();

        if (this.rois.size() > 0)
        {
            int firstSelected = -1;
            int lastSelected = -1;
            synchronized (this.rois)
            {
                int cntROIs = this.rois.size();

                // lastSelected ends as the highest selected index and firstSelected as the lowest.
                // Stepping forward starts after the last one, and stepping back starts before the
                // first one.
                for (int i = 0; i < cntROIs; i++)
                    if (this.rois.get(i).isSelected())
                        lastSelected = i;

                for (int i = cntROIs - 1; i >= 0; i--)
                    if (this.rois.get(i).isSelected())
                        firstSelected = i;

                // If nothing is selected, or step is 0, i stays 0 and the first ROI in the list
                // becomes selected.
                int i = 0;

                if (lastSelected >= 0 && step > 0)
                {
                    // Stepping past the end wraps to index 0 rather than taking the remainder. For
                    // example, with 5 ROIs, lastSelected 1 and step 10, i becomes 11 and then 0.
                    i = lastSelected + step;
                    ret.add(this.rois.get(lastSelected));
                    if (i >= cntROIs)
                        i = 0;
                }

                if (firstSelected >= 0 && step < 0)
                {
                    // Stepping before the start wraps to the last ROI. For example, with 5 ROIs,
                    // firstSelected 0 and step -1, i becomes -1 and then 4.
                    i = firstSelected + step;
                    ret.add(this.rois.get(firstSelected));
                    if (i < 0)
                        i = cntROIs - 1;
                }

                this.selectAllROIs(false,
                                   editable);      // unselect all, regardless of editable

                ROI roi = this.rois.get(i);
                if (editable)
                    roi.setState(ROIState.EDITABLE);
                else
                    roi.setState(ROIState.SELECTED);
                ret.add(roi);
            }
        }

        return ret;
    } // stepSelection()


    /**
     * Clear all the ROIs.
     */
    public void clearROIs()
    {
        this.rois.clear();
        this.deletedRois.clear();
    }


    /**
     * Remove a ROI.
     * The ROI is just removed from the list, not deleted.
     *
     * @param roi The ROI to be removed.
     */
    public void removeROI(final ROI roi)
    {
        // remove from the list
        synchronized (this.rois)
        {
            this.rois.remove(roi);
        }
    }


    /**
     * Delete a ROI.
     * The ROI is removed from the list of ROIs, and added to the list of deleted ROIs.
     * But if the ROI was a new one added by the user then it is completely removed.
     *
     * @param roi - ROI to be deleted
     */
    public void deleteROI(final ROI roi)
    {
        int cntROIs = this.rois.size();
        for (int i = 0; i < cntROIs; i++)
            if (roi.equals(this.rois.get(i)))   // contains a matching ROI
            {
                // if the ROI was just added, then we don't need it any more
                if (roi.isReloaded())     // it is saved in a file
                {
                    roi.markDeleted();
                    this.deletedRois.add(roi);
                }
                this.rois.remove(i);  // remove it
                return;
            }
    } // deleteROI()


    /**
     * Delete the selected ROIs in this image.
     * ROIs are removed from the list of ROIs, and added to the list of deleted ROIs.
     * But if the ROI was a new one added by the user then it is completely removed.
     */
    public void deleteSelectedROIs()
    {
        synchronized (this.rois)
        {
            // Walks backwards so that removing index i does not shift the ROIs not yet visited.
            for (int i = this.rois.size() - 1; i >= 0; i--)
            {
                ROI roi = this.rois.get(i);

                if (roi.isSelected())
                {
                    // if the ROI was just added, then we don't need it any more
                    if (roi.isReloaded())     // it is saved in a file
                    {
                        roi.markDeleted();
                        this.deletedRois.add(roi);
                    }
                    this.rois.remove(i);  // remove it
                }
            }
        }
    } // deleteSelectedROIs()


    /**
     * Select or deselect all the ROIs in this image.
     *
     * @param select   indicates whether ROIs are selected (if true) or deselected (if false).
     * @param editable true if the selected ROI is to be editable.
     * @return an List containing only those ROIs for which the selection state has changed.
     */
    public List<ROI> selectAllROIs(final boolean select,
                                   final boolean editable)
    {
        List<ROI> ret = new ArrayList<ROI>();

        synchronized (this.rois)
        {
            for (ROI roi : this.rois)
            {
                boolean wasSelected = roi.isSelected();

                if (select)
                {
                    if (editable)
                        roi.setState(ROIState.EDITABLE);
                    else
                        roi.setState(ROIState.SELECTED);
                }
                else
                    roi.setState(ROIState.NORMAL);

                // A ROI is reported only when its selected state actually flips, so a repeated
                // call returns an empty list.
                if (select != wasSelected)
                    ret.add(roi);
            }
        }

        // Deselecting also returns every deleted ROI to the DELETED state, clearing any selection
        // on them.
        if (!select)
        {
            for (ROI roi : this.deletedRois)
            {
                if (roi.getState() != ROIState.DELETED)
                {
                    roi.setState(ROIState.DELETED);
                    ret.add(roi);
                }
            }
        }
        return ret;
    } // selectAllROIs()


    /**
     * Returns a copy of the List of ROIs for this slice.
     *
     * @return a copy of the list of ROIs for this slice (may be empty).
     */
    public List<ROI> getROIs()
    {
        // Returns a snapshot copy, so callers can iterate it while ROIs are added or removed.
        return new ArrayList<ROI>(this.rois);
    }

    /**
     * Returns a copy of the List of deleted ROIs for this slice.
     *
     * @return a copy of the list of deleted ROIs for this slice (may be empty).
     */
    public List<ROI> getDeletedROIs()
    {
        return new ArrayList<ROI>(this.deletedRois);
    }

    /**
     * Gets the number of ROIs loaded for this slice.
     *
     * @return the number of ROIs loaded for this slice.
     */
    public int getROICount()
    {
        return this.rois.size();
    }

    /**
     * Get the currently selected ROIs.
     *
     * @return a List of selected ROI, or an empty List.
     * @see #getSelectedDeletedROIs
     */
    public List<ROI> getSelectedROIs()
    {
        return this.filterSelected(this.rois);
    }


    /**
     * Get the currently selected deleted ROIs.
     *
     * @return a List of selected deleted ROI, or an empty List.
     * @see #getSelectedROIs
     */
    public List<ROI> getSelectedDeletedROIs()
    {
        return this.filterSelected(this.deletedRois);
    }


    /**
     * Filter out the selected ROIs in this ROI list.
     *
     * @param roiList the List of ROIs to filter.
     * @return a List filtered to the selected ROIs.
     */
    public List<ROI> filterSelected(final List<ROI> roiList)
    {
        // A null list gives an empty result rather than null.
        List<ROI> ret = new LinkedList<ROI>();

        if (roiList != null)
            for (ROI roi : roiList)
                if (roi.isSelected())
                    ret.add(roi);

        return ret;
    } // filterSelected()


    /**
     * Returns true if this slice contains the supplied ROI (using the ROI's equals() method) in the editable ROI list.
     *
     * @param roi The ROI to search for.
     * @return true if this slice's editable ROI list contains an ROI for which roi.equals(foundROI) is true.
     */
    public boolean containsROI(final ROI roi)
    {
        for (ROI r : this.rois)
            if (r.equals(roi))
                return true;

        return false;
    } // containsROI()


    /**
     * Returns true if this slice contains the supplied ROI (using the ROI's equals() method) in the deleted ROI list.
     *
     * @param roi The ROI to search for.
     * @return true if this slice's deleted ROI list contains an ROI for which roi.equals(foundROI) is true.
     */
    public boolean containsDeletedROI(final ROI roi)
    {
        for (ROI r : this.deletedRois)
            if (r.equals(roi))
                return true;

        return false;
    } // containsDeletedROI()


    /**
     * Returns true if this slice contains at least one ROI in the editable ROI list.
     *
     * @return true if this slice contains at least one normal ROI.
     */
    public boolean hasROIs()
    {
        return this.rois.size() > 0;
    }


    /**
     * Returns true if this slice contains at least one ROI in either the editable or the deleted ROI lists.
     *
     * @return true if this slice contains at least one ROI.
     */
    public boolean hasAnyROIs()
    {
        return this.hasROIs() || this.deletedRois.size() > 0;
    }


    /**
     * Tests if the supplied Point is under a ROI Handle for any of the ROIs.
     *
     * @param point The Point to check (in this slice's coordinate space)
     * @return the Handle which is under the supplied Point, or null.
     */
    public Handle getHandleAt(final Point point)
    {
        // Only editable ROIs expose handles, and the first match in list order is returned.
        for (ROI roi : this.rois)
            if (roi.isEditable())
            {
                Handle handle = roi.getHandleUnderPoint(point);
                if (handle != null)
                    return handle;
            }
        return (Handle) null;
    }

    /**
     * Gets the total area of the ROIs for this slice.
     *
     * @param pixelWidth  the pixel width.
     * @param pixelHeight the pixel height.
     * @return the total area, or zero if there are no ROIs.
     */
    public double getROIArea(final float pixelWidth,
                             final float pixelHeight)
    {
        ROIStats roiStats;
        double area = 0.0D;

        synchronized (this.rois)
        {
            for (ROI roi : this.rois)
            {
                // The lock on this is taken inside the rois lock. Code that takes both should use
                // the same order.
                synchronized (this)
                {
                    // No pixel data is supplied, since only the area is read from the returned
                    // stats. A null stats result adds nothing.
                    roiStats = roi.getStats((short[]) null,
                                            PixelDataType.SHORT,
                                            this.width,
                                            this.height,
                                            this.pixelCount,
                                            pixelWidth,
                                            pixelHeight,
                                            this.complexMode);
                }
                if (roiStats != null)
                    area += roiStats.area;
            }
        }
        return area;
    } // getROIArea()

    /**
     * Gets the total perimeter of the ROIs for this slice.
     *
     * @return the total perimeter.
     */
    public double getROIPerimeter()
    {
        double perimeter = 0.0D;

        synchronized (this.rois)
        {
            for (ROI roi : this.rois)
                synchronized (this)
                {
                    perimeter += roi.getPerimeter();
                }
        }
        return perimeter;
    } // getROIPerimeter()

    /**
     * Returns pixel value at a given coordinate, as a double, even if the data type is complex-valued.
     * For complex-valued data types a pixel value is chosen depending on the complexMode.
     *
     * @param col         column number from 0 to (width-1).
     * @param row         row number from 0 to (height-1).
     * @param complexMode the complex mode.
     * @return value as a double, even if it is a complex valued pixel type.
     */
    public abstract double getValue(final int col,
                                    final int row,
                                    final ComplexMode complexMode);

    /**
     * Returns the raw pixel value at a given coordinate.
     *
     * @param col column number from 0 to (width-1).
     * @param row row number from 0 to (height-1).
     * @return value as an array of primitive type, 1 value for non-complex, 2 values for complex.
     */
    public abstract Object getRawValue(final int col,
                                       final int row);

    /**
     * Sets pixel value at a given coordinate.
     *
     * @param pixelValue value as a primitive type, double for double data type etc.
     * @param col        column number from 0 to (width-1).
     * @param row        row number from 0 to (height-1).
     */
    public abstract void setPixel(final Object pixelValue,
                                  final int col,
                                  final int row);

    /**
     * Returns pixel values as doubles at given coordinates, even if the data type is complex-valued.
     * For complex-valued data types a pixel value is chosen depending on the complexMode.
     *
     * @param startcol      column number from 0 to (width-1).
     * @param startrow      row number from 0 to (height-1).
     * @param maxColumns    maximum number of columns to return.
     * @param maxRows       maximum number of rows to return.
     * @param complexMode   the complex mode.
     * @return values as an array of doubles.
     */
    public abstract double[] getValues(final int startcol,
                                       final int startrow,
                                       final int maxColumns,
                                       final int maxRows,
                                       final ComplexMode complexMode);


    /**
     * Sets pixel value.
     *
     * @param pixelValues array of primitive type, double for double data type etc.
     */
    public abstract void setPixels(final Object pixelValues);

    /**
     * Clears the mask.
     */
    public synchronized void clearMask()
    {
        // The slice is marked dirty only when a mask was actually removed, so clearing an absent
        // mask causes no redraw.
        if (this.mask != null)
        {
            this.dirty = true;
            this.mask = null;
        }
    }

    /**
     * Sets the mask.
     * The mask as supplied must be the correct size for this slice.
     *
     * @param mask the new mask.
     * @throws DisplayableImageException if the mask is not the correct size for this ViewableSlice.
     */
    public synchronized void setMask(final BitSet mask)
        throws DisplayableImageException
    {
        // The mask must hold exactly one bit per pixel, for example 65536 for a 256 x 256 slice. A
        // null mask fails here with a NullPointerException.
        if (mask.size() != this.width * this.height)
            throw new DisplayableImageException("mask is incorrect size for this image slice");

        this.mask = mask;
        this.dirty = true;
    }

    /**
     * Update any cached data.
     * You may need to do this if you are using complex mode for DoubleComplex or Complex, or if
     * you have changed the data in pixelData.
     */
    public abstract void updateCachedData();

    /**
     * Recalculate the histograms, using the current image type and complex mode.
     *
     * @param complexMode complex mode.
     * @param keepRange   try and keep the range the same.
     * @return true if the range has changed.
     * @throws InvalidImageException if the pixel type is invalid.
     */
    boolean computeHistogram(final ComplexMode complexMode,
                             final boolean keepRange)
        throws InvalidImageException
    {
        boolean rangeChanged = false;
        // Covers only this slice: width * height pixels starting at pixelCount, binned over the
        // slice's own min and max.
        Histogram histoAllSlices = new Histogram(this.pixelData,
                                                 this.pixelCount,
                                                 this.width * this.height,
                                                 this.pixelType,
                                                 complexMode);

        double min = histoAllSlices.getHistoMin();
        double max = histoAllSlices.getHistoMax(this.pixelType);

        // On the first call there is no earlier histogram, so rangeChanged stays false and the
        // freshly computed histogram is used as is.
        if (this.histogram != null)
        {
            double min_dBS = this.histogram.getHistoMin();
            double max_dBS = this.histogram.getHistoMax(this.pixelType);
            // With keepRange the range may only widen, never shrink. For example, if the old range
            // was [0, 100] and the new data spans [-5, 90], min moves to -5 and rangeChanged is
            // set, while max stays at 100. The slice is then rebinned over [-5, 100].
            if (keepRange && min > min_dBS)
                min = this.histogram.getHistoMin();
            else if (min != min_dBS)
                rangeChanged = true;
            if (keepRange && max < max_dBS)
                max = this.histogram.getHistoMax(this.pixelType);
            else if (max != max_dBS)
                rangeChanged = true;
        }

        if (rangeChanged || min != histoAllSlices.getHistoMin() || max != histoAllSlices.getHistoMax(this.pixelType))
            this.histogram = new Histogram(this.pixelData,
                                           this.pixelCount,
                                           this.width * this.height,
                                           this.pixelType,
                                           min,
                                           max,
                                           complexMode);
        else
            this.histogram = histoAllSlices;

        // work out the cumulative histogram
        this.cumulativeHistogram = this.histogram.getCumulativeHistogram();
        // The last cumulative bin holds the count of every binned pixel, so dividing by it makes
        // the cumulative curve run from 0 to 1. For example, a 256 x 256 slice divides every bin
        // by 65536. toDisplayValue() relies on this normalised curve.
        this.cumulativeHistogram.scale(1.0D / this.cumulativeHistogram.getCount(this.cumulativeHistogram.getNBins() - 1));

        return rangeChanged;
    } // computeHistogram()

    Histogram getHistogram()
    { return this.histogram; }

    /**
     * Invalidate the current BufferedImage. You may need to do this if you have changed colour mapping.
     */
    public synchronized void invalidateImage()
    {
        // Dropping the image forces getImage() to build a new one with the current colour model.
        this.image = null;
        this.dirty = true;    // set to dirty
    }

    /**
     * Marks the slice as dirty, so the buffered image will be synced with the viewableArray on the next display.
     * You may need to do this if you have the ability to change the pixelData without changing the colour mapping.
     */
    public synchronized void markDirty()
    {
        this.dirty = true;
    }

    /**
     * Converts a supplied display value (e.g. the windowMin or windowMax) from the original image pixel value.
     * The conversion is made in accordance with the histogram of the image, which is itself affected by the complexMode.
     *
     * @param imageValue the value to convert from the original image pixel value.
     * @return the converted image value.
     */
    public double toDisplayValue(final double imageValue)
    {
        // Depends on cumulativeHistogram, which the constructor always sets through
        // computeHistogram().
        return ViewableImage.getLevelValue(imageValue,
                                            this.cumulativeHistogram,
                                            this.pixelType);
    }

    /**
     * Make a (deep) clone ViewableSlice.
     */
    public ViewableSlice cloneSlice()
    {
        try
        {
            // super.clone() copies references, so the clone shares the ROI lists, overlay and main
            // frame with this slice. Only this slice's pixels, the mask and histograms are copied below.
            ViewableSlice ret = (ViewableSlice) super.clone();

            ret.pixelData = this.copyPixelsInto(null);
            ret.pixelCount = 0;
            if (this.mask != null)
                ret.mask = (BitSet) this.mask.clone();
            // Histograms are copied so that recomputing one slice's histogram does not change the
            // other's.
            ret.histogram = new Histogram(this.histogram);
            ret.cumulativeHistogram = new Histogram(this.cumulativeHistogram);
            // the colour image will be regenerated as necessary
            ret.image = null;

            return ret;
        }
        catch (CloneNotSupportedException e)
        {
            // Not reached while this class implements Cloneable.
            throw new InternalError(e.getMessage());
        }
    } // cloneSlice()

    /**
     * Sets the colour mapping and colour map inversion state of image viewableArray.
     *
     * @param cm  the ColourMapping to be applied.
     * @param inv inversion state, true=inverted.
     */
    public void setColourMapping(final ColourMapping cm,
                                 final boolean inv)
    {
        // Colour types carry their own colours, so a colour mapping or inversion change is ignored
        // for them.
        if (!this.pixelType.isColourType())
            synchronized (this)
            {
                this.colourMapping = cm;
                this.inverted = inv;
                this.image = null;
                this.dirty = true;
            }
    } // setColourMapping()


    /**
     * Gets the image representation of this ViewableSlice.
     * If the slice is dirty, but image not null, the image is regenerated based on
     * the image data.
     *
     * @param doubled     whether the slice is to be displayed double size
     * @param complexMode the complex mode.
     * @return the image.
     * @throws InvalidColourMappingException if the slice cannot be colour mapped.
     */
    public synchronized BufferedImage getImage(final boolean doubled,
                                               final ComplexMode complexMode)
        throws InvalidColourMappingException
    {
        // These locals shadow the fields and hold the output size, which is twice the slice size
        // when doubled.
        int width = this.width;
        int height = this.height;

        if (doubled)
        {
            width *= 2;
            height *= 2;
        }

        // A new image is needed when there is none, or when the doubling changes, since the pixel
        // dimensions differ by a factor of two.
        if (this.image == null || this.doubled != doubled)  // need to create a new image
        {
            if (this.pixelType.isColourType())
            {
                if (this.transparent)
                    this.image = new BufferedImage(width,
                                                   height,
                                                   BufferedImage.TYPE_INT_ARGB);
                else
                    this.image = new BufferedImage(width,
                                                   height,
                                                   BufferedImage.TYPE_INT_RGB);
            }
            else  // create new colour mapped image
            {
                byte a;
                // Maps alpha onto a byte. For example, 0.5 * 255 = 127.5 truncates to 127, and any
                // alpha of 1.0 or more gives 255.
                if (this.alpha >= 1.0f)
                    a = (byte) 255;
                else
                    a = (byte) ((int) (this.alpha * 255.0f) & 0xff);
                // With no colour mapping a grey-scale slice gets no image here, so getImage()
                // returns whatever this.image already held, null after invalidateImage().
                if (this.colourMapping != null)
                    this.image = new BufferedImage(width,
                                                   height,
                                                   BufferedImage.TYPE_BYTE_INDEXED,
                                                   this.transparent ? this.colourMapping.makeTransparent(a,
                                                                                                         this.zeroTransparent).cm :
                                                       this.colourMapping.cm);
            }
        }

        // Regeneration happens when the data or window changed (dirty), when the doubling changed,
        // or, for complex types only, when a different complex mode is requested than the one last
        // rendered.
        if (this.dirty || this.doubled != doubled ||
            (this.complexMode != complexMode && this.pixelType.isComplex()))
        {
            byte a;
            if (this.alpha >= 1.0f)
                a = (byte) 255;
            else
                a = (byte) ((int) (this.alpha * 255.0f) & 0xff);

            // if we are  vector image, the display is only refreshed
            // if slice is dirty (or needs doubling, or I have just created a new image)
            if (this.pixelType == PixelDataType.RGB_INTERLACED) // a specialized RGB ViewableImage
                ColourMapping.colourLookupRGBInterlaced(this.width,
                                                        this.height,
                                                        (byte[]) this.pixelData,
                                                        this.pixelCount,
                                                        ((DataBufferInt) this.image.getRaster().getDataBuffer()).getData(),
                                                        (short) this.windowMin,
                                                        (short) this.windowMax,
                                                        this.inverted,
                                                        this.mask,
                                                        doubled,
                                                        a,
                                                        this.zeroTransparent);
            else if (this.pixelType == PixelDataType.RGB_BY_PLANE) // a specialized RGB ViewableImage
                ColourMapping.colourLookupRGBByPlane(this.width,
                                                     this.height,
                                                     (byte[]) this.pixelData,
                                                     this.pixelCount,
                                                     ((DataBufferInt) this.image.getRaster().getDataBuffer()).getData(),
                                                     (short) this.windowMin,
                                                     (short) this.windowMax,
                                                     this.inverted,
                                                     this.mask,
                                                     doubled,
                                                     a,
                                                     this.zeroTransparent);
            else if (this.pixelType == PixelDataType.COLOURPACKED) // a specialized colour-packed ViewableImage
                ColourMapping.colourLookupColourPacked(this.width,
                                                       this.height,
                                                       (byte[]) this.pixelData,
                                                       this.pixelCount,
                                                       ((DataBufferInt) this.image.getRaster().getDataBuffer()).getData(),
                                                       (short) this.windowMin,
                                                       (short) this.windowMax,
                                                       this.inverted,
                                                       this.mask,
                                                       doubled,
                                                       a,
                                                       this.zeroTransparent);
            else if (this.colourMapping != null)    // a grey-scale ViewableImage (which should be non-empty colour mapping)
                this.colourMapping.colourLookup(this.width,
                                                this.height,  // original dimensions
                                                this.pixelData,
                                                this.pixelCount,
                                                this.pixelType,
                                                ((DataBufferByte) this.image.getRaster().getDataBuffer()).getData(),
                                                this.windowMin,
                                                this.windowMax,
                                                this.inverted,
                                                this.mask,
                                                doubled,
                                                complexMode);

            // done the image generation ...
            this.doubled = doubled;           // mark image as doubled (if necessary)
            // Records the mode used, so a later call with the same mode and no other change skips
            // regeneration.
            this.complexMode = complexMode;   // mark which complex image kind we did this as
            this.dirty = false;               // we have processed the data, so mark as not dirty
        }

        return this.image;
    } // getImage()

    /**
     * Sets the image window min and max.
     * Image data points outside this window get set to the min or max.
     *
     * @param windowMin the windowMin to set.
     * @param windowMax the windowMax to set.
     */
    public void setWindow(final double windowMin,
                          final double windowMax)
    {
        // The short overloads reset alpha to 1.0 and zeroTransparent to false, and this one keeps
        // the current inversion state.
        this.setWindow(windowMin,
                       windowMax,
                       this.inverted,
                       1.0f,
                       false);
    } // setWindow()

    /**
     * Sets the image window min and max.
     * Image data points outside this window get set to the min or max.
     * The colour map inversion state is also set.
     *
     * @param windowMin the window min to set.
     * @param windowMax the window max to set.
     * @param invert    the colour map inversion state.
     */
    public void setWindow(final double windowMin,
                          final double windowMax,
                          final boolean invert)
    {
        // Resets alpha to 1.0 and zeroTransparent to false as well as setting the window and
        // inversion.
        this.setWindow(windowMin,
                       windowMax,
                       invert,
                       1.0f,
                       false);
    } // setWindow()

    /**
     * Sets the image window min and max.
     * Image data points outside this window get set to the min or max.
     * The colour map inversion state is also set, and the alpha channel component.
     *
     * @param windowMin        the window min to set.
     * @param windowMax        the window max to set.
     * @param inverted         the colour map inversion state.
     * @param alpha            the alpha channel component.
     * @param zeroTransparent mark voxels which have zero-values as transparent.
     */
    public synchronized void setWindow(final double windowMin,
                                       final double windowMax,
                                       final boolean inverted,
                                       final float alpha,
                                       final boolean zeroTransparent)
    {
        this.windowMin = windowMin;
        this.windowMax = windowMax;
        this.inverted = inverted;
        // For transparent slices, alpha and zeroTransparent are built into the colour model when
        // the BufferedImage is created. A change to either therefore needs a new image, not just a
        // redraw.
        if (this.transparent && (this.alpha != alpha || this.zeroTransparent != zeroTransparent))
            this.image = null;  // throw away the buffered image, since it will need to be regenerated
        this.alpha = alpha;
        this.zeroTransparent = zeroTransparent;
        this.dirty = true;
    } // setWindow

    /**
     * Make an exact clone of this object.
     *
     * @return the clone.
     */
    @Override
    public Object clone()
    {
        return this.cloneSlice();
    }

    /**
     * A viewable slice holding signed long pixels.
     *
     */
    static class SignedLong extends ViewableSlice
    {

        /**
         * Creates an image for a new sub-slice.
         *
         * @param pixelData   the raw pixel data from an image slice.
         * @param colourMap   the colour mapping.
         * @param width       the width of the slice.
         * @param height      the height of the slice.
         * @param index       the index of the first pixel value.
         * @param isMutable   true if the image is part of mutable dataset.
         * @param parentFrame the main application frame.
         * @throws InvalidImageException if the pixelData is invalid.
         */
        public SignedLong(final long[] pixelData,
                             final ColourMapping colourMap,
                             final int width,
                             final int height,
                             final int index,
                             final boolean isMutable,
                             final MasterMainDisplayFrame parentFrame)
                        throws InvalidImageException
        {
            super(pixelData, PixelDataType.LONG, width, height, index, colourMap, isMutable, parentFrame);
            // nothing to do
        } // constructor

        /**
         * Uses the same row-major index from pixelCount as the other slices. Longs beyond 2^53 lose
         * precision as doubles; for example 9007199254740993 reads as 9007199254740992.0.
         */
        @Override
        public double getValue(final int col, final int row, final ComplexMode complexMode)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return 0;
            else
                return (double)((long[])this.pixelData)[this.pixelCount + row * this.width + col];
        } // getValue method

        /**
         * Returns null rather than 0 outside the slice, so a missing pixel differs from a zero one.
         */
        public Long getBoxedValue(int col, int row)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return null;
            else
                return Long.valueOf(((long[])this.pixelData)[this.pixelCount + row * this.width + col]);
        } // getBoxedValue method

        /**
         * Coordinates outside the slice are ignored silently. The value must be a Long, as getRawValue
         * returns; a null value throws NullPointerException on unboxing.
         */
        @Override
        public void setPixel(final Object value, final int col, final int row)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return;
            else
                ((long[])this.pixelData)[this.pixelCount + row * this.width + col] = (Long)value;
        } // setPixel method

        /**
         * There are no bounds checks, so the run must lie inside the array. Any direction other than 0
         * or 1 returns noPixels zeros.
         */
        @Override
        public double[] getValues(int direction, int line, int startDepth, int noPixels, ComplexMode complexMode)
        {
            double[] results = new double[noPixels];
            long[] pixels = (long[])this.pixelData;
            int value = 0;

            switch (direction)
            {
                case 0: // along x-axis
                    value = this.pixelCount + line * this.width + startDepth;
                    for (int i = value; i < value + noPixels; i++)
                        results[i - value] = (double)pixels[i];
                    break;
                case 1: // along y-axis
                    // Each step moves down one row, so the stride is width.
                    value = this.pixelCount + startDepth * this.width + line;
                    for (int i = 0; i < noPixels; i++)
                    {
                        results[i] = (double)pixels[value];
                        value += this.width;
                    } // for
                    break;
                default:
                    break;
            } // switch

            return results;
        } // getValues method [double]

        /**
         * Copies width*height values from index 0 of the source into this slice's region.
         */
        @Override
        public synchronized void setPixels(Object pixelData)
        {
            long[] newPixels = (long[])pixelData;
            long[] ourPixels = (long[])this.pixelData;
            int i = this.width * this.height;
            for (int j = 0; j < i; j++)
                ourPixels[this.pixelCount + j] = newPixels[j];
        } // setPixels method

        @Override
        public synchronized void updateCachedData()
        {
            long[] data = (long[])this.pixelData;
            // need to update the original pixel array with the transparency mask
            if (this.mask != null)
            {
                // Mask entry i maps to pixel pixelCount + i. False entries are zeroed in place and
                // cannot be restored.
                int maskSize = this.mask.size();
                for (int maskIndex = 0; maskIndex < maskSize; maskIndex++)
                {
                    if (!this.mask.get(maskIndex))
                    {
                        data[this.pixelCount + maskIndex] = 0;
                    } // if
                } // for
                // The mask is cleared after use, so it is applied once only.
                this.dirty = true;
                this.mask = null;
            } // if
        } // updateCachedData method

        @Override
        public Object getRawValue(int x, int y)
        {
            return getBoxedValue(x, y);
        } // getRawValue method

        @Override
        public Object clone()
        {
            return super.cloneSlice();
        } // clone method

    } // SignedLong class

    /**
     * Slice with one signed byte per pixel, holding values from -128 to 127.
     */
    static class SignedByte extends ViewableSlice
    {
        public SignedByte(byte[] pixelData, ColourMapping colourMapping, int size, int sliceNumber, int pixelCount,
                   boolean hasNoValue, MasterMainDisplayFrame jim)
            throws InvalidImageException
        {
            super(pixelData, PixelDataType.BYTE, size, sliceNumber, pixelCount, colourMapping, hasNoValue, jim);

        } // constructor for images with signed byte data

        @Override
        public double getValue(int x, int y, ComplexMode complexMode)
        {
            // The byte widens to double with its sign, so a stored -1 reads as -1.0, not 255. Outside
            // the slice it reads as 0.0.
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                return ((byte[])this.pixelData)[this.pixelCount + y * width + x];
            else
                return 0.0;

        } // getValue method

        /**
         * The byte is autoboxed to a Byte. Returns null outside the slice.
         */
        public java.lang.Byte getByte(int x, int y)
        {
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                return ((byte[])this.pixelData)[this.pixelCount + y * width + x];
            else
                return null;

        } // getByte method

        @Override
        public void setPixel(Object object, int x, int y)
        {
            // Writes outside the slice are ignored. The object must be a java.lang.Byte.
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                ((byte[])this.pixelData)[this.pixelCount + y * width + x] = ((java.lang.Byte)object).byteValue();

        } // setPixel

        @Override
        public double[] getValues(int direction, int lineNumber, int pixelNumber, int numPixels, ComplexMode complexMode)
        {
            double result[] = new double[numPixels];

            byte[] tmpPixelData = (byte[])this.pixelData;
            int index;
            // Direction 0 reads along row lineNumber from column pixelNumber. Direction 1 reads down
            // column lineNumber from row pixelNumber, stepping width. Other directions give all
            // zeros. No range check is made.
            switch (direction)
            {
                case 0:
                    index = this.pixelCount + lineNumber * width + pixelNumber;
                    for (int i = index; i < index + numPixels; i++)
                        result[i - index] = tmpPixelData[i];
                    break;
                case 1:
                    index = this.pixelCount + pixelNumber * width + lineNumber;
                    for (int i = 0; i < numPixels; i++)
                    {
                        result[i] = tmpPixelData[index];
                        index += width;
                    }
                    break;
            }
            return result;

        } // getValues (double[])

        @Override
        public synchronized void setPixels(Object pixelData)
        {
            byte[] newPixelData = (byte[])pixelData;
            byte[] tmpPixelData = (byte[])this.pixelData;
            int arraySize = this.width * this.height;
            // The new data is indexed from 0 and holds exactly width * height bytes for this
            // slice.
            for (int index = 0; index < arraySize; index++)
                tmpPixelData[this.pixelCount + index] = newPixelData[index];

        } // setPixels

        @Override
        public synchronized void updateCachedData()
        {
            byte[] tmpPixelData = (byte[])this.pixelData;
            // Zeroes masked-out pixels, marks the slice dirty, then drops the mask so a second call
            // does nothing.
            if (this.mask != null)
            {
                int maskLength = this.mask.size();
                for (int i = 0; i < maskLength; i++)
                {
                    if (!this.mask.get(i))
                        tmpPixelData[this.pixelCount + i] = 0;
                }
                this.dirty = true;
                this.mask = null;
            }

        } // updateCachedData

        @Override
        public Object getRawValue(int x, int y)
        {
            return this.getByte(x, y);

        } // getRawValue

        @Override
        public Object clone()
        {
            return this.cloneSlice();

        } // clone method

    } // SignedByte class

    /**
     * A viewable slice holding unsigned byte pixels.
     *
     */
    static class UnsignedByte extends ViewableSlice
    {

        /**
         * Creates an image for a new sub-slice.
         *
         * @param pixelData   the raw pixel data from an image slice.
         * @param colourMap   the colour mapping.
         * @param width       the width of the slice.
         * @param height      the height of the slice.
         * @param index       the index of the first pixel value.
         * @param isMutable   true if the image is part of mutable dataset.
         * @param parentFrame the main application frame.
         * @throws InvalidImageException if the pixelData is invalid.
         */
        public UnsignedByte(final byte[] pixelData,
                                 final ColourMapping colourMap,
                                 final int width,
                                 final int height,
                                 final int index,
                                 final boolean isMutable,
                                 final MasterMainDisplayFrame parentFrame)
                        throws InvalidImageException
        {
            super(pixelData, PixelDataType.UBYTE, width, height, index, colourMap, isMutable, parentFrame);
            // nothing to do
        } // constructor

        /**
         * Masking with 0xff reads the byte as 0 to 255, so a stored -1 gives 255.0 rather than -1.0.
         * Outside the slice this returns 0.
         */
        @Override
        public double getValue(final int col, final int row, final ComplexMode complexMode)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return 0;
            else
                return (double)(((byte[])this.pixelData)[this.pixelCount + row * this.width + col] & 0xff);
        } // getValue method

        /**
         * The value is boxed as a Short because 0 to 255 does not fit a signed byte. Returns null
         * outside the slice.
         */
        public Short getBoxedValue(int col, int row)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return null;
            else
                return Short.valueOf((short)(((byte[])this.pixelData)[this.pixelCount + row * this.width + col] & 0xff));
        } // getBoxedValue method

        /**
         * The value must be a Short, as getRawValue returns. Only the low 8 bits are kept, so 300
         * stores 44 and 255 stores the byte -1. Coordinates outside the slice are ignored.
         */
        @Override
        public void setPixel(final Object value, final int col, final int row)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return;
            else
                ((byte[])this.pixelData)[this.pixelCount + row * this.width + col] = (byte)((Short)value & 0xff);
        } // setPixel method

        /**
         * Sets the value of the pixel at (col, row).
         *
         * @param boxedValue the new pixel value, as a boxed primitive.
         * @param row        the row value for the pixel.
         * @param col        the col value for the pixel.
         */
        public void setBoxedValue(final Object boxedValue, final int col, final int row)
        {
            // Has the same effect and the same Short requirement as setPixel.
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return;
            else
                ((byte[])this.pixelData)[this.pixelCount + row * this.width + col] = (byte)((Short)boxedValue & 0xff);
        } // setBoxedValue method

        /**
         * There are no bounds checks, so the run must fit in the array. Each byte is read as 0 to 255,
         * and any direction other than 0 or 1 returns zeros.
         */
        @Override
        public double[] getValues(int direction, int line, int startDepth, int noPixels, ComplexMode complexMode)
        {
            double[] results = new double[noPixels];
            byte[] pixels = (byte[])this.pixelData;
            int value = 0;

            switch (direction)
            {
                case 0: // along x-axis
                    value = this.pixelCount + line * this.width + startDepth;
                    for (int i = value; i < value + noPixels; i++)
                        results[i - value] = (double)(pixels[i] & 0xff);
                    break;
                case 1: // along y-axis
                    // Moving down a column steps by width each time.
                    value = this.pixelCount + startDepth * this.width + line;
                    for (int i = 0; i < noPixels; i++)
                    {
                        results[i] = (double)(pixels[value] & 0xff);
                        value += this.width;
                    } // for
                    break;
                default:
                    break;
            } // switch

            return results;
        } // getValues method [double]

        /**
         * Raw bytes are copied unchanged, width*height of them, from the start of the source.
         */
        @Override
        public synchronized void setPixels(Object pixelData)
        {
            byte[] newPixels = (byte[])pixelData;
            byte[] ourPixels = (byte[])this.pixelData;
            int i = this.width * this.height;
            for (int j = 0; j < i; j++)
                ourPixels[this.pixelCount + j] = newPixels[j];
        } // setPixels method

        @Override
        public synchronized void updateCachedData()
        {
            byte[] data = (byte[])this.pixelData;
            // need to update the original byte array with the transparency mask
            if (this.mask != null)
            {
                // Mask entry i maps to pixel pixelCount + i. False entries are zeroed in place, and
                // the mask is then dropped so this runs once.
                int maskSize = this.mask.size();
                for (int maskIndex = 0; maskIndex < maskSize; maskIndex++)
                {
                    if (!this.mask.get(maskIndex))
                    {
                        data[this.pixelCount + maskIndex] = 0;
                    } // if
                } // for
                this.dirty = true;
                this.mask = null;
            } // if
        } // updateCachedData method

        @Override
        public Object getRawValue(int x, int y)
        {
            return getBoxedValue(x, y);
        } // getRawValue method

        @Override
        public Object clone()
        {
            return super.cloneSlice();
        } // clone method

    } // UnsignedByte class

    /**
     * Slice over RGB bytes held as three planes: all red, then all green, then all blue. Each plane is
     * one third of the whole array. pixelCount is this slice's offset within a plane.
     */
    static class RGBByPlane extends ViewableSlice
    {
        public RGBByPlane(byte[] pixelData, int size, int sliceNumber, int pixelCount, boolean hasNoValue,
                   MasterMainDisplayFrame jim)
            throws InvalidImageException
        {
            super(pixelData, PixelDataType.RGB_BY_PLANE, size, sliceNumber, pixelCount, null, hasNoValue, jim);

        } // constructor for images with RGB data stored by plane

        @Override
        public double getValue(int x, int y, ComplexMode complexMode)
        {
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
            {
                int index, planeSize;
                index = this.pixelCount + y * width + x;
                byte[] tmpPixelData = (byte[])this.pixelData;
                // The planes span the whole array, not just this slice, so the plane size comes from
                // the array length. A 96-byte array gives planeSize 32, so the pixel at offset 21 has
                // green at 53 and blue at 85.
                planeSize = tmpPixelData.length / 3;
                return PixelDataType.toLuminance(tmpPixelData[index],
                                                 tmpPixelData[index + planeSize],
                                                 tmpPixelData[index + 2 * planeSize]);
            } else
                return 0.0;

        } // getValue method

        public Color getColour(int x, int y)
        {
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
            {
                int index, planeSize;
                index = this.pixelCount + y * width + x;
                byte[] tmpPixelData = (byte[])this.pixelData;
                planeSize = tmpPixelData.length / 3;
                // & 0xff turns each signed byte back into 0 to 255. Returns null outside the slice.
                return new Color(tmpPixelData[index] & 0xff,
                                 tmpPixelData[index + planeSize] & 0xff,
                                 tmpPixelData[index + 2 * planeSize] & 0xff);
            } else
                return null;

        } // getColour method

        @Override
        public void setPixel(Object object, int x, int y)
        {
            // Writes outside the slice are ignored. The same offset is used in each of the three
            // planes.
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
            {
                Color tmpColour = (Color)object;
                byte red = (byte)(tmpColour.getRed() & 0xff),
                    green = (byte)(tmpColour.getGreen() & 0xff),
                    blue = (byte)(tmpColour.getBlue() & 0xff);
                int index, planeSize;
                index = this.pixelCount + y * width + x;
                byte[] tmpPixelData = (byte[])this.pixelData;
                planeSize = tmpPixelData.length / 3;
                tmpPixelData[index] = red;
                tmpPixelData[index + planeSize] = green;
                tmpPixelData[index + 2 * planeSize] = blue;
            }
        } // setPixel

        @Override
        public double[] getValues(int direction, int lineNumber, int pixelNumber, int numPixels, ComplexMode complexMode)
        {
            double result[] = new double[numPixels];

            byte[] tmpPixelData = (byte[])this.pixelData;
            int planeSize = tmpPixelData.length / 3;
            int index;
            // Direction 0 reads along row lineNumber from column pixelNumber. Direction 1 reads down
            // column lineNumber from row pixelNumber, stepping width. Other directions give all
            // zeros. No range check is made.
            switch (direction)
            {
                case 0:
                    index = this.pixelCount + lineNumber * width + pixelNumber;
                    for (int i = index; i < index + numPixels; i++)
                        result[i - index] = PixelDataType.toLuminance(tmpPixelData[i],
                                                                      tmpPixelData[i + planeSize],
                                                                      tmpPixelData[i + 2 * planeSize]);
                    break;
                case 1:
                    index = this.pixelCount + pixelNumber * width + lineNumber;
                    for (int i = 0; i < numPixels; i++)
                    {
                        result[i] = PixelDataType.toLuminance(tmpPixelData[index],
                                                              tmpPixelData[index + planeSize],
                                                              tmpPixelData[index + 2 * planeSize]);
                        index += width;
                    }
                    break;
            }
            return result;

        } // getValues (double[])

        @Override
        public synchronized void setPixels(Object pixelData)
        {
            byte[] tmpPixelData = (byte[])this.pixelData;
            byte[] newPixelData = (byte[])pixelData;
            int arraySize = this.width * this.height;
            // The new data covers this slice only, with planes of arraySize bytes. The destination
            // planes are planeSize apart, so source and target use different strides. For a 4x4 slice,
            // new green starts at 16 and is stored from pixelCount + planeSize.
            int planeSize = tmpPixelData.length / 3;
            for (int index = 0; index < arraySize; index++)
            {
                tmpPixelData[this.pixelCount + index] = newPixelData[index];
                tmpPixelData[this.pixelCount + planeSize + index] = newPixelData[index + arraySize];
                tmpPixelData[this.pixelCount + 2 * planeSize + index] = newPixelData[index + 2 * arraySize];
            }
        } // setPixels

        @Override
        public synchronized void updateCachedData()
        {
            byte[] tmpPixelData = (byte[])this.pixelData;
            // Masked-out pixels are zeroed in all three planes. The mask is then dropped and the slice
            // marked dirty.
            int planeSize = tmpPixelData.length / 3;
            if (this.mask != null)
            {
                int maskLength = this.mask.size();
                for (int i = 0; i < maskLength; i++)
                {
                    if (!this.mask.get(i))
                    {
                        tmpPixelData[this.pixelCount + i] = 0;
                        tmpPixelData[this.pixelCount + i + planeSize] = 0;
                        tmpPixelData[this.pixelCount + i + 2 * planeSize] = 0;
                    }
                }
                this.dirty = true;
                this.mask = null;
            }

        } // updateCachedData

        @Override
        public Object getRawValue(int x, int y)
        {
            return this.getColour(x, y);

        } // getRawValue

        @Override
        public Object clone()
        {
            return this.cloneSlice();

        } // clone method

    } // RGBByPlane class

    /**
     * A viewable slice holding signed short pixels.
     *
     */
    static class SignedShort extends ViewableSlice
    {

        /**
         * Creates an image for a new sub-slice.
         *
         * @param pixelData   the raw pixel data from an image slice.
         * @param colourMap   the colour mapping.
         * @param width       the width of the slice.
         * @param height      the height of the slice.
         * @param index       the index of the first pixel value.
         * @param isMutable   true if the image is part of mutable dataset.
         * @param parentFrame the main application frame.
         * @throws InvalidImageException if the pixelData is invalid.
         */
        public SignedShort(final short[] pixelData,
                                final ColourMapping colourMap,
                                final int width,
                                final int height,
                                final int index,
                                final boolean isMutable,
                                final MasterMainDisplayFrame parentFrame)
                        throws InvalidImageException
        {
            super(pixelData, PixelDataType.SHORT, width, height, index, colourMap, isMutable, parentFrame);
            // nothing to do
        } // constructor

        /**
         * The index is pixelCount + row * width + col. For width 128, pixelCount 0, col 5 and row 1
         * the index is 133. Outside the slice this returns 0, the same as a stored zero.
         */
        @Override
        public double getValue(final int col, final int row, final ComplexMode complexMode)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return 0;
            else
                return (double)((short[])this.pixelData)[this.pixelCount + row * this.width + col];
        } // getValue method

        /**
         * Returns null outside the slice, unlike getValue, which returns 0.
         */
        public Short getBoxedValue(int col, int row)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return null;
            else
                return Short.valueOf(((short[])this.pixelData)[this.pixelCount + row * this.width + col]);
        } // getBoxedValue method

        /**
         * Coordinates outside the slice are ignored silently. The value must be a Short, matching
         * getRawValue; another type throws ClassCastException, and null throws NullPointerException.
         */
        @Override
        public void setPixel(final Object value, final int col, final int row)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return;
            else
                ((short[])this.pixelData)[this.pixelCount + row * this.width + col] = (Short)value;
        } // setPixel method

        /**
         * There are no bounds checks, so the run must fit in the array. Any direction other than 0 or
         * 1 yields an array of zeros.
         */
        @Override
        public double[] getValues(int direction, int line, int startDepth, int noPixels, ComplexMode complexMode)
        {
            double[] results = new double[noPixels];
            short[] pixels = (short[])this.pixelData;
            int value = 0;

            switch (direction)
            {
                case 0: // along x-axis
                    value = this.pixelCount + line * this.width + startDepth;
                    for (int i = value; i < value + noPixels; i++)
                        results[i - value] = (double)pixels[i];
                    break;
                case 1: // along y-axis
                    // Moving down a column steps by width each time.
                    value = this.pixelCount + startDepth * this.width + line;
                    for (int i = 0; i < noPixels; i++)
                    {
                        results[i] = (double)pixels[value];
                        value += this.width;
                    } // for
                    break;
                default:
                    break;
            } // switch

            return results;
        } // getValues method [double]

        /**
         * Copies width*height values from the start of the source into this slice's region, so the
         * source must hold at least that many.
         */
        @Override
        public synchronized void setPixels(Object pixelData)
        {
            short[] newPixels = (short[])pixelData;
            short[] ourPixels = (short[])this.pixelData;
            int i = this.width * this.height;
            for (int j = 0; j < i; j++)
                ourPixels[this.pixelCount + j] = newPixels[j];
        } // setPixels method

        @Override
        public synchronized void updateCachedData()
        {
            short[] data = (short[])this.pixelData;
            // need to update the original pixel array with the transparency mask
            if (this.mask != null)
            {
                // Mask entry i maps to pixel pixelCount + i, which is row i / width and col i % width.
                // False entries are zeroed permanently.
                int maskSize = this.mask.size();
                for (int maskIndex = 0; maskIndex < maskSize; maskIndex++)
                {
                    if (!this.mask.get(maskIndex))
                    {
                        data[this.pixelCount + maskIndex] = 0;
                    } // if
                } // for
                // The mask is dropped after use, so the zeroing runs only once.
                this.dirty = true;
                this.mask = null;
            } // if
        } // updateCachedData method

        @Override
        public Object getRawValue(int x, int y)
        {
            return getBoxedValue(x, y);
        } // getRawValue method

        @Override
        public Object clone()
        {
            return super.cloneSlice();
        } // clone method

    } // SignedShort class

    /**
     * A viewable slice holding signed int pixels.
     *
     */
    static class SignedInt extends ViewableSlice
    {

        /**
         * Creates an image for a new sub-slice.
         *
         * @param pixelData   the raw pixel data from an image slice.
         * @param colourMap   the colour mapping.
         * @param width       the width of the slice.
         * @param height      the height of the slice.
         * @param index       the index of the first pixel value.
         * @param isMutable   true if the image is part of mutable dataset.
         * @param parentFrame the main application frame.
         * @throws InvalidImageException if the pixelData is invalid.
         */
        public SignedInt(final int[] pixelData,
                                final ColourMapping colourMap,
                                final int width,
                                final int height,
                                final int index,
                                final boolean isMutable,
                                final MasterMainDisplayFrame parentFrame)
                        throws InvalidImageException
        {
            super(pixelData, PixelDataType.INT, width, height, index, colourMap, isMutable, parentFrame);
            // nothing to do
        } // constructor

        /**
         * Pixels are stored row by row from offset pixelCount. For width 256, pixelCount 65536, col 3
         * and row 2 the index is 65536 + 2*256 + 3 = 66051. Outside the slice this returns 0, which
         * looks the same as a stored zero.
         */
        @Override
        public double getValue(final int col, final int row, final ComplexMode complexMode)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return 0;
            else
                return (double)((int[])this.pixelData)[this.pixelCount + row * this.width + col];
        } // getValue method

        /**
         * Returns null rather than 0 outside the slice, so callers can tell a missing pixel from a
         * zero one.
         */
        public Integer getBoxedValue(int col, int row)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return null;
            else
                return Integer.valueOf(((int[])this.pixelData)[this.pixelCount + row * this.width + col]);
        } // getBoxedValue method

        /**
         * Coordinates outside the slice are ignored silently. The value must be an Integer, the type
         * getRawValue returns; another type throws ClassCastException, and null throws
         * NullPointerException.
         */
        @Override
        public void setPixel(final Object value, final int col, final int row)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return;
            else
                ((int[])this.pixelData)[this.pixelCount + row * this.width + col] = (Integer)value;
        } // setPixel method

        /**
         * There are no bounds checks, so the run must lie inside the array. Any direction other than 0
         * or 1 returns noPixels zeros.
         */
        @Override
        public double[] getValues(int direction, int line, int startDepth, int noPixels, ComplexMode complexMode)
        {
            double[] results = new double[noPixels];
            int[] pixels = (int[])this.pixelData;
            int value = 0;

            switch (direction)
            {
                case 0: // along x-axis
                    value = this.pixelCount + line * this.width + startDepth;
                    for (int i = value; i < value + noPixels; i++)
                        results[i - value] = (double)pixels[i];
                    break;
                case 1: // along y-axis
                    // Each step moves down one row, so the stride is width.
                    value = this.pixelCount + startDepth * this.width + line;
                    for (int i = 0; i < noPixels; i++)
                    {
                        results[i] = (double)pixels[value];
                        value += this.width;
                    } // for
                    break;
                default:
                    break;
            } // switch

            return results;
        } // getValues method [double]

        /**
         * Copies width*height values from the start of the given array into this slice's region, so
         * the source must be at least that long.
         */
        @Override
        public synchronized void setPixels(Object pixelData)
        {
            int[] newPixels = (int[])pixelData;
            int[] ourPixels = (int[])this.pixelData;
            int i = this.width * this.height;
            for (int j = 0; j < i; j++)
                ourPixels[this.pixelCount + j] = newPixels[j];
        } // setPixels method

        @Override
        public synchronized void updateCachedData()
        {
            int[] data = (int[])this.pixelData;
            // need to update the original pixel array with the transparency mask
            if (this.mask != null)
            {
                // Mask entry i covers pixel pixelCount + i, which is row i / width and col i % width.
                // False entries are zeroed in the array itself.
                int maskSize = this.mask.size();
                for (int maskIndex = 0; maskIndex < maskSize; maskIndex++)
                {
                    if (!this.mask.get(maskIndex))
                    {
                        data[this.pixelCount + maskIndex] = 0;
                    } // if
                } // for
                // The mask is dropped once applied, so the zeroing runs only once per mask.
                this.dirty = true;
                this.mask = null;
            } // if
        } // updateCachedData method

        @Override
        public Object getRawValue(int x, int y)
        {
            return getBoxedValue(x, y);
        } // getRawValue method

        @Override
        public Object clone()
        {
            return super.cloneSlice();
        } // clone method

    } // SignedInt class

    /**
     * Slice over packed colour bytes, four per pixel. Only the first three are read, as red, green and
     * blue. No colour mapping is used.
     */
    static class ColourPacked extends ViewableSlice
    {
        public ColourPacked(byte[] pixelData, int size, int sliceNumber, int pixelCount, boolean hasNoValue,
                     MasterMainDisplayFrame jim)
            throws InvalidImageException
        {
            super(pixelData, PixelDataType.COLOURPACKED, size, sliceNumber, pixelCount, null, hasNoValue, jim);

        } // constructor for images with packed colour data

        @Override
        public double getValue(int x, int y, ComplexMode complexMode)
        {
            // Pixel (x, y) starts at byte 4 * (pixelCount + y * width + x). With width 10 and
            // pixelCount 0, pixel (1, 2) starts at byte 84. Outside the slice it reads as 0.0.
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                return PixelDataType.toLuminance(((byte[])this.pixelData)[4 * (this.pixelCount + y * width + x)],
                                                 ((byte[])this.pixelData)[4 * (this.pixelCount + y * width + x) + 1],
                                                 ((byte[])this.pixelData)[4 * (this.pixelCount + y * width + x) + 2]);
            else
                return 0.0;

        } // getValue method

        public Color getColour(int x, int y)
        {
            // Java bytes are signed, so & 0xff restores the 0 to 255 range: a stored -56 becomes 200.
            // Returns null outside the slice.
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                return new Color(((byte[])this.pixelData)[4 * (this.pixelCount + y * width + x)] & 0xff,
                                 ((byte[])this.pixelData)[4 * (this.pixelCount + y * width + x) + 1] & 0xff,
                                 ((byte[])this.pixelData)[4 * (this.pixelCount + y * width + x) + 2] & 0xff);
            return null;

        } // getColour method

        @Override
        public void setPixel(Object object, int x, int y)
        {
            // The fourth byte of the pixel is left as it was. Writes outside the slice are ignored.
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
            {
                Color tmpColour = (Color)object;
                byte red = (byte)(tmpColour.getRed() & 0xff),
                    green = (byte)(tmpColour.getGreen() & 0xff),
                    blue = (byte)(tmpColour.getBlue() & 0xff);
                ((byte[])this.pixelData)[4 * (this.pixelCount + y * width + x)] = red;
                ((byte[])this.pixelData)[4 * (this.pixelCount + y * width + x) + 1] = green;
                ((byte[])this.pixelData)[4 * (this.pixelCount + y * width + x) + 2] = blue;
            }
        } // setPixel

        @Override
        public double[] getValues(int direction, int lineNumber, int pixelNumber, int numPixels, ComplexMode complexMode)
        {
            double result[] = new double[numPixels];

            int index;
            byte[] tmpPixelData = (byte[])this.pixelData;
            // Direction 0 reads along row lineNumber from column pixelNumber. Direction 1 reads down
            // column lineNumber from row pixelNumber, stepping width pixels, that is 4 * width
            // bytes. Other directions give all zeros. No range check is made.
            switch (direction)
            {
                case 0:
                    index = this.pixelCount + lineNumber * width + pixelNumber;
                    for (int i = index; i < index + numPixels; i++)
                        result[i - index] = PixelDataType.toLuminance(tmpPixelData[4 * i],
                                                                      tmpPixelData[4 * i + 1],
                                                                      tmpPixelData[4 * i + 2]);
                    break;
                case 1:
                    index = this.pixelCount + pixelNumber * width + lineNumber;
                    for (int i = 0; i < numPixels; i++)
                    {
                        result[i] = PixelDataType.toLuminance(tmpPixelData[4 * index],
                                                              tmpPixelData[4 * index + 1],
                                                              tmpPixelData[4 * index + 2]);
                        index += width;
                    }
                    break;
                default:

            }
            return result;

        } // getValues (double[])

        @Override
        public synchronized void setPixels(Object pixelData)
        {
            byte[] tmpPixelData = (byte[])this.pixelData;
            byte[] newPixelData = (byte[])pixelData;
            int arraySize = this.width * this.height;
            // This is the byte offset of this slice. The new data starts at index 0 with four bytes
            // for every pixel.
            int index = 4 * this.pixelCount;
            for (int i = 0; i < arraySize * 4; i++)
                tmpPixelData[index + i] = newPixelData[i];

        } // setPixels

        @Override
        public synchronized void updateCachedData()
        {
            byte[] tmpPixelData = (byte[])this.pixelData;
            if (this.mask != null)
            {
                int maskLength = this.mask.size();
                // Masked-out pixels have all four bytes zeroed, including the one never read. The mask
                // is then dropped so it applies only once.
                int index = 4 * this.pixelCount;
                for (int i = 0; i < maskLength; i++)
                {
                    if (!this.mask.get(i))
                    {
                        tmpPixelData[index] = 0;
                        tmpPixelData[index + 1] = 0;
                        tmpPixelData[index + 2] = 0;
                        tmpPixelData[index + 3] = 0;
                    }
                    index += 4;
                }
                this.dirty = true;
                this.mask = null;
            }

        } // updateCachedData

        @Override
        public Object getRawValue(int x, int y)
        {
            return this.getColour(x, y);

        } // getRawValue

        @Override
        public Object clone()
        {
            return this.cloneSlice();

        } // clone method

    } // ColourPacked class

    /**
     * Slice over interlaced RGB bytes, three consecutive bytes per pixel, with no colour mapping.
     */
    static class RGBInterlaced extends ViewableSlice
    {
        public RGBInterlaced(byte[] pixelData, int size, int sliceNumber, int pixelCount, boolean hasNoValue,
                      MasterMainDisplayFrame jim)
            throws InvalidImageException
        {
            super(pixelData, PixelDataType.RGB_INTERLACED, size, sliceNumber, pixelCount, null, hasNoValue, jim);

        } // constructor for images with interlaced RGB data

        @Override
        public double getValue(int x, int y, ComplexMode complexMode)
        {
            // Pixel (x, y) starts at byte 3 * (pixelCount + y * width + x). With width 10 and
            // pixelCount 0, pixel (1, 2) starts at byte 63. Outside the slice it reads as 0.0.
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                return PixelDataType.toLuminance(((byte[])this.pixelData)[3 * (this.pixelCount + y * width + x)],
                                                 ((byte[])this.pixelData)[3 * (this.pixelCount + y * width + x) + 1],
                                                 ((byte[])this.pixelData)[3 * (this.pixelCount + y * width + x) + 2]);
            else
                return 0.0;

        } // getValue method

        public Color getColour(int x, int y)
        {
            // & 0xff restores the 0 to 255 range from the signed bytes. Returns null outside the
            // slice.
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                return new Color(((byte[])this.pixelData)[3 * (this.pixelCount + y * width + x)] & 0xff,
                                 ((byte[])this.pixelData)[3 * (this.pixelCount + y * width + x) + 1] & 0xff,
                                 ((byte[])this.pixelData)[3 * (this.pixelCount + y * width + x) + 2] & 0xff);
            return null;

        } // getColour method

        @Override
        public void setPixel(Object object, int x, int y)
        {
            // Writes outside the slice are ignored. Colour components of 128 to 255 are stored as
            // negative bytes, so 200 is held as -56.
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
            {
                Color tmpColour = (Color)object;
                byte red = (byte)(tmpColour.getRed() & 0xff),
                    green = (byte)(tmpColour.getGreen() & 0xff),
                    blue = (byte)(tmpColour.getBlue() & 0xff);
                ((byte[])this.pixelData)[3 * (this.pixelCount + y * width + x)] = red;
                ((byte[])this.pixelData)[3 * (this.pixelCount + y * width + x) + 1] = green;
                ((byte[])this.pixelData)[3 * (this.pixelCount + y * width + x) + 2] = blue;
            }
        } // setPixel

        @Override
        public double[] getValues(int direction, int lineNumber, int pixelNumber, int numPixels, ComplexMode complexMode)
        {
            double result[] = new double[numPixels];

            int index;
            byte[] tmpPixelData = (byte[])this.pixelData;
            // Direction 0 reads along row lineNumber from column pixelNumber. Direction 1 reads down
            // column lineNumber from row pixelNumber, stepping 3 * width bytes. Other directions
            // give all zeros. No range check is made.
            switch (direction)
            {
                case 0:
                    index = this.pixelCount + lineNumber * width + pixelNumber;
                    for (int i = index; i < index + numPixels; i++)
                        result[i - index] = PixelDataType.toLuminance(tmpPixelData[3 * i],
                                                                      tmpPixelData[3 * i + 1],
                                                                      tmpPixelData[3 * i + 2]);
                    break;
                case 1:
                    index = this.pixelCount + pixelNumber * width + lineNumber;
                    for (int i = 0; i < numPixels; i++)
                    {
                        result[i] = PixelDataType.toLuminance(tmpPixelData[3 * index],
                                                              tmpPixelData[3 * index + 1],
                                                              tmpPixelData[3 * index + 2]);
                        index += width;
                    }
                    break;
                default:

            }
            return result;

        } // getValues (double[])

        @Override
        public synchronized void setPixels(Object pixelData)
        {
            byte[] tmpPixelData = (byte[])this.pixelData;
            byte[] newPixelData = (byte[])pixelData;
            int arraySize = this.width * this.height;
            // This is the byte offset of this slice. The new data starts at index 0 with three bytes
            // for every pixel.
            int index = 3 * this.pixelCount;
            for (int i = 0; i < arraySize * 3; i++)
                tmpPixelData[index + i] = newPixelData[i];

        } // setPixels

        @Override
        public synchronized void updateCachedData()
        {
            byte[] tmpPixelData = (byte[])this.pixelData;
            if (this.mask != null)
            {
                int maskLength = this.mask.size();
                // The walk advances three bytes per mask entry, zeroing all three for masked-out
                // pixels. The mask is dropped afterwards so it applies only once.
                int index = 3 * this.pixelCount;
                for (int i = 0; i < maskLength; i++)
                {
                    if (!this.mask.get(i))
                    {
                        tmpPixelData[index] = 0;
                        tmpPixelData[index + 1] = 0;
                        tmpPixelData[index + 2] = 0;
                    }
                    index += 3;
                }
                this.dirty = true;
                this.mask = null;
            }

        } // updateCachedData

        @Override
        public Object getRawValue(int x, int y)
        {
            return this.getColour(x, y);

        } // getRawValue

        @Override
        public Object clone()
        {
            return this.cloneSlice();

        } // clone method

    } // RGBInterlaced class

    /**
     * Slice over bit-per-pixel data. A set bit reads as 1.0 and a clear bit as 0.0.
     */
    static class Binary extends ViewableSlice
    {
        public Binary(BitSet pixelData, ColourMapping colourMapping, int size, int sliceNumber, int pixelCount,
               boolean hasNoValue, MasterMainDisplayFrame jim)
            throws InvalidImageException
        {
            super(pixelData, PixelDataType.BINARY, size, sliceNumber, pixelCount, colourMapping, hasNoValue, jim);

        } // constructor for images with binary data

        @Override
        public double getValue(int x, int y, ComplexMode complexMode)
        {
            // Pixel (x, y) is bit pixelCount + y * width + x. With width 256, pixel (3, 2) is bit
            // pixelCount + 515. Outside the slice it reads as 0.0.
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                return ((BitSet)this.pixelData).get(pixelCount + y * width + x) ? 1.0 : 0.0;

            return 0.0;
        }

        /**
         * Returns null rather than false outside the slice, so an off-image point differs from a clear
         * bit.
         */
        public Boolean getBoolean(int x, int y)
        {
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                return ((BitSet)this.pixelData).get(pixelCount + y * width + x);

            return null;
        }

        @Override
        public void setPixel(Object object, int x, int y)
        {
            // Writes outside the slice are ignored. The object must be a Boolean.
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                ((BitSet)this.pixelData).set(this.pixelCount + y * width + x, ((Boolean)object).booleanValue());

        } // setPixel

        @Override
        public double[] getValues(int direction, int lineNumber, int pixelNumber, int numPixels, ComplexMode complexMode)
        {
            double result[] = new double[numPixels];

            BitSet tmpPixelData = (BitSet)this.pixelData;

            // Direction 0 reads along row lineNumber from column pixelNumber. Direction 1 reads down
            // column lineNumber from row pixelNumber, stepping width bits. Any other direction
            // gives all zeros. Unlike getValue, nothing here is range-checked.
            switch (direction)
            {
                case 0:
                    int index = this.pixelCount + lineNumber * width + pixelNumber;
                    for (int i = index; i < index + numPixels; i++)
                        result[i - index] = tmpPixelData.get(i) ? 1.0 : 0.0;
                    break;
                case 1:
                    index = this.pixelCount + pixelNumber * width + lineNumber;
                    for (int i = 0; i < numPixels; i++)
                    {
                        result[i] = tmpPixelData.get(index) ? 1.0 : 0.0;
                        index += width;
                    }
                    break;
                default:

            }
            return result;

        } // getValues (double[])

        @Override
        public synchronized void setPixels(Object pixelData)
        {
            BitSet newPixelData = (BitSet)pixelData;
            BitSet tmpPixelData = (BitSet)this.pixelData;
            int arraySize = this.width * this.height;
            // The new data is indexed from 0 and holds exactly this slice's width * height bits.
            for (int index = 0; index < arraySize; index++)
                tmpPixelData.set(this.pixelCount + index, newPixelData.get(index));

        } // setPixels

        @Override
        public synchronized void updateCachedData()
        {
            BitSet tmpPixelData = (BitSet)this.pixelData;
            // Clears every pixel whose mask bit is unset, then drops the mask so it is applied only
            // once.
            if (this.mask != null)
            {
                int maskLength = this.mask.size();
                for (int i = 0; i < maskLength; i++)
                {
                    if (!this.mask.get(i))
                        tmpPixelData.clear(this.pixelCount + i);
                }
                this.dirty = true;
                this.mask = null;
            }

        } // updateCachedData

        @Override
        public Object getRawValue(int x, int y)
        {
            return this.getBoolean(x, y);

        } // getRawValue

        @Override
        public Object clone()
        {
            return this.cloneSlice();

        } // clone method

    } // Binary class

    /**
     * Slice with one float per pixel, at pixelCount + y * width + x.
     */
    static class Float extends ViewableSlice
    {
        public Float(float[] pixelData, ColourMapping colourMapping, int size, int sliceNumber, int pixelCount,
              boolean hasNoValue, MasterMainDisplayFrame jim)
            throws InvalidImageException
        {
            super(pixelData, PixelDataType.FLOAT, size, sliceNumber, pixelCount, colourMapping, hasNoValue, jim);

        } // constructor for images with float data

        @Override
        public double getValue(int x, int y, ComplexMode complexMode)
        {
            // The float widens to double exactly. Outside the slice this returns 0.0, which looks the
            // same as a stored zero.
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                return ((float[])this.pixelData)[this.pixelCount + y * width + x];
            else
                return 0.0;

        } // getValue method

        public java.lang.Float getFloat(int x, int y)
        {
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                return new java.lang.Float(((float[])this.pixelData)[this.pixelCount + y * width + x]);
            else
                return null;

        } // getFloat method

        @Override
        public void setPixel(Object object, int x, int y)
        {
            // Writes outside the slice are ignored. The object must be a java.lang.Float.
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                ((float[])this.pixelData)[this.pixelCount + y * width + x] = ((java.lang.Float)object).floatValue();

        } // setPixel

        @Override
        public double[] getValues(int direction, int lineNumber, int pixelNumber, int numPixels, ComplexMode complexMode)
        {
            double result[] = new double[numPixels];

            float[] tmpPixelData = (float[])this.pixelData;
            int index;
            // Direction 0 reads along row lineNumber from column pixelNumber. Direction 1 reads down
            // column lineNumber from row pixelNumber, stepping width. Other directions give all
            // zeros. No range check is made.
            switch (direction)
            {
                case 0:
                    index = this.pixelCount + lineNumber * width + pixelNumber;
                    for (int i = index; i < index + numPixels; i++)
                        result[i - index] = tmpPixelData[i];
                    break;
                case 1:
                    index = this.pixelCount + pixelNumber * width + lineNumber;
                    for (int i = 0; i < numPixels; i++)
                    {
                        result[i] = tmpPixelData[index];
                        index += width;
                    }
                    break;
            }
            return result;

        } // getValues (double[])

        @Override
        public synchronized void setPixels(Object pixelData)
        {
            float[] newPixelData = (float[])pixelData;
            float[] tmpPixelData = (float[])this.pixelData;
            int arraySize = this.width * this.height;
            // The new data is indexed from 0 and holds exactly width * height values for this
            // slice.
            for (int index = 0; index < arraySize; index++)
                tmpPixelData[this.pixelCount + index] = newPixelData[index];

        } // setPixels

        @Override
        public synchronized void updateCachedData()
        {
            float[] tmpPixelData = (float[])this.pixelData;
            // Zeroes masked-out pixels, marks the slice dirty, then drops the mask so a second call
            // does nothing.
            if (this.mask != null)
            {
                int maskLength = this.mask.size();
                for (int i = 0; i < maskLength; i++)
                {
                    if (!this.mask.get(i))
                        tmpPixelData[this.pixelCount + i] = 0;
                }
                this.dirty = true;
                this.mask = null;
            }

        } // updateCachedData

        @Override
        public Object getRawValue(int x, int y)
        {
            return this.getFloat(x, y);

        } // getRawValue

        @Override
        public Object clone()
        {
            return this.cloneSlice();

        } // clone method

    } // Float class

    /**
     * A viewable slice holding unsigned short pixels.
     *
     */
    static class UnsignedShort extends ViewableSlice
    {

        /**
         * Creates an image for a new sub-slice.
         *
         * @param pixelData   the raw pixel data from an image slice.
         * @param colourMap   the colour mapping.
         * @param width       the width of the slice.
         * @param height      the height of the slice.
         * @param index       the index of the first pixel value.
         * @param isMutable   true if the image is part of mutable dataset.
         * @param parentFrame the main application frame.
         * @throws InvalidImageException if the pixelData is invalid.
         */
        public UnsignedShort(final short[] pixelData,
                                    final ColourMapping colourMap,
                                    final int width,
                                    final int height,
                                    final int index,
                                    final boolean isMutable,
                                    final MasterMainDisplayFrame parentFrame)
                        throws InvalidImageException
        {
            super(pixelData, PixelDataType.USHORT, width, height, index, colourMap, isMutable, parentFrame);
            // nothing to do
        } // constructor

        /**
         * For example, a stored -1 reads as 65535.0 and -32768 reads as 32768.0. Outside the slice
         * this returns 0.
         */
        @Override
        public double getValue(final int col, final int row, final ComplexMode complexMode)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return 0;
            else
                return (double)(((short[])this.pixelData)[this.pixelCount + row * this.width + col] & 0xffff);
            // need to treat it as an int to avoid interpreting it as a negative number
        } // getValue method

        /**
         * The value is boxed as an Integer because 0 to 65535 exceeds short. Returns null outside the
         * slice.
         */
        public Integer getBoxedValue(int col, int row)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return null;
            else
                return Integer.valueOf(((int)(((short[])this.pixelData)[this.pixelCount + row * this.width + col])) & 0xffff);
            // need to treat it as an int to avoid interpreting it as a negative number
        } // getBoxedValue(int, int) method

        /**
         * The value must be an Integer, as getRawValue returns. Only the low 16 bits are kept, so
         * 70000 stores 4464 and 65535 stores -1 in the array. Coordinates outside the slice are
         * ignored.
         */
        @Override
        public void setPixel(final Object value, final int col, final int row)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return;
            else
            {
                ((short[])this.pixelData)[this.pixelCount + row * this.width + col] =
                                (short)((Integer)value & 0xffff);
                // We need to cast to short to avoid sign problem.
            } // if
        } // setPixel method

        /**
         * There are no bounds checks, so the run must fit in the array. Any direction other than 0 or
         * 1 returns noPixels zeros.
         */
        @Override
        public double[] getValues(int direction, int line, int startDepth, int noPixels, ComplexMode complexMode)
        {
            double[] results = new double[noPixels];
            short[] pixels = (short[])this.pixelData;
            int value = 0;

            switch (direction)
            {
                case 0: // along x-axis
                    value = this.pixelCount + line * this.width + startDepth;
                    for (int i = value; i < value + noPixels; i++)
                        results[i - value] = (double)(pixels[i] & 0xffff);
                    // need to treat it as an int to avoid interpreting it as a negative number
                    break;
                case 1: // along y-axis
                    // Moving down a column steps by width each time.
                    value = this.pixelCount + startDepth * this.width + line;
                    for (int i = 0; i < noPixels; i++)
                    {
                        results[i] = (double)(pixels[value] & 0xffff);
                        // need to treat it as an int to avoid interpreting it as a negative number
                        value += this.width;
                    } // for
                    break;
                default:
                    break;
            } // switch

            return results;
        } // getValues method [double]

        /**
         * Raw shorts are copied unchanged, width*height of them, from index 0 of the source.
         */
        @Override
        public synchronized void setPixels(Object pixelData)
        {
            short[] newPixels = (short[])pixelData;
            short[] ourPixels = (short[])this.pixelData;
            int i = this.width * this.height;
            for (int j = 0; j < i; j++)
                ourPixels[this.pixelCount + j] = newPixels[j];
        } // setPixels method

        @Override
        public synchronized void updateCachedData()
        {
            short[] data = (short[])this.pixelData;
            // need to update the original short array with the transparency mask
            if (this.mask != null)
            {
                // Mask entry i maps to pixel pixelCount + i. False entries are zeroed in place and
                // cannot be restored.
                int maskSize = this.mask.size();
                for (int maskIndex = 0; maskIndex < maskSize; maskIndex++)
                {
                    if (!this.mask.get(maskIndex))
                    {
                        data[this.pixelCount + maskIndex] = 0;
                    } // if
                } // for
                // The mask is dropped after use, so the zeroing runs only once.
                this.dirty = true;
                this.mask = null;
            } // if
        } // updateCachedData method

        @Override
        public Object getRawValue(int x, int y)
        {
            return getBoxedValue(x, y);
        } // getRawValue method

        @Override
        public Object clone()
        {
            return super.cloneSlice();
        } // clone method

    } // UnsignedShort class

    /**
     * Slice with one double per pixel, at pixelCount + y * width + x.
     */
    static class Double extends ViewableSlice
    {
        public Double(double[] pixelData, ColourMapping colourMapping, int size, int sliceNumber, int pixelCount,
               boolean hasNoValue, MasterMainDisplayFrame jim)
            throws InvalidImageException
        {
            super(pixelData, PixelDataType.DOUBLE, size, sliceNumber, pixelCount, colourMapping, hasNoValue, jim);

        } // constructor for images with double data

        @Override
        public double getValue(int x, int y, ComplexMode complexMode)
        {
            // Outside the slice this returns 0.0, which looks the same as a stored zero. getDouble
            // returns null there instead.
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                return ((double[])this.pixelData)[this.pixelCount + y * width + x];
            else
                return 0.0;

        } // getValue method

        public java.lang.Double getDouble(int x, int y)
        {
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                return new java.lang.Double(((double[])this.pixelData)[this.pixelCount + y * width + x]);
            else
                return null;

        } // getDouble method

        @Override
        public void setPixel(Object object, int x, int y)
        {
            // Writes outside the slice are ignored. The object must be a java.lang.Double.
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                ((double[])this.pixelData)[this.pixelCount + y * width + x] = ((java.lang.Double)object).doubleValue();

        } // setPixel

        @Override
        public double[] getValues(int direction, int lineNumber, int pixelNumber, int numPixels, ComplexMode complexMode)
        {
            double result[] = new double[numPixels];

            double[] tmpPixelData = (double[])this.pixelData;
            int index;
            // Direction 0 reads along row lineNumber from column pixelNumber. Direction 1 reads down
            // column lineNumber from row pixelNumber, stepping width. Other directions give all
            // zeros. No range check is made.
            switch (direction)
            {
                case 0:
                    index = this.pixelCount + lineNumber * width + pixelNumber;
                    for (int i = index; i < index + numPixels; i++)
                        result[i - index] = tmpPixelData[i];
                    break;
                case 1:
                    index = this.pixelCount + pixelNumber * width + lineNumber;
                    for (int i = 0; i < numPixels; i++)
                    {
                        result[i] = tmpPixelData[index];
                        index += width;
                    }
                    break;
            }
            return result;

        } // getValues (double[])

        @Override
        public synchronized void setPixels(Object pixelData)
        {
            double[] newPixelData = (double[])pixelData;
            double[] tmpPixelData = (double[])this.pixelData;
            int arraySize = this.width * this.height;
            // The new data is indexed from 0 and holds exactly width * height values for this
            // slice.
            for (int index = 0; index < arraySize; index++)
                tmpPixelData[this.pixelCount + index] = newPixelData[index];

        } // setPixels

        @Override
        public synchronized void updateCachedData()
        {
            double[] tmpPixelData = (double[])this.pixelData;
            // Zeroes masked-out pixels, marks the slice dirty, then drops the mask so a second call
            // does nothing.
            if (this.mask != null)
            {
                int maskLength = this.mask.size();
                for (int i = 0; i < maskLength; i++)
                {
                    if (!this.mask.get(i))
                        tmpPixelData[this.pixelCount + i] = 0.0;
                }
                this.dirty = true;
                this.mask = null;
            }

        } // updateCachedData

        @Override
        public Object getRawValue(int x, int y)
        {
            return this.getDouble(x, y);

        } // getRawValue

        @Override
        public Object clone()
        {
            return this.cloneSlice();

        } // clone method

    } // Double class

    /**
     * A viewable slice holding unsigned int pixels.
     *
     */
    static class UnsignedInt extends ViewableSlice
    {

        /**
         * Creates an image for a new sub-slice.
         *
         * @param pixelData   the raw pixel data from an image slice.
         * @param colourMap   the colour mapping.
         * @param width       the width of the slice.
         * @param height      the height of the slice.
         * @param index       the index of the first pixel value.
         * @param isMutable   true if the image is part of mutable dataset.
         * @param parentFrame the main application frame.
         * @throws InvalidImageException if the pixelData is invalid.
         */
        public UnsignedInt(final int[] pixelData,
                                final ColourMapping colourMap,
                                final int width,
                                final int height,
                                final int index,
                                final boolean isMutable,
                                final MasterMainDisplayFrame parentFrame)
                        throws InvalidImageException
        {
            super(pixelData, PixelDataType.UINT, width, height, index, colourMap, isMutable, parentFrame);
        } // constructor

        /**
         * For example, a stored -1 reads as 4294967295.0 and Integer.MIN_VALUE reads as 2147483648.0.
         * Outside the slice this returns 0.
         */
        @Override
        public double getValue(final int col, final int row, final ComplexMode complexMode)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return 0;
            else
                return (double)(((int[])this.pixelData)[this.pixelCount + row * this.width + col] & 0xffffffffL);
            // need to treat it as a long to avoid interpreting it as a negative number
        } // getValue method

        /**
         * The value is boxed as a Long because 0 to 4294967295 exceeds int. Returns null outside the
         * slice.
         */
        public Long getBoxedValue(int col, int row)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return null;
            else
                return Long.valueOf(((long)(((int[])this.pixelData)[this.pixelCount + row * this.width + col])) & 0xffffffffL);
            // need to treat it as a long to avoid interpreting it as a negative number
        } // getBoxedValue(int, int) method

        /**
         * The value must be a Long, matching getRawValue. Only the low 32 bits are kept, so 4294967295
         * stores -1 in the array and 4294967296 stores 0. Coordinates outside the slice are ignored.
         */
        @Override
        public void setPixel(final Object value, final int col, final int row)
        {
            if (col < 0 || col >= this.width || row < 0 || row >= this.height)
                return;
            else
            {
                ((int[])this.pixelData)[this.pixelCount + row * this.width + col] =
                                (int)((Long)value & 0xffffffffL);
                // We need to cast to int to avoid sign problem.
            } // if
        } // setPixel method

        /**
         * There are no bounds checks, so the run must fit in the array. Any direction other than 0 or
         * 1 returns zeros.
         */
        @Override
        public double[] getValues(int direction, int line, int startDepth, int noPixels, ComplexMode complexMode)
        {
            double[] results = new double[noPixels];
            int[] pixels = (int[])this.pixelData;
            int value = 0;

            switch (direction)
            {
                case 0: // along x-axis
                    value = this.pixelCount + line * this.width + startDepth;
                    for (int i = value; i < value + noPixels; i++)
                        results[i - value] = (double)(pixels[i] & 0xffffffffL);
                    // need to treat it as a long to avoid interpreting it as a negative number
                    break;
                case 1: // along y-axis
                    // Moving down a column steps by width each time.
                    value = this.pixelCount + startDepth * this.width + line;
                    for (int i = 0; i < noPixels; i++)
                    {
                        results[i] = (double)(pixels[value] & 0xffffffffL);
                        // need to treat it as a long to avoid interpreting it as a negative number
                        value += this.width;
                    } // for
                    break;
                default:
                    break;
            } // switch

            return results;
        } // getValues method [double]

        /**
         * Raw ints are copied unchanged, width*height of them, from the start of the source into this
         * slice's region.
         */
        @Override
        public synchronized void setPixels(Object pixelData)
        {
            int[] newPixels = (int[])pixelData;
            int[] ourPixels = (int[])this.pixelData;
            int i = this.width * this.height;
            for (int j = 0; j < i; j++)
                ourPixels[this.pixelCount + j] = newPixels[j];
        } // setPixels method

        @Override
        public synchronized void updateCachedData()
        {
            int[] data = (int[])this.pixelData;
            // need to update the original pixel array with the transparency mask
            if (this.mask != null)
            {
                // Mask entry i maps to pixel pixelCount + i, which is row i / width and col i % width.
                // False entries are zeroed permanently.
                int maskSize = this.mask.size();
                for (int maskIndex = 0; maskIndex < maskSize; maskIndex++)
                {
                    if (!this.mask.get(maskIndex))
                    {
                        data[this.pixelCount + maskIndex] = 0;
                    } // if
                } // for
                // The mask is cleared after use, so it is applied only once.
                this.dirty = true;
                this.mask = null;
            } // if
        } // updateCachedData method

        @Override
        public Object getRawValue(int x, int y)
        {
            return getBoxedValue(x, y);
        } // getRawValue method

        @Override
        public Object clone()
        {
            return super.cloneSlice();
        } // clone method

    } // UnsignedInt class

    /**
     * A viewable slice holding single-precision complex pixels, stored as real and imaginary pairs; the
     * value shown is the part the complex mode chooses.
     */
    static class Complex extends ViewableSlice
    {
        public Complex(float[] pixelData, ColourMapping colourMapping, int width, int height, int sliceIndex,
                      ComplexMode complexMode, boolean transparent, MasterMainDisplayFrame mainFrame)
            throws InvalidImageException
        {
            super(pixelData, PixelDataType.COMPLEX, width, height, sliceIndex, colourMapping, transparent,
                  complexMode, mainFrame);
        }

        /**
         * The part of a pixel that a complex mode chooses; the magnitude when no mode is given.
         */
        private double part(int index, ComplexMode complexMode)
        {
            float[] data = (float[]) this.pixelData;
            double re = data[2 * index];
            double im = data[2 * index + 1];
            if (complexMode == ComplexMode.REAL)
                return re;
            if (complexMode == ComplexMode.IMAGINARY)
                return im;
            if (complexMode == ComplexMode.PHASE)
                return Math.atan2(im, re);
            return Math.hypot(re, im);
        }

        @Override
        public double getValue(int x, int y, ComplexMode complexMode)
        {
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                return this.part(this.pixelCount + y * width + x, complexMode);
            else
                return 0.0;
        }

        @Override
        public void setPixel(Object object, int x, int y)
        {
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
            {
                int index = this.pixelCount + y * width + x;
                com.velsavia.image.Complex value = (com.velsavia.image.Complex) object;
                ((float[]) this.pixelData)[2 * index] = (float) value.getReal();
                ((float[]) this.pixelData)[2 * index + 1] = (float) value.getImag();
            }
        }

        @Override
        public double[] getValues(int direction, int lineNumber, int pixelNumber, int numPixels, ComplexMode complexMode)
        {
            double result[] = new double[numPixels];
            for (int i = 0; i < numPixels; i++)
            {
                if (direction == 0)
                    result[i] = this.part(this.pixelCount + lineNumber * width + pixelNumber + i, complexMode);
                else if (direction == 1)
                    result[i] = this.part(this.pixelCount + (pixelNumber + i) * width + lineNumber, complexMode);
            }
            return result;
        }

        @Override
        public synchronized void setPixels(Object pixelData)
        {
            System.arraycopy(pixelData, 0, this.pixelData, 2 * this.pixelCount, 2 * this.width * this.height);
        }

        @Override
        public synchronized void updateCachedData()
        {
            float[] tmpPixelData = (float[]) this.pixelData;
            if (this.mask != null)
            {
                int maskLength = this.mask.size();
                for (int i = 0; i < maskLength; i++)
                {
                    if (!this.mask.get(i))
                    {
                        tmpPixelData[2 * (this.pixelCount + i)] = 0;
                        tmpPixelData[2 * (this.pixelCount + i) + 1] = 0;
                    }
                }
                this.dirty = true;
                this.mask = null;
            }
        }

        @Override
        public Object getRawValue(int x, int y)
        {
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
            {
                int index = this.pixelCount + y * width + x;
                float[] data = (float[]) this.pixelData;
                return new com.velsavia.image.DoubleComplex(data[2 * index], data[2 * index + 1]);
            }
            return null;
        }

        @Override
        public Object clone()
        {
            return this.cloneSlice();
        }
    } // Complex class

    /**
     * A viewable slice holding double-precision complex pixels, stored as real and imaginary pairs; the
     * value shown is the part the complex mode chooses.
     */
    static class DoubleComplex extends ViewableSlice
    {
        public DoubleComplex(double[] pixelData, ColourMapping colourMapping, int width, int height, int sliceIndex,
                      ComplexMode complexMode, boolean transparent, MasterMainDisplayFrame mainFrame)
            throws InvalidImageException
        {
            super(pixelData, PixelDataType.DOUBLECOMPLEX, width, height, sliceIndex, colourMapping, transparent,
                  complexMode, mainFrame);
        }

        /**
         * The part of a pixel that a complex mode chooses; the magnitude when no mode is given.
         */
        private double part(int index, ComplexMode complexMode)
        {
            double[] data = (double[]) this.pixelData;
            double re = data[2 * index];
            double im = data[2 * index + 1];
            if (complexMode == ComplexMode.REAL)
                return re;
            if (complexMode == ComplexMode.IMAGINARY)
                return im;
            if (complexMode == ComplexMode.PHASE)
                return Math.atan2(im, re);
            return Math.hypot(re, im);
        }

        @Override
        public double getValue(int x, int y, ComplexMode complexMode)
        {
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
                return this.part(this.pixelCount + y * width + x, complexMode);
            else
                return 0.0;
        }

        @Override
        public void setPixel(Object object, int x, int y)
        {
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
            {
                int index = this.pixelCount + y * width + x;
                com.velsavia.image.Complex value = (com.velsavia.image.Complex) object;
                ((double[]) this.pixelData)[2 * index] = value.getReal();
                ((double[]) this.pixelData)[2 * index + 1] = value.getImag();
            }
        }

        @Override
        public double[] getValues(int direction, int lineNumber, int pixelNumber, int numPixels, ComplexMode complexMode)
        {
            double result[] = new double[numPixels];
            for (int i = 0; i < numPixels; i++)
            {
                if (direction == 0)
                    result[i] = this.part(this.pixelCount + lineNumber * width + pixelNumber + i, complexMode);
                else if (direction == 1)
                    result[i] = this.part(this.pixelCount + (pixelNumber + i) * width + lineNumber, complexMode);
            }
            return result;
        }

        @Override
        public synchronized void setPixels(Object pixelData)
        {
            System.arraycopy(pixelData, 0, this.pixelData, 2 * this.pixelCount, 2 * this.width * this.height);
        }

        @Override
        public synchronized void updateCachedData()
        {
            double[] tmpPixelData = (double[]) this.pixelData;
            if (this.mask != null)
            {
                int maskLength = this.mask.size();
                for (int i = 0; i < maskLength; i++)
                {
                    if (!this.mask.get(i))
                    {
                        tmpPixelData[2 * (this.pixelCount + i)] = 0;
                        tmpPixelData[2 * (this.pixelCount + i) + 1] = 0;
                    }
                }
                this.dirty = true;
                this.mask = null;
            }
        }

        @Override
        public Object getRawValue(int x, int y)
        {
            if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
            {
                int index = this.pixelCount + y * width + x;
                double[] data = (double[]) this.pixelData;
                return new com.velsavia.image.DoubleComplex(data[2 * index], data[2 * index + 1]);
            }
            return null;
        }

        @Override
        public Object clone()
        {
            return this.cloneSlice();
        }
    } // DoubleComplex class

}
