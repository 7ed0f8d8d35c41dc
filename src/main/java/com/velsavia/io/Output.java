/*
 * Static helpers that encode a value into a ByteBuffer of exactly its size, in the chosen byte
 * order, and write the buffer's backing array to an OutputStream or RandomAccessFile. Each returns
 * the number of bytes written, so callers can add up the size of what they write. The stream
 * overloads of the fixed-size writers go through ByteArray, whose count is the array's length.
 */
package com.velsavia.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Writes binary values in a given byte order to files and streams. The methods return the number of bytes
 * written.
 */
public final class Output
{
	private Output()
	{
	}

	/**
	 * allocate gives a heap buffer, so array() returns its backing array; the put calls fill it
	 * from position 0 in the given order.
	 */
	private static ByteBuffer buffer(int nBytes, ByteOrder order)
	{
		return ByteBuffer.allocate(nBytes).order(order);
	}

	/**
	 * Writes a byte to a stream.
	 *
	 * @param value the byte.
	 * @param out   the stream.
	 * @return 1.
	 * @throws IOException if the byte cannot be written.
	 */
	public static int Byte(byte value, OutputStream out) throws IOException
	{
		// OutputStream.write(int) writes only the low eight bits, so the sign of the byte does not
		// matter.
		out.write(value);
		return 1;
	}

	/**
	 * Writes bytes to a stream.
	 *
	 * @param values the bytes.
	 * @param out    the stream.
	 * @return the number of bytes written.
	 * @throws IOException if the bytes cannot be written.
	 */
	public static int ByteArray(byte[] values, OutputStream out) throws IOException
	{
		out.write(values);
		return values.length;
	}

	/**
	 * Writes a string to a stream.
	 *
	 * @param value   the string.
	 * @param out     the stream.
	 * @param charset the character set of the bytes.
	 * @return the number of bytes written.
	 * @throws IOException if the string cannot be written.
	 */
	public static int String(String value, OutputStream out, Charset charset) throws IOException
	{
		// The count is of encoded bytes, not characters: in UTF-8, "é" followed by "abc" returns
		// 5.
		return ByteArray(value.getBytes(charset), out);
	}

	/**
	 * Writes a 16-bit integer to a stream.
	 *
	 * @param value the value.
	 * @param out   the stream.
	 * @param order the byte order.
	 * @return 2.
	 * @throws IOException if the value cannot be written.
	 */
	public static int Short(short value, OutputStream out, ByteOrder order) throws IOException
	{
		// putShort returns the buffer, so the chain yields its two-byte array in the requested
		// order; little-endian 0x0102 is written as 02 01.
		return ByteArray(buffer(2, order).putShort(value).array(), out);
	}

	/**
	 * Writes a 16-bit integer to a file.
	 *
	 * @param value the value.
	 * @param out   the file.
	 * @param order the byte order.
	 * @return 2.
	 * @throws IOException if the value cannot be written.
	 */
	public static int Short(short value, RandomAccessFile out, ByteOrder order) throws IOException
	{
		// Writes at the file's current pointer, which then advances by two.
		out.write(buffer(2, order).putShort(value).array());
		return 2;
	}

	/**
	 * Writes an unsigned 16-bit integer to a stream.
	 *
	 * @param value the value, of which the low 16 bits are written.
	 * @param out   the stream.
	 * @param order the byte order.
	 * @return 2.
	 * @throws IOException if the value cannot be written.
	 */
	public static int UShort(int value, OutputStream out, ByteOrder order) throws IOException
	{
		// The cast keeps the low 16 bits, so 65535 and -1 both give the bytes FF FF.
		return Short((short)value, out, order);
	}

	/**
	 * Writes a 32-bit integer to a stream.
	 *
	 * @param value the value.
	 * @param out   the stream.
	 * @param order the byte order.
	 * @return 4.
	 * @throws IOException if the value cannot be written.
	 */
	public static int Integer(int value, OutputStream out, ByteOrder order) throws IOException
	{
		// Big-endian 1 is written as 00 00 00 01, and little-endian 1 as 01 00 00 00.
		return ByteArray(buffer(4, order).putInt(value).array(), out);
	}

	/**
	 * Writes a 32-bit integer to a file.
	 *
	 * @param value the value.
	 * @param out   the file.
	 * @param order the byte order.
	 * @return 4.
	 * @throws IOException if the value cannot be written.
	 */
	public static int Integer(int value, RandomAccessFile out, ByteOrder order) throws IOException
	{
		out.write(buffer(4, order).putInt(value).array());
		return 4;
	}

	/**
	 * Writes an unsigned 32-bit integer to a stream.
	 *
	 * @param value the value, of which the low 32 bits are written.
	 * @param out   the stream.
	 * @param order the byte order.
	 * @return 4.
	 * @throws IOException if the value cannot be written.
	 */
	public static int UInteger(long value, OutputStream out, ByteOrder order) throws IOException
	{
		// The cast keeps the low 32 bits, so 4294967295 is written as FF FF FF FF.
		return Integer((int)value, out, order);
	}

	/**
	 * Writes a 32-bit floating-point value to a stream.
	 *
	 * @param value the value.
	 * @param out   the stream.
	 * @param order the byte order.
	 * @return 4.
	 * @throws IOException if the value cannot be written.
	 */
	public static int Float(float value, OutputStream out, ByteOrder order) throws IOException
	{
		return ByteArray(buffer(4, order).putFloat(value).array(), out);
	}

	/**
	 * Writes a 32-bit floating-point value to a file.
	 *
	 * @param value the value.
	 * @param out   the file.
	 * @param order the byte order.
	 * @return 4.
	 * @throws IOException if the value cannot be written.
	 */
	public static int Float(float value, RandomAccessFile out, ByteOrder order) throws IOException
	{
		out.write(buffer(4, order).putFloat(value).array());
		return 4;
	}

	/**
	 * Writes a 64-bit floating-point value to a stream.
	 *
	 * @param value the value.
	 * @param out   the stream.
	 * @param order the byte order.
	 * @return 8.
	 * @throws IOException if the value cannot be written.
	 */
	public static int Double(double value, OutputStream out, ByteOrder order) throws IOException
	{
		return ByteArray(buffer(8, order).putDouble(value).array(), out);
	}

	/**
	 * Writes 16-bit integers to a stream.
	 *
	 * @param values the values.
	 * @param out    the stream.
	 * @param order  the byte order.
	 * @return the number of bytes written.
	 * @throws IOException if the values cannot be written.
	 */
	public static int ShortArray(short[] values, OutputStream out, ByteOrder order) throws IOException
	{
		// Two bytes per value. The short view writes into the same backing array, so array() holds
		// all the values in order.
		ByteBuffer buffer = buffer(2 * values.length, order);
		buffer.asShortBuffer().put(values);
		return ByteArray(buffer.array(), out);
	}

	/**
	 * Writes 32-bit floating-point values to a stream.
	 *
	 * @param values the values.
	 * @param out    the stream.
	 * @param order  the byte order.
	 * @return the number of bytes written.
	 * @throws IOException if the values cannot be written.
	 */
	public static int FloatArray(float[] values, OutputStream out, ByteOrder order) throws IOException
	{
		// Four bytes per value: three floats give 12 bytes and a return of 12.
		ByteBuffer buffer = buffer(4 * values.length, order);
		buffer.asFloatBuffer().put(values);
		return ByteArray(buffer.array(), out);
	}
}
