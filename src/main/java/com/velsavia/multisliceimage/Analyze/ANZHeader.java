/*
 * Holds the fields that Analyze 7.5 and NIfTI-1 headers share, and converts them to and from the
 * first 252 bytes of a 348-byte header, leaving the remaining bytes to subclasses. A header is
 * built from a pixel format and dimension lengths, copied from another header, or parsed from a
 * file or stream. When parsing, the byte order is detected from the size field and kept for
 * writing back. toBytes lays the fields out in the same order that read takes them, so the two
 * must change together. A disk-based image keeps its header file open in raf, and close rewrites
 * the header there before closing it.
 */
package com.velsavia.multisliceimage.Analyze;

import com.velsavia.image.ParameterNotSetException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * The part of a header that Analyze 7.5 and NIfTI-1 share: the first 252 bytes of the 348-byte
 * header, from sizeof_hdr to aux_file. The fields at bytes 56 to 139, unused by Analyze 7.5, hold
 * the NIfTI-1 intent, scaling, slice timing and units. Subclasses read and write the rest.
 */
public abstract class ANZHeader implements Cloneable
{
	/** The header file extension. */
	public static final String EXTENSION = ".hdr";

	/** The header file extension, in upper case. */
	public static final String UPPERCASE_EXTENSION = EXTENSION.toUpperCase();

	/** The compressed header file extension. */
	public static final String COMPRESSED_EXTENSION = EXTENSION + ".gz";

	/** The compressed header file extension, in upper case. */
	public static final String COMPRESSED_UPPERCASE_EXTENSION = COMPRESSED_EXTENSION.toUpperCase();

	/** The line separator used in header descriptions. */
	static final String NEW_LINE = System.lineSeparator();

	/** The size of a whole header, as stored in its first field. */
	static final int HEADER_SIZE = 348;

	/** The number of bytes that this class reads and writes. */
	static final int COMMON_SIZE = 252;

	/**
	 * Lengths of the fixed text fields db_name, descrip and aux_file; toBytes(String, int) cuts
	 * each text one byte short so that a zero always ends it.
	 */
	private static final int DB_NAME_LEN = 18;
	private static final int DESCRIPTION_LEN = 80;
	private static final int AUX_FILE_LEN = 24;

	/** The byte order of the header and the pixel data. */
	ByteOrder byteOrder = ByteOrder.nativeOrder();

	/** The pixel format. */
	ANZPixFormat dataType;

	/** The number of dimensions (element 0) and the length of each dimension (elements 1 to 7). */
	short[] dim = new short[8];

	/** The qfac (element 0) and the pixel size of each dimension (elements 1 to 7). */
	float[] pixdim = new float[8];

	/** The byte offset of the pixel data, or null if it is yet to be worked out. */
	Float voxOffset = null;

	/** The NIfTI intent parameters. */
	float intentP1;
	float intentP2;
	float intentP3;

	/** The NIfTI intent. */
	NIFTIIntent intent = NIFTIIntent.NONE;

	/** The NIfTI pixel value scaling: a slope of 0 means no scaling. */
	float scaleSlope;
	float scaleIntercept;

	/** The NIfTI slice timing fields. */
	short sliceStart;
	short sliceEnd;
	SliceOrder sliceOrder = SliceOrder.UNSET;
	float sliceDuration;
	float tOffset;

	/** The NIfTI units of length and time. */
	XYZUnits xyzUnits = XYZUnits.MM;
	TUnits tUnits = TUnits.SEC;

	/** The display range. */
	float calMax;
	float calMin;

	/** The minimum and maximum pixel values. */
	int glMax;
	int glMin;

	/** The open header file of a disk-based image, or null. */
	RandomAccessFile raf = null;

