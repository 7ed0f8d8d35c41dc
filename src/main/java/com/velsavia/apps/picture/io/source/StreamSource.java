/*
 * Turns a one-shot InputStream into a PictureSource that can be read from any offset any number of
 * times. The first getStream call reads the whole stream into a ByteArraySource and drops the
 * stream, and every call after that is answered from the byte-array copy.
 */
package com.velsavia.apps.picture.io.source;

import java.io.IOException;
import java.io.InputStream;

/**
 * Picture data read from a stream. The stream is read once, when first needed, and kept, so that
 * it can be read from the start again.
 */
public class StreamSource extends PictureSource
{
	/**
	 * The stream, until it has been read.
	 */
	private InputStream stream;

	/**
	 * The data read from the stream.
	 */
	private ByteArraySource data = null;

	/**
	 * @param stream the stream holding the picture; it is not closed here.
	 * @param name the name of the stream, used in messages.
	 */
	public StreamSource(final InputStream stream, final String name)
	{
		super(name);
		this.stream = stream;
	}

	@Override
	public synchronized InputStream getStream(final long offset) throws IOException
	{
		// The method is synchronized so two callers never both drain the stream; whichever comes
		// second finds data already set.
		if (this.data == null)
		{
			this.data = new ByteArraySource(this.getName(), this.stream.readAllBytes());
			this.stream = null;
		}
		return this.data.getStream(offset);
	}
}
