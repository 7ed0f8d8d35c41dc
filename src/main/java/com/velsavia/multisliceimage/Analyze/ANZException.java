package com.velsavia.multisliceimage.Analyze;

import com.velsavia.image.InvalidImageException;

/**
 * An <code>ANZException</code> is thrown when there is a problem with an Analyze 7.5 image or header.
 *
 */
@SuppressWarnings("WeakerAccess")
public class ANZException extends InvalidImageException
{

	/**
	 * Constructs an ANZException with no detail message.
	 * A detail message is a String that describes this particular exception.
	 */
	public ANZException()
	{
		// As a subclass of InvalidImageException, this is caught by handlers for that type.
		super();
	}


	/**
	 * Constructs an ANZException with the specified detail
	 * message.
	 * A detail message is a String that describes this particular exception.
	 *
	 * @param message a detail message.
	 */
	public ANZException(String message)
	{
		super(message);
	}


	/**
	 * Constructs an ANZException with the specified detail
	 * message.
	 * A detail message is a String that describes this particular exception.
	 *
	 * @param message a detail message.
	 * @param cause   the cause (which is saved for later retrieval by the getCause() method).
	 */
	public ANZException(String message,
				   Throwable cause)
	{
		// The cause is kept so the underlying failure can be retrieved later through getCause().
		super(message, cause);
	}
}
