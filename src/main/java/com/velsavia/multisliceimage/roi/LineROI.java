package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class LineROI extends ROI
{
}
