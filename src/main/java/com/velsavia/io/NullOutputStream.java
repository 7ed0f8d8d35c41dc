/*
 * Discards every byte written to it, so writing through it has no effect.
 */
package com.velsavia.io;

import java.io.OutputStream;

/**
 * An output stream that discards what is written to it, for counting the bytes that would be written.
 */
public class NullOutputStream extends OutputStream
{
	@Override
	public void write(int b)
	{
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
	}
}
