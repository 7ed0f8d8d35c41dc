package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;
import com.velsavia.io.Output;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

/**
 * A NIfTI-1 header extension: an 8-byte head (esize, the size of the whole extension, a multiple
 * of 16, and ecode, what it holds) followed by esize - 8 bytes of data. Extensions of a code that
 * no subclass handles are kept as raw bytes.
 */
public class ExtendedData implements Cloneable
{
	/** The size of the extension, head included. */
	private int size;

	/** The extension code. */
	private final int code;

	/** The data of an extension of an unhandled code, or null. */
	private byte[] data = null;

	/**
	 * Constructs extended data whose size is set when it is written.
	 */
	ExtendedData(final int code)
	{
		this(0, code);
	}

	/**
	 * Constructs extended data of a given size, head included.
	 */
	ExtendedData(final int size, final int code)
	{
		this.size = size;
		this.code = code;
	}

	/**
	 * Sets the size of the extension from the length of its data.
	 */
	void setSize(final int dataSize)
	{
		this.size = dataSize + 8;
	}

	/**
	 * Returns the size of the extension as written, head included.
	 *
	 * @throws IOException if the extension cannot be written out to be measured.
	 */
	int getSize()
			throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.write(out, ByteOrder.LITTLE_ENDIAN);
		return out.size();
	}

	/**
	 * Reads the extensions that follow the extension marker.
	 *
	 * @param raf      the file, at the first extension.
	 * @param order    the byte order of the header.
	 * @param maxBytes the number of bytes that the extensions may take up.
	 * @param maxElements the bound, exclusive, of the element numbers that info lists may be given for.
	 * @return the extensions read.
	 * @throws IOException if an extension cannot be read.
	 */
	static List<ExtendedData> getExtendedData(final RandomAccessFile raf, final ByteOrder order, final int maxBytes,
			final int maxElements)
			throws IOException
	{
		List<ExtendedData> list = new LinkedList<>();
		long remaining = maxBytes;
		while (remaining >= 8 && raf.length() - raf.getFilePointer() >= 8)
		{
			byte[] head = new byte[8];
			raf.readFully(head);
			ByteBuffer b = ByteBuffer.wrap(head).order(order);
			int esize = b.getInt();
			int ecode = b.getInt();
			if (esize < 8 || esize > remaining)
				throw new IOException("invalid NIFTI extension size: " + esize);
			ExtendedData data;
			switch (ecode)
			{
				case DICOMExtendedData.CODE:
					data = new DICOMExtendedData(raf, esize);
					break;
				case AFNIExtendedData.CODE:
					data = new AFNIExtendedData(raf, esize);
					break;
				case CommentExtendedData.CODE:
					data = new CommentExtendedData(raf, esize);
					break;
				case InfoExtendedData.CODE:
					data = new InfoExtendedData(raf, esize, maxElements);
					break;
				default:
					data = new ExtendedData(esize, ecode);
					data.data = Input.ByteArray(raf, esize - 8);
			}
			list.add(data);
			remaining -= esize;
		}
		return list;
	}

	/**
	 * Reads the extensions that follow the extension marker, up to the end of the stream.
	 *
	 * @param in       the stream, at the first extension.
	 * @param order    the byte order of the header.
	 * @param maxBytes the number of bytes that the extensions may take up.
	 * @param maxElements the bound, exclusive, of the element numbers that info lists may be given for.
	 * @return the extensions read.
	 * @throws IOException if an extension cannot be read.
	 */
	static List<ExtendedData> getExtendedData(final InputStream in, final ByteOrder order, final int maxBytes,
			final int maxElements)
			throws IOException
	{
		List<ExtendedData> list = new LinkedList<>();
		long remaining = maxBytes;
		while (remaining >= 8)
		{
			int first = in.read();
			if (first < 0)
				break; // no more extensions
			byte[] head = new byte[8];
			head[0] = (byte) first;
			new DataInputStream(in).readFully(head, 1, 7);
			ByteBuffer b = ByteBuffer.wrap(head).order(order);
			int esize = b.getInt();
			int ecode = b.getInt();
			if (esize < 8 || esize > remaining)
				throw new IOException("invalid NIFTI extension size: " + esize);
			ExtendedData data;
			switch (ecode)
			{
				case DICOMExtendedData.CODE:
					data = new DICOMExtendedData(in, esize);
					break;
				case AFNIExtendedData.CODE:
					data = new AFNIExtendedData(in, esize);
					break;
				case CommentExtendedData.CODE:
					data = new CommentExtendedData(in, esize);
					break;
				case InfoExtendedData.CODE:
					data = new InfoExtendedData(in, esize, maxElements);
					break;
				default:
					data = new ExtendedData(esize, ecode);
					data.data = Input.ByteArray(in, esize - 8);
			}
			list.add(data);
			remaining -= esize;
		}
		return list;
	}

	/** Writes a list of extensions to a stream. */
	static void write(final List<ExtendedData> list, final OutputStream out, final ByteOrder order)
			throws IOException
	{
		for (ExtendedData data : list)
			data.write(out, order);
	}

	/** Writes a list of extensions to a file. */
	static void write(final List<ExtendedData> list, final RandomAccessFile raf, final ByteOrder order)
			throws IOException
	{
		for (ExtendedData data : list)
			data.write(raf, order);
	}

	/** Writes the extension to a file. */
	void write(final RandomAccessFile raf, final ByteOrder order)
			throws IOException
	{
		this.write(raf, order, true);
	}

	/** Writes the extension to a stream. */
	void write(final OutputStream out, final ByteOrder order)
			throws IOException
	{
		this.write(out, order, true);
	}

	/**
	 * Writes the head of the extension to a file, and the raw data too if writeData is set.
	 */
	void write(final RandomAccessFile raf, final ByteOrder order, final boolean writeData)
			throws IOException
	{
		Output.Integer(this.size, raf, order);
		Output.Integer(this.code, raf, order);
		if (writeData && this.data != null)
			raf.write(this.data);
	}

	/**
	 * Writes the head of the extension to a stream, and the raw data too if writeData is set.
	 */
	void write(final OutputStream out, final ByteOrder order, final boolean writeData)
			throws IOException
	{
		Output.Integer(this.size, out, order);
		Output.Integer(this.code, out, order);
		if (writeData && this.data != null)
			out.write(this.data);
	}

	@Override
	public ExtendedData clone()
	{
		try
		{
			ExtendedData copy = (ExtendedData) super.clone();
			if (this.data != null)
				copy.data = this.data.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	@Override
	public String toString()
	{
		return "extension: code " + this.code + ", " + this.size + " bytes";
	}

	/**
	 * Returns a description of the extension.
	 *
	 * @param html whether the description is HTML.
	 */
	String toString(final boolean html)
	{
		return this.toString();
	}
}
