package com.velsavia.util;

/**
 * Thrown when an operation is cancelled, usually by the user. It is unchecked, as cancellation is
 * checked deep inside long computations whose callers report it where they can.
 */
public class CancelledException extends RuntimeException
{
	/**
	 * Creates the exception with no message.
	 */
	public CancelledException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public CancelledException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 *
	 * @param message the detail message.
	 * @param cause   the cause.
	 */
	public CancelledException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates the exception from a cause.
	 *
	 * @param cause the cause.
	 */
	public CancelledException(Throwable cause)
	{
		super(cause);
	}
}