	private boolean compressed;
	/**
	 * Kept so that a header read from a file is written back with the same bytes; a new header
	 * gets 16384 for extents and 'r' for regular.
	 */
	private int extents = 16384;
	private short sessionError;
	private byte regular = 'r';
	private byte dimInfo;
	private byte[] dbName = new byte[DB_NAME_LEN];
	/**
	 * Held as text and converted to an 80-byte zero-terminated field only when written.
	 */
	private String description = "";
	private byte[] auxFile = new byte[AUX_FILE_LEN];

	/**
	 * Constructs a header for an image of the given pixel format and dimensions.
	 *
	 * @param format     the pixel format.
	 * @param compressed whether the image is written gzip-compressed.
	 * @param dims       the dimension lengths: columns, rows, slices, frames and so on.
	 */
	ANZHeader(final ANZPixFormat format, final boolean compressed, final Short... dims)
	{
		// A header holds at least one and at most seven dimensions, in dim[1] to dim[7].
		if (dims.length < 1 || dims.length > 7)
			throw new IllegalArgumentException("illegal number of dimensions: " + dims.length);
		this.dataType = format;
		this.compressed = compressed;
		this.dim[0] = (short) dims.length;
		for (int i = 1; i < 8; i++)
			this.dim[i] = (i <= dims.length) ? dims[i - 1] : 1;
		// pixdim[0] is qfac; the pixel sizes stay 0, which getPixdim reports as not set until a
		// setter is called.
		this.pixdim[0] = 1.0f;
	}

	/**
	 * Constructs a copy of a header, to be written compressed or not.
	 */
	ANZHeader(final ANZHeader header, final boolean compressed)
	{
		// copyFrom also copies the source's compressed flag, so the given flag can only be applied
		// after the copy.
		this.copyFrom(header);
		this.compressed = compressed;
	}

	/**
	 * Reads the header from the start of a file.
	 *
	 * @throws ANZException if the header cannot be read or is not an Analyze header.
	 */
	ANZHeader(final RandomAccessFile raf)
			throws ANZException
	{
		// Reads 252 bytes from the file pointer, so the file must be at its start; the pointer is
		// left at byte 252 for the subclass to read the rest, and compressed stays false.
		byte[] bytes = new byte[COMMON_SIZE];
		try
		{
			raf.readFully(bytes);
		}
		catch (IOException e)
		{
			throw new ANZException("I/O error reading Analyze header: " + e.getMessage(), e);
		}
		this.read(bytes);
	}

	/**
	 * Reads the header from a stream.
	 *
	 * @param in      the stream, at the start of the header.
	 * @param gzipped whether the stream was gzip-compressed.
	 * @throws ANZException if the header cannot be read or is not an Analyze header.
	 */
	ANZHeader(final InputStream in, final boolean gzipped)
			throws ANZException
	{
		byte[] bytes = new byte[COMMON_SIZE];
		try
		{
			// readFully keeps reading until all 252 bytes arrive, since a gzip stream may return
			// fewer per read; a stream that ends early gives an EOFException, reported as
			// ANZException, and the stream is left open at byte 252.
			new DataInputStream(in).readFully(bytes);
		}
		catch (IOException e)
		{
			throw new ANZException("I/O error reading Analyze header: " + e.getMessage(), e);
		}
		// This is the only place compressed is set while reading, because read() never touches it.
		this.compressed = gzipped;
		this.read(bytes);
	}

