/*
 * Serves picture data from memory. Each getStream call opens a fresh stream on the same array and
 * skips to the offset. getBytes returns the held array itself rather than a copy, so changes to it
 * show in later streams.
 */
package com.velsavia.apps.picture.io.source;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picture data held in a byte array.
 */
public class ByteArraySource extends PictureSource
{
	/**
	 * The picture data.
	 */
	private final byte[] bytes;

	/**
	 * @param bytes the picture data.
	 */
	public ByteArraySource(final byte[] bytes)
	{
		this(null, bytes);
	}

	/**
	 * @param name the name of the data, used in messages.
	 * @param bytes the picture data.
	 */
	public ByteArraySource(final String name, final byte[] bytes)
	{
		super(name);
		this.bytes = bytes;
	}

	@Override
	public InputStream getStream(final long offset) throws IOException
	{
		return PictureSource.skip(new ByteArrayInputStream(this.bytes), offset);
	}

	@Override
	public byte[] getBytes()
	{
		return this.bytes;
	}
}
