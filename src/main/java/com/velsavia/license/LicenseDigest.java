/*
 * Hashes a licence's text with SHA-256 and returns the 32-byte result as 64 upper-case hexadecimal
 * characters, the form a licence key is compared against.
 */
package com.velsavia.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the digest of a licence's fields, that a licence's key must equal.
 */
final class LicenseDigest
{
	private LicenseDigest()
	{
	}

	/**
	 * Digests a string: the SHA-256 digest of its UTF-8 bytes, as upper-case hexadecimal digits.
	 *
	 * @param text the string.
	 * @return the digest.
	 */
	static String digest(String text)
	{
		try
		{
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(2 * hash.length);
			for (byte b : hash)
				sb.append(String.format("%02X", b & 0xFF));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
