package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class OpenSplineROI extends CurvedLineROI
{
}
