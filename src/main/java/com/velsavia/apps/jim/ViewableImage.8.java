package com.velsavia.apps.jim;

import com.velsavia.apps.particle.EdgeMode;
import com.velsavia.apps.particle.Particle2;
import com.velsavia.apps.particle.ThresholdExpression;
import com.velsavia.display.DisplayableImage;
import com.velsavia.dicom.Uid;
import com.velsavia.plot.TableSeparator;
import com.velsavia.geom3d.Cuboid;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.PixelOp;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.multisliceimage.roi.StatsComparator;
import com.velsavia.multisliceimage.roi.StatsType;
import com.velsavia.util.BitSet;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;

/**
 * An image that can be displayed in an image display frame, together with its ROIs.
 */
public class ViewableImage
        implements DisplayableImage, ReadableImage, InfoStorer {
    /**
     * Background colour of the image display.
     */
    protected static final Color backgroundColour = Color.BLACK;

    /**
     * The default size.
     */
    static final int defaultSize = 100;

    final ViewableSlice viewableSlice;

    final PixelDataType pixelDataType;

    private PixArray pixArray;

    protected Histogram histogram = null;

    protected final ImageDisplayFrame displayFrame;

    private final int imageWidth;

    private final int imageHeight;

    private final int depth;

    private final float pixelWidth;

    private final float pixelHeight;

    private final float zSpacing;

    final ViewableSlice[] slices;

    private boolean statusFlag;

    /**
     * Hidden flag for reference markers.
     */
    private boolean referenceMarkersHidden = false;

    /**
     * Draws the radial ROI dividers for a slice, if the divider dialog is showing.
     */
    void drawDividers(Graphics g,
                      int index,
                      Rectangle stationaryROI,
                      int singleZoom,
                      int zoomIncrement,
                      int translateX,
                      int translateY) {
        if (this.displayFrame instanceof MainDisplayFrame) {
            MainDisplayFrame mainDF = (MainDisplayFrame) this.displayFrame;
            // Dividers appear only while the divider dialog exists and is visible.
            if (mainDF.cardiacDialog != null && mainDF.cardiacDialog.isVisible()) {
                RadialDivider seg = mainDF.getRadialDivider(index);
                if (seg != null) {
                    // The colour index depends on both the slice index and the total slice count.
                    int colourI = mainDF.cardiacDialog.getColourIndex(index, this.getTotalNSlices());
                    List<ROI> rois = this.getROIsForSlice(index);
                    // Dividers are drawn only when the slice holds more than one ROI.
                    if (rois != null && rois.size() > 1) {
                        try {
                            seg.draw(g, index, colourI, stationaryROI, singleZoom, zoomIncrement, translateX, translateY,
                                    this.imageWidth, this.imageHeight, this.pixelWidth, this.pixelHeight, rois);
                        } catch (ROIException e) {
                            // A divider failure is reported in the status line, and the rest of
                            // the paint carries on.
                            this.displayFrame.showStatus(e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a projected cuboid for a slice.
     * <p>
     * The projected edges of the cuboid are drawn with solid lines and the edges behind the slice with dashed lines.
     * It also paints the Cartesian coordinate axes with a small disc at the terminus so we can see their direction.
     *
     * @param g     the Graphics object to paint to.
     * @param index the slice index to paint for.
     */
    void drawCuboidOutline(final Graphics g,
                           final int index) {
        if (this.displayFrame instanceof MainDisplayFrame) {
            MainDisplayFrame mainDisplayFrame = (MainDisplayFrame) this.displayFrame;
            MPRFrame mprFrame = mainDisplayFrame.mprFrame;
            if (mprFrame != null) {
                Cuboid cuboid = mprFrame.getCuboid();
                // The same boxed slice index is passed to every toPanePoint call below.
                Integer sliceIndex = index;
                if (cuboid != null) {
                    Graphics2D g2d = (Graphics2D) g;

                    g2d.setColor(MPRPanel.CUBOID_COLOUR);

                    // draw the slice outline
                    Stroke prevStroke = g2d.getStroke();
                    g2d.setStroke(new BasicStroke(1.0F,
                                                  BasicStroke.CAP_BUTT,
                                                  BasicStroke.JOIN_BEVEL,
                                                  1.0F));
                    // project this slice on to a plane with the view normal
                    for (Line2D edge : cuboid.getProjectedEdgesWRTZ(1.5707964F,
                                                                    1.5707964F,
                                                                    (index - (this.depth - 1.0F) / 2.0F) * this.zSpacing,
                                                                    false)) {
                        // Each edge end passes through three mappings: from the unit square to
                        // image pixels, then onto this slice's position in the pane, then to pane
                        // coordinates.
                        Point2D solidUnitSquareP1 = edge.getP1();
                        Point2D solidUnitSquareP2 = edge.getP2();
                        Point2D solidImagePixelP1 = fromNormalisedPoint(solidUnitSquareP1);
                        Point2D solidImagePixelP2 = fromNormalisedPoint(solidUnitSquareP2);
                        Point2D solidImagePaneP1 = this.toPaneOnSliceWrapped(solidImagePixelP1, index);
                        Point2D solidImagePaneP2 = this.toPaneOnSliceWrapped(solidImagePixelP2, index);
                        Point2D solidPaneP1 = this.toPanePoint(solidImagePaneP1, sliceIndex);
                        Point2D solidPaneP2 = this.toPanePoint(solidImagePaneP2, sliceIndex);
                        // An edge is drawn only when both of its ends map to a pane point. An edge
                        // with either end null is dropped.
                        if (solidPaneP1 != null && solidPaneP2 != null) {
                            g2d.draw(new Line2D.Float(solidPaneP1, solidPaneP2));
                        }
                    }

                    // draw the "behind slices" using dash lines
                    List<Line2D> behindLines = cuboid.getProjectedEdgesWRTZ(1.5707964F,
                                                                1.5707964F,
                                                                (index - (this.depth - 1.0F) / 2.0F) * this.zSpacing,
                                                                true);
                    g2d.setStroke(new BasicStroke(1.0F,
                                                  BasicStroke.CAP_BUTT,
                                                  BasicStroke.JOIN_BEVEL,
                                                  1.0F,
                                                  new float[]{4.0F, 2.0F},
                                                  0.0F));
                    for (Line2D edge : behindLines) {
                        Point2D dashUnitSquareP1 = edge.getP1();
                        Point2D dashUnitSquareP2 = edge.getP2();
                        Point2D dashImagePixelP1 = fromNormalisedPoint(dashUnitSquareP1);
                        Point2D dashImagePixelP2 = fromNormalisedPoint(dashUnitSquareP2);
                        Point2D dashImagePaneP1 = this.toPaneOnSliceWrapped(dashImagePixelP1, index);
                        Point2D dashImagePaneP2 = this.toPaneOnSliceWrapped(dashImagePixelP2, index);
                        Point2D dashPaneP1 = this.toPanePoint(dashImagePaneP1, sliceIndex);
                        Point2D dashPaneP2 = this.toPanePoint(dashImagePaneP2, sliceIndex);

                        if (dashPaneP1 != null && dashPaneP2 != null) {
                            g2d.draw(new Line2D.Float(dashPaneP1, dashPaneP2));
                        }
                    }

                    // Restores the caller's stroke before the axis discs are filled, so later
                    // drawing on g does not inherit the dashed stroke.
                    g2d.setStroke(prevStroke);

                    // compute xyz coordinate axes and draw as discs in appropriate colours
                    Point3f[] cuboidCorners = cuboid.getCorners();
                    for (int i = 0; i < 3; i++) {
                        // After the add and the scale(0.5) below, axisPoint is the midpoint of the
                        // edge from corner 0 to the chosen corner. For example, corners (0,0,0)
                        // and (10,0,0) give (5,0,0).
                        Point3d axisPoint = new Point3d(cuboidCorners[0]); // one corner of cuboid;
                        switch (i) {
                            case 0: {
                                axisPoint.add(new Point3d(cuboidCorners[4])); // to X point, the axis end
                                g2d.setColor(MPRPanel.X_AXIS_COLOUR);
                                break;
                            }
                            case 1: {
                                axisPoint.add(new Point3d(cuboidCorners[1])); // to Y point, the axis end
                                g2d.setColor(MPRPanel.Y_AXIS_COLOUR);
                                break;
                            }
                            case 2: {
                                axisPoint.add(new Point3d(cuboidCorners[2])); // to Z point, the axis end
                                g2d.setColor(MPRPanel.Z_AXIS_COLOUR);
                                break;
                            }
                        }

                        // we are only interested in the coordinate "end" points for display, not the direction
                        axisPoint.scale(0.5);

                        Point2D normalisedViewPoint = Cuboid.projectToView(1.5707964F, 1.5707964F, axisPoint);
                        Point2D paneViewPoint = this.toPaneOnSliceWrapped(fromNormalisedPoint(normalisedViewPoint), index);
                        // translate back to screen coordinates ...
                        Point2D screenViewPoint = this.toPanePoint(paneViewPoint,
                                sliceIndex); // draw a circle centred there

                        if (screenViewPoint != null) {
                            // The disc is 6 pixels wide times the UI scale, and it is centred by
                            // subtracting half the diameter. At a scale of 2, the diameter is 12
                            // and the disc's corner lies 6 up and 6 left of the point.
                            float diameter = 6.0F * UIScaling.getUIScale();
                            g2d.fill(new Ellipse2D.Float((float) screenViewPoint.getX() - diameter / 2.0F,
                                    (float) screenViewPoint.getY() - diameter / 2.0F,
                                    diameter,
                                    diameter));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reference views.
     */
    private ReferenceView[][] referenceViews = null;

    /**
     * Lock for reference views display.
     */
    private final Object referenceLock = new Object();

    /**
     * Sets the reference views.
     *
     * @param rvs            the new array of reference views.
     * @param isForcedHidden whether the reference alert marker is hidden.
     */
    void setReferenceViews(ReferenceView[][] rvs, boolean isForcedHidden) {
        // make sure all the reference views have the selected one at the end
        if (rvs != null) {
            for (ReferenceView[] rvsi : rvs) {
                if (rvsi != null) {
                    ReferenceView selected = null;
                    // Only the first selected view in each row is moved, by swapping it with the
                    // last entry. drawReferenceViews paints a row in array order, so the selected
                    // view is painted last and lies on top. The caller's arrays are reordered in
                    // place.
                    for (int j = 0; j < rvsi.length; j++) {
                        if (rvsi[j] != null && rvsi[j].isSelected()) {
                            // we have found the selected view, so swap it to the end
                            ReferenceView tmp = rvsi[rvsi.length - 1];
                            rvsi[rvsi.length - 1] = rvsi[j];
                            rvsi[j] = tmp;
                            break;
                        }
                    }
                }
            }
        }
        // The views and the hidden flag are replaced together under the same lock that
        // drawReferenceViews holds while painting. A paint therefore never sees new views with the
        // old flag, or the reverse.
        synchronized (this.referenceLock) {
            this.referenceViews = rvs;
            this.referenceMarkersHidden = isForcedHidden;
            // With no display frame, the views are stored but nothing is repainted.
            if (this.displayFrame != null)
                this.displayFrame.repaintImage(false);
        }
    }

    /**
     * Draws any extra graphics outside the image pane.
     *
     * @param g     the Graphics context that we can draw with.
     * @param index the slice index number.
     * @param lp    the layout panel we can use to paint over.
     */
    private void drawReferenceViews(Graphics g,
                                    int index,
                                    LayoutPanel lp) {
        synchronized (this.referenceLock) {
            // draw a red line to our reference slices
            if (this.referenceViews != null) {
                // The index is reduced modulo the number of view rows. With 3 rows, slice index 7
                // uses row 1.
                int viewIndex = index % this.referenceViews.length; // index is cyclical, wrap to number of slices we have
                if (this.referenceViews[viewIndex] != null) {
                    Graphics2D g2d = (Graphics2D) g;
                    // Antialiasing is switched on for the shared Graphics and is still on after
                    // this method returns.
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    for (ReferenceView rv : this.referenceViews[viewIndex]) {
                        if (rv != null) {
                            g2d.setColor(rv.getColour());
                            g2d.setPaintMode();
                            Point2D rvp1 = rv.getStartPoint();
                            Point2D rvp2 = rv.getEndPoint();
                            switch (rv.getType()) {
                                case LINE:
                                    Point2D p1 = toSliceRelativeFromPane(rvp1, index);
                                    Point2D p2 = toSliceRelativeFromPane(rvp2, index);
                                    if (p1 != null && p2 != null)
                                        g2d.draw(new Line2D.Float(p1, p2));
                                    break;
                                case BOX:
                                    // we draw a higher and lower thickness line
                                    Vector3f boxYVector = rv.getBoxVector();
                                    if (boxYVector != null && rvp1 != null && rvp2 != null) {
                                        // offset by the box vector one way
                                        rvp1.setLocation(rvp1.getX() + boxYVector.x, rvp1.getY() + boxYVector.y);
                                        rvp2.setLocation(rvp2.getX() + boxYVector.x, rvp2.getY() + boxYVector.y);
                                        Point2D p1a = toSliceRelativeFromPane(rvp1, index);
                                        Point2D p2a = toSliceRelativeFromPane(rvp2, index);
                                        // then by the box vector the other way
                                        rvp1.setLocation(rvp1.getX() - 2 * boxYVector.x, rvp1.getY() - 2 * boxYVector.y);
                                        rvp2.setLocation(rvp2.getX() - 2 * boxYVector.x, rvp2.getY() - 2 * boxYVector.y);
                                        Point2D p1b = toSliceRelativeFromPane(rvp1, index);
                                        Point2D p2b = toSliceRelativeFromPane(rvp2, index);
                                        if (p1a != null && p2a != null && p1b != null && p2b != null) {
                                            g2d.draw(new Line2D.Float(p1a, p2a));
                                            g2d.draw(new Line2D.Float(p1b, p2b));

                                            // also draw a couple of side lines
                                            g2d.draw(new Line2D.Float(p1a, p1b));
                                            g2d.draw(new Line2D.Float(p2a, p2b));
                                        }
                                    }
                                    break;
                                case PLANE:
                                    IrregularROI pl = rv.getPlane();
                                    // step through vertices
                                    if (pl != null) {
                                        // A plane outline is taken as four vertices, and i==3
                                        // joins back to vertex 0 to close the quadrilateral.
                                        for (int i = 0; i < 4; i++) {
                                            Point2D plp1 = pl.getVertex(i);
                                            Point2D plp2 = null;
                                            if (i == 3)
                                                plp2 = pl.getVertex(0);
                                            else
                                                plp2 = pl.getVertex(i + 1);
                                            Point2D p1a = toSliceRelativeFromPane(plp1, index);
                                            Point2D p2a = toSliceRelativeFromPane(plp2, index);
                                            if (p1a != null && p2a != null)
                                                g2d.draw(new Line2D.Float(p1a, p2a));
                                        }
                                    }
                                    // also draw a line for the specific slice in question
                                    if (rv.isSelected() && rvp1 != null && rvp2 != null) {
                                        Point2D p1a = toSliceRelativeFromPane(rvp1, index);
                                        Point2D p2a = toSliceRelativeFromPane(rvp2, index);
                                        if (p1a != null && p2a != null)
                                            g2d.draw(new Line2D.Float(p1a, p2a));
                                    }
                                    break;
                                default:
                                    assert false : "unimplemented reference line type";
                            } // switch
                        }

                        // The marker is drawn at a fixed spot for every entry in the row, so
                        // repeated draws land on top of each other.
                        if (!this.referenceMarkersHidden) {
                            // now add the alert icon on the panel (not the pane) top left corner
                            Font fnt = g2d.getFont();
                            Shape clip = g2d.getClip();
                            Dimension paneSize = lp.getSize();
                            int paneHeight = paneSize.height;
                            // The font height is one eighth of the panel height, and the glyph is
                            // centred at x = height/16. For a 400-pixel panel, the font is 50
                            // high, x = 25 - charWidth/2 and the baseline y = 50.
                            int heightFont = paneHeight / 8;
                            Font alertFnt = new Font((String) null, Font.BOLD, heightFont);
                            FontMetrics fm = lp.getFontMetrics(alertFnt);
                            char alertChar = '!';
                            int charWidth = fm.charsWidth(new char[]{alertChar}, 0, 1);
                            int charHeight = heightFont;
                            int xpos = (paneHeight / 16) - charWidth / 2;
                            int ypos = charHeight;
                            g2d.setFont(alertFnt);
                            // Clearing the clip lets the marker be drawn on the layout panel
                            // outside the image pane. The font and clip are restored afterwards,
                            // but the red colour is not.
                            g2d.setClip(null);
                            g2d.setColor(Color.RED);
                            char alertString[] = {alertChar};
                            g2d.drawString(new String(alertString), xpos, ypos);
                            g2d.setFont(fnt);
                            g2d.setClip(clip);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the total number of ROIs in this image.
     *
     * @return Total number of ROIs.
     */
    int getTotalNROIs() {
        // Assumes slices holds at least getTotalNSlices() entries.
        int nROIs = 0;
        int nSlices = this.getTotalNSlices();
        for (int i = 0; i < nSlices; i++) {
            nROIs += this.slices[i].getNROIs();
        }
        return nROIs;
    }

    /**
     * Groups ROIs that lie within the same connected component of the union of all the ROIs.
     * Each connected component forms one ROI group.
     *
     * @param rois          the list of ROIs to group.
     * @param worker        if not null, this is notified of progress and allows the operation to be cancelled.
     * @param removeGrouped if true, each ROI that lies within a group is given that group's UID.
     * @return the number of ROI groups found.
     */
    int groupROIs(final List<ROI> rois,
                  final MonitorWorker worker,
                  final boolean removeGrouped) {
        final int nSlices = this.getTotalNSlices();

        // create an image containing all the voxels marked as ROIs in this image
        List<ROI> roisToBeRetained = null;
        if (removeGrouped) {
            roisToBeRetained = new ArrayList<>();
            roisToBeRetained.addAll(rois); // remaining ROIs will be used to identify ROI group affiliations
        }

        // create a binary NIFTI image the same size as this one
        try (WritableImage labelImage = ImageUtils.getWritableImage(this, NIFTIImage.class, nSlices, PixelDataType.BINARY)) {
            // One buffer, one slice of binary pixels in size (imageWidth*imageHeight), is reused
            // for every slice. Each slice's mask is written out with putSlice before the next
            // slice overwrites it.
            Object sliceBuffer = PixelDataType.BINARY.getPixels(null, this.imageWidth * this.imageHeight);
            BitSet sliceMask = new BitSet(this.imageWidth * this.imageHeight);
            // sliceMask is all ones and zeroBitSet all zeros. They are the two fill patterns for
            // the reused buffer.
            sliceMask.set();
            BitSet zeroBitSet = new BitSet(this.imageWidth * this.imageHeight);
            zeroBitSet.clear();
            for (int sliceIndex = 0; sliceIndex < nSlices; sliceIndex++) {
                if (worker != null)
                    worker.checkCancelled();

                // initialise the slice buffer to all ones
                PixelDataType.BINARY.setPixels(sliceMask,
                        sliceBuffer);
                // then unset the voxels that are not on ROIs
                List<ROI> roisForSlice = new LinkedList<>();
                for (ROI roi : rois) {
                    if (roi.getSlice() == sliceIndex)
                        roisForSlice.add(roi);
                }
                if (roisForSlice.size() > 0) {
                    // Clears every pixel outside the union of this slice's ROIs, so the buffer
                    // ends up as the binary mask of those ROIs.
                    ROI.getStats(roisForSlice,
                            sliceBuffer,
                            PixelDataType.BINARY,
                            this.imageWidth,
                            this.imageHeight,
                            0, // slice offset is zero
                            this.pixelWidth,
                            this.pixelHeight,
                            CombineMode.UNION,
                            MaskAction.MASK_OUTSIDE,
                            MaskMode.HALF,
                            0.0,
                            ComplexMode.MAGNITUDE);
                } else {
                    // otherwise zero the pixels
                    PixelDataType.BINARY.setPixels(zeroBitSet,
                            sliceBuffer);
                }
                labelImage.putSlice(sliceBuffer,
                        sliceIndex);
            }

            // Voxels with values greater than zero (the ROI voxels of the binary label image) are
            // the ones collected into particles.
            ThresholdExpression thresholdExpression = ThresholdExpression.parse("GT 0");

            // record the binary image in voxel coords to a Particle ...
            Particle2 allROIParticles = new Particle2(thresholdExpression,
                    (List) null,
                    false,
                    labelImage.getPix(true),
                    PixelDataType.BINARY,
                    ComplexMode.MAGNITUDE,
                    this.imageWidth,
                    this.imageHeight,
                    nSlices,
                    0);

            // Building the particle image can take time, so cancellation is checked again before
            // the grouping loop.
            if (worker != null) {
                worker.checkCancelled();
            }

            int nGroups = 0;
            // Each bit still set marks a voxel of a connected component not yet counted. A group
            // is grown from that seed and then cleared with andNot, so later voxels of the same
            // component are skipped. nGroups therefore counts components, not voxels.
            for (int i = 0; i < allROIParticles.size(); i++) {
                if (allROIParticles.get(i)) {
                    if (worker != null) {
                        worker.checkCancelled();
                    }

                    nGroups++;

                    // Splits the linear voxel index into column ii, row j and slice k, with each
                    // slice holding imageWidth*imageHeight voxels. For a 4x3 image, i=29 gives
                    // k=29/12=2, j=(29-24)/4=1 and ii=29-24-4=1.
                    int k = i / (this.imageWidth * this.imageHeight);
                    int j = (i - k * this.imageWidth * this.imageHeight) / this.imageWidth;
                    int ii = i - (k * this.imageWidth * this.imageHeight) - (j * this.imageWidth);

                    // Grows the connected component that contains the seed voxel (ii, j, k) out of
                    // the remaining set voxels of allROIParticles.
                    Particle2 roiGroup = new Particle2(new Point3i(ii, j, k),
                            thresholdExpression,
                            (short) nSlices,
                            allROIParticles,
                            PixelDataType.BINARY,
                            null,
                            EdgeMode.EDGE,
                            this.imageWidth,
                            this.imageHeight,
                            nSlices,
                            0,
                            null);

                    // Only ROIs on the group's slices are tested. An ROI whose mask overlaps the
                    // group takes the group UID and is removed from roisToBeRetained, so it is
                    // never tested against a later group and receives at most one group UID.
                    if (removeGrouped) {
                        // A fresh Uid is made for each group, so ROIs in different components
                        // never share a group UID.
                        Uid groupUID = new Uid("ROI Group UID"); // to identify this particular unique group

                        if (worker != null) {
                            worker.checkCancelled("ROI group " + Integer.toString(nGroups));
                        }

                        int startSlice = roiGroup.getFirstSlice();
                        int endSlice = roiGroup.getLastSlice();
                        // A negative first or last slice means the group covers no slice, so the
                        // ROI loop is skipped.
                        if (startSlice >= 0 && endSlice >= 0) {
                            // now remove the ROIs that are in this particle from our ROI list
                            for (int ss = startSlice; ss <= endSlice; ss++) {
                                for (Iterator<ROI> roiIt = roisToBeRetained.iterator();
                                     roiIt.hasNext(); ) {
                                    ROI roi = roiIt.next();
                                    if (ss == roi.getSlice()) {
                                        BitSet sliceIntersection = roiGroup.getSliceBitSet(ss);
                                        // MASK_OUTSIDE clears the group's bits outside this ROI.
                                        // Whatever stays set is the overlap between the ROI and
                                        // the group on this slice.
                                        roi.getStats(sliceIntersection, // the group's slice is used as the pixel buffer
                                                PixelDataType.BINARY,
                                                this.imageWidth,
                                                this.imageHeight,
                                                0, // slice offset is zero, as we have computed the ROI stats in the BitSet, so there is no need to index the pixel array
                                                this.pixelWidth,
                                                this.pixelHeight,
                                                MaskAction.MASK_OUTSIDE, // in the ROI, we need to see where the logical is set, i.e. 1
                                                MaskMode.ANY,
                                                0.0,
                                                (PrintStream) null, // no print
                                                false,
                                                ComplexMode.MAGNITUDE);
                                        // A non-empty overlap is enough to place the ROI in this
                                        // group. How much of the ROI overlaps plays no part.
                                        if (sliceIntersection.cardinality() > 0) {
                                            // intersection of roiGroup and roi is non-zero
                                            roi.setGroupUid(groupUID);
                                            // remove this ROI, as it has a group affiliation
                                            roiIt.remove();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // remove this ROI group and continue identifying ROI groups in the remainder of the Particle
                    allROIParticles.andNot(roiGroup);
                }
            }
            return nGroups;
        } catch (InvalidImageException | IOException | ParseException e) {
            // The method declares no checked exceptions, so image, I/O and expression-parse
            // failures are rethrown as ROIException, keeping the message and the cause.
            throw new ROIException(e.getMessage(), e);
        }
    }

    /**
     * Prints a list of all ROI statistics to a PrintStream.
     * <p>
     * The order of the ROIs is chosen by the sort type.
     *
     * @param stream          the PrintStream to print to.
     * @param title           a title for the statistics; it is not printed.
     * @param sortType        the statistic by which the ROIs are sorted.
     * @param printColour     whether to print colour information to the table.
     * @param printAnnotation whether to print annotations to the table.
     * @param printSlice      whether to print the slice number.
     * @param printArea       whether to print area and volume.
     * @param printMean       whether to print mean intensity.
     * @param printStdDev     whether to print standard deviation of intensity.
     * @param printMin        whether to print minimum intensity.
     * @param printMax        whether to print maximum intensity.
     * @param printMedian     whether to print median intensity.
     * @param printLineLength whether to print line length.
     * @param printPerimeter  whether to print perimeter.
     * @param printMinFeret   whether to print the minimum Feret diameter.
     * @param printMaxFeret   whether to print the maximum Feret diameter.
     * @param complexMode     the complex mode to use.
     * @param worker          if not null, this is notified of progress and allows the operation to be cancelled.
     */
    void writeStatistics(final PrintStream stream,
                         final String title,
                         final StatsType sortType,
                         final boolean printColour,
                         final boolean printAnnotation,
                         final boolean printSlice,
                         final boolean printArea,
                         final boolean printMean,
                         final boolean printStdDev,
                         final boolean printMin,
                         final boolean printMax,
                         final boolean printMedian,
                         final boolean printLineLength,
                         final boolean printPerimeter,
                         final boolean printMinFeret,
                         final boolean printMaxFeret,
                         final ComplexMode complexMode,
                         final MonitorWorker worker) {
        // get all the ROIs from the image
        int nSlices = this.getTotalNSlices();
        List<ROI> allStats = new ArrayList<>();
        for (int i = 0; i < nSlices; i++) {
            List<ROI> roisi = this.slices[i].getROIs();
            // Slices whose ROI list is null contribute nothing.
            if (roisi != null) {
                allStats.addAll(roisi);
            }
        }

        // sort them by the requested statistic
        Object allPixels = this.pixArray.__getPix();
        // Collections.sort is stable, so ROIs with equal statistics keep their slice-by-slice
        // order.
        Collections.sort(allStats, new StatsComparator(sortType,
                allPixels,
                this.pixelDataType,
                this.imageWidth,
                this.imageHeight,
                this.pixelWidth,
                this.pixelHeight,
                complexMode));

        // print them out
        printStatistics(allStats,
                stream,
                allPixels,
                this.pixelDataType,
                this.imageWidth,
                this.imageHeight,
                this.pixelWidth,
                this.pixelHeight,
                this.zSpacing,
                printColour,
                printAnnotation,
                printSlice,
                printArea,
                printMean,
                printStdDev,
                printMin,
                printMax,
                printMedian,
                printLineLength,
                printPerimeter,
                printMinFeret,
                printMaxFeret,
                complexMode,
                worker);
    }

    /**
     * Prints ROI statistics to a PrintStream for multiple ROIs.
     * <p>
     * If any area or intensity statistics are requested, a line of cumulative totals for all the ROIs,
     * preceded by a hash character, is printed first. Then a heading line is printed, followed by the statistics
     * of each ROI, with columns separated by the preferred table separator.
     *
     * @param rois            the ROIs to print statistics for.
     * @param stream          the PrintStream to print to.
     * @param pixArr          the Object containing the pixel array.
     * @param pixelDataType   the PixelDataType of the pixels in pixArr.
     * @param nCols           the number of columns in the image (i.e. the width).
     * @param nRows           the number of rows in the image (i.e. the height).
     * @param pixelWidth      the pixel width.
     * @param pixelHeight     the pixel height.
     * @param zSpacing        the slice separation.
     * @param printColour     whether to print colour information to the table.
     * @param printAnnotation whether to print annotations to the table.
     * @param printSlice      whether to print the slice number.
     * @param printArea       whether to print area and volume.
     * @param printMean       whether to print mean intensity.
     * @param printStdDev     whether to print standard deviation of intensity.
     * @param printMin        whether to print minimum intensity.
     * @param printMax        whether to print maximum intensity.
     * @param printMedian     whether to print median intensity.
     * @param printLineLength whether to print line length.
     * @param printPerimeter  whether to print perimeter.
     * @param printMinFeret   whether to print the minimum Feret diameter.
     * @param printMaxFeret   whether to print the maximum Feret diameter.
     * @param complexMode     the complex mode to use.
     * @param worker          if not null, this is notified of progress and allows the operation to be cancelled.
     */
    public static void printStatistics(final List<ROI> rois,
                                       final PrintStream stream,
                                       final Object pixArr,
                                       final PixelDataType pixelDataType,
                                       final int nCols,
                                       final int nRows,
                                       final float pixelWidth,
                                       final float pixelHeight,
                                       final float zSpacing,
                                       final boolean printColour,
                                       final boolean printAnnotation,
                                       final boolean printSlice,
                                       final boolean printArea,
                                       final boolean printMean,
                                       final boolean printStdDev,
                                       final boolean printMin,
                                       final boolean printMax,
                                       final boolean printMedian,
                                       final boolean printLineLength,
                                       final boolean printPerimeter,
                                       final boolean printMinFeret,
                                       final boolean printMaxFeret,
                                       final ComplexMode complexMode,
                                       final MonitorWorker worker) {
        // Each ROI's statistics may be computed twice: once for the cumulative line and once for
        // its own row. The progress range is sized for both passes, so 5 ROIs give steps 0 to 9.
        int nOperations = rois.size() * 2; // we have to compute stats for each ROI twice - once for computing cumulative stats, and once for printing each stat individually
        if (worker != null)
            worker.setAction("Writing statistics ...", 0, nOperations - 1);

        int nDone = 0;

        // The cumulative line is printed only when an area or intensity column is requested, and
        // it starts with "#".
        if (printArea || printMean || printStdDev || printMin || printMax || printMedian) {
            List<ROIStats> statsList = new LinkedList<>();
            for (ROI roi : rois) {
                if (worker != null) {
                    worker.checkCancelled("Writing statistics ...", nDone++);
                }
                statsList.add(roi.getStats(pixArr,
                        pixelDataType,
                        nCols,
                        nRows,
                        roi.getSlice() * nCols * nRows, // offset into pixel array
                        pixelWidth,
                        pixelHeight,
                        complexMode));
            }
            ROIStats cumulativeStats = ROIStats.getCumulativeStats(statsList, pixelDataType);
            stream.println("# Cumulative totals for all ROIs");
            stream.print("# ");
            if (printArea) {
                stream.print("Area=" +
                        LocaleIndependentFormats.SIX_DP_FORMAT.format(cumulativeStats.area));
                // Volume is the summed area multiplied by the slice spacing. An area of 12.5 with
                // a spacing of 2 gives 25.
                stream.print(" Volume=" +
                        LocaleIndependentFormats.SIX_DP_FORMAT.format(cumulativeStats.area * zSpacing));
            }
            // The intensity values also require pixel data. With a null pixArr, only the area
            // values can be printed.
            if (cumulativeStats.validIntensityStats) {
                if (printMean && pixArr != null) {
                    stream.print(" Mean=" +
                            LocaleIndependentFormats.getPixelValueString(cumulativeStats.mean, pixelDataType, complexMode));
                }
                if (printStdDev && pixArr != null) {
                    stream.print(" StdDev=" +
                            LocaleIndependentFormats.getPixelValueString(cumulativeStats.stddev, pixelDataType, complexMode));
                }
                if (printMin && pixArr != null) {
                    stream.print(" Min=" +
                            LocaleIndependentFormats.getPixelValueString(cumulativeStats.min, pixelDataType, complexMode));
                }
                if (printMax && pixArr != null) {
                    stream.print(" Max=" +
                            LocaleIndependentFormats.getPixelValueString(cumulativeStats.max, pixelDataType, complexMode));
                }
                if (printMedian && pixArr != null) {
                    // If the median cannot be computed, it is printed as N/A and the rest of the
                    // line still follows.
                    try {
                        stream.print(" Median=" +
                                LocaleIndependentFormats.getPixelValueString(cumulativeStats.getMedian(), pixelDataType, complexMode));
                    } catch (ROIException e) {
                        stream.print(" Median=N/A");
                    }
                }
            }
            stream.println();
        }

        // The separator is read once and used both for the heading and for every ROI row.
        String separator = TableSeparator.loadPreference().separator;
        List<String> headingStrings = new LinkedList<>();
        // The heading starts with "#", like the cumulative line, and its columns follow the same
        // flag order passed to printStats for each row.
        stream.print("# ");
        if (printColour)
            headingStrings.add("Colour");
        if (printAnnotation)
            headingStrings.add("Annotation");
        if (printSlice)
            headingStrings.add("Slice");
        if (printArea) {
            headingStrings.add("Area");
        }
        // The intensity headings use the same pixArr != null test as the cumulative values, so the
        // heading omits those columns when there are no pixels.
        if (printMean && pixArr != null) {
            headingStrings.add("Mean");
        }
        if (printStdDev && pixArr != null) {
            headingStrings.add("StdDev");
        }
        if (printMin && pixArr != null) {
            headingStrings.add("Min");
        }
        if (printMax && pixArr != null) {
            headingStrings.add("Max");
        }
        if (printMedian && pixArr != null) {
            headingStrings.add("Median");
        }
        if (printLineLength) {
            headingStrings.add("Length");
        }
        if (printPerimeter) {
            headingStrings.add("Perimeter");
        }
        if (printMinFeret) {
            headingStrings.add("MinFeret");
        }
        if (printMaxFeret) {
            headingStrings.add("MaxFeret");
        }
        stream.println(String.join(separator, headingStrings));

        for (ROI roi : rois) {
            if (worker != null) {
                worker.checkCancelled("Writing statistics ..." + nDone++);
            }
            roi.printStats(stream,
                    pixArr,
                    nCols,
                    nRows,
                    pixelWidth,
                    pixelHeight,
                    pixelDataType,
                    complexMode,
                    printColour,
                    printAnnotation,
                    printSlice,
                    printArea,
                    printMean,
                    printStdDev,
                    printMin,
                    printMax,
                    printMedian,
                    printLineLength,
                    printPerimeter,
                    printMinFeret,
                    printMaxFeret,
                    separator);
        }

        if (worker != null)
            worker.done();
    }

    /**
     * Prints intensity values for all the pixels in ROIs.
     * <p>
     * A header line is printed first, then the pixels of each ROI, each ROI being followed by a line holding "&amp;".
     *
     * @param stream          the PrintStream to print to.
     * @param title           a title for the intensities; it is not printed.
     * @param printAnnotation if true, print annotations as well.
     * @param printSlice      whether to print the slice number.
     * @param worker          the worker that is notified of progress and allows the operation to be cancelled.
     */
    void writeIntensities(final PrintStream stream,
                          final String title,
                          final boolean printAnnotation,
                          final boolean printSlice,
                          final MonitorWorker worker) {
        final int nSlices = this.getTotalNSlices();

        int nDone = 0;
        Object sourceSlice = null;
        stream.println("# x y intensity");
        for (int i = 0; i < nSlices; i++) {
            List<ROI> roisi = this.slices[i].getROIs();
            // The slice's pixels are fetched on their own, so the offset passed to getStats below
            // is zero.
            sourceSlice = this.pixArray.getPutSlice(null, i, PixelOp.GET);
            if (roisi != null) {
                if (printSlice) {
                    stream.println("# Slice " + (i + 1));
                }
                for (int j = 0; j < roisi.size(); j++) {
                    ROI roi = roisi.get(j);
                    if (printAnnotation) {
                        String annotation = roi.getAnnotation();
                        if (annotation != null)
                            stream.println("# " + annotation);
                        else
                            stream.println("# <No Annotation>");
                    }
                    // print pixels within the ROI
                    roi.getStats(sourceSlice,
                            this.pixelDataType,
                            this.imageWidth,
                            this.imageHeight,
                            0, // offset
                            this.pixelWidth,
                            this.pixelHeight,
                            MaskAction.NONE,
                            MaskMode.HALF,
                            0.0,
                            stream,
                            this.displayFrame.useWorldCoordinates(),
                            this.displayFrame.complexMode);
                    // Each ROI's pixel listing ends with a line holding "&".
                    stream.println("&");
                }
            }
            // Progress counts ROIs rather than slices, so each message reports the running number
            // of ROIs written.
            nDone += this.slices[i].getNROIs();
            worker.checkCancelled("Intensities for " + nDone + " ROIs written", nDone);
        }
    }
}
