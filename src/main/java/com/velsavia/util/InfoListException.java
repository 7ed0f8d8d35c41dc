/*
 * A checked exception for information lists that cannot be made or read, with the four usual
 * constructors; InfoList's text constructor throws it when given null.
 */
package com.velsavia.util;

/**
 * Thrown when an information list cannot be created or read.
 */
public class InfoListException extends Exception
{
	/**
	 * Creates the exception with no message.
	 */
	public InfoListException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public InfoListException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 *
	 * @param message the detail message.
	 * @param cause   the cause.
	 */
	public InfoListException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates the exception from a cause.
	 *
	 * @param cause the cause.
	 */
	public InfoListException(Throwable cause)
	{
		super(cause);
	}
}
