/*
 * Marks a branch to be imported as one image that holds zero or several images; as an
 * ImportException, it is caught by handlers of that type too.
 */
package com.velsavia.importer;

/**
 * Thrown when a tree branch to be imported as one image holds no image, or more than one.
 */
public class ImportCountException extends ImportException
{
	/**
	 * Constructs an ImportCountException with a detail message.
	 */
	public ImportCountException(String message)
	{
		super(message);
	}
}