	/**
	 * Sets the fields from the first 252 bytes of a header, finding the byte order from the
	 * header size field.
	 */
	private void read(final byte[] bytes)
			throws ANZException
	{
		// The size field must be 348 in one byte order or the other: bytes 00 00 01 5C read
		// big-endian give 348, while a little-endian file stores 5C 01 00 00, which reads
		// big-endian as a large number, so the buffer is switched and tried again.
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
		if (b.getInt(0) != HEADER_SIZE)
		{
			b.order(ByteOrder.LITTLE_ENDIAN);
			if (b.getInt(0) != HEADER_SIZE)
				throw new ANZException("not an Analyze header: header size is " + b.getInt(0));
		}
		// The detected order is kept so that a rewritten header keeps the byte order it was read
		// with.
		this.byteOrder = b.order();
		// Skips the 4-byte size and the 10-byte data_type field, which is rebuilt from dataType on
		// writing, so db_name starts at byte 14.
		b.position(4 + 10);
		b.get(this.dbName);
		this.extents = b.getInt();
		this.sessionError = b.getShort();
		this.regular = b.get();
		this.dimInfo = b.get();
		for (int i = 0; i < 8; i++)
			this.dim[i] = b.getShort();
		// The getters index dim with every value up to dim[0], so a count above 7 would run past
		// the 8-element array.
		if (this.dim[0] < 1 || this.dim[0] > 7)
			throw new ANZException("illegal number of dimensions in Analyze header: " + this.dim[0]);
		this.intentP1 = b.getFloat();
		this.intentP2 = b.getFloat();
		this.intentP3 = b.getFloat();
		this.intent = NIFTIIntent.getInstance(b.getShort());
		this.dataType = ANZPixFormat.getInstance(b.getShort());
		b.getShort(); // bitpix follows from the data type
		this.sliceStart = b.getShort();
		for (int i = 0; i < 8; i++)
			this.pixdim[i] = b.getFloat();
		// The value from the file is always stored, even 0, so voxOffset is never null after
		// reading.
		this.voxOffset = b.getFloat();
		this.scaleSlope = b.getFloat();
		this.scaleIntercept = b.getFloat();
		this.sliceEnd = b.getShort();
		this.sliceOrder = SliceOrder.getInstance(b.get());
		// One byte holds both units; each getInstance takes its own part of it, and toBytes ORs
		// the two codes back together.
		byte units = b.get();
		this.xyzUnits = XYZUnits.getInstance(units);
		this.tUnits = TUnits.getInstance(units);
		this.calMax = b.getFloat();
		this.calMin = b.getFloat();
		this.sliceDuration = b.getFloat();
		this.tOffset = b.getFloat();
		this.glMax = b.getInt();
		this.glMin = b.getInt();
		byte[] descrip = new byte[DESCRIPTION_LEN];
		b.get(descrip);
		// Text stops at the first zero and is trimmed; bytes after the zero are not kept and are
		// written back as zeros.
		this.description = toText(descrip);
		b.get(this.auxFile);
	}

	/**
	 * Returns the first 252 bytes of this header, in its byte order.
	 */
	private byte[] toBytes()
	{
		// Fields are put in exactly the order read takes them, so the buffer ends full at 252
		// bytes; a field added to one method must go in the other at the same place.
		ByteBuffer b = ByteBuffer.allocate(COMMON_SIZE).order(this.byteOrder);
		b.putInt(HEADER_SIZE);
		// Must be exactly the 10 bytes that read skips, or every later field shifts.
		b.put(this.dataType.getDataTypeByteArray());
		b.put(this.dbName);
		b.putInt(this.extents);
		b.putShort(this.sessionError);
		b.put(this.regular);
		b.put(this.dimInfo);
		for (int i = 0; i < 8; i++)
			b.putShort(this.dim[i]);
		b.putFloat(this.intentP1);
		b.putFloat(this.intentP2);
		b.putFloat(this.intentP3);
		b.putShort(this.intent.getCode());
		// The data type code is written through the pixel format's own write method into a 2-byte
		// buffer in the header's byte order; writing more than two bytes overflows the buffer.
		// ByteBufferOutput never throws IOException, so one here is treated as an internal error.
		ByteBuffer code = ByteBuffer.allocate(2).order(this.byteOrder);
		try
		{
			this.dataType.write(new ByteBufferOutput(code), this.byteOrder);
		}
		catch (IOException e)
		{
			throw new InternalError(e.getMessage());
		}
		b.put(code.array());
		// bitpix is derived from the data type and never stored, which is why read skips it.
		b.putShort((short) this.dataType.getPixelDataType().getBitsPerPixel());
		b.putShort(this.sliceStart);
		for (int i = 0; i < 8; i++)
			b.putFloat(this.pixdim[i]);
		// A null offset is written as 0.
		b.putFloat(this.getVoxOffset());
		b.putFloat(this.scaleSlope);
		b.putFloat(this.scaleIntercept);
		b.putShort(this.sliceEnd);
		b.put(this.sliceOrder.getCode());
		// Both codes share this byte, so their bits must not overlap.
		b.put((byte) (this.xyzUnits.getCode() | this.tUnits.getCode()));
		b.putFloat(this.calMax);
		b.putFloat(this.calMin);
		b.putFloat(this.sliceDuration);
		b.putFloat(this.tOffset);
		b.putInt(this.glMax);
		b.putInt(this.glMin);
		// Descriptions longer than 79 characters are cut here, so the field always keeps a
		// terminating zero.
		b.put(toBytes(this.description, DESCRIPTION_LEN));
		b.put(this.auxFile);
		return b.array();
	}

