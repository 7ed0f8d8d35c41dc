package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class WestHandle extends Handle
{
}
