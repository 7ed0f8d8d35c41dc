/*
 * Decodes fixed-width, zero-terminated text fields from a header file.
 */
package com.velsavia.genesis.header;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the fixed-length text fields of GE Genesis headers.
 */
final class FieldReader
{
	private FieldReader()
	{
	}

	/**
	 * Reads a text field of a fixed number of bytes, ending at its first zero byte.
	 *
	 * @throws IOException if the bytes cannot be read.
	 */
	static String readString(final RandomAccessFile raf, final int length)
			throws IOException
	{
		byte[] bytes = new byte[length];
		// All length bytes are read even past a terminator, so the file pointer always ends at the
		// next field. A short file throws EOFException.
		raf.readFully(bytes);
		int end = 0;
		while (end < length && bytes[end] != 0)
			end++;
		// ISO-8859-1 turns each byte into exactly one character.
		return new String(bytes, 0, end, StandardCharsets.ISO_8859_1).trim();
	}
}
