/*
 * Base for sources of picture data that decoders can reopen. Subclasses supply getStream, which
 * must give a new stream from any offset each time. getBytes reads the whole data through it, and
 * skip moves a new stream to the offset for the subclasses.
 */
package com.velsavia.apps.picture.io.source;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source of picture data, which can be read from the start as often as a decoder needs.
 */
public abstract class PictureSource
{
	/**
	 * The name of the source, used in messages; may be null.
	 */
	private final String name;

	/**
	 * @param name the name of the source, used in messages; may be null.
	 */
	protected PictureSource(final String name)
	{
		this.name = name;
	}

	/**
	 * @return the name of the source, or null if it has none.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Opens a stream on the picture data.
	 *
	 * @param offset the number of bytes to skip from the start of the data.
	 * @return a new stream, positioned at the offset; the caller closes it.
	 * @throws IOException if the data can't be read.
	 */
	public abstract InputStream getStream(long offset) throws IOException;

	/**
	 * Reads all the picture data.
	 *
	 * @return the bytes of the picture.
	 * @throws IOException if the data can't be read.
	 */
	public byte[] getBytes() throws IOException
	{
		// The stream opened at offset 0 is closed by try-with-resources even if reading fails.
		try (InputStream is = this.getStream(0))
		{
			return is.readAllBytes();
		}
	}

	/**
	 * Skips bytes from a stream, failing if it ends first.
	 *
	 * @param is the stream.
	 * @param offset the number of bytes to skip.
	 * @return the stream.
	 * @throws IOException if the stream ends before the offset.
	 */
	static InputStream skip(final InputStream is, final long offset) throws IOException
	{
		long left = offset;
		while (left > 0)
		{
			long skipped = is.skip(left);
			// InputStream.skip may skip nothing without being at the end, so one byte is read to
			// tell the two apart. Example: for an offset of 10, a skip of 4, then a skip of 0
			// followed by a byte read, leaves 5 to go. A zero or negative offset returns the
			// stream untouched.
			if (skipped <= 0)
			{
				if (is.read() < 0)
					throw new IOException("unexpected end of picture data");
				skipped = 1;
			}
			left -= skipped;
		}
		return is;
	}
}
