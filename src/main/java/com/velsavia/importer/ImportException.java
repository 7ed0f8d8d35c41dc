/*
 * Checked exception for imports or conversions that fail. The second constructor keeps the error
 * that caused the failure.
 */
package com.velsavia.importer;

/**
 * Thrown when images cannot be imported or converted.
 */
public class ImportException extends Exception
{
	/**
	 * Constructs an ImportException with a detail message.
	 */
	public ImportException(String message)
	{
		super(message);
	}

	/**
	 * Constructs an ImportException with a detail message and a cause.
	 */
	public ImportException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
