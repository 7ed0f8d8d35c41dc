/*
 * A checked exception, so each method that may throw it must declare it, and each caller must
 * catch it or pass it on. Its four constructors hand the message and cause straight to Exception.
 */
package com.velsavia.util;

/**
 * Thrown when the output of an operation already exists, so the input has already been processed.
 */
public class AlreadyProcessedException extends Exception
{
	/**
	 * Creates the exception with no message.
	 */
	public AlreadyProcessedException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public AlreadyProcessedException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 *
	 * @param message the detail message.
	 * @param cause   the cause.
	 */
	public AlreadyProcessedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates the exception from a cause.
	 *
	 * @param cause the cause.
	 */
	public AlreadyProcessedException(Throwable cause)
	{
		super(cause);
	}
}
