package com.velsavia.multisliceimage.roi;

/**
 * A ROI of a regular shape (a rectangle or an ellipse), defined by a few parameters.
 */
public interface RegularROI
{
}
