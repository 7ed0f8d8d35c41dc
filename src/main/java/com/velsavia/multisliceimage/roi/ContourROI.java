package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class ContourROI extends IrregularROI
{
}
