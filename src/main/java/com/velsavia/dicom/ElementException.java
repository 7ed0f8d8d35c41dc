/*
 * Checked exception for an element that cannot be added to, or found in, a group of elements.
 */
package com.velsavia.dicom;

/**
 * Thrown when a DICOM element cannot be added to or found in a group of elements.
 */
public class ElementException extends Exception
{
	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public ElementException(String message)
	{
		super(message);
	}
}
