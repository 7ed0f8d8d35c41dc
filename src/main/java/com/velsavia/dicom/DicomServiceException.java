/*
 * Checked exception for a failed storage, query or retrieval service. It has constructors with a
 * message and with a message and cause.
 */
package com.velsavia.dicom;

/**
 * Thrown when a DICOM service (storage, query or retrieval) fails.
 */
public class DicomServiceException extends Exception
{
	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public DicomServiceException(String message)
	{
		super(message);
	}


	/**
	 * Creates the exception with a message and a cause.
	 *
	 * @param message the detail message.
	 * @param cause   the cause.
	 */
	public DicomServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
