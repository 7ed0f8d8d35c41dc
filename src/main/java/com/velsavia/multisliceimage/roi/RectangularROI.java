package com.velsavia.multisliceimage.roi;

import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import javax.media.j3d.Transform3D;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.vecmath.Point2d;
import javax.vecmath.Point3f;

/**
 * A rectangular (not necessarily square) Region of Interest (ROI).
 * <p>
 * In order to work in millimetres, the rectangle is a <em>java.awt.geom.Rectangle2D.Double</em>
 * object, not the more familiar <em>java.awt.Rectangle</em> object, which works in integer pixel coordinates.
 */
public class RectangularROI extends ROI implements RegularROI, StretchableROI, Cloneable
{
    /**
     * The default rectangular ROI size, in pixels.
     */
    static final double DEFAULT_SIZE_PIXELS = 20;
    /**
     * The label to use in the description for a ROI of this type.
     */
    private final static String RECTANGULAR_DESCRIPTION = "Rectangular";

    /**
     * The keyword for the width.
     */
    public final static String WIDTHTOKEN = "Width";

    /**
     * The keyword for the height.
     */
    public final static String HEIGHTTOKEN = "Height";

    /**
     * The margins around the annotation.
     */
    private final static Insets ANNOTATION_INSETS = ComponentUtils.NULL_INSETS;

    /**
     * The geometry of the rectangular ROI.  It is a Java2D rectangle
     * with double-precision values with units of mm.
     */
    Rectangle2D.Double rectangle;

    /**
     * Package-private no-argument constructor; the geometry is left unset.
     */
    RectangularROI()
    {
    }

