/*
 * Translates between the PIXFORMAT codes of UNC files and the library's PixelDataType. Reading and
 * writing use DataInputStream.readInt and DataOutputStream.writeInt, which are big-endian.
 * getInstance(PixelDataType) picks a format that can hold a given type: it tries an exact match
 * first, then colour, then a widening table. This lets an image be written as UNC even when its
 * type has no format of its own.
 */
package com.velsavia.multisliceimage.UNC;

import com.velsavia.image.PixelDataType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The pixel formats of UNC images, with the codes that the UNC file format stores in its PIXFORMAT
 * field (a big-endian 32-bit integer).
 */
public enum UNCPixFormat
{
	/** Unknown or unsupported pixel format. */
	UNKNOWN(-1, "Unknown", PixelDataType.UNDEFINED),
	/** Grey-scale, stored as unsigned 16-bit values. */
	GREY(0003, "Grey (unsigned 16-bit)", PixelDataType.USHORT),
	/** Colour, with red, green, blue and alpha packed into 32 bits. */
	COLORPACKED(0005, "Colour packed (32-bit)", PixelDataType.COLOURPACKED),
	/** Unsigned 8-bit values. */
	BYTE(0010, "Byte (8-bit)", PixelDataType.UBYTE),
	/** Signed 16-bit values. */
	SHORT(0020, "Short (16-bit)", PixelDataType.SHORT),
	/** Signed 32-bit values. */
	LONG(0040, "Long (32-bit)", PixelDataType.INT),
	/** 32-bit floating point values. */
	REAL(0100, "Real (32-bit)", PixelDataType.FLOAT),
	/** Complex values: two 32-bit floating point numbers. */
	COMPLEX(0200, "Complex (2 x 32-bit)", PixelDataType.COMPLEX);

	/** The code stored in a UNC file. */
	private final int code;

	/** The description of the format. */
	private final String description;

	/** The pixel data type that holds this format's pixels. */
	private final PixelDataType pixelDataType;

	UNCPixFormat(final int code, final String description, final PixelDataType pixelDataType)
	{
		// The codes are written as octal literals, so GREY is 3, COLORPACKED 5, BYTE 8, SHORT 16,
		// LONG 32, REAL 64 and COMPLEX 128.
		this.code = code;
		this.description = description;
		this.pixelDataType = pixelDataType;
	}

	/**
	 * Reads a pixel format code from a stream.
	 *
	 * @return the format with that code, or UNKNOWN for an unknown code.
	 * @throws IOException if the code cannot be read.
	 */
	public static UNCPixFormat getInstance(final DataInputStream in)
			throws IOException
	{
		int code = in.readInt();
		// An unmatched code gives UNKNOWN rather than an exception, so callers must check for it.
		for (UNCPixFormat format : values())
		{
			if (format.code == code)
				return format;
		}
		return UNKNOWN;
	}

	/**
	 * Returns the format that can hold pixels of a pixel data type: the format of that type, or the
	 * nearest wider one (for example REAL for DOUBLE), or UNKNOWN for an undefined type.
	 */
	public static UNCPixFormat getInstance(final PixelDataType pixelDataType)
	{
		for (UNCPixFormat format : values())
		{
			// Exact match first, in declaration order; UNDEFINED matches UNKNOWN here.
			if (format.pixelDataType == pixelDataType)
				return format;
		}
		if (pixelDataType.isColourType())
			return COLORPACKED;
		switch (pixelDataType)
		{
			case BINARY:
				return BYTE;
			// Signed bytes cannot go into the unsigned BYTE format, so they widen to SHORT.
			case BYTE:
				return SHORT;
			case UINT:
			case LONG:
			case ULONG:
				return LONG;
			// There is no 64-bit format, so the double types map to REAL and, below, the complex
			// double types map to COMPLEX, both of which are 32-bit.
			case DOUBLE:
			case DOUBLEDOUBLE:
				return REAL;
			case DOUBLECOMPLEX:
			case DOUBLEDOUBLECOMPLEX:
				return COMPLEX;
			default:
				return UNKNOWN;
		}
	}

	/**
	 * Writes this format's code to a stream.
	 *
	 * @throws IOException if the code cannot be written.
	 */
	public void write(final DataOutputStream out)
			throws IOException
	{
		out.writeInt(this.code);
	}

	/** Returns the pixel data type that holds this format's pixels. */
	public PixelDataType getPixelDataType()
	{
		return this.pixelDataType;
	}

	/** Returns the description of this format. */
	@Override
	public String toString()
	{
		return this.description;
	}
}
