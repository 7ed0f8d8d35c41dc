/*
 * Checked exception for a value that does not fit an element's value representation, whether
 * storing or reading it.
 */
package com.velsavia.dicom;

/**
 * Thrown when a value cannot be stored in, or taken from, a DICOM element with its value representation.
 */
public class ElementValueException extends Exception
{
	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public ElementValueException(String message)
	{
		super(message);
	}
}
