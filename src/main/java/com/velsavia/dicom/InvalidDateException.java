/*
 * Checked exception for a date, entered or read, that is not a valid date.
 */
package com.velsavia.dicom;

/**
 * Thrown when a date entered or read is not a valid date.
 */
public class InvalidDateException extends Exception
{
	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public InvalidDateException(String message)
	{
		super(message);
	}
}
