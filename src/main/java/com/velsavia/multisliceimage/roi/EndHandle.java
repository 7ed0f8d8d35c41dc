package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class EndHandle extends Handle
{
}
