/*
 * Checked exception signalling that a file the caller needs has not been set. Its four
 * constructors pass a message, a cause, both or neither straight to Exception, so getMessage and
 * getCause behave as they do for Exception.
 */
package com.velsavia.io;

/**
 * Thrown when a file that is needed has not been set.
 */
public class UnsetFileException extends Exception
{
	/**
	 * Creates the exception with no message.
	 */
	public UnsetFileException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public UnsetFileException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 *
	 * @param message the detail message.
	 * @param cause   the cause.
	 */
	public UnsetFileException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates the exception from a cause.
	 *
	 * @param cause the cause.
	 */
	public UnsetFileException(Throwable cause)
	{
		super(cause);
	}
}
