/*
 * Checked exception for every failed attempt to obtain a licence. The cause constructor copies the
 * cause's message, so getMessage shows it directly.
 */
package com.velsavia.license;

/**
 * Thrown when a licence cannot be found, read or granted, or is not valid.
 */
public class LicenseException extends Exception
{
	/**
	 * Creates the exception with a message.
	 *
	 * @param message why no licence was obtained.
	 */
	public LicenseException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception from a cause.
	 *
	 * @param cause the cause.
	 */
	public LicenseException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}
