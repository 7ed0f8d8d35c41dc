package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class SouthEastHandle extends Handle
{
}
