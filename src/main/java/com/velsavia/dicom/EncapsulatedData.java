/*
 * Reads encapsulated pixel data from a stream into a list of fragment byte arrays, counting every
 * byte consumed, and writes the same structure back. The constructor loops over item headers, each
 * a 4-byte tag and a 4-byte little-endian length, and stores each item's bytes until the sequence
 * delimiter. getReadLength then tells the caller how far the stream moved, and write emits the
 * fragments in the same order with new headers.
 */
package com.velsavia.dicom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulated (compressed) pixel data: a list of fragments, each held in an item, ending with a
 * sequence delimiter. The first fragment is the basic offset table.
 */
class EncapsulatedData
{
	private final List<byte[]> fragments = new ArrayList<>();
	/**
	 * Bytes consumed, headers included. An empty offset table item, one 1000-byte fragment and the
	 * delimiter give 8 + 0 + 8 + 1000 + 8 = 1024.
	 */
	private long readLength = 0;

	/**
	 * Reads the fragments of encapsulated data, up to and including the sequence delimiter.
	 *
	 * @param is the stream, just after the header of the element with undefined length.
	 * @throws DicomException if the fragments cannot be read.
	 */
	EncapsulatedData(InputStream is) throws DicomException
	{
		while (true)
		{
			AttributeTag tag = AttributeTag.read(is, ByteOrder.LITTLE_ENDIAN);
			long length = readLength(is);
			// Counted before the delimiter check, so the delimiter's 8-byte header is included in
			// the total.
			this.readLength += 8;
			if (tag == AttributeTag.SEQUENCE_DELIMITER)
				break;
			if (tag != AttributeTag.ITEM)
				throw new DicomException("expected an item in encapsulated data, got " + tag);
			byte[] fragment = new byte[(int)length];
			try
			{
				int n = 0;
				// read may return fewer bytes than asked for, so it is repeated until the fragment
				// is full; -1 before then means the stream ended mid-fragment.
				while (n < fragment.length)
				{
					int r = is.read(fragment, n, fragment.length - n);
					if (r < 0)
						throw new DicomException("unexpected end of encapsulated data");
					n += r;
				}
			}
			catch (IOException e)
			{
				throw new DicomException("error reading encapsulated data: " + e.getMessage(), e);
			}
			this.fragments.add(fragment);
			this.readLength += length;
		}
	}

	private static long readLength(InputStream is) throws DicomException
	{
		long length = 0;
		try
		{
			for (int i = 0; i < 4; i++)
			{
				int b = is.read();
				if (b < 0)
					throw new DicomException("unexpected end of encapsulated data");
				// Little-endian: byte i is shifted left by 8·i, so the bytes 10 27 00 00 (hex)
				// give 0x2710 = 10000. Using long keeps values of 2^31 and more positive.
				length |= (long)b << (8 * i);
			}
		}
		catch (IOException e)
		{
			throw new DicomException("error reading encapsulated data: " + e.getMessage(), e);
		}
		return length;
	}

	/**
	 * Gets the number of bytes read.
	 *
	 * @return the number of bytes read.
	 */
	long getReadLength()
	{
		return this.readLength;
	}

	/**
	 * Writes the fragments, each in an item, and the sequence delimiter.
	 *
	 * @param os the stream.
	 * @return the number of bytes written.
	 * @throws IOException if the data cannot be written.
	 */
	long write(OutputStream os) throws IOException
	{
		long written = 0;
		for (byte[] fragment : this.fragments)
		{
			written += writeHeader(os, AttributeTag.ITEM, fragment.length);
			os.write(fragment);
			written += fragment.length;
		}
		// Ends with the delimiter header of length 0, so for the same fragments the total equals
		// getReadLength().
		return written + writeHeader(os, AttributeTag.SEQUENCE_DELIMITER, 0);
	}

	private static long writeHeader(OutputStream os, AttributeTag tag, long length) throws IOException
	{
		tag.write(os, ByteOrder.LITTLE_ENDIAN);
		// Writes only the low 32 bits of length, least significant byte first.
		os.write(new byte[]{(byte)length, (byte)(length >> 8), (byte)(length >> 16), (byte)(length >> 24)});
		return 8;
	}
}
