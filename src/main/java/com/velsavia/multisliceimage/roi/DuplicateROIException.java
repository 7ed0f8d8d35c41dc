package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class DuplicateROIException extends ROIException
{
}
