package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class HollowROI extends ROI
{
}
