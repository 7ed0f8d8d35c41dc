package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * ANZ header extension code of 4, representing the AFNI data extension.
 *
 */
public class AFNIExtendedData extends ExtendedData
{
	/**
	 * The code which AFNI extended data must begin with.
	 */
	public static final int CODE = 4;

	/**
	 * The AFNI description.
	 */
	private static final String AFNI_DESCR = "AFNI";

	/**
	 * The data itself, as an array of bytes.
	 */
	byte[] data;


	/**
	 * Constructor.
	 *
	 * @param esize size of extended data, as recorded in the Analyze header.
	 * @param data  the additional data.
	 */
	private AFNIExtendedData(int esize,
							 byte[] data)
	{
		// The extension code is always CODE, whatever the caller supplies; only the size comes
		// from the header.
		super(esize, CODE);
		this.data = data;
	}

	/**
	 * Read from RandomAccessFile constructor.
	 * Creates an AFNI extended data instance from a header which is read from an RandomAccessFile.
	 *
	 * @param raf   the RandomAccessFile to read the data from.
	 * @param esize size of the extension; the 8 bytes of the extension header are not read here.
	 * @throws IOException if data cannot be read.
	 */
	AFNIExtendedData(RandomAccessFile raf,
					 int esize)
		throws IOException
	{
		// esize counts the 8-byte extension header, which the caller has already consumed, so only
		// esize - 8 payload bytes remain; e.g. esize 24 gives 16 data bytes.
		this(esize, Input.ByteArray(raf, esize - 8));
	}


	/**
	 * Read from InputStream constructor.
	 * Creates an AFNI extended data instance from a header which is read from an InputStream.
	 *
	 * @param is    the InputStream to read the data from.
	 * @param esize size of the extension; the 8 bytes of the extension header are not read here.
	 * @throws IOException if data cannot be read.
	 */
	AFNIExtendedData(InputStream is,
					 int esize)
		throws IOException
	{
		// Same payload arithmetic as the RandomAccessFile form: esize includes the 8 header bytes
		// already read.
		this(esize, Input.ByteArray(is, esize - 8));
	}


	/**
	 * Writes the AFNI extended header data to a RandomAccessFile.
	 *
	 * @param raf The RandomAccessFile to be written to.
	 * @param bo  The ByteOrder to use for the write.
	 * @throws IOException if the data cannot be written.
	 */
	@Override
	void write(RandomAccessFile raf,
			   ByteOrder bo)
		throws IOException
	{
		// The extension header must precede the payload, because readers take the size and code
		// first and then read esize - 8 bytes of data.
		super.write(raf, bo, false);    // write the super class stuff
		raf.write(this.data);                   // write the data
	}


	/**
	 * Write data to an OutputStream.
	 *
	 * @param os the OutputStream to write to.
	 * @param bo the ByteOrder to write with.
	 * @throws IOException if there is a problem during the write.
	 */
	@Override
	void write(OutputStream os,
			   ByteOrder bo)
		throws IOException
	{
		super.write(os, bo, false);    // write the super class stuff
		os.write(this.data);                   // write the data
	}


	/**
	 * Return a copy of this AFNI extended data.
	 * A deep copy is made, so that the new object is independent of this one.
	 *
	 * @return a copy of this AFNI extended data.
	 */
	@Override
	public AFNIExtendedData clone()
	{
		AFNIExtendedData newData = (AFNIExtendedData)super.clone();
		// The array is cloned so the copy and the original never share payload bytes.
		newData.data = this.data.clone();
		return newData;
	}

	/**
	 * Return a string representation of this AFNI extended data.
	 *
	 * @return a string representation of this AFNI extended data.
	 */
	@Override
	public String toString()
	{
		return this.toString(false);
	}


	/**
	 * Converts the AFNI extended data header to a (possibly HTML) string.
	 *
	 * @param html if true, HTML markup will be inserted into the string, suitable for displaying in a browser.
	 * @return a string representation of this AFNI extended data.
	 */
	@Override
	String toString(boolean html)
	{
		String brTag = "";
		if (html)
			brTag = "<br>";

		String lineEnd = brTag + System.getProperty("line.separator");

		StringBuilder sb = new StringBuilder();

		// Only the description and the superclass summary are shown; the payload bytes are never
		// included.
		sb.append(AFNI_DESCR + " " + super.toString() + lineEnd);
		return sb.toString();
	}
}