    /**
     * Constructs a rectangular Region of Interest (ROI) from geometrical parameters in millimetres.
     *
     * @param r     the rectangle that defines the ROI, in units of mm.
     * @param state the ROI state.
     *
     * @throws ROIException if the geometry admits no rectangular ROI.
     */
    public RectangularROI(Rectangle2D.Double r, final ROIState state)
            throws ROIException
    {
        super((byte)0, state);
        this.rectangle = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()); // ensure we take a copy
        this.checkIntegrity();
    }

    /**
     * Constructs a rectangular Region of Interest (ROI) from geometrical parameters in millimetres.
     *
     * @param x      x-coordinate of the top-left corner of the ROI, in mm.
     * @param y      y-coordinate of the top-left corner of the ROI, in mm.
     * @param width  the width of the ROI, in mm.
     * @param height the height of the ROI, in mm.
     *
     * @throws ROIException if the geometry admits no rectangular ROI.
     */
    public RectangularROI(final double x,
                          final double y,
                          final double width,
                          final double height)
            throws ROIException
    {
        // The ROI is created in the NORMAL state.
        this(x, y, width, height, ROIState.NORMAL);
    }

    /**
     * Constructs a rectangular Region of Interest (ROI) from geometrical parameters in millimetres.
     *
     * @param x      x-coordinate of the top-left corner of the ROI, in mm.
     * @param y      y-coordinate of the top-left corner of the ROI, in mm.
     * @param width  the width of the ROI, in mm.
     * @param height the height of the ROI, in mm.
     * @param state  the ROI state.
     *
     * @throws ROIException if the geometry admits no rectangular ROI.
     */
    public RectangularROI(final double x,
                          final double y,
                          final double width,
                          final double height,
                          final ROIState state)
            throws ROIException
    {
        super((byte)0, state);

        this.rectangle = new Rectangle2D.Double(x, y, width, height);

        this.checkIntegrity();
    }

    @Override
    void checkIntegrity()
            throws ROIException
    {
        // Both sides must be strictly positive, so a zero-size rectangle is rejected.
        if (this.rectangle.getWidth() <= 0)
            throw new ROIException("invalid width (" + this.rectangle.getWidth() + ") for RectangularROI");

        if (this.rectangle.getHeight() <= 0)
            throw new ROIException("invalid height (" + this.rectangle.getHeight() + ") for RectangularROI");
    }

    /**
     * Returns the top-left x-location of the rectangular ROI.
     *
     * @return the x-location of the top-left corner, in millimetres.
     */
    public double getX()
    {
        return this.rectangle.getX();
    }

    /**
     * Returns the top-left y-location of the rectangular ROI.
     *
     * @return the y-location of the top-left corner, in millimetres.
     */
    public double getY()
    {
        return this.rectangle.getY();
    }

    /**
     * Returns the width of the rectangular ROI.
     *
     * @return the width, in millimetres.
     */
    public double getWidth()
    {
        return this.rectangle.getWidth();
    }

    /**
     * Returns the height of the rectangular ROI.
     *
     * @return the height, in millimetres.
     */
    public double getHeight()
    {
        return this.rectangle.getHeight();
    }

    /**
     * Returns the interaction type.
     *
     * @return InteractionType.NONE
     */
    public static InteractionType getCreateInteractionType()
    {
        return InteractionType.NONE;
    }

    @Override
    public double getSquareArea()
    {
        // The area is in mm², since the sides are in mm: 10 x 6 mm gives 60.
        return this.rectangle.getWidth() * this.rectangle.getHeight();
    }

    /**
     * Move the rectangular ROI by given change in x- and y-coordinates.
     *
     * @param dx the change in x-coordinate, in millimetres.
     * @param dy the change in y-coordinate, in millimetres.
     */
    @Override
    public void move(final double dx,
                     final double dy)
    {
        this.move(dx, dy, 1.0, 1.0);
    }

    /**
     * Move and scale the rectangular ROI by given change in coordinates and scale factor.
     * Scaling is applied first, the change in x- and y-coordinates is applied after.
     *
     * @param dx     the change in x-coordinate, in millimetres.
     * @param dy     the change in y-coordinate, in millimetres.
     * @param sx     x-scale factor.
     * @param sy     y-scale factor.
     */
    @Override
    public void move(final double dx,
                     final double dy,
                     final double sx,
                     final double sy)
    {
        // A zero factor would collapse a side to zero, which checkIntegrity forbids, so the call
        // does nothing and the ROI is left as it was.
        if ((sx == 0.0) || (sy == 0.0))
            return;

        // super.move() is called before the rectangle changes, as it is in the flips and in set().
        super.move();

        final double sw = this.rectangle.getWidth();
        final double sh = this.rectangle.getHeight();
        double cx = this.rectangle.getX() + (sw / 2.0);
        double cy = this.rectangle.getY() + (sh / 2.0);
        cx += dx;
        cy += dy;

        double w = sw * sx;
        double h = sh * sy;
        // A negative scale factor only mirrors. The rectangle is symmetric about its centre, so
        // only the magnitude sets the new size, and the width stays positive as checkIntegrity
        // requires.
        if (w < 0)
            w *= -1.0;
        if (h < 0)
            h *= -1.0;
        // Scaling is about the centre, not the top-left corner, so the centre moves only by dx,
        // dy. For example, x=10, w=4, sx=2 and dx=1 give centre 13, width 8 and a new x of 9.
        this.rectangle.setRect(cx - (w / 2.0), cy - (h / 2.0), w, h);
    }

    @Override
    public void flipVertical(final Point2D p)
    {
        // a flip about the centre leaves the ROI unchanged
        if (p.getY() != (this.rectangle.getY() + (this.rectangle.getHeight() / 2.0)))
        {
            super.move();
            final double dy = p.getY();
            // The new top edge is the mirror of the old bottom edge, 2*py - y - h. A span of 10 to
            // 14 mirrored about 20 becomes 26 to 30, so y becomes 26 and the height is kept.
            final double flipy = dy + ((this.rectangle.getY() + this.rectangle.getHeight() - dy) * (-1.0));
            this.rectangle.setRect(this.rectangle.getX(), flipy, this.rectangle.getWidth(), this.rectangle.getHeight());
        }
    }

    @Override
    public void flipHorizontal(final Point2D p)
    {
        // a flip about the centre leaves the ROI unchanged
        if (p.getX() != (this.rectangle.getX() + (this.rectangle.getWidth() / 2.0)))
        {
            super.move();
            final double dx = p.getX();
            // This is the same reflection across the vertical line through p: the old right edge
            // mirrors onto the new left edge, so flipx = 2*px - x - w.
            final double flipx = dx + ((this.rectangle.getX() + this.rectangle.getWidth() - dx) * (-1.0));
            this.rectangle.setRect(flipx, this.rectangle.getY(), this.rectangle.getWidth(), this.rectangle.getHeight());
        }
    }

    /**
     * Construct a RectangularROI from a pixel rectangle.
     *
     * @param ri the rectangle within the image, in pixel units starting from zero.
     * @param iw the width of the image from which the image was taken, in pixels.
     * @param ih the height of the image from which the image was taken, in pixels.
     * @param w  the pixel width of the image from which the image was taken, in millimetres.
     * @param h  the pixel height of the image from which the image was taken, in millimetres.
     *
     * @return a new ROI.
     *
     * @throws ROIException if the area leads to no valid ROI being created.
     */
    public static ROI getInstance(final Rectangle ri,
                                  final int iw, final int ih,
                                  final float w, final float h,
                                  final byte colour,
                                  final ROIState state)
            throws ROIException
    {
        // With no ri, the ROI is a square of 20 pixel widths centred on the mm origin. For
        // example, w=0.5 gives a 10 mm square with its corner at (-5, -5).
        double width = DEFAULT_SIZE_PIXELS * w; // get a default size
        double height = width;
        double x = -width / 2;                  // default x position is left of centre
        double y = -height / 2;                 // default y position is above centre
        if (ri != null)
        {
            // A default square at least as wide as ri is shrunk to 80 percent of ri's width in mm:
            // a 15-pixel ri with w=0.5 turns a 10 mm default into 6 mm. Width and height are
            // always set together, so the result stays square.
            if (width >= (ri.getWidth() * w))             // ensure width is broadly n pixels
                height = width = ri.getWidth() * w * 0.8;
            if (height >= (ri.getHeight() * h))           // height is broadly n pixels
                // the same as width
                width = height = ri.getWidth() * h * 0.8;

            // This sets a floor on the side length, based on one twentieth of ri's extent.
            if (width < (ri.getWidth() * w / DEFAULT_SIZE_PIXELS))        // width is at least 1/n pixels
                height = width = ri.getWidth() / DEFAULT_SIZE_PIXELS;
            if (height < (ri.getHeight() * h / DEFAULT_SIZE_PIXELS))      // height is still at least 1/n pixels
                // as width
                width = height = ri.getWidth() / DEFAULT_SIZE_PIXELS;

            // position in centre of displayed area
            final double cx = ROI.pixPosToMm(ri.getX() + (ri.getWidth() / 2.0), iw, w);
            // cx and cy are the centre of ri, converted by pixPosToMm using the image size and
            // pixel size.
            final double cy = ROI.pixPosToMm(ri.getY() + (ri.getHeight() / 2.0), ih, h);

            x = cx - (width / 2);
            y = cy - (height / 2);
        }

        // The four-argument constructor uses the NORMAL state, so the requested state is applied
        // afterwards. An ri of zero width drives the size to zero, and the constructor then throws
        // ROIException.
        RectangularROI rectangularROI = new RectangularROI(x, y, width, height);
        rectangularROI.setUserColour(colour);
        rectangularROI.setState(state);
        return rectangularROI;
    }

    @Override
    synchronized ROIArea recalculateShape(int xOffset, int yOffset, float xSize, float ySize)
    {
        // The shape is rebuilt in pixel units from the mm rectangle on every call, so it reflects
        // the latest move, flip or set.
        return new ROIArea(
                new Rectangle2D.Double(
                        mmPosToPix(this.rectangle.getX(), xSize, xOffset),
                        mmPosToPix(this.rectangle.getY(), ySize, yOffset),
                        mmToPix(this.rectangle.getWidth(), xSize),
                        mmToPix(this.rectangle.getHeight(), ySize)));
    }

    @Override
    ROIArea getShape()
    {
        return new ROIArea(this.rectangle);
    }

    /**
     * Returns a list containing a new ROI dilated by the given distance.
     * @param distance   the distance over which to dilate the ROI, in mm.
     * @param nDilated   synchronized counter of the total number of new ROIs created.
     * @param cancelFlag flag to indicate that processing should be cancelled.
     * @return  a List containing the dilated ROI, or an empty List if it could not be created.
     */
    @Override
    List<ROI> dilate(double distance, AtomicInteger nDilated, CancellableThread.Flag cancelFlag)
    {
        List<ROI> out = new LinkedList<ROI>();
            try
            {
                // The rectangle grows by distance on every side, so each dimension grows by twice
                // the distance. A negative distance shrinks it: 10 x 6 with distance -3 gives 4 x
                // 0, which the constructor rejects. The list then comes back empty and nDilated is
                // not incremented.
                RectangularROI dilated = new RectangularROI(this.rectangle.getX() - distance,
                        this.rectangle.getY() - distance,
                        this.rectangle.getWidth() + distance + distance,
                        this.rectangle.getHeight() + distance + distance,
                        getState());
                dilated.setUserColour(getUserColour());
                dilated.setSlice(getSlice());
                out.add(dilated);
                // nDilated may be null when no count is wanted.
                if (nDilated != null)
                    nDilated.incrementAndGet();
            }
            catch (ROIException e)
            {
                // do nothing
            }

        return out;
    }

    /**
     * The four fields are read in the fixed order X, Y, Width, Height written by
     * getSaveDescription. Keywords match without regard to case, and any other token order raises
     * IOException.
     */
    @Override
    boolean setShape(final ROIStreamTokenizer st)
            throws IOException
    {
        // try and read X token
        if ((st.nextToken() != ROIStreamTokenizer.TT_WORD) || (st.sval.compareToIgnoreCase("X") != 0))
            throw new IOException("expected Keyword \"X\" got " + st.toString());

        // keyword must be followed by an '='
        if (st.nextToken() != '=')
            throw new IOException("expected \"=\" while reading x-position of " + this.getDescription() + " ROI, got " + st.toString());

        // read the x-position
        double x = st.getNumber("x-position of " + this.getDescription() + " ROI");

        // ; must follow
        if (st.nextToken() != ';')
            throw new IOException("expected \";\" while reading " + this.getDescription() + " ROI, got " + st.toString());

        // try and read Y token
        if ((st.nextToken() != ROIStreamTokenizer.TT_WORD) || (st.sval.compareToIgnoreCase("Y") != 0))
            throw new IOException("expected Keyword \"Y\" got " + st.toString());

        // keyword must be followed by an '='
        if (st.nextToken() != '=')
            throw new IOException("expected \"=\" while reading y-position of " + this.getDescription() + " ROI, got " + st.toString());

        // read the y-position
        double y = st.getNumber("y-position of " + this.getDescription() + " ROI");

        // ; must follow
        if (st.nextToken() != ';')
            throw new IOException("expected \";\" while reading " + this.getDescription() + " ROI, got " + st.toString());

        // try and read Width token
        if ((st.nextToken() != ROIStreamTokenizer.TT_WORD) || (st.sval.compareToIgnoreCase(WIDTHTOKEN) != 0))
            throw new IOException("expected Keyword \"" + WIDTHTOKEN + "\" got " + st.toString());

        // keyword must be followed by an '='
        if (st.nextToken() != '=')
            throw new IOException("expected \"=\" while reading width of " + this.getDescription() + " ROI, got " + st.toString());

        // read the width
        double width = st.getNumber("width of " + this.getDescription() + " ROI");

        // ; must follow
        if (st.nextToken() != ';')
            throw new IOException("expected \";\" while reading " + this.getDescription() + " ROI, got " + st.toString());

        // try and read Height token
        if ((st.nextToken() != ROIStreamTokenizer.TT_WORD) || (st.sval.compareToIgnoreCase(HEIGHTTOKEN) != 0))
            throw new IOException("expected Keyword \"" + HEIGHTTOKEN + "\" got " + st.toString());

        // keyword must be followed by an '='
        if (st.nextToken() != '=')
            throw new IOException("expected \"=\" while reading height of " + this.getDescription() + " ROI, got " + st.toString());

        // read the height
        double height = st.getNumber("height of " + this.getDescription() + " ROI");

        // tie up loose ends
        this.rectangle = new Rectangle2D.Double(x, y, width, height);
        // Always true here, because every malformed field is reported by throwing IOException
        // instead.
        return true;
    }

    /**
     * This reads the X0, Y0, Width and Height fields of the dispim form, which has no ";"
     * separators. Width and height are kept as read, but the position is shifted back by half the
     * span from the first to the last pixel: with cols=256 and w=0.9, x = x0 - 114.75.
     */
    void setDispimShape(final ROIStreamTokenizer st,
                        final float w, final float h,
                        final int cols, final int rows)
            throws IOException
    {
        // try and read X0 token
        if ((st.nextToken() != ROIStreamTokenizer.TT_WORD) || (st.sval.compareToIgnoreCase("X0") != 0))
            throw new IOException("expected dispim Keyword \"X0\" got " + st.toString());

        // keyword must be followed by an '='
        if (st.nextToken() != '=')
            throw new IOException("expected \"=\" while reading x-position of " + this.getDescription() + " dispim ROI, got " + st.toString());

        // read the x-position
        double x0 = st.getNumber("x-position of " + this.getDescription() + " dispim ROI");

        // try and read Y0 token
        if ((st.nextToken() != ROIStreamTokenizer.TT_WORD) || (st.sval.compareToIgnoreCase("Y0") != 0))
            throw new IOException("expected dispim Keyword \"Y0\" got " + st.toString());

        // keyword must be followed by an '='
        if (st.nextToken() != '=')
            throw new IOException("expected \"=\" while reading y-position of " + this.getDescription() + " dispim ROI, got " + st.toString());

        // read the y-position
        if (st.nextToken() != StreamTokenizer.TT_NUMBER)
            throw new IOException("unexpected non-numerical value while reading y-position of " + this.getDescription() + " dispim ROI: " + st.toString());
        double y0 = st.nval;

        // try and read Width token
        if ((st.nextToken() != ROIStreamTokenizer.TT_WORD) || (st.sval.compareToIgnoreCase(WIDTHTOKEN) != 0))
            throw new IOException("expected dispim Keyword \"" + WIDTHTOKEN + "\" got " + st.toString());

        // keyword must be followed by an '='
        if (st.nextToken() != '=')
            throw new IOException("expected \"=\" while reading width of " + this.getDescription() + " dispim ROI, got " + st.toString());

        // read the width
        if (st.nextToken() != StreamTokenizer.TT_NUMBER)
            throw new IOException("unexpected non-numerical value while reading width of " + this.getDescription() + " dispim ROI: " + st.toString());
        double width = st.nval;

        // try and read Height token
        if ((st.nextToken() != ROIStreamTokenizer.TT_WORD) || (st.sval.compareToIgnoreCase(HEIGHTTOKEN) != 0))
            throw new IOException("expected dispim Keyword \"" + HEIGHTTOKEN + "\" got " + st.toString());

        // keyword must be followed by an '='
        if (st.nextToken() != '=')
            throw new IOException("expected \"=\" while reading height of " + this.getDescription() + " dispim ROI, got " + st.toString());

        // read the height
        if (st.nextToken() != StreamTokenizer.TT_NUMBER)
            throw new IOException("unexpected non-numerical value while reading height of " + this.getDescription() + " dispim ROI: " + st.toString());
        double height = st.nval;

        // tie up loose ends
        this.rectangle = new Rectangle2D.Double(x0 - ((cols - 1.0) / 2.0 * w),
                y0 - ((rows - 1.0) / 2.0 * h),
                width, height);

    }

    @Override
    public boolean draw(final Graphics g,
                        final Rectangle r,
                        final int imageWidth, final int imageHeight,
                        final int stackSize, final int currentSlice,
                        final int zoomLevelIndex,
                        final int panScrollBarValue,
                        final float w, final float h,
                        final boolean noHandles)
    {
        // super.draw always receives false for noHandles. This method then draws the handles
        // itself in every case, and uses the caller's noHandles only to decide whether to draw the
        // annotation.
        final boolean inClippedArea = super.draw(g, r, imageWidth, imageHeight, stackSize, currentSlice, zoomLevelIndex, panScrollBarValue, w, h, false);
        if (inClippedArea)
        {
            final Area displayedROIArea = this.getDisplayedRoiArea();
            this.drawHandles(g, displayedROIArea);
            if (noHandles) // draw annotation
            {
                final Rectangle2D bounds = displayedROIArea.getBounds2D();
                // The annotation goes at the centre of the displayed bounds, truncated to whole
                // pixels by the int casts.
                this.drawAnnotation(g, (int)(bounds.getX() + (bounds.getWidth() / 2.0)), (int)(bounds.getY() + (bounds.getHeight() / 2.0)));
            }
            return true;
        }
        else
            return false;
    }

    @Override
    public void drawInOrthoView(final Image image,
                                final Point3f ID, // identity of image-plane for slice
                                final Transform3D transform,
                                final int imageWidth, final int imageHeight,
                                final int zoomSetting,
                                final float w, final float h,
                                final boolean showIfWithinPlane)
    {
        // Ortho views are drawn through a four-vertex IrregularROI built on every call, so this
        // class has no ortho drawing code of its own.
        toIrregular().drawInOrthoView(image, ID, transform, imageWidth, imageHeight, zoomSetting, w, h, showIfWithinPlane);
    }

    /**
     * Returns an IrregularROI representing this RectangularROI.
     */
    IrregularROI toIrregular()
    {
        // make a four-sided irregular ROI, clockwise from top-left
        final double[] x = new double[4];
        final double[] y = new double[4];
        final int n = x.length;

        x[0] = this.rectangle.getX();
        y[0] = this.rectangle.getY();

        x[1] = this.rectangle.getX() + this.rectangle.getWidth();
        y[1] = this.rectangle.getY();

        x[2] = this.rectangle.getX() + this.rectangle.getWidth();
        y[2] = this.rectangle.getY() + this.rectangle.getHeight();

        x[3] = this.rectangle.getX();
        y[3] = this.rectangle.getY() + this.rectangle.getHeight();

        IrregularROI irregularROI;
        // create the irregular ROI
        try
        {
            irregularROI = new IrregularROI(x, y, n, this.userColour, this.getState(), false);
            irregularROI.setSlice(this.getSlice());
        }
        catch (ROIException e)
        {
            // A failure here is raised as InternalError, so callers of toIrregular never see a
            // checked ROIException.
            throw new InternalError(e.getMessage());
        }
        return irregularROI;
    }

    @Override
    public Feret getFeret()
    {
        // The minimum Feret diameter is the shorter side and the maximum is the diagonal, so a 3 x
        // 4 mm rectangle gives 3 and 5.
        final double min = this.getWidth() < this.getHeight() ? this.getWidth() : this.getHeight();
        final double max = Math.sqrt((this.getWidth() * this.getWidth()) + (this.getHeight() * this.getHeight()));
        return new Feret(min, max);
    }

    @Override
    public double getPerimeter()
    {
        // For example, 10 x 6 mm gives 32 mm.
        return 2.0 * (this.getWidth() + this.getHeight());
    }

    @Override
    public Point2d getCentroid()
    {
        return new Point2d(this.rectangle.getX() + (this.rectangle.getWidth() / 2.0),
                this.rectangle.getY() + (this.rectangle.getHeight() / 2.0));
    }

    public double getPrincipalAxisAngle()
    {
        // A square is not wider than tall, so it reports PI / 2.
        return (this.rectangle.getWidth() > this.rectangle.getHeight()) ? 0.0 : Math.PI / 2.0;
    }

    /**
     * Obtain an ordered list of perimeter points of the rectangle.
     *
     * @return a List of Point2ds
     */
    @Override
    List<Point2d> getPerimeterPoints()
    {
        // Corners come in the same order as in toIrregular: top-left, top-right, bottom-right,
        // bottom-left.
        List<Point2d> perimeterPoints = new ArrayList<Point2d>(4);
        perimeterPoints.add(new Point2d(this.rectangle.getX(), this.rectangle.getY()));
        perimeterPoints.add(new Point2d(this.rectangle.getX() + this.rectangle.getWidth(), this.rectangle.getY()));
        perimeterPoints.add(new Point2d(this.rectangle.getX() + this.rectangle.getWidth(), this.rectangle.getY() + this.rectangle.getHeight()));
        perimeterPoints.add(new Point2d(this.rectangle.getX(), this.rectangle.getY() + this.rectangle.getHeight()));
        return perimeterPoints;
    }

    /**
     * Gets the description for this ROI, for saving to an ".roi" text stream.
     *
     * @param spec		the ROI identifier, placed at the start of the description
     * @param checksum	a checksum to be updated with the values to be saved
     * @return a String containing the name of this ROI and its characteristics,
     *         e.g. "X=12.345678; Y=0.756431; Width=1.000000; Height=1.000000"
     */
    @Override
    String getSaveDescription(final String spec, Adler32 checksum)
    {
        // The checksum is fed the same four values, in the same order and six-decimal format, as
        // the text written below, so a reader must check them in X, Y, Width, Height order. Values
        // are rounded to six decimal places, so a reloaded ROI need not be equal to this one.
        updateChecksum(checksum, this.rectangle.getX(), LocaleIndependentFormats.SIX_DP_FORMAT);
        updateChecksum(checksum, this.rectangle.getY(), LocaleIndependentFormats.SIX_DP_FORMAT);
        updateChecksum(checksum, this.rectangle.getWidth(), LocaleIndependentFormats.SIX_DP_FORMAT);
        updateChecksum(checksum, this.rectangle.getHeight(), LocaleIndependentFormats.SIX_DP_FORMAT);

        // This layout is what setShape parses back: keywords joined to values by "=", separated by
        // "; ", with nothing after Height but the line separator.
        return spec + "X" + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.rectangle.getX()) + "; " +
                "Y" + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.rectangle.getY()) + "; " +
                WIDTHTOKEN + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.rectangle.getWidth()) + "; " +
                HEIGHTTOKEN + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.rectangle.getHeight()) + Platform.LINE_SEPARATOR;
    }

    /**
     * Returns a ROI creator dialog.
     *
     * @param component the frame to which created ROIs are to be added.
     *
     * @return a ROI creation dialog.
     */
    public static ROICreateDialog getCreateDialog(CanAddROIToFrame component)
    {
        return new RectangularROICreateDialog(component);
    }

    @Override
    public boolean contains(final ROI roi)
    {
        if (roi instanceof Marker)
        {
            final Marker m = (Marker)roi;
            // Rectangle2D.contains(x, y) counts the left and top edges as inside but not the right
            // and bottom edges, so a point lying exactly on x + width is not contained.
            return this.rectangle.contains(m.getX(),
                    m.getY());
        }
        else if (roi instanceof LineROI)
        {
            final LineROI l = (LineROI)roi;
            // Both endpoints inside means the whole segment is inside, again because the rectangle
            // is convex.
            return this.rectangle.contains(l.getX1(),
                    l.getY1()) &&
                    this.rectangle.contains(l.getX2(),
                            l.getY2());
        }
        else if (roi instanceof RectangularROI)
        {
            RectangularROI r = (RectangularROI)roi;
            return this.rectangle.contains(r.rectangle);
        }
        else if (roi instanceof IrregularROI)
        {
            final Point2D[] v = ((IrregularROI)roi).getVertices();
            for (int i = 0; i < v.length; i++)
            {
                // Checking only the vertices is enough because a rectangle is convex: if every
                // vertex is inside, every edge between them is inside too.
                if (!this.rectangle.contains(v[i].getX(), v[i].getY()))
                    return false;
            }
            return true;
        }
        else if (roi instanceof EllipticalROI)
        {
            // This rectangle is axis-aligned, so the polygonised ellipse lies inside it exactly
            // when the polygon's bounding box does. Only the bounds are tested.
            final EllipticalROI ellipse = (EllipticalROI)roi;
            // polygonise the ellipse
            final EllipticalPolygon poly = new EllipticalPolygon(ellipse.getCentre().getX(),
                    ellipse.getCentre().getY(),
                    ellipse.getA(),
                    ellipse.getB(),
                    ellipse.getTheta(),
                    1.0, 1.0);
            // test to see if rectangle bounds contains all the polygon's points
            return this.rectangle.contains(poly.getBounds());
        }
        else
        {
            // This branch is reached for any type not listed above. With assertions disabled, the
            // answer is simply false.
            assert false : "cannot test for containment of " + roi.getClass().toString();
            return false;
        }
    }

    @Override
    public List<ROI> intersect(final ROI roi)
    {
        // the list of intersecting ROIs
        final List<ROI> intersections = new LinkedList<ROI>();

        // test for intersection with different types of ROI
        if (roi instanceof Text)
            // do nothing with text ROIs
            ;
        else if (roi instanceof Marker)
            return ((Marker)roi).intersect(this);
        else if (roi instanceof LineROI)
            return ((LineROI)roi).intersect(this);
        else if (roi instanceof RectangularROI)
        {
            // intersection of the two rectangles
            final Rectangle2D r = ((RectangularROI)roi).rectangle.createIntersection(this.rectangle);
            // createIntersection of disjoint rectangles yields a negative width or height, and
            // rectangles that only touch yield zero. Both cases give no ROI rather than an invalid
            // one.
            if ((r != null) && (r.getWidth() > 0.0) && (r.getHeight() > 0.0))
                try
                {
                    intersections.add(new RectangularROI(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
                }
                catch (ROIException e)
                {
                    // ignore invalid ROI generation exceptions
                }
        }
        else if (roi instanceof EllipticalROI)
            return ((EllipticalROI)roi).intersect(this);
        else if (roi instanceof CurvedLineROI)
        {
            // do intersection line-by-line
            final Point2D[] v = ((CurvedLineROI)roi).getVertices();
            // Each pair of consecutive vertices becomes one LineROI, so a curve with fewer than
            // two vertices yields an empty result. A segment whose LineROI cannot be built is
            // skipped without ending the loop.
            for (int i = 1; i < v.length; i++)
            {
                try
                {
                    final List<ROI> l = this.intersect(new LineROI(v[i - 1].getX(), v[i - 1].getY(), v[i].getX(), v[i].getY()));
                    if (l.size() > 0)
                        intersections.addAll(l);
                }
                catch (ROIException e)
                {
                    // ignore invalid ROI generation exceptions
                }
            }
        }
        else if (roi instanceof SplineROI)
        {
            // intersect with irregular ROI version
            return this.intersect(((SplineROI)roi).toIrregular());
        }
        else if (roi instanceof IrregularROI | roi instanceof HollowROI)
        {
            // getShape builds a new area on each call, so intersecting it in place leaves this
            // ROI's rectangle unchanged. The common area need not be rectangular, so it is
            // converted through IrregularGeneralPath, and every ROI returned is added.
            final Area intersection = this.getShape();
            intersection.intersect(roi.getShape());
            if (!intersection.isEmpty())
                try
                {
                    intersections.addAll(IrregularGeneralPath.getROIs(intersection));
                }
                catch (ROIException e) // ignore invalid ROI generation exceptions
                {
                }
        }
        else // some other type of ROI
            throw new InternalError("intersection with " + roi.getClass().getName() + " is not implemented");

        // The list is empty for a Text ROI or when nothing overlaps.
        return intersections;
    }

    // inherited method overrides

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof RectangularROI)
        {
            final RectangularROI r = (RectangularROI)o;
            // Only the geometry is compared, using exact double equality. State, colour, slice and
            // annotation are ignored.
            return (this.rectangle.getX() == r.rectangle.getX()) &&
                    (this.rectangle.getY() == r.rectangle.getY()) &&
                    (this.rectangle.getWidth() == r.rectangle.getWidth()) &&
                    (this.rectangle.getHeight() == r.rectangle.getHeight());
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // The hash is derived from the same four values that equals compares.
        return this.rectangle.hashCode();
    }

    @Override
    public void set(final ROI roi)
    {
        if (roi instanceof RectangularROI)
        {
            final RectangularROI rroi = (RectangularROI)roi;
            super.move();
            // setRect copies the values, so this ROI shares no rectangle with roi. Only another
            // RectangularROI is accepted.
            this.rectangle.setRect(rroi.rectangle);
        }
        else
            throw new ClassCastException("cannot set the geometry of a " + this.getClass().getSimpleName() + " ROI from a " + roi.getClass().getSimpleName() + " ROI");
    }

    @Override
    public ROI getCopy()
    {
        try
        {
            // Unlike clone, the copy always starts in the NORMAL state, while annotation, colour
            // and slice are carried over.
            final RectangularROI copy = new RectangularROI(this.rectangle, ROIState.NORMAL);
            copy.setAnnotation(this.getAnnotation());
            copy.setUserColour(this.getUserColour());
            copy.setSlice(this.getSlice());
            return copy;

        }
        catch (ROIException e)
        {
            // should never happen
            throw new InternalError("RectangularROI.getCopy(): " + e.getMessage());
        }
    }

    @Override
    public RectangularROI clone()
    {
        RectangularROI out = (RectangularROI)super.clone();
        // The rectangle is replaced by its own copy, so that moving or flipping the clone, which
        // change it in place with setRect, leaves the original alone.
        out.rectangle = (Rectangle2D.Double)(this.rectangle.clone());
        return out;
    }

    @Override
    public String toString()
    {
        // The rectangle is null after the no-argument constructor until a shape has been read.
        if (this.rectangle == null)
            return this.getDescription() + " (empty)";
        else
            return this.getDescription() + " at" +
                    " " + this.rectangle.getX() +
                    ", " + this.rectangle.getY() +
                    ", size=" + this.rectangle.getWidth() + "x" + this.rectangle.getHeight();
    }

    @Override
    public String getDescription()
    {
        return getName();
    }

    public static String getName()
    {
        return RECTANGULAR_DESCRIPTION;
    }

    @Override
    Anchor getAnnotationAnchor()
    {
        return Anchor.CENTRE;
    }

    @Override
    Insets getAnnotationMargins()
    {
        return ANNOTATION_INSETS;
    }

    private static final ImageIcon ICON =
            new ImageIcon(Toolkit.getDefaultToolkit().createImage(new byte[]
                    {
                            (byte)0x47, (byte)0x49, (byte)0x46, (byte)0x38, (byte)0x39, (byte)0x61, (byte)0x14, (byte)0x00,
                            (byte)0x14, (byte)0x00, (byte)0x84, (byte)0x1b, (byte)0x00, (byte)0xff, (byte)0x0d, (byte)0x0d,
                            (byte)0xff, (byte)0x11, (byte)0x11, (byte)0xff, (byte)0x28, (byte)0x28, (byte)0xff, (byte)0x2f,
                            (byte)0x2f, (byte)0xff, (byte)0x35, (byte)0x35, (byte)0xff, (byte)0x37, (byte)0x37, (byte)0xff,
                            (byte)0x3f, (byte)0x3f, (byte)0xff, (byte)0x47, (byte)0x47, (byte)0xff, (byte)0xb3, (byte)0xb3,
                            (byte)0xff, (byte)0xb5, (byte)0xb5, (byte)0xff, (byte)0xb7, (byte)0xb7, (byte)0xff, (byte)0xb8,
                            (byte)0xb8, (byte)0xff, (byte)0xba, (byte)0xba, (byte)0xff, (byte)0xbb, (byte)0xbb, (byte)0xff,
                            (byte)0xbc, (byte)0xbc, (byte)0xff, (byte)0xbe, (byte)0xbe, (byte)0xff, (byte)0xbf, (byte)0xbf,
                            (byte)0xff, (byte)0xc0, (byte)0xc0, (byte)0xff, (byte)0xc1, (byte)0xc1, (byte)0xff, (byte)0xc2,
                            (byte)0xc2, (byte)0xff, (byte)0xc4, (byte)0xc4, (byte)0xff, (byte)0xc7, (byte)0xc7, (byte)0xff,
                            (byte)0xd7, (byte)0xd7, (byte)0xff, (byte)0xdf, (byte)0xdf, (byte)0xff, (byte)0xe6, (byte)0xe6,
                            (byte)0xff, (byte)0xf2, (byte)0xf2, (byte)0xff, (byte)0xf8, (byte)0xf8, (byte)0xff, (byte)0xff,
                            (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
                            (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0x21, (byte)0xf9, (byte)0x04,
                            (byte)0x01, (byte)0x0a, (byte)0x00, (byte)0x1f, (byte)0x00, (byte)0x2c, (byte)0x00, (byte)0x00,
                            (byte)0x00, (byte)0x00, (byte)0x14, (byte)0x00, (byte)0x14, (byte)0x00, (byte)0x00, (byte)0x05,
                            (byte)0x58, (byte)0xe0, (byte)0x26, (byte)0x8e, (byte)0x64, (byte)0x49, (byte)0x7e, (byte)0x66,
                            (byte)0xaa, (byte)0xae, (byte)0xec, (byte)0x86, (byte)0x15, (byte)0x70, (byte)0x2c, (byte)0xcf,
                            (byte)0xf0, (byte)0xb4, (byte)0x5d, (byte)0x82, (byte)0xa5, (byte)0xef, (byte)0x7c, (byte)0x4f,
                            (byte)0x20, (byte)0xb7, (byte)0x41, (byte)0x8b, (byte)0x64, (byte)0x48, (byte)0x04, (byte)0x87,
                            (byte)0x23, (byte)0x83, (byte)0xe2, (byte)0x88, (byte)0xdc, (byte)0x18, (byte)0x16, (byte)0x4c,
                            (byte)0xa4, (byte)0x81, (byte)0x11, (byte)0x1d, (byte)0x1a, (byte)0x1a, (byte)0xd5, (byte)0x96,
                            (byte)0xc1, (byte)0x91, (byte)0x65, (byte)0x19, (byte)0x1e, (byte)0xdd, (byte)0x95, (byte)0x01,
                            (byte)0x12, (byte)0x56, (byte)0x19, (byte)0x22, (byte)0xe5, (byte)0x94, (byte)0x41, (byte)0x92,
                            (byte)0x36, (byte)0x19, (byte)0x6c, (byte)0x17, (byte)0xc0, (byte)0x61, (byte)0x4e, (byte)0xaf,
                            (byte)0xdb, (byte)0x03, (byte)0x94, (byte)0x8d, (byte)0xa6, (byte)0xc2, (byte)0xef, (byte)0xfb,
                            (byte)0xff, (byte)0x7c, (byte)0x19, (byte)0x4d, (byte)0x26, (byte)0x28, (byte)0x83, (byte)0x23,
                            (byte)0x21, (byte)0x00, (byte)0x3b
                    }));

    /**
     * An icon (20x20 pixel) suitable for use on a button user interface element.
     *
     * @return an icon suitable for use on a button user interface element.
     */
    public static Icon getButtonIcon()
    {
        return UIScaling.scaleImage(ICON);
    }

}
