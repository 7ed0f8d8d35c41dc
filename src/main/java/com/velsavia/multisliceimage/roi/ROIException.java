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

	/**
	 * Constructs the exception with a message and a cause.
	 *
	 * @param message what went wrong.
	 * @param cause   the exception that caused it.
	 */
	public ROIException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
