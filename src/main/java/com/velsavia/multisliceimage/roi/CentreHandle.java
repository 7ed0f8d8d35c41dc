package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class CentreHandle extends Handle
{
}
