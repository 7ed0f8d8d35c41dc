/*
 * Checked exception that carries a message only, for data dictionary entries that cannot be built.
 */
package com.velsavia.dicom;

/**
 * Thrown when the entries of a DICOM data dictionary cannot be built.
 */
public class DictionaryException extends Exception
{
	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public DictionaryException(String message)
	{
		super(message);
	}
}
