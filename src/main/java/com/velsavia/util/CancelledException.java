/*
 * An unchecked exception that can carry an object describing the work done before cancellation.
 * Only the message-and-object constructor sets that object; every other constructor leaves it
 * null.
 */
package com.velsavia.util;

/**
 * Thrown when an operation is cancelled, usually by the user. It is unchecked, as cancellation is
 * checked deep inside long computations whose callers report it where they can.
 */
public class CancelledException extends RuntimeException
{
	/**
	 * What was done before the cancellation, or null.
	 */
	private final transient Object userObject;

	/**
	 * Creates the exception with no message.
	 */
	public CancelledException()
	{
		super();
		// The field is final, so every constructor must assign it, even if only to null.
		this.userObject = null;
	}

	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public CancelledException(String message)
	{
		super(message);
		this.userObject = null;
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
		this.userObject = null;
	}

	/**
	 * Creates the exception from a cause.
	 *
	 * @param cause the cause.
	 */
	public CancelledException(Throwable cause)
	{
		super(cause);
		this.userObject = null;
	}

	/**
	 * Creates the exception with a message and what was done before the cancellation.
	 *
	 * @param message    the detail message.
	 * @param userObject what was done before the cancellation.
	 */
	public CancelledException(String message, Object userObject)
	{
		// A call with a Throwable, or a literal null, as second argument picks the
		// message-and-cause constructor instead, because Throwable is more specific than Object,
		// so the user object stays null.
		super(message);
		this.userObject = userObject;
	}

	/**
	 * Gets what was done before the cancellation.
	 *
	 * @return what was done, or null.
	 */
	public Object getUserObject()
	{
		// The field is transient, so after the exception is serialized and read back this returns
		// null.
		return this.userObject;
	}
}
