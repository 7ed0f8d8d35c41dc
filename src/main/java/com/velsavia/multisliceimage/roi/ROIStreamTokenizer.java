package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class ROIStreamTokenizer extends java.io.StreamTokenizer
{
}
