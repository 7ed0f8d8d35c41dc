package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

/**
 * An Analyze 7.5 Comment extended data object.
 */
public class CommentExtendedData extends ExtendedData
{
	/**
	 * The code that identifies this as a Comment.
	 */
	public static final int CODE = 6;

	/**
	 * A human readable description of this object as text.
	 */
	private static final String COMMENT_DESCR = "Comment";

	/**
	 * This Comment in String format.
	 */
	String data;

	/**
	 * Construct a comment from a byte array.
	 *
	 * @param size  the size of the comment.
	 * @param bytes a byte array containing the comment data, not including the header block common to all extended data blocks.
	 */
	private CommentExtendedData(int size,
								byte[] bytes)
	{
		// The size recorded is the full block size, including the 8-byte block header, exactly as
		// passed in.
		super(size, CODE);

		/* convert the bytes to a String */
		try
		{
			// The bytes are decoded as US-ASCII, so any byte above 127 becomes a replacement
			// character. The platform default is used only if US-ASCII is unsupported.
			this.data = new String(bytes, "US-ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			this.data = new String(bytes);
		}
	} // CommentExtendedData constructor

	/**
	 * Construct an Comment from a RandomAccessFile.
	 *
	 * @param f    the file to read from.
	 * @param size the size of the comment, including the 8-byte block header.
	 * @throws IOException if there is an I/O problem.
	 */
	CommentExtendedData(RandomAccessFile f,
						int size)
		throws IOException
	{
		// readBytes runs as an argument to this(), so the size is validated before any part of the
		// object is built.
		this(size, readBytes(f, size));
	} // Comment constructor

	/**
	 * Reads the comment bytes that follow the 8-byte block header from a RandomAccessFile.
	 *
	 * @param f    the file to read from.
	 * @param size the size of the comment, including the 8-byte block header.
	 * @return the comment bytes.
	 * @throws IOException if the size is invalid or there is an I/O problem.
	 */
	private static byte[] readBytes(RandomAccessFile f,
									int size)
		throws IOException
	{
		// This rejects sizes below 8 and sizes larger than what remains in the file. For example,
		// size 120 with 100 bytes left asks for 112 bytes and is rejected, while size 8 gives an
		// empty comment. The long arithmetic avoids overflow for sizes near Integer.MAX_VALUE.
		if (size < 8 || (long) size - 8L > f.length() - f.getFilePointer())
			throw new IOException("invalid comment extended data size: " + size);
		// Reads size - 8 bytes from the current file pointer.
		return Input.ByteArray(f, size - 8);
	} // readBytes

	/**
	 * Reads the comment bytes that follow the 8-byte block header from an InputStream.
	 *
	 * @param inStream the stream to read from.
	 * @param size     the size of the comment, including the 8-byte block header.
	 * @return the comment bytes.
	 * @throws IOException if the size is invalid or there is an I/O problem.
	 */
	private static byte[] readBytes(InputStream inStream,
									int size)
		throws IOException
	{
		// A stream's remaining length is unknown, so only the lower bound is checked here. A short
		// stream is caught by the EOF check below.
		if (size < 8)
			throw new IOException("invalid comment extended data size: " + size);
		int nRemaining = size - 8;
		// The initial capacity is capped at 8192, so a large declared size allocates memory only
		// as bytes actually arrive.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(nRemaining, 8192));
		byte[] buf = new byte[8192];
		while (nRemaining > 0)
		{
			// read may return fewer bytes than requested. The loop continues until all size - 8
			// bytes are collected.
			int n = inStream.read(buf, 0, Math.min(buf.length, nRemaining));
			if (n < 0)
				throw new EOFException("end of stream while reading comment extended data");
			out.write(buf, 0, n);
			nRemaining -= n;
		}
		return out.toByteArray();
	} // readBytes

	/**
	 * Construct an Comment from an InputStream.
	 *
	 * @param inStream the stream to read from.
	 * @param size     the size of the extension, including the 8-byte block header.
	 * @throws IOException if there is an I/O problem.
	 */
	CommentExtendedData(InputStream inStream,
						int size)
		throws IOException
	{
		this(size, readBytes(inStream, size));
	} // Comment constructor

	/**
	 * Writes this object in its binary representation expected by Analyze 7.5.
	 *
	 * @param f         the RandomAccessFile to write it to.
	 * @param byteOrder the byte order to write in.
	 * @throws IOException if there is an I/O error.
	 */
	@Override
	void write(RandomAccessFile f, ByteOrder byteOrder)
		throws IOException
	{
		// write the block header
		super.write(f, byteOrder, false);

		// write out the data
		byte[] outputBytes;
		try
		{
			// The text is encoded as US-ASCII, so any non-ASCII character is written as '?'.
			outputBytes = this.data.getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			outputBytes = this.data.getBytes();
		}
		f.write(outputBytes);
	} // write


	/**
	 * Writes this object in its binary representation expected by Analyze 7.5.
	 *
	 * @param outStream the OutputStream to write it to.
	 * @param byteOrder the byte order to write in.
	 * @throws IOException if there is an I/O error.
	 */
	@Override
	void write(OutputStream outStream, ByteOrder byteOrder)
		throws IOException
	{
		// write the block header
		super.write(outStream, byteOrder, false);

		// write out the data
		byte[] outputBytes;
		try
		{
			outputBytes = this.data.getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			outputBytes = this.data.getBytes();
		}
		outStream.write(outputBytes);
	} // write

	/**
	 * Clones this CommentExtendedData object.
	 *
	 * @return the clone.
	 */
	@Override
	public CommentExtendedData clone()
	{
		// The data String is immutable, so the clone shares it with the original.
		CommentExtendedData newExtension = (CommentExtendedData) super.clone();

		return (newExtension);
	} // clone

	/**
	 * Returns a String representation of this object.
	 *
	 * @return a String representation of this object.
	 */
	@Override
	public String toString()
	{
		return (this.toString(false));
	} // toString

	/**
	 * Returns a String representation of this object.
	 *
	 * @param htmlOutput true for HTML output, false otherwise.
	 * @return a String representation of this object.
	 */
	@Override
	String toString(final boolean htmlOutput)
	{
		StringBuilder s = new StringBuilder();

		if (htmlOutput)
			s.append("<pre>");
		// Only the description and the block header text are included, not the comment text
		// itself.
		s.append(COMMENT_DESCR + " " + super.toString());
		if (htmlOutput)
			s.append("</pre>");

		return (s.toString());
	} // toString

} // class CommentExtendedData
