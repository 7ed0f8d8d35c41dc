package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class AxisHandle extends Handle
{
}
