/*
 * Checked exception for DICOM objects, elements or values that cannot be read or interpreted. It
 * has constructors with a message and with a message and cause.
 */
package com.velsavia.dicom;

/**
 * Thrown when a DICOM object, element or value cannot be read or interpreted.
 */
public class DicomException extends Exception
{
	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public DicomException(String message)
	{
		super(message);
	}


	/**
	 * Creates the exception with a message and a cause.
	 *
	 * @param message the detail message.
	 * @param cause   the cause.
	 */
	public DicomException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
