package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class EastHandle extends Handle
{
}
