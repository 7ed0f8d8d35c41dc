/*
 * Checked DicomException for encoded DICOM data that ends early or departs from its format. It
 * carries a message only.
 */
package com.velsavia.dicom;

/**
 * Thrown when the encoded form of a DICOM object ends or departs from its format, such as a short read of a tag.
 */
public class DicomFormatException extends DicomException
{
	/**
	 * Creates the exception with a message.
	 *
	 * @param message the detail message.
	 */
	public DicomFormatException(String message)
	{
		super(message);
	}
}
