package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public abstract class ROI implements Cloneable
{
}
