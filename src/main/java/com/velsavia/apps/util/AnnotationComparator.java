package com.velsavia.apps.util;

/** Skeleton. */
public class AnnotationComparator
{
}
