package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class NorthEastHandle extends Handle
{
}
