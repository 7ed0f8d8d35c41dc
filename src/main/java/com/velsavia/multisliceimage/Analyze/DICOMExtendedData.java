package com.velsavia.multisliceimage.Analyze;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomException;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.Vendor;
import com.velsavia.io.Input;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * An Analyze 7.5 DICOM extended data object.
 */
public class DICOMExtendedData extends ExtendedData
{
	/**
	 * The code that identifies this as DICOM.
	 */
	public static final int CODE = 2;

	/**
	 * A human readable description of this object as text.
	 */
	private static final String DICOM_DESCR = "DICOM";

	/**
	 * The DICOM object.
	 */
	DCMObject data;

	/**
	 * Construct a DICOM extension from an array of bytes.
	 *
	 * @param size  the size of the DICOM extension.
	 * @param bytes the byte array containing the DICOM extension, not including the header section common to all extensions.
	 * @throws IOException if there is a problem parsing the DICOM extension.
	 */
	private DICOMExtendedData(int size,
							  byte[] bytes)
		throws IOException
	{
		// The recorded size includes the 8-byte block header, as passed in.
		super(size, CODE);

		/* the transfer syntax of the DICOM data is not known, so try each in turn */
		try (ByteArrayInputStream baos = new ByteArrayInputStream(bytes))
		{
			// Transfer syntaxes are tried in order and the first that parses wins. Each attempt
			// gets a fresh stream over the same bytes, because a failed parse may have consumed
			// part of the previous one. If every attempt throws DicomException, data stays null
			// and no exception escapes. An IOException still propagates.
			this.data = new DCMObject(baos, Uid.TRANSFER_SYNTAX_1, Vendor.DICOM, null, bytes.length, false);
		}
		catch (DicomException e1)
		{
			try (ByteArrayInputStream baos = new ByteArrayInputStream(bytes))
			{
				this.data = new DCMObject(baos, Uid.TRANSFER_SYNTAX_2, Vendor.DICOM, null, bytes.length, false);
			}
			catch (DicomException e2)
			{
				try (ByteArrayInputStream baos = new ByteArrayInputStream(bytes))
				{
					this.data = new DCMObject(baos, Uid.TRANSFER_SYNTAX_3, Vendor.DICOM, null, bytes.length, false);
				}
				catch (DicomException e3)
				{
					try (ByteArrayInputStream baos = new ByteArrayInputStream(bytes))
					{
						this.data = new DCMObject(baos, Uid.TRANSFER_SYNTAX_3, Vendor.DICOM, null, bytes.length, false);
					}
					catch (DicomException e4)
					{
						// do nothing - leave data as null
					}
				}
			}
		}
	} // DICOMExtension constructor

	/**
	 * Construct a DICOM extension from a RandomAccessFile.
	 *
	 * @param f    the file to read from.
	 * @param size the size of the DICOM extension within the file, including the 8-byte block header.
	 * @throws IOException if there is an I/O problem.
	 */
	DICOMExtendedData(RandomAccessFile f,
					  int size)
		throws IOException
	{
		// readBytes runs before the object is built, so a bad size throws before any parsing is
		// attempted.
		this(size, readBytes(f, size));
	} // DICOMExtension constructor

	/**
	 * Reads the DICOM extension bytes that follow the 8-byte block header from a RandomAccessFile.
	 *
	 * @param f    the file to read from.
	 * @param size the size of the DICOM extension within the file, including the 8-byte block header.
	 * @return the DICOM extension bytes.
	 * @throws IOException if the size is invalid or there is an I/O problem.
	 */
	private static byte[] readBytes(RandomAccessFile f,
									int size)
		throws IOException
	{
		// This rejects sizes below 8 and sizes larger than the bytes remaining after the file
		// pointer. For example, size 40 with 20 bytes left asks for 32 bytes and is rejected. The
		// long arithmetic avoids int overflow.
		if (size < 8 || (long) size - 8L > f.length() - f.getFilePointer())
			throw new IOException("invalid DICOM extended data size: " + size);
		// Reads size - 8 bytes from the current file pointer.
		return Input.ByteArray(f, size - 8);
	} // readBytes

