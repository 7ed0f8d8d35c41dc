package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class BPositiveHandle extends Handle
{
}
