package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class StatsComparator 
{
}
