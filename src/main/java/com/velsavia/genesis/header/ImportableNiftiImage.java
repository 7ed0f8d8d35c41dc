/*
 * Imports a single 16-bit Genesis slice. The constructor checks the magic number, reads the pixel
 * data header and the MR image header it points to, and copies size, timing, identity and corner
 * geometry into the ImportableFileImage fields. Pixel data are read by reopening the file at the
 * stored pixel offset, either at once or later through readPixels. For that reason pixelOffset,
 * nCols and nRows must be set before readPixels runs.
 */
package com.velsavia.genesis.header;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.importer.ImportableFileImage;
import com.velsavia.util.InfoList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * The importer's reader of GE Genesis image files (the name is the one ImageImporter lists).
 * A Genesis file starts with the "IMGF" pixel data header, which gives the pixel data offset,
 * matrix, bit depth and compression and points to the MR image header; 16-bit rectangular
 * (uncompressed) pixel data are read.
 */
public class ImportableNiftiImage extends ImportableFileImage
{
	/** The magic number at the start of a Genesis file: "IMGF". */
	private static final int MAGIC = 0x494d4746;

	/** The byte offsets of pixel data header fields. */
	private static final int PIXEL_OFFSET_POSITION = 4;
	private static final int WIDTH_POSITION = 8;
	private static final int IMAGE_HEADER_POINTER_POSITION = 148;

	/** The compression code of rectangular, uncompressed pixel data. */
	private static final int RECTANGULAR = 1;

	/** The offset of the pixel data. */
	private final int pixelOffset;

	/** The MR image header. */
	private final ImageHeader header;

	/**
	 * Reads the headers of a Genesis file.
	 *
	 * @param file       the file.
	 * @param readPixels whether to read the pixel data now.
	 * @throws InvalidImageException if the file is not a Genesis image that can be read.
	 * @throws IOException           if the file cannot be read.
	 */
	public ImportableNiftiImage(final File file, final Boolean readPixels)
			throws InvalidImageException, IOException
	{
		super(file);
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			// The file must extend past the header pointer and length read below. readInt is
			// big-endian, as are all the header reads.
			if (raf.length() < IMAGE_HEADER_POINTER_POSITION + 8 || raf.readInt() != MAGIC)
				throw new InvalidImageException(file + " is not a Genesis image");
			raf.seek(PIXEL_OFFSET_POSITION);
			this.pixelOffset = raf.readInt();
			raf.seek(WIDTH_POSITION);
			// Width, height, bit depth and compression are four consecutive ints starting here.
			int width = raf.readInt();
			int height = raf.readInt();
			int depth = raf.readInt();
			int compression = raf.readInt();
			// Any other bit depth or compression is rejected rather than misread.
			if (depth != 16 || compression != RECTANGULAR)
				throw new InvalidImageException("Genesis image " + file + " has " + depth + "-bit pixels of compression type " +
												compression + ": only 16-bit rectangular pixel data can be read");
			raf.seek(IMAGE_HEADER_POINTER_POSITION);
			int imageHeaderPosition = raf.readInt();
			int imageHeaderLength = raf.readInt();
			this.header = new ImageHeader(raf, imageHeaderPosition,
										  imageHeaderLength >= ImageHeader.HEADER_SIZE + 1022);
			ImageHeader header = this.header;
			this.nCols = width;
			this.nRows = height;
			this.pixelDataType = PixelDataType.SHORT;
			this.pixelXSize = header.pixelSizeX;
			this.pixelYSize = header.pixelSizeY;
			// The distance between slices is the slice thickness plus the gap between slices.
			this.pixelZSize = header.sliceThickness + header.scanSpacing;
			this.sliceThickness = header.sliceThickness;
			this.studyID = Integer.toString(header.studyNumber);
			this.seriesNumber = header.seriesNumber;
			this.imageNumber = header.imageNumber;
			this.scanDate = header.actualDateTime;
			// The header's timing values are divided by 1000 for the image fields.
			this.scanTR = header.repetitionTime / 1000.0f;
			this.scanTE = header.echoTime / 1000.0f;
			this.scanTI = header.inversionTime / 1000.0f;
			this.flipAngle = (float) header.flipAngle;
			this.seriesDescription = header.pulseSequenceName;
			this.setGeometry(header);
		}
		// Runs after the header file has been closed; readPixels opens the file itself.
		if (readPixels)
			this.readPixels();
	}

	/**
	 * Sets the orientation and position from the corners of the image, which the header gives in
	 * right, anterior and superior co-ordinates.
	 */
	private void setGeometry(final ImageHeader h)
	{
		// The R and A co-ordinates are negated and S is kept, so all three corners are in a frame
		// whose first two axes point the opposite way from the header's.
		Point3f topLeft = new Point3f(-h.topLeftRLocation, -h.topLeftALocation, h.topLeftSLocation);
		Point3f topRight = new Point3f(-h.topRightRLocation, -h.topRightALocation, h.topRightSLocation);
		Point3f bottomRight = new Point3f(-h.bottomRightRLocation, -h.bottomRightALocation, h.bottomRightSLocation);
		Vector3f row = new Vector3f();
		row.sub(topRight, topLeft);
		Vector3f column = new Vector3f();
		// The row direction runs from top left to top right, and the column direction from top
		// right to bottom right.
		column.sub(bottomRight, topRight);
		// If either edge has zero length, orientation and position are left as they were.
		if (row.length() == 0.0f || column.length() == 0.0f)
			return; // no geometry in the header
		row.normalize();
		column.normalize();
		Vector3f normal = new Vector3f();
		// The third axis is row cross column.
		normal.cross(row, column);
		this.orientation = new Vector3f[]{row, column, normal};
		this.position = topLeft;
	}

	@Override
	protected void readPixels()
			throws IOException
	{
		short[] pixels = new short[this.nCols * this.nRows];
		try (RandomAccessFile raf = new RandomAccessFile(this.file, "r"))
		{
			raf.seek(this.pixelOffset);
			byte[] bytes = new byte[pixels.length * 2];
			raf.readFully(bytes);
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = (short) (((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff));
		}
		// The image holds one slice.
		this.slices = new Object[]{pixels};
	}

	/** Returns the items of the MR image header. */
	@Override
	public InfoList getInfoList(final int slice, final boolean anonymous)
	{
		return this.header.toInfoList();
	}

	@Override
	public String getImageTypeName()
	{
		return "GE Genesis";
	}
}
