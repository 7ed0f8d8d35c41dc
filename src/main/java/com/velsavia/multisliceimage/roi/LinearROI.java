package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public interface LinearROI 
{
}
