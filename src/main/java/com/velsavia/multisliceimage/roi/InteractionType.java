package com.velsavia.multisliceimage.roi;

/**
 * The way the user interacts with an image to create a ROI of a given type.
 */
public enum InteractionType
{
	/** No interaction: the ROI is created whole. */
	NONE,
	/** A single click. */
	CLICK,
	/** A click, then typing of text. */
	CLICK_TYPE,
	/** A click, hold and drag. */
	CLICK_DRAG,
	/** Clicks or tracing around an outline. */
	CLICK_OUTLINE,
	/** Clicks on separate points. */
	CLICK_POINTS,
	/** Dragging an eraser over ROIs. */
	ERASE
}
