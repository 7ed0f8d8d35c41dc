package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class CurvedLineROI extends ROI
{
}
