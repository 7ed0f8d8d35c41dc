/*
 * Checked exception signalling that an image the caller needs has not been set. Its four
 * constructors hand a message, a cause, both or neither straight to Exception, so getMessage and
 * getCause behave as they do for Exception.
 */
package com.velsavia.io;

/**
 * Thrown when an image that is needed has not been set.
 */
public class UnsetImageException extends Exception
{
	/**
	 * Creates the exception with no message.
	 */
	public UnsetImageException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public UnsetImageException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 *
	 * @param message the detail message.
	 * @param cause   the cause.
	 */
	public UnsetImageException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates the exception from a cause.
	 *
	 * @param cause the cause.
	 */
	public UnsetImageException(Throwable cause)
	{
		super(cause);
	}
}