	/**
	 * Reads the DICOM extension bytes that follow the 8-byte block header from an InputStream.
	 *
	 * @param inStream the stream to read from.
	 * @param size     the size of the DICOM extension within the stream, including the 8-byte block header.
	 * @return the DICOM extension bytes.
	 * @throws IOException if the size is invalid or there is an I/O problem.
	 */
	private static byte[] readBytes(InputStream inStream,
									int size)
		throws IOException
	{
		// A stream's length is unknown, so only the lower bound is checked. Truncation shows up as
		// EOF below.
		if (size < 8)
			throw new IOException("invalid DICOM extended data size: " + size);
		int nRemaining = size - 8;
		// The initial capacity is capped at 8192, so a large declared size does not allocate up
		// front.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(nRemaining, 8192));
		byte[] buf = new byte[8192];
		while (nRemaining > 0)
		{
			// Short reads are allowed. The loop keeps reading until all size - 8 bytes arrive or
			// the stream ends.
			int n = inStream.read(buf, 0, Math.min(buf.length, nRemaining));
			if (n < 0)
				throw new EOFException("end of stream while reading DICOM extended data");
			out.write(buf, 0, n);
			nRemaining -= n;
		}
		return out.toByteArray();
	} // readBytes

	/**
	 * Construct a DICOM extension from an InputStream.
	 *
	 * @param inStream the stream to read from.
	 * @param size     the size of the DICOM extension within the stream, including the 8-byte block header.
	 * @throws IOException if there is an I/O problem.
	 */
	DICOMExtendedData(InputStream inStream,
					  int size)
		throws IOException
	{
		this(size, readBytes(inStream, size));
	} // DICOMExtension constructor

	/**
	 * Write the DICOM extension out to a RandomAccessFile.
	 *
	 * @param f         the RandomAccessFile to write it to.
	 * @param byteOrder the byte order to write in.
	 * @throws IOException if there is an I/O error.
	 */
	@Override
	void write(RandomAccessFile f, ByteOrder byteOrder)
		throws IOException
	{
		if (this.data == null)
			throw new IOException("DICOM extended data could not be parsed");

		// write the block header
		super.write(f, byteOrder, false);

		// The DICOM object is serialised to memory first, then written in one call after the block
		// header. The byteOrder argument does not affect this body.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
		{
			this.data.write(baos);
			f.write(baos.toByteArray());
		} // nested try block
	} // write

	/**
	 * Write the DICOM extension out to an OutputStream.
	 *
	 * @param outStream the OutputStream to write it to.
	 * @param byteOrder the byte order to write in.
	 * @throws IOException if there is an I/O error.
	 */
	@Override
	void write(OutputStream outStream, ByteOrder byteOrder)
		throws IOException
	{
		if (this.data == null)
			throw new IOException("DICOM extended data could not be parsed");

		// write the block header
		super.write(outStream, byteOrder, false);

		// The DICOM body is buffered in memory, then written in one call after the block header.
		// The byteOrder argument does not affect this body.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
		{
			this.data.write(baos);
			outStream.write(baos.toByteArray());
		} // nested try block
	} // write

	/**
	 * Clone this DICOMExtendedData object.
	 *
	 * @return a clone of this DICOMExtendedData object.
	 * @see Object#clone()
	 */
	@Override
	public DICOMExtendedData clone()
	{
		DICOMExtendedData newExt = (DICOMExtendedData) super.clone();
		// The DICOM object is cloned rather than shared, so the copy gets its own instance. A null
		// data field stays null.
		if (data != null)
			newExt.data = data.clone();

		return (newExt);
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
	 * @param htmlOutput true if HTML output is required, false otherwise.
	 * @return a String representation of this object.
	 */
	@Override
	String toString(final boolean htmlOutput)
	{
		String separator = "";
		if (htmlOutput)
			separator = "<br>";
		// In HTML mode the separator is "<br>" followed by the platform line separator. Otherwise
		// it is just the line separator.
		separator += System.getProperty("line.separator");

		StringBuilder s = new StringBuilder();

		s.append(DICOM_DESCR + " " + super.toString() + separator);

		if (htmlOutput)
			s.append("<pre>");
		// When no transfer syntax parsed, only the description line is produced.
		if (this.data != null)
			s.append(this.data.toString());
		if (htmlOutput)
			s.append("</pre>");

		return (s.toString());
	} // toString

} // class DICOMExtendedData
