/*
 * Static helpers that read fixed-size binary values in a chosen byte order, from either a
 * RandomAccessFile or an InputStream. Every value is first read as an exact number of raw bytes by
 * one of the ByteArray overloads, then wrapped in a ByteBuffer set to the given order and decoded.
 * The unsigned readers widen the signed result with a mask. A read that runs out of input throws
 * instead of returning partial data.
 */
package com.velsavia.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads binary values of a given byte order from files and streams.
 */
public final class Input
{
	/**
	 * Not to be instantiated; every member is static.
	 */
	private Input()
	{
	}

	/**
	 * Reads bytes from a file.
	 *
	 * @param in     the file.
	 * @param nBytes the number of bytes.
	 * @return the bytes.
	 * @throws IOException if the bytes cannot be read, or the end of the file comes first.
	 */
	public static byte[] ByteArray(RandomAccessFile in, int nBytes) throws IOException
	{
		byte[] bytes = new byte[nBytes];
		// readFully blocks until all nBytes are read and throws EOFException if the file ends
		// first, so the array is never partly filled.
		in.readFully(bytes);
		return bytes;
	}

	/**
	 * Reads bytes from a stream.
	 *
	 * @param in     the stream.
	 * @param nBytes the number of bytes.
	 * @return the bytes.
	 * @throws IOException if the bytes cannot be read, or the end of the stream comes first.
	 */
	public static byte[] ByteArray(InputStream in, int nBytes) throws IOException
	{
		byte[] bytes = new byte[nBytes];
		int n = 0;
		// InputStream.read may return fewer bytes than asked, so the loop keeps reading from
		// offset n until nBytes are in. For 10 bytes arriving as 6 and then 4, n goes 0, 6, 10.
		// With nBytes of zero the loop does not run and an empty array is returned.
		while (n < nBytes)
		{
			int count = in.read(bytes, n, nBytes - n);
			// A negative count means end of stream, and the message reports how many bytes had
			// arrived.
			if (count < 0)
				throw new EOFException("end of stream after " + n + " of " + nBytes + " bytes");
			n += count;
		}
		return bytes;
	}

	/**
	 * Wraps the bytes without copying and sets the order the following get calls decode in;
	 * without it ByteBuffer would read big-endian.
	 */
	private static ByteBuffer buffer(byte[] bytes, ByteOrder order)
	{
		return ByteBuffer.wrap(bytes).order(order);
	}

