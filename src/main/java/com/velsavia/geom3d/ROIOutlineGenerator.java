/*
 * Turns a list of ROIs into one Java 3D line geometry for overlaying on the image. The constructor
 * walks the ROIs, and each ROI that is not deleted is passed to the getROILines overload for its
 * shape, which returns 3D segments lying in the plane of that ROI's slice. Splines are first
 * converted to irregular outlines. All segment endpoints are then packed into a single LineArray,
 * built once and handed back by every getGeometry call. Ellipses are drawn from sine and cosine
 * tables filled once in a static block.
 */
package com.velsavia.geom3d;

import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.vecmath.Point3f;

import lombok.SneakyThrows;

/**
 * Generates the geometry for ROIs overlaid on images.
 */
class ROIOutlineGenerator extends ImageGeometryGenerator {
    /**
     * The number of lines to approximate ellipses.
     */
    private static final int N_ELLIPSE_LINES = 100;
    /**
     * The lines outlining the ROIs.
     */
    private final LineArray roiLines;

    /**
     * The cancel flag is checked before each ROI, so a cancel stops the build part way through
     * with a CancelledException. ROI types not tested below add no lines.
     */
    @SneakyThrows
    ROIOutlineGenerator(final WritableImage image,
                        final List<ROI> rois,
                        final CancellableThread.Flag cancelledFlag)
            throws IOException, ROIException {
        super(image);

        List<Line3D> lines = new LinkedList<Line3D>();
        for (ROI roi : rois) {
            if (cancelledFlag != null && cancelledFlag.isSet())
                throw new CancelledException("cancelled");
            if (!roi.isDeleted()) {
                // Adding 0.5 to the slice index places the outline half a slice into that slice
                // before ROI.pixPosToMm converts the position to mm, using the slice count and
                // slice thickness held by the superclass.
                float z = (float) ROI.pixPosToMm(roi.getSlice() + 0.5f, this.nSlices, this.pixelZSize);
                if (roi instanceof Marker)
                    lines.addAll(this.getROILines((Marker) roi, z));
                else if (roi instanceof LineROI)
                    lines.addAll(this.getROILines((LineROI) roi, z));
                else if (roi instanceof RectangularROI)
                    lines.addAll(this.getROILines((RectangularROI) roi, z));
                else if (roi instanceof EllipticalROI)
                    lines.addAll(this.getROILines((EllipticalROI) roi, z));
                else if (roi instanceof IrregularROI)
                    lines.addAll(this.getROILines((IrregularROI) roi, z));
                else if (roi instanceof SplineROI)
                    lines.addAll(this.getROILines(((SplineROI) roi).toIrregular(), z));
            } // if
        } // for all rois

        // now for each of the lines, we need to generate endpoint coordinates for a LineArray
        final int nVertices = lines.size() * 2;
        // Each line gives two vertices of three floats each, so a rectangle's four lines need 8
        // vertices and 24 floats; index counts vertices, not floats.
        float[] coords = new float[nVertices * 3];
        int index = 0;
        for (Line3D line : lines) {
            Point3f p = line.getP1();
            coords[3 * index] = p.x;
            coords[3 * index + 1] = p.y;
            coords[3 * index + 2] = p.z;
            index++;
            p = line.getP2();
            coords[3 * index] = p.x;
            coords[3 * index + 1] = p.y;
            coords[3 * index + 2] = p.z;
            index++;
        } // for all lines
        // The array is sized from the same nVertices used for coords, so setCoordinates below
        // fills it exactly; only coordinates are written here, not colours.
        this.roiLines = new LineArray(nVertices, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
        // capability bits of the line array
        this.roiLines.setCapability(3);
        this.roiLines.setCapability(8);
        this.roiLines.setCapability(0);
        this.roiLines.setCoordinates(0, coords);
    } // ROIOutlineGenerator()

    @Override
    public List<Geometry> getGeometry(final Point3f eyePos,
                                      final CutOutType cutOutType,
                                      final CancellableThread.Flag cancelledFlag) {
        // A new list is built on each call, but it always holds the same LineArray, so edits to
        // the returned list do not affect later calls.
        List<Geometry> geom = new LinkedList<Geometry>();
        geom.add(this.roiLines);

        return geom;
    }

    /**
     * Draws the marker as a plus sign: one horizontal and one vertical arm, each centred on the
     * marker and one pixelXSize long. With pixelXSize 0.5 and the marker at x = 10, the horizontal
     * arm runs from x = 9.75 to x = 10.25.
     */
    private List<Line3D> getROILines(final Marker marker,
                                     final float z) {
        List<Line3D> lines = new LinkedList<Line3D>();
        lines.add(new Line3D((float) marker.getX() - this.pixelXSize / 2.0f,
                (float) marker.getY(),
                z,
                (float) marker.getX() + this.pixelXSize / 2.0f,
                (float) marker.getY(),
                z));
        lines.add(new Line3D((float) marker.getX(),
                (float) marker.getY() - this.pixelXSize / 2.0f,
                z,
                (float) marker.getX(),
                (float) marker.getY() + this.pixelXSize / 2.0f,
                z));

        return lines;
    }

    private List<Line3D> getROILines(final LineROI lineROI, final float z) {
        List<Line3D> lines = new LinkedList<Line3D>();
        lines.add(new Line3D((float) lineROI.getX1(), (float) lineROI.getY1(), z, (float) lineROI.getX2(), (float) lineROI.getY2(), z));

        return lines;
    }

    /**
     * The four edges go from corner to corner in turn and end back at (x0, y0), so the outline is
     * closed; a negative width or height just puts x1 or y1 on the other side of the start corner.
     */
    private List<Line3D> getROILines(final RectangularROI rectROI, final float z) {
        List<Line3D> lines = new LinkedList<Line3D>();
        float x0 = (float) rectROI.getX();
        float y0 = (float) rectROI.getY();
        float x1 = (float) (x0 + rectROI.getWidth());
        float y1 = (float) (y0 + rectROI.getHeight());
        lines.add(new Line3D(x0, y0, z, x1, y0, z));
        lines.add(new Line3D(x1, y0, z, x1, y1, z));
        lines.add(new Line3D(x1, y1, z, x0, y1, z));
        lines.add(new Line3D(x0, y1, z, x0, y0, z));

        return lines;
    }

    /**
     * Entry i of each table is for the angle 2πi/N_ELLIPSE_LINES, so with 100 lines the angle
     * steps by 3.6 degrees and covers one full turn without repeating 0.
     */
    private static final double[] sines = new double[N_ELLIPSE_LINES];
    private static final double[] cosines = new double[N_ELLIPSE_LINES];

    static {
        // calculate some useful sines and cosines
        for (int i = 0; i < N_ELLIPSE_LINES; i++) {
            sines[i] = Math.sin(i * 2.0D / N_ELLIPSE_LINES * Math.PI);
            cosines[i] = Math.cos(i * 2.0D / N_ELLIPSE_LINES * Math.PI);
        }
    }

    private List<Line3D> getROILines(final EllipticalROI ellROI, final float z) {
        List<Line3D> lines = new LinkedList<Line3D>();
        float a = (float) ellROI.getA();
        float b = (float) ellROI.getB();
        float theta = (float) ellROI.getTheta();
        float x0 = (float) (ellROI.getCentre().getX());
        float y0 = (float) (ellROI.getCentre().getY());
        // Point i is x0 + a·cos φ·cos θ + b·sin φ·sin θ, y0 + a·cos φ·sin θ − b·sin φ·cos θ; at φ
        // = 0 this is (x0 + a·cos θ, y0 + a·sin θ), the end of the a axis rotated by theta. The
        // loop joins points 0 to 99 with 99 segments.
        for (int i = 0; i < (N_ELLIPSE_LINES - 1); i++) {
            float x1 = x0 + (float) (cosines[i] * a * Math.cos(theta) + sines[i] * b * Math.sin(theta));
            float y1 = y0 + (float) (cosines[i] * a * Math.sin(theta) + -sines[i] * b * Math.cos(theta));
            float x2 = x0 + (float) (cosines[i + 1] * a * Math.cos(theta) + sines[i + 1] * b * Math.sin(theta));
            float y2 = y0 + (float) (cosines[i + 1] * a * Math.sin(theta) + -sines[i + 1] * b * Math.cos(theta));
            lines.add(new Line3D(x1, y1, z, x2, y2, z));
        } // for i
        // The last segment joins point 99 back to point 0, which closes the ellipse and brings the
        // total to N_ELLIPSE_LINES segments.
        float x1 = x0 + (float) (cosines[N_ELLIPSE_LINES - 1] * a * Math.cos(theta) + sines[N_ELLIPSE_LINES - 1] * b * Math.sin(theta));
        float y1 = y0 + (float) (cosines[N_ELLIPSE_LINES - 1] * a * Math.sin(theta) + -sines[N_ELLIPSE_LINES - 1] * b * Math.cos(theta));
        float x2 = x0 + (float) (cosines[0] * a * Math.cos(theta) + sines[0] * b * Math.sin(theta));
        float y2 = y0 + (float) (cosines[0] * a * Math.sin(theta) + -sines[0] * b * Math.cos(theta));
        lines.add(new Line3D(x1, y1, z, x2, y2, z));

        return lines;
    }

    private List<Line3D> getROILines(final IrregularROI irregROI, final float z) {
        List<Line3D> lines = new LinkedList<Line3D>();
        Point2D[] vertices = irregROI.getVertices();
        // With n vertices this joins each pair of neighbours, giving n − 1 segments.
        for (int i = 0; i < vertices.length - 1; i++)
            lines.add(new Line3D((float) vertices[i].getX(),
                    (float) vertices[i].getY(),
                    z,
                    (float) vertices[i + 1].getX(),
                    (float) vertices[i + 1].getY(),
                    z));
        // A CurvedLineROI is an open curve, so it gets no closing segment; every other irregular
        // outline is closed with an extra segment from its last vertex back to its first.
        if (!(irregROI instanceof CurvedLineROI)) {
            // make a line from the end of the irregular line to the beginning
            lines.add(new Line3D((float) vertices[vertices.length - 1].getX(),
                    (float) vertices[vertices.length - 1].getY(),
                    z,
                    (float) vertices[0].getX(),
                    (float) vertices[0].getY(),
                    z));
        }

        return lines;
    }

}
