package com.velsavia.multisliceimage.roi;

/** Skeleton. */
public class VertexHandle extends Handle
{
}