	/**
	 * Reads a string of single-byte characters from a stream.
	 *
	 * @param in     the stream.
	 * @param nBytes the number of characters.
	 * @return the string.
	 * @throws IOException if the string cannot be read.
	 */
	public static String String(InputStream in, int nBytes) throws IOException
	{
		// ISO-8859-1 maps each byte to the character of the same code, 0 to 255, so the string
		// always has nBytes characters and no byte is replaced.
		return new String(ByteArray(in, nBytes), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Reads a 16-bit integer from a file.
	 *
	 * @param in    the file.
	 * @param order the byte order.
	 * @return the value.
	 * @throws IOException if the value cannot be read.
	 */
	public static short Short(RandomAccessFile in, ByteOrder order) throws IOException
	{
		return buffer(ByteArray(in, 2), order).getShort();
	}

	/**
	 * Reads a 16-bit integer from a stream.
	 *
	 * @param in    the stream.
	 * @param order the byte order.
	 * @return the value.
	 * @throws IOException if the value cannot be read.
	 */
	public static short Short(InputStream in, ByteOrder order) throws IOException
	{
		return buffer(ByteArray(in, 2), order).getShort();
	}

	/**
	 * Reads an unsigned 16-bit integer from a stream.
	 *
	 * @param in    the stream.
	 * @param order the byte order.
	 * @return the value, from 0 to 65535.
	 * @throws IOException if the value cannot be read.
	 */
	public static int UShort(InputStream in, ByteOrder order) throws IOException
	{
		// Masking the sign-extended short keeps its low 16 bits, so the bytes FF FF give 65535
		// instead of -1.
		return Short(in, order) & 0xFFFF;
	}

	/**
	 * Reads a 32-bit integer from a file.
	 *
	 * @param in    the file.
	 * @param order the byte order.
	 * @return the value.
	 * @throws IOException if the value cannot be read.
	 */
	public static int Integer(RandomAccessFile in, ByteOrder order) throws IOException
	{
		return buffer(ByteArray(in, 4), order).getInt();
	}

	/**
	 * Reads a 32-bit integer from a stream.
	 *
	 * @param in    the stream.
	 * @param order the byte order.
	 * @return the value.
	 * @throws IOException if the value cannot be read.
	 */
	public static int Integer(InputStream in, ByteOrder order) throws IOException
	{
		return buffer(ByteArray(in, 4), order).getInt();
	}

	/**
	 * Reads an unsigned 32-bit integer from a stream.
	 *
	 * @param in    the stream.
	 * @param order the byte order.
	 * @return the value, from 0 to 4294967295.
	 * @throws IOException if the value cannot be read.
	 */
	public static long UInteger(InputStream in, ByteOrder order) throws IOException
	{
		// The long mask stops the int being sign-extended, so a stored -1 becomes 4294967295.
		return Integer(in, order) & 0xFFFFFFFFL;
	}

	/**
	 * Reads a 32-bit floating-point value from a file.
	 *
	 * @param in    the file.
	 * @param order the byte order.
	 * @return the value.
	 * @throws IOException if the value cannot be read.
	 */
	public static float Float(RandomAccessFile in, ByteOrder order) throws IOException
	{
		return buffer(ByteArray(in, 4), order).getFloat();
	}

	/**
	 * Reads a 32-bit floating-point value from a stream.
	 *
	 * @param in    the stream.
	 * @param order the byte order.
	 * @return the value.
	 * @throws IOException if the value cannot be read.
	 */
	public static float Float(InputStream in, ByteOrder order) throws IOException
	{
		return buffer(ByteArray(in, 4), order).getFloat();
	}

	/**
	 * Reads a 64-bit floating-point value from a stream.
	 *
	 * @param in    the stream.
	 * @param order the byte order.
	 * @return the value.
	 * @throws IOException if the value cannot be read.
	 */
	public static double Double(InputStream in, ByteOrder order) throws IOException
	{
		return buffer(ByteArray(in, 8), order).getDouble();
	}

	/**
	 * Reads 16-bit integers from a file, filling an array.
	 *
	 * @param in     the file.
	 * @param order  the byte order.
	 * @param values the array to fill.
	 * @return the array.
	 * @throws IOException if the values cannot be read.
	 */
	public static short[] ShortArray(RandomAccessFile in, ByteOrder order, short[] values) throws IOException
	{
		// The byte count follows from the array's length, two bytes per value, and the short view
		// decodes them in the given order straight into the caller's array.
		buffer(ByteArray(in, 2 * values.length), order).asShortBuffer().get(values);
		return values;
	}

	/**
	 * Reads 16-bit integers from a stream.
	 *
	 * @param in      the stream.
	 * @param order   the byte order.
	 * @param nValues the number of values.
	 * @return the values.
	 * @throws IOException if the values cannot be read.
	 */
	public static short[] ShortArray(InputStream in, ByteOrder order, int nValues) throws IOException
	{
		short[] values = new short[nValues];
		// Reads 2 * nValues bytes, so 100 values consume 200 bytes.
		buffer(ByteArray(in, 2 * nValues), order).asShortBuffer().get(values);
		return values;
	}

	/**
	 * Reads 32-bit integers from a file, filling an array.
	 *
	 * @param in     the file.
	 * @param order  the byte order.
	 * @param values the array to fill.
	 * @return the array.
	 * @throws IOException if the values cannot be read.
	 */
	public static int[] IntArray(RandomAccessFile in, ByteOrder order, int[] values) throws IOException
	{
		// Four bytes per value: a 256-element array consumes 1024 bytes of the file.
		buffer(ByteArray(in, 4 * values.length), order).asIntBuffer().get(values);
		return values;
	}

	/**
	 * Reads 32-bit floating-point values from a file, filling an array.
	 *
	 * @param in     the file.
	 * @param order  the byte order.
	 * @param values the array to fill.
	 * @return the array.
	 * @throws IOException if the values cannot be read.
	 */
	public static float[] FloatArray(RandomAccessFile in, ByteOrder order, float[] values) throws IOException
	{
		// Consumes four bytes per value, decoded as IEEE 754 floats in the given order.
		buffer(ByteArray(in, 4 * values.length), order).asFloatBuffer().get(values);
		return values;
	}

	/**
	 * Reads 32-bit floating-point values from a stream.
	 *
	 * @param in      the stream.
	 * @param order   the byte order.
	 * @param nValues the number of values.
	 * @return the values.
	 * @throws IOException if the values cannot be read.
	 */
	public static float[] FloatArray(InputStream in, ByteOrder order, int nValues) throws IOException
	{
		float[] values = new float[nValues];
		// Reads 4 * nValues bytes before decoding any value, so a short stream fails without
		// returning partial values.
		buffer(ByteArray(in, 4 * nValues), order).asFloatBuffer().get(values);
		return values;
	}
}
