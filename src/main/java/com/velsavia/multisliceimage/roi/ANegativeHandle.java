package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class ANegativeHandle extends Handle
{
}
