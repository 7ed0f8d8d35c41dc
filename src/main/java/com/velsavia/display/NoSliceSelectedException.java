package com.velsavia.display;

/**
 * A general exception for problems with a slice being selected.
 */
public class NoSliceSelectedException extends Exception
{
	/**
	 * Constructs a new <code>NoSliceSelectedException</code> with a default detail message. 
	 */
	public NoSliceSelectedException()
	{
		// getMessage() returns this fixed text, not null, when no specific message is given.
		super("No slice selected");
	}
	/**
	 * Constructs a new <code>NoSliceSelectedException</code> with the specified detail message. 
	 *
	 * @param message the detail message. The detail message is saved for later retrieval by the 
	 *                {@link java.lang.Throwable#getMessage()} method.
	 */
	public NoSliceSelectedException(String message)
	{
		super(message);
	}
}
