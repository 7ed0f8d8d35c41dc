package com.velsavia.apps.jim;

import java.awt.geom.Rectangle2D;

/**
 * Defines a rectangular region of points with an associated drag handle.
 */
class ViewableImage$DragRectangle extends Rectangle2D.Double
{
    /**
     * Instantiates a new drag handles rectangle.
     *
     * @param viewableImage the image that this rectangle belongs to.
     * @param x             top-left x.
     * @param y             top-left y.
     * @param w             width.
     * @param h             height.
     * @param dragHandle    Drag handle associated with this rectangle.
     */
    ViewableImage$DragRectangle(ViewableImage viewableImage,
                                double x,
                                double y,
                                double w,
                                double h,
                                int dragHandle)
    {
        // The bounds are in the same coordinates as the points tested against them.
        super(x,
              y,
              w,
              h);
        this.viewableImage = viewableImage;
        // The handle is stored with the bounds, so a point found inside this rectangle identifies
        // which handle to drag.
        this.dragHandle = dragHandle;
    } // constructor


    // fields

    /**
     * The associated drag handle.
     */
    final int dragHandle;

    /**
     * The image that this rectangle belongs to.
     */
    final ViewableImage viewableImage;


} // DragRectangle
