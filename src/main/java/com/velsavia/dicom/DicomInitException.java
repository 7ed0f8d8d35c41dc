/*
 * Checked exception that carries a message only, for a DICOM server or service that cannot be
 * initialised.
 */
package com.velsavia.dicom;

/**
 * Thrown when a DICOM server or service cannot be initialised.
 */
public class DicomInitException extends Exception
{
	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public DicomInitException(String message)
	{
		super(message);
	}
}
