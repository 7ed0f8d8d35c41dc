package com.velsavia.apps.jim;

import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * An array list of {@link Point2D}s from an ROI being edited on the image.
 * It has an associated ROI index ({@link #roiIndex}).
 */
class ViewableImage$ROIErasePoints extends ArrayList<Point2D>
{
    /**
     * Constructor sets the initial point and ROI index.
     *
     * @param p        the first point.
     * @param roiIndex the index of the associated ROI.
     */
    ViewableImage$ROIErasePoints(Point2D p, int roiIndex)
    {
        // The list is never empty after construction, and its first point is p.
        this.add(p);
        this.roiIndex = roiIndex;
    } // constructor


    /**
     * Index of the associated ROI.
     */
    final int roiIndex;


} // ROIErasePoints