	/** An output stream that fills a byte buffer. */
	private static final class ByteBufferOutput extends OutputStream
	{
		private final ByteBuffer buffer;

		ByteBufferOutput(final ByteBuffer buffer)
		{
			this.buffer = buffer;
		}

		@Override
		public void write(final int b)
		{
			this.buffer.put((byte) b);
		}
	}

	/** Returns the text of a zero-terminated byte field. */
	static String toText(final byte[] bytes)
	{
		// Counts bytes up to the first zero, or to the end when there is none; for example the
		// bytes of "abc", a zero and "xyz" give "abc".
		int length = 0;
		while (length < bytes.length && bytes[length] != 0)
			length++;
		return new String(bytes, 0, length, StandardCharsets.US_ASCII).trim();
	}

	/** Returns text as a zero-padded byte field, cut to leave room for a terminating zero. */
	static byte[] toBytes(final String text, final int length)
	{
		// The array starts zeroed, so the padding needs no extra step; for example "patient" with
		// length 10 gives 7 text bytes and 3 zeros, and a 12-character text keeps only 9.
		// Characters outside ASCII become '?'.
		byte[] bytes = new byte[length];
		byte[] textBytes = text.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(textBytes, 0, bytes, 0, Math.min(textBytes.length, length - 1));
		return bytes;
	}

	/** Copies every field of another header into this one, except the open file. */
	private void copyFrom(final ANZHeader h)
	{
		// The arrays are cloned so that the two headers never share dim, pixdim, dbName or
		// auxFile; the other fields are values or shared references.
		this.byteOrder = h.byteOrder;
		this.dataType = h.dataType;
		this.dim = h.dim.clone();
		this.pixdim = h.pixdim.clone();
		this.voxOffset = h.voxOffset;
		this.intentP1 = h.intentP1;
		this.intentP2 = h.intentP2;
		this.intentP3 = h.intentP3;
		this.intent = h.intent;
		this.scaleSlope = h.scaleSlope;
		this.scaleIntercept = h.scaleIntercept;
		this.sliceStart = h.sliceStart;
		this.sliceEnd = h.sliceEnd;
		this.sliceOrder = h.sliceOrder;
		this.sliceDuration = h.sliceDuration;
		this.tOffset = h.tOffset;
		this.xyzUnits = h.xyzUnits;
		this.tUnits = h.tUnits;
		this.calMax = h.calMax;
		this.calMin = h.calMin;
		this.glMax = h.glMax;
		this.glMin = h.glMin;
		this.compressed = h.compressed;
		this.extents = h.extents;
		this.sessionError = h.sessionError;
		this.regular = h.regular;
		this.dimInfo = h.dimInfo;
		this.dbName = h.dbName.clone();
		this.description = h.description;
		this.auxFile = h.auxFile.clone();
	}

