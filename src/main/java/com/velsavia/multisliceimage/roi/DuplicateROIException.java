/*
 * An unchecked exception with the fixed message "duplicate ROI", no cause and no state.
 */
package com.velsavia.multisliceimage.roi;

/**
 * Thrown when a ROI is added where an equal ROI already stands. It is unchecked, and apart from
 * ROIException, so that callers catch the two separately.
 */
public class DuplicateROIException extends RuntimeException
{
	/**
	 * Constructs the exception.
	 */
	public DuplicateROIException()
	{
		super("duplicate ROI");
	}
}
