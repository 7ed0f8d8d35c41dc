package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class SouthHandle extends Handle
{
}
