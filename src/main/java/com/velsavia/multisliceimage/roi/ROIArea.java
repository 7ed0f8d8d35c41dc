/*
 * Wraps java.awt.geom.Area without adding behaviour, so a ROI region gets Area's union,
 * subtraction, intersection and containment operations.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.Shape;
import java.awt.geom.Area;

/**
 * The region of a ROI, in mm or in pixel coordinates.
 */
public class ROIArea extends Area
{
	/**
	 * Constructs an empty region.
	 */
	public ROIArea()
	{
		super();
	}

	/**
	 * Constructs the region inside a shape.
	 *
	 * @param shape the shape.
	 */
	public ROIArea(Shape shape)
	{
		super(shape);
	}
}
