/*
 * Checked exception that carries only a message, for a DICOM server or service that cannot be
 * created.
 */
package com.velsavia.dicom;

/**
 * Thrown when a DICOM server or service cannot be created.
 */
public class DicomException2 extends Exception
{
	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public DicomException2(String message)
	{
		super(message);
	}
}
