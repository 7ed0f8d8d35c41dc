package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class ROIException extends Exception
{
}
