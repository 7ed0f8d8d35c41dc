package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class SplineROI extends IrregularROI
{
}
