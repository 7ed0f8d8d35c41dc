package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class Marker extends ROI
{
}
