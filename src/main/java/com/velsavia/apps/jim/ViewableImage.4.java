package com.velsavia.apps.jim;

import com.velsavia.display.DisplayableImage;
import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.CentreHandle;
import com.velsavia.multisliceimage.roi.EastHandle;
import com.velsavia.multisliceimage.roi.EditableOutlineROI;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.EndHandle;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.NorthEastHandle;
import com.velsavia.multisliceimage.roi.NorthHandle;
import com.velsavia.multisliceimage.roi.NorthWestHandle;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIPreferencesDialog;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RotatableROI;
import com.velsavia.multisliceimage.roi.SouthEastHandle;
import com.velsavia.multisliceimage.roi.SouthHandle;
import com.velsavia.multisliceimage.roi.SouthWestHandle;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.multisliceimage.roi.StretchableROI;
import com.velsavia.multisliceimage.roi.WestHandle;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import javax.vecmath.Point3d;

public class ViewableImage
        implements DisplayableImage, ReadableImage, InfoStorer {
    /**
     * The background colour.
     */
    protected static final Color backgroundColour = Color.BLACK;
    /**
     * The colour to draw a drag rectangle.
     */
    private static final Color DRAG_RECT_COLOR = Color.RED;
    /**
     * The unscaled size of the moving handle.
     */
    private static final int BASE_HANDLE_SIZE = 11;
    /**
     * The size of the moving handle.
     */
    private static final int HANDLE_SIZE = UIScaling.scaleOddInt(11);
    /**
     * Default image pane size.
     */
    static final int defaultSize = 100;
    private static final double unitValue = 1.0;
    final ViewableSlice slice;
    /**
     * Pixel data type
     */
    final PixelDataType pixelDataType;
    /**
     * The histogram used for display.
     */
    protected Histogram histogram = null;
    /**
     * The image display frame (top-level) for this image.
     */
    protected final ImageDisplayFrame displayFrame;
    /**
     * X size of the images
     */
    private final int imageWidth;
    /**
     * Y size of the images.
     */
    private final int imageHeight;
    /**
     * The width of a pixel.
     */
    private final float pixelWidth;
    /**
     * The height of a pixel.
     */
    private final float pixelHeight;
    /**
     * Null when no slice is selected.
     */
    protected Integer selectedSlice = null;
    /**
     * The slice to display.
     */
    private int currentSliceIndex = 0; // the default
    /**
     * The slices of this image.
     */
    final ViewableSlice[] slices;
    /**
     * The visible flag.
     */
    boolean visible = true;
    /**
     * The layout of the slices.
     */
    ImageLayout layout;
    /**
     * ROIs showing an edit in progress. They are set by drawPendingROIs and cleared once applied.
     */
    List<ROI> pendingROIs = null;
    /**
     * In case we're drawing more than one moving line for linked images.
     */
    private java.awt.geom.Point2D precedingPoint3 = null;
    /**
     * Neighbours of the vertex being moved, up to three on each side, in normalised coordinates.
     * Second and third neighbours are set only for splines.
     */
    private java.awt.geom.Point2D precedingPoint2 = null;
    private java.awt.geom.Point2D precedingPoint = null;
    /**
     * The moving vertex in pane coordinates, with the slice index in z. Null when no vertex drag
     * is in progress.
     */
    private Point3d cursorPoint = null;
    private java.awt.geom.Point2D followingPoint = null;
    private java.awt.geom.Point2D followingPoint2 = null;
    private java.awt.geom.Point2D followingPoint3 = null;
    /**
     * True while the vertex being moved belongs to a SplineROI.
     */
    private boolean dirty;
    /**
     * Set when pending edits or vertex moves are applied.
     */
    private boolean modified = false;



    void refreshSelectedSlice() {
        final int nSlices = this.getTotalNSlices();
        // The stored selection is checked against the current slice count, because it can refer to
        // a slice that no longer exists.
        if (this.selectedSlice != null && this.selectedSlice < nSlices) {
            this.slices[this.selectedSlice].clearOverlay();
        } // if
    } // refreshSelectedSlice()




    /**
     * Sets the pending ROIs to the selected ROIs.
     *
     * @param selectedROIs ROIs selected for editing.
     * @return true if the method executed successfully.
     */
    boolean applyPendingROIs(List<ROI> selectedROIs) {
        if (this.pendingROIs != null) {
            for (int i = 0; i < selectedROIs.size(); i++) {
                // Precondition: pendingROIs must hold at least as many entries as selectedROIs, in
                // the same order. Each selected ROI takes the state of the pending ROI at the same
                // index.
                selectedROIs.get(i).set(this.pendingROIs.get(i));
            }
            // Pending ROIs are consumed once applied, so a second call returns false.
            this.pendingROIs = null;
            this.modified = true;
            return true;
        }
        return false;
    } // applyPendingROIs()






    /**
     * Sets the pending rotation to the rotatable ROI.
     *
     * @param rotatableROI ROI selected for editing.
     * @return true if the method executed successfully.
     */
    boolean applyPendingRotation(RotatableROI rotatableROI) {
        // Only a single pending rotatable ROI is accepted. Only its angle is copied; position and
        // size of the target are unchanged.
        if (this.pendingROIs != null &&
                this.pendingROIs.size() == 1 &&
                this.pendingROIs.get(0) instanceof RotatableROI) {
            rotatableROI.setTheta(((RotatableROI) this.pendingROIs.get(0)).getTheta());
            this.pendingROIs = null;
            this.modified = true;
            return true;
        }
        return false;
    } // applyPendingRotation()




    void captureHandlePoints(final Graphics g,
                             final Point p,
                             final ROI selectedROI,
                             final Handle handle) {
        final int selectedSlice = selectedROI.getSlice();

        // see if we need to erase the previous moving line
        this.drawMovingHandleLine(g, selectedSlice);

        try {
            final int newSlice = this.getSliceAt(p);

            // check if the point is on the same slice as the ROI
            if (newSlice == selectedROI.getSlice()) {
                // Precondition: the selected ROI must be an EditableOutlineROI, or this cast
                // throws ClassCastException.
                final EditableOutlineROI editableOutlineROI = (EditableOutlineROI) selectedROI;
                final Handle precedingHandle = editableOutlineROI.getPrecedingVisibleHandle(handle);
                final Handle followingHandle = editableOutlineROI.getFollowingVisibleHandle(handle);

                java.awt.geom.Point2D precedingPointV = null;
                java.awt.geom.Point2D precedingPointV2 = null;
                java.awt.geom.Point2D precedingPointV3 = null;
                java.awt.geom.Point2D followingPointV = null;
                java.awt.geom.Point2D followingPointV2 = null;
                java.awt.geom.Point2D followingPointV3 = null;

                // All neighbour points are cleared before capture. A handle that is missing now,
                // such as an end of an open outline, then leaves no stale point from an earlier
                // drag.
                this.precedingPoint = null;
                this.precedingPoint2 = null;
                this.precedingPoint3 = null;
                this.followingPoint = null;
                this.followingPoint2 = null;
                this.followingPoint3 = null;

                // Splines need up to three neighbouring handles on each side to shape the curve
                // near the moving vertex. Straight outlines need only the nearest one on each
                // side.
                this.dirty = (editableOutlineROI instanceof SplineROI);
                try {
                    if (precedingHandle != null) { // get the handle location
                        precedingPointV = toSliceCoordinatesOnSlice(
                                precedingHandle.getLocation(),
                                newSlice);
                        this.precedingPoint = toNormalisedPoint(precedingPointV);
                        if (this.dirty) {
                            final Handle precedingHandle2 = editableOutlineROI.getPrecedingVisibleHandle(precedingHandle);
                            if (precedingHandle2 != null) {
                                precedingPointV2 = toSliceCoordinatesOnSlice(precedingHandle2.getLocation(), newSlice);
                                this.precedingPoint2 = toNormalisedPoint(precedingPointV2);
                                final Handle precedingHandle3 = editableOutlineROI.getPrecedingVisibleHandle(precedingHandle2);
                                // Neighbours are chained: the third is fetched only when the
                                // second exists. So precedingPoint3 is never set without
                                // precedingPoint2 and precedingPoint.
                                if (precedingHandle3 != null) {
                                    precedingPointV3 = toSliceCoordinatesOnSlice(precedingHandle3.getLocation(), newSlice);
                                    this.precedingPoint3 = toNormalisedPoint(precedingPointV3);
                                } // if 3rd handle
                            } // if 2nd handle
                        } // if dirty
                    } // if previous handle
                } catch (NoSliceSelectedException nsse) {
                    // no point in this slice
                } // try past the first point

                // the moving point, at the mouse pointer location on the slice
                try {
                    final java.awt.geom.Point2D cursorPointOnSlice = this.toPaneFromPointOnSlice(p, newSlice);
                    // The cursor is kept in pane coordinates, with the slice index in z.
                    // drawMovingHandleLine draws only when its slice argument equals this z.
                    this.cursorPoint = new Point3d(cursorPointOnSlice.getX(), cursorPointOnSlice.getY(), newSlice);
                } catch (NoSliceSelectedException nsse) {
                    // no point in this slice
                } // try past the moving point

                try {
                    if (followingHandle != null) { // get the handle location
                        followingPointV = toSliceCoordinatesOnSlice(followingHandle.getLocation(), newSlice);
                        this.followingPoint = toNormalisedPoint(followingPointV);
                        if (this.dirty) {
                            final Handle followingHandle2 = editableOutlineROI.getFollowingVisibleHandle(followingHandle);
                            if (followingHandle2 != null) {
                                followingPointV2 = toSliceCoordinatesOnSlice(followingHandle2.getLocation(), newSlice);
                                this.followingPoint2 = toNormalisedPoint(followingPointV2);
                                final Handle followingHandle3 = editableOutlineROI.getFollowingVisibleHandle(followingHandle2);
                                if (followingHandle3 != null) {
                                    followingPointV3 = toSliceCoordinatesOnSlice(followingHandle3.getLocation(), newSlice);
                                    this.followingPoint3 = toNormalisedPoint(followingPointV3);
                                } // if 3rd handle
                            } // if 2nd handle
                        } // if dirty
                    } // if following handle
                } catch (NoSliceSelectedException nsse) {
                    // no point in this slice
                } // try past the following handles
            } // if this ROI's slice
        } catch (SliceOutOfRangeException soore) {
            // point not on a slice
        }

        // draw the new moving handle line
        this.drawMovingHandleLine(g, selectedSlice);
    } // captureHandlePoints()

    /**
     * XOR-draws the line (or spline) through the vertex being moved, and passes the
     * moving points on to linked images.
     */
    void drawMovingHandleLine(final Graphics g,
                              int slice) {
        if (this.cursorPoint != null) {
            if (slice == (int) this.cursorPoint.z) {

                // see if the moving point lies within the current viewable image
                final java.awt.geom.Point2D originPointOnPane = findPointForSlice(this.layout, slice);
                if (originPointOnPane != null) {
                    final int originX = (int) originPointOnPane.getX();
                    final int originY = (int) originPointOnPane.getY();

                    g.setColor(ROIState.SELECTED.getDrawColor((byte) 0));
                    // XOR mode makes a second identical draw restore the original pixels.
                    // captureHandlePoints relies on this to erase the previous line.
                    g.setXORMode(java.awt.Color.GRAY);

                    // set the graphics clip to only allow paint in the single slice area
                    final Shape origClip = g.getClip();
                    // Clipping to this slice's cell keeps the line out of neighbouring cells in a
                    // multi-slice layout. The original clip is restored afterwards.
                    g.setClip(getColumnX(originX),
                            getRowY(originY),
                            this.layout.getCellWidth(),
                            this.layout.getCellHeight());

                    // draw the new moving handle line
                    final java.awt.geom.Point2D movingPointSliceV = toSliceRelativeFromPane(new java.awt.geom.Point2D.Double((double) this.cursorPoint.x, (double) this.cursorPoint.y), slice);

                    final java.awt.Graphics2D g2 = (java.awt.Graphics2D) g;
                    g2.setStroke(new BasicStroke(UIScaling.getScaledLineThickness()));

                    // index of the moving point in the spline point list
                    int cursorIndex = 3;
                    if (this.dirty) {
                        final java.util.List<java.awt.geom.Point2D> pointList = new java.util.LinkedList<java.awt.geom.Point2D>();
                        if (this.precedingPoint3 == null) {
                            cursorIndex = 2;
                        } else {
                            pointList.add(toSliceRelativeFromPane(this.precedingPoint3, slice));
                        } // if third point

                        if (this.precedingPoint2 == null) {
                            cursorIndex = 1;
                        } else {
                            pointList.add(toSliceRelativeFromPane(this.precedingPoint2, slice));
                        } // if second point

                        if (this.precedingPoint == null) {
                            cursorIndex = 0;
                        } else {
                            pointList.add(toSliceRelativeFromPane(this.precedingPoint, slice));
                        } // if first point


                        // add the cursor point
                        pointList.add(movingPointSliceV);

                        if (this.followingPoint != null) {
                            pointList.add(toSliceRelativeFromPane(this.followingPoint, slice));
                        }
                        if (this.followingPoint2 != null) {
                            pointList.add(toSliceRelativeFromPane(this.followingPoint2, slice));
                        }
                        if (this.followingPoint3 != null) {
                            pointList.add(toSliceRelativeFromPane(this.followingPoint3, slice));
                        }

                        // With all six neighbours present, size is 7 and the cursor sits at index
                        // 3.
                        final int size = pointList.size();

                        // update the x and y arrays and the distance (theta) array
                        final double[] x = new double[size];
                        final double[] y = new double[size];
                        // theta is the cumulative chord length along the points and is used as the
                        // spline parameter. For example, (0,0), (3,4), (6,8) give theta = 0, 5,
                        // 10.
                        final double[] theta = new double[size];
                        theta[0] = 0.0;
                        for (int pointIndex = 0; pointIndex < size; pointIndex++) {
                            x[pointIndex] = pointList.get(pointIndex).getX();
                            y[pointIndex] = pointList.get(pointIndex).getY();

                            if (pointIndex != 0) {
                                final double dx = x[pointIndex] - x[pointIndex - 1];
                                final double dy = y[pointIndex] - y[pointIndex - 1];
                                theta[pointIndex] = theta[pointIndex - 1] +
                                        Math.sqrt(dx * dx + dy * dy);
                            } // if
                        } // for

                        try {
                            // use the splines class to interpolate a value
                            final com.velsavia.fourier.CubicSpline xSpline =
                                    com.velsavia.fourier.CubicSpline.createSpline(theta, x);
                            final com.velsavia.fourier.CubicSpline ySpline =
                                    com.velsavia.fourier.CubicSpline.createSpline(theta, y);

                            // If every point coincides, theta is all zeros and nothing is drawn.
                            if (theta[size - 1] > 0.0) { // if non-zero distance across widget

                                if (cursorIndex > 0) { // draw spline between preceding point and the moving point

                                    double lastCurvedX = x[cursorIndex];
                                    double lastCurvedY = y[cursorIndex];
                                    // Each segment is drawn as 100 straight pieces. A segment of
                                    // chord length 5 gives steps of 0.05 in theta.
                                    final double curveSpacing = (theta[cursorIndex] - theta[cursorIndex - 1]) / 100.0;
                                    // Two coincident consecutive points give zero spacing. Without
                                    // this check the loop counter would never change and the loop
                                    // would not end.
                                    if (curveSpacing > 0.0) {
                                        // The loop walks backwards from the cursor to the
                                        // preceding point. The first piece therefore starts
                                        // exactly at the moving point.
                                        for (double i = theta[cursorIndex] - curveSpacing;
                                             i >= theta[cursorIndex - 1];
                                             i -= curveSpacing) {

                                            final double curvedX = xSpline.evaluate(i);
                                            final double curvedY = ySpline.evaluate(i);

                                            g2.draw(new java.awt.geom.Line2D.Double(lastCurvedX,
                                                    lastCurvedY,
                                                    curvedX,
                                                    curvedY));
                                            lastCurvedX = curvedX;
                                            lastCurvedY = curvedY;
                                        } // for
                                    } // if
                                } // if preceding points

                                // Only drawn when at least one following point exists after the
                                // cursor.
                                if (cursorIndex < theta.length - 1) { // draw spline between moving point and following point
                                    double lastCurvedX = x[cursorIndex];
                                    double lastCurvedY = y[cursorIndex];
                                    final double curveSpacing = (theta[cursorIndex + 1] - theta[cursorIndex]) / 100.0;
                                    if (curveSpacing > 0.0) {
                                        for (double i = theta[cursorIndex] + curveSpacing;
                                             i <= theta[cursorIndex + 1];
                                             i += curveSpacing) {

                                            final double curvedX = xSpline.evaluate(i);
                                            final double curvedY = ySpline.evaluate(i);

                                            g2.draw(new java.awt.geom.Line2D.Double(lastCurvedX,
                                                    lastCurvedY,
                                                    curvedX,
                                                    curvedY));
                                            lastCurvedX = curvedX;
                                            lastCurvedY = curvedY;
                                        } // for
                                    } // if curve spacing large enough
                                } // if drawing following spline
                            } // if zero distance
                        } catch (IllegalArgumentException iae) {
                            // the spline could not be built; just continue
                        } // try
                    } else {
                        if (this.precedingPoint != null) {
                            final java.awt.geom.Point2D viewPrecedingPoint = toSliceRelativeFromPane(
                                    this.precedingPoint, slice);
                            g.drawLine((int) viewPrecedingPoint.getX(), (int) viewPrecedingPoint.getY(),
                                    (int) movingPointSliceV.getX(), (int) movingPointSliceV.getY());
                        } // if previous handle
                        if (this.followingPoint != null) {
                            final java.awt.geom.Point2D viewFollowingPoint = toSliceRelativeFromPane(
                                    this.followingPoint, slice);
                            g.drawLine((int) movingPointSliceV.getX(), (int) movingPointSliceV.getY(),
                                    (int) viewFollowingPoint.getX(), (int) viewFollowingPoint.getY());
                        } // if following handle
                    } // if dirty

                    // reset the clip
                    g.setClip(origClip);


                    // see if we're supposed to be linked to other images to draw the moving line
                    if (this.displayFrame instanceof MasterMainDisplayFrame &&
                            LinkState.LinkStateButton.Main.getInstance().isLinked() &&
                            ROILockButton.isLocked()) {
                        for (final MainDisplayFrame otherFrame : ((MasterMainDisplayFrame) this.displayFrame).getFrameList()) {
                            final ViewableImage otherImage = otherFrame.getViewableImage();
                            if (otherImage != null) {
                                final int otherSlice = otherImage.currentSliceIndex;
                                // When the other frame shows a single slice, the line is mirrored
                                // onto whatever slice it shows. Otherwise it is mirrored only if
                                // that frame's current slice matches.
                                if (otherFrame.getImagePanel().getViewState().getLayout().getNSlicesShown() == 1) {
                                    slice = otherSlice;
                                }
                                if (otherSlice == slice) {
                                    // The neighbour points are shared with the other image rather
                                    // than copied. The cursor is copied so that its z can be set
                                    // to the other image's slice.
                                    otherImage.precedingPoint = this.precedingPoint;
                                    otherImage.precedingPoint2 = this.precedingPoint2;
                                    otherImage.precedingPoint3 = this.precedingPoint3;
                                    otherImage.cursorPoint = new Point3d(this.cursorPoint);
                                    otherImage.cursorPoint.z = slice;
                                    otherImage.followingPoint = this.followingPoint;
                                    otherImage.followingPoint2 = this.followingPoint2;
                                    otherImage.followingPoint3 = this.followingPoint3;
                                } else {
                                    // Clears the points of images not on this slice, so their
                                    // redraw shows no moving line.
                                    otherImage.precedingPoint = null;
                                    otherImage.precedingPoint2 = null;
                                    otherImage.precedingPoint3 = null;
                                    otherImage.cursorPoint = null;
                                    otherImage.followingPoint = null;
                                    otherImage.followingPoint2 = null;
                                    otherImage.followingPoint3 = null;
                                } // if otherSlice == slice
                                otherFrame.setSliceLinkedRedraw(otherSlice, false);
                            } // if
                        } // for
                    } // if
                } // if original slice point not null
            } // if on the selected slice
        } // if moving point not null
    } // drawMovingHandleLine()

    void applyVertexMove(final EditableOutlineROI selectedROI,
                         final Handle handle,
                         final boolean snapToPixel) {
        if (this.cursorPoint != null) {
            try {
                // The move is applied only if a cursor point was captured on the ROI's slice. A
                // failed move is reported and leaves modified unchanged.
                selectedROI.moveVertex(new Point2D.Double(cursorPoint.x, cursorPoint.y),
                        handle,
                        this.imageWidth,
                        this.imageHeight,
                        this.pixelWidth,
                        this.pixelHeight,
                        snapToPixel);
                this.modified = true;
            } catch (ROIException e) {
                displayFrame.showError(e.getMessage());
            }// try

        } // if one on the selected slice

        // The points are cleared whether or not the move succeeded, so the next drag starts with
        // no line to erase.
        this.followingPoint3 = null;
        this.followingPoint2 = null;
        this.followingPoint = null;
        this.precedingPoint3 = null;
        this.precedingPoint2 = null;
        this.precedingPoint = null;
        this.cursorPoint = null;
        if (this.displayFrame instanceof MasterMainDisplayFrame &&
                LinkState.LinkStateButton.Main.getInstance().isLinked() &&
                ROILockButton.isLocked()) {
            for (final MainDisplayFrame otherFrame : ((MasterMainDisplayFrame) this.displayFrame).getFrameList()) {
                final ViewableImage otherImage = otherFrame.getViewableImage();
                if (otherImage != null) {
                    // A non-null cursor marks an image that received a mirrored moving line. Only
                    // those images are cleared and redrawn.
                    if (otherImage.cursorPoint != null) { // this image is one we've drawn on
                        final int otherSlice = (int) otherImage.cursorPoint.z;
                        otherImage.precedingPoint = null;
                        otherImage.precedingPoint2 = null;
                        otherImage.precedingPoint3 = null;
                        otherImage.cursorPoint = null;
                        otherImage.followingPoint = null;
                        otherImage.followingPoint2 = null;
                        otherImage.followingPoint3 = null;
                        otherFrame.setSliceLinkedRedraw(otherSlice, false);
                    } // if
                } // if
            } // for
        } // if
    } // applyVertexMove()

    public void setModified(boolean modified) {
        this.modified = modified;
    }


    /**
     * Handles moving ROIs with a mouse drag.
     *
     * @param g            the Graphics to use for XOR mode drawing.
     * @param p            the mouse pointer location, in pane coordinates.
     * @param selectedROIs a list of selectedROIs being dragged/moved.
     * @param clickedOn    the handle that was clicked on.
     * @param slice        the original slice of the roi being moved.
     * @param snapToPixel  whether to snap to pixel locations.
     */
    void drawMovingROIs(final Graphics g,
                        final java.awt.Point p,
                        final List<ROI> selectedROIs,
                        final Handle clickedOn,
                        final int slice,
                        final boolean snapToPixel) {
        if (selectedROIs.size() > 0) {
            try {
                // calculate the x and y values of the point on the slice and clamp them to the slice area
                final java.awt.geom.Point2D pointOnSlice = this.toSliceDisplayPoint(p.getX(), p.getY(), slice, false);
                int x = (int) pointOnSlice.getX();
                int y = (int) pointOnSlice.getY();
                // Clamps the pointer to the cell, from 0 to cellWidth - 1 and 0 to cellHeight - 1.
                // A drag that leaves the slice then still yields a point on it.
                if (x < 0) {
                    x = 0;
                }
                if (y < 0) {
                    y = 0;
                }
                if (x >= layout.getCellWidth()) {
                    x = layout.getCellWidth() - 1;
                }
                if (y >= layout.getCellHeight()) {
                    y = layout.getCellHeight() - 1;
                }
                pointOnSlice.setLocation(x, y);

                if (snapToPixel) {
                    final java.awt.geom.Point2D sliceCoordPoint = this.convertToSlice(x, y, slice, true);
                    double sliceX = sliceCoordPoint.getX();
                    double sliceY = sliceCoordPoint.getY();
                    if (sliceX < 0) {
                        sliceX = 0.0;
                    }
                    if (sliceY < 0) {
                        sliceY = 0.0;
                    }
                    // Clamps to the image in slice coordinates, from 0 to imageWidth - 1, before
                    // snapping.
                    if (sliceX >= this.imageWidth) {
                        sliceX = this.imageWidth - 1;
                    }
                    if (sliceY >= this.imageHeight) {
                        sliceY = this.imageHeight - 1;
                    }
                    sliceCoordPoint.setLocation(sliceX, sliceY);

                    if ((clickedOn instanceof CentreHandle) ||
                            ROIPreferencesDialog.getPreferredSnapCentre()) {
                        // snap x & y to pixel centres
                        sliceCoordPoint.setLocation(Math.floor(sliceCoordPoint.getX()) + 0.5,
                                Math.floor(sliceCoordPoint.getY()) + 0.5);

                    } else { // snap x & y to pixel corners
                        // Corner snapping: 3.7 becomes 4 and 3.2 becomes 3.
                        sliceCoordPoint.setLocation(Math.round(sliceCoordPoint.getX()),
                                Math.round(sliceCoordPoint.getY()));
                    } // if

                    // now convert back to pane coordinates
                    pointOnSlice.setLocation(this.toPaneOnSliceWrapped(sliceCoordPoint, slice));
                } // if snap to pixel


                // now examine the type of handle that was clicked on
                if ((selectedROIs.size() > 1) || (clickedOn instanceof CentreHandle)) {
                    drawPendingROIs(g, offsetROIs(selectedROIs, pointOnSlice, clickedOn));
                } else { // exactly one ROI selected
                    final ROI roi = selectedROIs.get(0);
                    if (roi instanceof EllipticalROI) {
                        this.dragEllipticalAxisHandle(g, pointOnSlice, (EllipticalROI) roi, clickedOn);
                    } else if (roi instanceof LineROI) {
                        this.drawMovingLineROI(g, pointOnSlice, (LineROI) roi, clickedOn);
                    } else if (roi instanceof StretchableROI) {
                        this.drawMovingStretchableROI(g, pointOnSlice, (StretchableROI) roi, clickedOn, snapToPixel);
                    } else {
                        drawPendingROIs(g, offsetROIs(selectedROIs, pointOnSlice, clickedOn));
                    }
                } // if
            } catch (NoSliceSelectedException nsse) {
                nsse.printStackTrace();
                // Here the slice is expected to be on view. With assertions disabled, the drag is
                // simply ignored.
                assert false : nsse.getMessage();
            }
        } // if going to draw something
    } // drawMovingROIs()

    /**
     * Return with all the ROIs offset to new locations, in slice-relative coordinates.
     *
     * @param roiList   the ROIs to offset.
     * @param na        the new location on the slice, in pane coordinates.
     * @param clickedOn the handle that was clicked on.
     */
    private List<ROI> offsetROIs(final List<ROI> roiList,
                                 final java.awt.geom.Point2D na,
                                 final Handle clickedOn) {

        // The moves are applied to clones, so the selected ROIs are unchanged until
        // applyPendingROIs copies the pending state back.
        final List<ROI> retList = new ArrayList<ROI>(roiList.size());
        for (final ROI roi : roiList) {
            retList.add((ROI) roi.clone());
        } // for

        for (final ROI roi : retList) {
            final int slice = roi.getSlice();
            // calculate the top left and bottom right points of the slice as mapped into the image pane coordinate space
            final java.awt.geom.Point2D topLeft = this.toPaneOnSliceWrapped(new java.awt.geom.Point2D.Double(0, 0), slice);
            final java.awt.geom.Point2D bottomRight = this.toPaneOnSliceWrapped(new java.awt.geom.Point2D.Double(this.imageWidth, this.imageHeight), slice);

            final int greyLeft = (int) topLeft.getX();
            final int greyTop = (int) topLeft.getY();
            // The one-pixel inset keeps the moved ROI strictly inside the slice area.
            final int greyRight = (int) bottomRight.getX() - 1; // -1 to ensure it fits within the grey area
            final int greyBottom = (int) bottomRight.getY() - 1;

            // The offset is measured from the clicked handle to the pointer, in pane pixels,
            // truncated to whole pixels.
            final int leftDelta = (int) (na.getX() - clickedOn.getX());
            final int topDelta = (int) (na.getY() - clickedOn.getY());

            // The bounds are taken over the whole original list, not just this ROI. The group is
            // therefore clamped as one block and keeps its relative layout.
            final Rectangle2D bounds = ROI.getBoundingRectangle(roiList, this.imageWidth, this.imageHeight, this.pixelWidth, this.pixelHeight);
            final Point2D sliceViewBoundsTopLeft =
                    this.toSliceRelativePoint(bounds.getX(), bounds.getY(), slice);
            final Point2D sliceViewBoundsBottomRight =
                    this.toSliceRelativePoint(bounds.getX() + bounds.getWidth(),
                            bounds.getY() + bounds.getHeight(),
                            slice);
            // the displayed rectangle only has the displayed bounds size
            final java.awt.geom.Rectangle2D displayedBoundsRect =
                    new java.awt.geom.Rectangle2D.Double(sliceViewBoundsTopLeft.getX(),
                            sliceViewBoundsTopLeft.getY(),
                            sliceViewBoundsBottomRight.getX() - sliceViewBoundsTopLeft.getX(),
                            sliceViewBoundsBottomRight.getY() - sliceViewBoundsTopLeft.getY());
            double newLeft = displayedBoundsRect.getX() + leftDelta;
            double newTop = displayedBoundsRect.getY() + topDelta;
            final double width = displayedBoundsRect.getWidth();
            final double height = displayedBoundsRect.getHeight();

            // ensure that the ROI is not dragged outside the visible slice region
            if (newLeft < greyLeft) {
                newLeft = greyLeft;
            } // if left position less than grey area
            if (newTop < greyTop) {
                newTop = greyTop;
            } // if top position less than grey area
            // If the block is wider than the slice area, the right-edge check wins and the block
            // may extend past the left edge.
            if (newLeft + width > greyRight) {
                newLeft = greyRight - width;
            } // if right position bigger than grey area
            if (newTop + height > greyBottom) {
                newTop = greyBottom - height;
            } // if bottom position bigger than grey area

            // now do the move
            final double zoom = this.getSliceZoom(slice);
            // Pane offsets are divided by the zoom to get slice coordinates. At zoom 2, a 10-pixel
            // drag moves the ROI by 5.
            roi.move((newLeft - displayedBoundsRect.getX()) / zoom,
                    (newTop - displayedBoundsRect.getY()) / zoom);
        } // for

        return retList;
    } // offsetROIs()


    /**
     * Handles moving a StretchableROI with a mouse drag at a mouse location.
     * The new ROI location/size is stored in the pending ROIs, ready for redraw.
     *
     * @param g                   the Graphics to use for XOR mode drawing.
     * @param na                  the mouse pointer location, in pane coordinates.
     * @param stretchableROI      the StretchableROI being dragged/moved.
     * @param snappedViewLocation the handle that was clicked on.
     * @param snapToPixel         whether to snap the size to whole pixels.
     */
    void drawMovingStretchableROI(final Graphics g,
                                  final java.awt.geom.Point2D na,
                                  final StretchableROI stretchableROI,
                                  final Handle snappedViewLocation,
                                  final boolean snapToPixel) {
        // A null displayed bounds means the ROI is not shown, so there is nothing to drag.
        final java.awt.geom.Rectangle2D displayedBounds =
                stretchableROI.getDisplayedBounds2D();
        if (displayedBounds != null) {
            final int slice = ((ROI) stretchableROI).getSlice();
            // calculate the top left and bottom right points of the slice as mapped into the image pane coordinate space
            final java.awt.geom.Point2D topLeft =
                    this.toPaneOnSliceWrapped(new java.awt.geom.Point2D.Double(0, 0), slice);
            final java.awt.geom.Point2D bottomRight =
                    this.toPaneOnSliceWrapped(new java.awt.geom.Point2D.Double(this.imageWidth,
                            this.imageHeight), slice);

            // the slice area, in pane coordinates
            final int pasteLeft = (int) topLeft.getX();
            final int pasteTop = (int) topLeft.getY();
            final int pasteRight = (int) bottomRight.getX() - 1; // -1 to ensure it fits within the grey area
            final int pasteBottom = (int) bottomRight.getY() - 1;

            // displayed bounds are those of the stretchable roi displayed on the view slice
            final double boundsLeft = displayedBounds.getX();
            final double boundsTop = displayedBounds.getY();
            final double boundsWidth = displayedBounds.getWidth();
            final double boundsHeight = displayedBounds.getHeight();
            double newLeft = boundsLeft;
            double newTop = boundsTop;
            double newWidth = boundsWidth;
            double newHeight = boundsHeight;

            final double naX = na.getX();
            final double naY = na.getY();

            if (snappedViewLocation instanceof CentreHandle) {
                // move must be limited to the bounds of the slice area
                final double deltaX = naX - (boundsLeft + newWidth / 2);
                final double deltaY = naY - (boundsTop + newHeight / 2);
                newLeft = boundsLeft + deltaX;
                newTop = boundsTop + deltaY;

                if (newLeft < pasteLeft) {
                    newLeft = pasteLeft;
                } // if left position less than grey area
                if (newTop < pasteTop) {
                    newTop = pasteTop;
                } // if top position less than grey area
                if (newLeft + newWidth > pasteRight) {
                    newLeft = pasteRight - newWidth;
                } // if right position bigger than grey area
                if (newTop + newHeight > pasteBottom) {
                    newTop = pasteBottom - newHeight;
                } // if bottom position bigger than grey area

            } else if (snappedViewLocation instanceof NorthWestHandle) {
                newLeft = naX;
                newTop = naY;
                newWidth = boundsLeft + boundsWidth - newLeft;
                newHeight = boundsTop + boundsHeight - newTop;

            } else if (snappedViewLocation instanceof NorthEastHandle) {
                newTop = naY;
                newWidth = naX - newLeft;
                newHeight = boundsTop + boundsHeight - newTop;

            } else if (snappedViewLocation instanceof SouthEastHandle) {
                newWidth = naX - newLeft;
                newHeight = naY - boundsTop;

            } else if (snappedViewLocation instanceof SouthWestHandle) {
                newLeft = naX;
                newWidth = boundsLeft + boundsWidth - newLeft;
                newHeight = naY - boundsTop;
                // newTop is left equal to boundsTop, so the top edge stays fixed.
                newTop = naY - newHeight;

            } else if (snappedViewLocation instanceof NorthHandle) {
                newTop = naY;
                newHeight = boundsTop + boundsHeight - newTop;

            } else if (snappedViewLocation instanceof EastHandle) {
                newWidth = naX - newLeft;

            } else if (snappedViewLocation instanceof SouthHandle) {
                newHeight = naY - newTop;

            } else if (snappedViewLocation instanceof WestHandle) {
                newLeft = naX;
                newWidth = boundsLeft + boundsWidth - newLeft;

            } else {
                assert false : "don't know how to move handle " + snappedViewLocation.toString() +
                        " in drawMovingROI() method.";
                return;
            }

            // make sure the ROI is still bounded by the slice area
            if (newLeft < pasteLeft) {
                newWidth = newWidth - (pasteLeft - newLeft);
                newLeft = pasteLeft;
            }
            if (newLeft + newWidth < pasteLeft) {
                newWidth = pasteLeft - newLeft;
            }
            if (newLeft > pasteRight) {
                newWidth = newWidth - (pasteRight - newLeft);
                newLeft = pasteRight;
            }
            if (newLeft + newWidth > pasteRight) {
                // A zero-width box is moved onto the right edge instead of given a negative width.
                if (newWidth == 0.0) {
                    newLeft = pasteRight;
                } else {
                    newWidth = pasteRight - newLeft;
                }
            } // if right position bigger than grey area

            if (newTop < pasteTop) {
                newHeight = newHeight - (pasteTop - newTop);
                newTop = pasteTop;
            }
            if (newTop + newHeight < pasteTop) {
                newHeight = pasteTop - newTop;
            }
            if (newTop > pasteBottom) {
                newHeight = newHeight - (pasteBottom - newTop);
                newTop = pasteBottom;
            } // if top position bigger than grey area
            if (newTop + newHeight > pasteBottom) {
                if (newHeight == 0.0) {
                    newTop = pasteBottom;
                } else {
                    newHeight = pasteBottom - newTop;
                }
            } // if bottom position bigger than grey area

            final double zoom = this.getSliceZoom(slice);
            if (snapToPixel) {
                final double widthEquivPixels = newWidth / zoom / this.pixelWidth;
                // if it's very close to a round value, snap it to that rounded size
                if (Math.abs(Math.round(widthEquivPixels) - widthEquivPixels) < 0.0001) {
                    newWidth = Math.round(widthEquivPixels) * zoom * this.pixelWidth;
                }

                final double heightEquivPixels = newHeight / zoom / this.pixelHeight;
                // if it's very close to a round value, snap it to that rounded size
                if (Math.abs(Math.round(heightEquivPixels) - heightEquivPixels) < 0.0001) {
                    newHeight = Math.round(heightEquivPixels) * zoom * this.pixelHeight;
                }
            } // if snap to pixel

            // shift of the centre, in slice coordinates
            final double xDelta = (newLeft + newWidth / 2 - (boundsLeft + boundsWidth / 2)) / zoom;
            final double yDelta = (newTop + newHeight / 2 - (boundsTop + boundsHeight / 2)) / zoom;

            // now do the changes to the stretchable roi
            final java.util.List<ROI> updatedROIList = new java.util.ArrayList<ROI>(1);
            // The change goes to a clone, which is only shown as pending. The original ROI changes
            // only when the pending ROI is applied.
            final StretchableROI adjustedROI = (StretchableROI) ((ROI) stretchableROI).clone();
            adjustedROI.move(xDelta, yDelta, newWidth / boundsWidth, newHeight / boundsHeight);
            ((ROI) adjustedROI).setSlice(slice);
            updatedROIList.add((ROI) adjustedROI);
            this.drawPendingROIs(g, updatedROIList);
        } // if displayed bounds
    } // drawMovingStretchableROI()


    void drawPendingROIs(final Graphics g,
                         final List<ROI> roiList) {
        // The list becomes the pending state that applyPendingROIs or applyPendingRotation later
        // applies. Only the slices holding these ROIs are redrawn.
        this.pendingROIs = roiList;
        if (roiList != null) {
            for (final ROI drawMovingROI : roiList) {
                this.displayFrame.redrawSlice(drawMovingROI.getSlice(), true);
            } // for
        } else {
            // A null list clears the pending state, so every slice is redrawn to remove any drawn
            // pending ROI.
            this.displayFrame.redrawAllSlices();
        }
    } // drawPendingROIs()


    /**
     * Handles moving a LineROI with a mouse drag.
     *
     * @param g               the Graphics to use for XOR mode drawing.
     * @param na              the mouse pointer location, in pane coordinates.
     * @param lineROI         the LineROI being dragged.
     * @param clickedOnHandle the handle that was clicked on.
     */
    void drawMovingLineROI(final Graphics g,
                           final java.awt.geom.Point2D na,
                           final LineROI lineROI,
                           final Handle clickedOnHandle) {
        try {
            if (clickedOnHandle instanceof EndHandle) {
                // The dragged end moves to the pointer, while the opposite end stays where it was.
                final java.awt.geom.Point2D newEnd1 = this.toNormalisedPoint(toSliceCoordinatesOnSlice(na, lineROI.getSlice()));
                // If the pointer position cannot be converted to a point on the ROI's slice, the
                // previous pending line is left unchanged.
                if (newEnd1 != null) {
                    // draw the new temporary ROI
                    final EndHandle endHandle = (EndHandle) clickedOnHandle;
                    final java.awt.geom.Point2D newEnd2 = lineROI.getOppositeEnd(endHandle);
                    final java.util.List<ROI> updatedROIList = new java.util.ArrayList<ROI>(1);
                    final LineROI newEndROI = new LineROI(newEnd1.getX(),
                            newEnd1.getY(),
                            newEnd2.getX(),
                            newEnd2.getY(),
                            lineROI.getUserColour(),
                            ROIState.SELECTED);
                    // The new line is drawn on the original line's slice and in the selected
                    // state, so it shows as the ROI being edited.
                    newEndROI.setSlice(lineROI.getSlice());
                    updatedROIList.add(newEndROI);
                    this.drawPendingROIs(g, updatedROIList);
                } // if not outside slice grey area
            } else {
                assert false : "unexpected handle type: " + clickedOnHandle;
            } // if on end handle
        } catch (NoSliceSelectedException | ROIException nsse) {
            // ignore
        }
    } // drawMovingLineROI()


} // class ViewableImage
