package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class NorthHandle extends Handle
{
}
