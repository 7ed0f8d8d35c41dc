package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class EllipticalROI extends ROI
{
}
