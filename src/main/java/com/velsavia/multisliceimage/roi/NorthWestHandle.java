package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class NorthWestHandle extends Handle
{
}
