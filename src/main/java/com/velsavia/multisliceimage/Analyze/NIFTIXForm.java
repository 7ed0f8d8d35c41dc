/*
 * Converts qform_code and sform_code values between header shorts and enum constants, reading and
 * writing them through the Input and Output helpers from either a RandomAccessFile or a stream.
 * Every read and write takes the caller's ByteOrder, so the code follows the header's byte order
 * in both directions. A code outside the table reads as UNKNOWN and is written back as 0, so an
 * unrecognised value is not preserved.
 */
package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;
import com.velsavia.io.Output;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * The NIfTI-1 transform codes (qform_code and sform_code): the co-ordinate system that a
 * header's transform leads to.
 */
public enum NIFTIXForm
{
	/** Arbitrary co-ordinates: no transform. */
	UNKNOWN((short) 0, "unknown"),
	/** Scanner-based anatomical co-ordinates. */
	SCANNER_ANAT((short) 1, "scanner anatomical"),
	/** Co-ordinates aligned to another file's or to an anatomical truth. */
	ALIGNED_ANAT((short) 2, "aligned anatomical"),
	/** Talairach-Tournoux atlas co-ordinates. */
	TALAIRACH((short) 3, "Talairach"),
	/** MNI 152 atlas co-ordinates. */
	MNI_152((short) 4, "MNI 152");

	private final short code;
	private final String description;

	NIFTIXForm(final short code, final String description)
	{
		this.code = code;
		this.description = description;
	}

	/**
	 * Returns the transform code with the given value; unknown values give UNKNOWN.
	 */
	static NIFTIXForm getInstance(final short code)
	{
		// Linear scan: the first constant whose code equals the argument wins.
		for (NIFTIXForm form : values())
			if (form.code == code)
				return form;
		return UNKNOWN;
	}

	/** Reads a transform code from a file. */
	static NIFTIXForm getInstance(final RandomAccessFile raf, final ByteOrder order)
			throws IOException
	{
		return getInstance(Input.Short(raf, order));
	}

	/** Reads a transform code from a stream. */
	static NIFTIXForm getInstance(final InputStream in, final ByteOrder order)
			throws IOException
	{
		return getInstance(Input.Short(in, order));
	}

	/** Writes this transform code to a stream. */
	void write(final OutputStream out, final ByteOrder order)
			throws IOException
	{
		Output.Short(this.code, out, order);
	}

	/** Writes this transform code to a file. */
	void write(final RandomAccessFile raf, final ByteOrder order)
			throws IOException
	{
		Output.Short(this.code, raf, order);
	}

	@Override
	public String toString()
	{
		// Gives the readable description rather than the constant name, for example "aligned
		// anatomical" for ALIGNED_ANAT.
		return this.description;
	}
}
