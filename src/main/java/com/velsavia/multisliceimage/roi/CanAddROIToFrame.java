package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public interface CanAddROIToFrame 
{
}