	/**
	 * Writes the header to a file named from an image name, with the extension .hdr, or .hdr.gz
	 * for a compressed header.
	 *
	 * @param name the image name, with or without an extension.
	 * @return the name of the header file.
	 * @throws IOException if the header cannot be written.
	 */
	String write(final String name)
			throws IOException
	{
		String fileName = ANZImage.stripExtension(name) + (this.compressed ? COMPRESSED_EXTENSION : EXTENSION);
		// try-with-resources closes the GZIPOutputStream, which finishes the gzip trailer and
		// closes the file, even when write throws.
		try (OutputStream out = this.compressed ? new GZIPOutputStream(new FileOutputStream(new File(fileName)))
				: new FileOutputStream(new File(fileName)))
		{
			this.write(out);
		}
		return fileName;
	}

	/** Writes the header to a stream. */
	void write(final OutputStream out)
			throws IOException
	{
		// Subclasses extend this to append their part after the 252 shared bytes.
		out.write(this.toBytes());
	}

	/** Writes the header to a file, at its file pointer. */
	void write(final RandomAccessFile file)
			throws IOException
	{
		file.write(this.toBytes());
	}

	/**
	 * Closes the header of a disk-based image, rewriting the header file first.
	 */
	void close()
	{
		if (this.raf != null)
		{
			try
			{
				// Rewriting from byte 0 stores any change made since the file was opened;
				// setLength then cuts off whatever lay past the end of the new header.
				this.raf.seek(0);
				this.write(this.raf);
				this.raf.setLength(this.raf.getFilePointer());
				this.raf.close();
			}
			catch (IOException e)
			{
				// Errors are only reported, and only when debugging is on; raf is cleared anyway,
				// so a second close does nothing.
				if (ANZDebug.isOn())
					System.err.println("ANZDebug: while closing header file: " + e.getMessage());
			}
			this.raf = null;
		}
	}

	/** Returns whether the image is written gzip-compressed. */
	boolean isCompressed()
	{
		return this.compressed;
	}

	/** Returns the number of pixels: the product of the dimension lengths. */
	int getNPixels()
	{
		// Multiplies dim[1] up to dim[dim[0]]; for dim {4, 64, 64, 20, 3} this gives 245760
		// pixels.
		int n = 1;
		for (int i = 1; i <= this.dim[0]; i++)
			n *= this.dim[i];
		return n;
	}

	int getNCols()
	{
		return this.dim[1];
	}

	int getNRows()
	{
		// dim[2] and dim[3] count only when dim[0] reaches them, because read does not reset the
		// dimensions past the declared count and they may hold any value from the file.
		return this.dim[0] > 1 ? this.dim[2] : 1;
	}

	int getNSlices()
	{
		return this.dim[0] > 2 ? this.dim[3] : 1;
	}

	/** Returns the number of frames: the product of the lengths of the fourth and higher dimensions. */
	int getNFrames()
	{
		// The loop is empty for three or fewer dimensions, giving 1; for dim {5, 64, 64, 20, 10,
		// 3} it gives 30 frames.
		int n = 1;
		for (int i = 4; i <= this.dim[0]; i++)
			n *= this.dim[i];
		return n;
	}

	int getTotalNSlices()
	{
		// Example: 20 slices and 30 frames give 600 slices in all.
		return this.getNSlices() * this.getNFrames();
	}

	/** Returns the byte offset of the pixel data in the pixel data file. */
	int getVoxOffset()
	{
		// The stored float is truncated; for example 352.0 gives 352.
		return this.voxOffset == null ? 0 : (int) this.voxOffset.floatValue();
	}

	private float getPixdim(final int index, final String name)
			throws ParameterNotSetException
	{
		// Only exactly 0 counts as unset; a negative size is returned as it is, and subclasses
		// decide what the sign means.
		if (this.pixdim[index] == 0.0f)
			throw new ParameterNotSetException(name + " is not set in the Analyze header");
		return this.pixdim[index];
	}

