package com.velsavia.display;

/**
 * A general exception for problems with a DisplayableImage.
 */
public class DisplayableImageException extends Exception
{
	/**
	 * Constructs a new <code>DisplayableImageException</code> with a default detail message. 
	 */
	public DisplayableImageException()
	{
		// getMessage() returns this fixed text, not null, when no specific message is given.
		super("Error in DisplayableImage");
	}
	/**
	 * Constructs a new <code>DisplayableImageException</code> with the specified detail message. 
	 *
	 * @param message the detail message. The detail message is saved for later retrieval by the 
	 *                {@link java.lang.Throwable#getMessage()} method.
	 */
	public DisplayableImageException(String message)
	{
		super(message);
	}
}
