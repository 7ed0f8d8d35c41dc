/*
 * Three-valued handedness tag; UNKNOWN covers geometry reported as neither.
 */
package com.velsavia.geom3d;

/**
 * The handedness of the coordinate system in which a geometry is given, so that the display can flip
 * it where the view's handedness differs.
 */
public enum CoordinateHandedness
{
	LEFT_HANDED,
	RIGHT_HANDED,
	UNKNOWN
}
