package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public enum MaskMode 
{
}
