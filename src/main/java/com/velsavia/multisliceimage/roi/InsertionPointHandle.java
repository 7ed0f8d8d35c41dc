package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class InsertionPointHandle extends Handle
{
}
