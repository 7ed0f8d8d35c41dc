/*
 * Checked exception for an element whose number of values falls outside its allowed multiplicity.
 */
package com.velsavia.dicom;

/**
 * Thrown when a DICOM element holds fewer or more values than its dictionary entry allows.
 */
public class MultiplicityException extends Exception
{
	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public MultiplicityException(String message)
	{
		super(message);
	}
}
