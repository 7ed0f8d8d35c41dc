/*
 * An unchecked exception for problems with UNC images, so methods can throw it without declaring
 * it. The two-argument form keeps the underlying failure as its cause, which then shows in stack
 * traces.
 */
package com.velsavia.multisliceimage.UNC;

/**
 * An <code>UNCException</code> is thrown when there is a problem with a UNC image. It is an
 * IllegalArgumentException, which the UNCImage stream constructor turns into an
 * InvalidImageException.
 */
public class UNCException extends IllegalArgumentException
{
	/**
	 * Constructs an UNCException with a detail message.
	 *
	 * @param message a detail message.
	 */
	public UNCException(String message)
	{
		super(message);
	}

	/**
	 * Constructs an UNCException with a detail message and a cause.
	 *
	 * @param message a detail message.
	 * @param cause   the cause.
	 */
	public UNCException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
