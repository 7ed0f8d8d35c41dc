/*
 * Exception thrown when a DICOM dictionary cannot give what is asked of it. It carries a message
 * only.
 */
package com.velsavia.dicom;

/**
 * Thrown when a DICOM dictionary cannot give what is asked of it, such as a free block of private elements.
 */
public class DicomDictionaryException extends Exception
{
	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public DicomDictionaryException(String message)
	{
		super(message);
	}
}
