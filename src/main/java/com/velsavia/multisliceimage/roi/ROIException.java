package com.velsavia.multisliceimage.roi;

/**
 * Thrown when a ROI can't be created or used as asked.
 */
public class ROIException extends Exception
{
	/**
	 * Constructs the exception with a message.
	 *
	 * @param message what went wrong.
	 */
	public ROIException(String message)
	{
		super(message);
	}
}
