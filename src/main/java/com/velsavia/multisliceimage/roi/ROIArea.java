package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class ROIArea extends java.awt.geom.Area
{
}
