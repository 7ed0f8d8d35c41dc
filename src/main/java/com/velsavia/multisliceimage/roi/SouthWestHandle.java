package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class SouthWestHandle extends Handle
{
}
