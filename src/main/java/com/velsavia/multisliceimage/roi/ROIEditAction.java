/*
 * Declares fifteen constants, whose declaration order fixes their ordinals and the order of
 * values().
 */
package com.velsavia.multisliceimage.roi;

/**
 * The kinds of edit made to the ROIs of an image, as recorded for undoing.
 */
public enum ROIEditAction
{
	ADD,
	DELETE,
	CUT,
	PASTE,
	ERASE,
	JOIN,
	GROUP,
	MAKE_HOLLOW,
	MORPHOLOGICAL_OP,
	MOVE,
	FLIP,
	ROTATE,
	EDIT_OUTLINE,
	SMOOTH,
	PAINT
}
