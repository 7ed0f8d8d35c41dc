package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class IrregularROI extends ROI
{
}
