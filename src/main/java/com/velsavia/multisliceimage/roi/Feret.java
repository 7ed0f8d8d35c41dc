package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class Feret 
{
}
