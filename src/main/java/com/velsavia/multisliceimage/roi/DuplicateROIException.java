package com.velsavia.multisliceimage.roi;

/**
 * Thrown when a ROI is added where an equal ROI already stands.
 */
public class DuplicateROIException extends ROIException
{
	/**
	 * Constructs the exception.
	 */
	public DuplicateROIException()
	{
		super("duplicate ROI");
	}
}
