package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class APositiveHandle extends Handle
{
}
