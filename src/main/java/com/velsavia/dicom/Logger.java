/*
 * Writes a non-fatal DICOM error to standard error as one line, source first: error("DCM", "x")
 * prints "DCM: ERROR: x".
 */
package com.velsavia.dicom;

/**
 * Reports errors met while handling DICOM objects that do not stop the work.
 */
final class Logger
{
	private Logger()
	{
	}

	/**
	 * Reports an error on the standard error stream.
	 *
	 * @param source  a short name of where the error arose, such as "DCM".
	 * @param message the message.
	 */
	static void error(String source, String message)
	{
		System.err.println(source + ": ERROR: " + message);
	}
}