	/** Returns the pixel width as stored in the header. */
	float getPixelXSize()
			throws ParameterNotSetException
	{
		return this.getPixdim(1, "pixel width");
	}

	float getPixelYSize()
			throws ParameterNotSetException
	{
		return this.getPixdim(2, "pixel height");
	}

	float getPixelZSize()
			throws ParameterNotSetException
	{
		return this.getPixdim(3, "pixel depth");
	}

	float getTimeBetweenFrames()
			throws ParameterNotSetException
	{
		return this.getPixdim(4, "time between frames");
	}

	/**
	 * Setting 0 makes the matching getter throw again.
	 */
	void setPixelXSize(final float size)
	{
		this.pixdim[1] = size;
	}

	void setPixelYSize(final float size)
	{
		this.pixdim[2] = size;
	}

	void setPixelZSize(final float size)
	{
		this.pixdim[3] = size;
	}

	void setTimeBetweenFrames(final float time)
	{
		this.pixdim[4] = time;
	}

	/** Returns the orientation of the rows, columns and slices, on the DICOM basis. */
	abstract Vector3f[] getImageOrientationPatient();

	/** Returns the position of the first pixel, on the DICOM basis. */
	abstract Point3f getImagePositionPatient();

	/**
	 * Sets the orientation and position of the image.
	 *
	 * @param override whether no adjustment is to be made to the given values.
	 */
	public abstract void setImageOrientationPositionPatient(Vector3f[] orientation, Point3f position, boolean override);

	String getDescription()
	{
		return this.description;
	}

	void setDescription(final String description)
	{
		// null is stored as an empty string, so toBytes and toString never see null.
		this.description = description == null ? "" : description;
	}

	void setDBName(final String name)
	{
		// null becomes an empty name, and the name is cut to 17 bytes followed by a zero.
		this.dbName = toBytes(name == null ? "" : name, DB_NAME_LEN);
	}

	void setMinMax(final int min, final int max)
	{
		this.glMin = min;
		this.glMax = max;
	}

	/** Returns the header as it is held in the file, as text. */
	String getNativeHeader()
	{
		return this.toString();
	}

	@Override
	public String toString()
	{
		return this.toString(false);
	}

	/**
	 * Returns the header as text, one field a line.
	 *
	 * @param html if true, lines end with an HTML line break.
	 */
	public String toString(final boolean html)
	{
		// Each line ends with the platform separator, preceded by <br> for HTML; only the first
		// dim[0] lengths and sizes are listed.
		String s = (html ? "<br>" : "") + NEW_LINE;
		StringBuilder sb = new StringBuilder();
		sb.append("Description: \"" + this.description + "\"" + s);
		sb.append("Database name: \"" + toText(this.dbName) + "\"" + s);
		sb.append("Dimensions:");
		for (int i = 1; i <= this.dim[0]; i++)
			sb.append(" " + this.dim[i]);
		sb.append(s);
		sb.append("Pixel sizes:");
		for (int i = 1; i <= this.dim[0]; i++)
			sb.append(" " + this.pixdim[i]);
		sb.append(s);
		sb.append("Data type is " + this.dataType + "; byte order is " + this.byteOrder + s);
		sb.append("Pixel data offset=" + this.getVoxOffset() + s);
		sb.append("glMin=" + this.glMin + "; glMax=" + this.glMax + s);
		return sb.toString();
	}

	/**
	 * Returns a copy of this header, with its own arrays and no open file.
	 */
	@Override
	public ANZHeader clone()
	{
		try
		{
			// super.clone copies the fields shallowly; copyFrom then gives the copy its own
			// arrays, and raf is cleared so that only the original writes and closes the open
			// file.
			ANZHeader copy = (ANZHeader) super.clone();
			copy.copyFrom(this);
			copy.raf = null;
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.getMessage());
		}
	}
}
