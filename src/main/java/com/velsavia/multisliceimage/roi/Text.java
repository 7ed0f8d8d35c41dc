package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class Text extends ROI
{
}
