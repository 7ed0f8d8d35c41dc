/*
 * Carries a message, and optionally an underlying cause, for a ROI that can't be made or used as
 * asked. ROICreateDialog shows that message to the user in an error box.
 */
package com.velsavia.multisliceimage.roi;

/**
 * Thrown when a ROI can't be created or used as asked. It is unchecked: methods declare it where
 * they throw it, and their callers catch it where they can report it.
 */
public class ROIException extends RuntimeException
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
