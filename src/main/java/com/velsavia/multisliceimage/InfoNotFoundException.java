/*
 * A checked exception, so callers of methods that declare it must catch or declare it; it carries
 * only an optional message.
 */
package com.velsavia.multisliceimage;

/**
 * Thrown when a named information item is not held by an image or information list.
 */
public class InfoNotFoundException extends Exception
{
	/**
	 * Constructs an InfoNotFoundException with no detail message.
	 */
	public InfoNotFoundException()
	{
		super();
	}

	/**
	 * Constructs an InfoNotFoundException with a detail message.
	 *
	 * @param message a detail message.
	 */
	public InfoNotFoundException(String message)
	{
		super(message);
	}
}
