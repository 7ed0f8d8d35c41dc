/*
 * Signals an invalid argument or setting as a checked exception, so callers must catch or declare
 * it. Its four constructors pass the message and the cause, in every combination, straight to
 * Exception. The multi-contrast classes fill the message with a lower-case phrase that callers
 * then prefix.
 */
package com.velsavia.util;

/**
 * Thrown when an argument or a setting given to a program or a method is invalid.
 */
public class InvalidArgumentException extends Exception
{
	/**
	 * Creates the exception with no message.
	 */
	public InvalidArgumentException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public InvalidArgumentException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 *
	 * @param message the detail message.
	 * @param cause   the cause.
	 */
	public InvalidArgumentException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates the exception from a cause.
	 *
	 * @param cause the cause.
	 */
	public InvalidArgumentException(Throwable cause)
	{
		super(cause);
	}
}
