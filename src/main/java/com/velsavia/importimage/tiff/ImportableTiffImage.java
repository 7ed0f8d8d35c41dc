/*
 * Opens a TIFF file as a stack of slices for the importer. The constructor checks the four-byte
 * header, then asks an image I/O TIFF reader for the page count, the size of page 0 and its raw
 * sample model, which fix the band count and pixel type. readPixels later decodes every page with
 * a fresh reader, and toPixels turns each raster into one flat array of that pixel type. The size
 * and type of page 0 are used for all pages.
 */
package com.velsavia.importimage.tiff;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.importer.ImportableFileImage;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

/**
 * The importer's reader of TIFF stacks: each page of a TIFF file is a slice. Grey-scale pages of
 * 8, 16 or 32-bit integers or 32-bit floats are read as they are; colour pages as interlaced RGB.
 * The pages are decoded by the Java image I/O TIFF reader.
 */
public class ImportableTiffImage extends ImportableFileImage
{
	/** The number of colour bands of the pages. */
	private final int nBands;

	/**
	 * Reads the header of a TIFF file.
	 *
	 * @param file       the file.
	 * @param readPixels whether to read the pages now.
	 * @throws InvalidImageException if the file is not a TIFF image that can be read.
	 * @throws IOException           if the file cannot be read.
	 */
	public ImportableTiffImage(final File file, final Boolean readPixels)
			throws InvalidImageException, IOException
	{
		super(file);
		byte[] head = new byte[4];
		try (InputStream in = new FileInputStream(file))
		{
			// The first four bytes must be the TIFF byte-order mark, II for little-endian or MM
			// for big-endian, followed by 42 in that byte order. A shorter file or any other start
			// is rejected before image I/O is involved.
			if (in.read(head) != 4 || !((head[0] == 'I' && head[1] == 'I' && head[2] == 42 && head[3] == 0) ||
										(head[0] == 'M' && head[1] == 'M' && head[2] == 0 && head[3] == 42)))
				throw new InvalidImageException(file + " is not a TIFF image");
		}
		// The reader is disposed in the finally block whether or not the header reads succeed.
		// Each call to openReader gets its own reader, so none is shared between the constructor
		// and readPixels.
		ImageReader reader = openReader();
		try (ImageInputStream iis = ImageIO.createImageInputStream(file))
		{
			reader.setInput(iis);
			// Passing true lets the reader search the file, so the exact page count is returned
			// rather than -1.
			this.nSlices = reader.getNumImages(true);
			this.nCols = reader.getWidth(0);
			this.nRows = reader.getHeight(0);
			// The raw type describes the samples as stored: an RGB page has at least three bands
			// of bytes, and a 16-bit grey page has one band of unsigned shorts.
			ImageTypeSpecifier type = reader.getRawImageType(0);
			this.nBands = type.getSampleModel().getNumBands();
			this.pixelDataType = toPixelDataType(type.getSampleModel().getDataType(), this.nBands);
		}
		finally
		{
			reader.dispose();
		}
		this.seriesDescription = file.getName();
		// Pixels are read only after every header field is set, because readPixels and toPixels
		// depend on nSlices, nCols, nRows, nBands and pixelDataType.
		if (readPixels)
			this.readPixels();
	}

	/**
	 * Returns the first TIFF reader that image I/O has registered, and fails with
	 * InvalidImageException when there is none.
	 */
	private static ImageReader openReader()
			throws InvalidImageException
	{
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
		if (!readers.hasNext())
			throw new InvalidImageException("no TIFF reader is available");
		return readers.next();
	}

	/**
	 * Three or more byte bands are RGB whatever extra bands follow, so a four-band page is
	 * accepted and its fourth band is later dropped. One band maps by its data type. Anything
	 * else, such as two bands or colour with 16-bit samples, is rejected.
	 */
	private static PixelDataType toPixelDataType(final int dataType, final int nBands)
			throws InvalidImageException
	{
		if (nBands >= 3 && dataType == DataBuffer.TYPE_BYTE)
			return PixelDataType.RGB_INTERLACED;
		if (nBands == 1)
		{
			switch (dataType)
			{
				case DataBuffer.TYPE_BYTE:
					return PixelDataType.UBYTE;
				case DataBuffer.TYPE_USHORT:
					return PixelDataType.USHORT;
				case DataBuffer.TYPE_SHORT:
					return PixelDataType.SHORT;
				case DataBuffer.TYPE_INT:
					return PixelDataType.INT;
				case DataBuffer.TYPE_FLOAT:
					return PixelDataType.FLOAT;
				default:
					break;
			}
		}
		throw new InvalidImageException("unsupported TIFF pixel type: " + nBands + " band(s) of data type " + dataType);
	}

	/**
	 * An InvalidImageException from openReader is wrapped in an IOException, because the
	 * overridden method may only throw that. slices is assigned only after every page has been
	 * read, so a failure part-way leaves the previous slices in place.
	 */
	@Override
	protected void readPixels()
			throws IOException
	{
		ImageReader reader;
		try
		{
			reader = openReader();
		}
		catch (InvalidImageException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		Object[] pages = new Object[this.nSlices];
		try (ImageInputStream iis = ImageIO.createImageInputStream(this.file))
		{
			reader.setInput(iis);
			for (int page = 0; page < this.nSlices; page++)
				pages[page] = this.toPixels(reader.read(page).getRaster());
		}
		finally
		{
			reader.dispose();
		}
		this.slices = pages;
	}

	/** Returns the pixels of a page, row by row. */
	private Object toPixels(final Raster raster)
	{
		// n is the pixel count of one page: a 512 by 400 page gives 204800, and an RGB page then
		// gives 614400 bytes.
		int n = this.nCols * this.nRows;
		switch (this.pixelDataType)
		{
			case RGB_INTERLACED:
			{
				byte[] rgb = new byte[3 * n];
				// getPixels returns every band of every pixel as ints, pixel after pixel, so with
				// nBands bands pixel i starts at index nBands * i. Only the first three bands are
				// copied; with four bands, pixel 2 takes samples 8, 9 and 10.
				int[] samples = raster.getPixels(0, 0, this.nCols, this.nRows, (int[]) null);
				for (int i = 0; i < n; i++)
					for (int band = 0; band < 3; band++)
						rgb[3 * i + band] = (byte) samples[this.nBands * i + band];
				return rgb;
			}
			// For one-band pages getDataElements returns the primitive array of the raster's
			// transfer type (byte[], short[], int[] or float[]), matching the pixel type chosen in
			// toPixelDataType.
			default:
				return raster.getDataElements(0, 0, this.nCols, this.nRows, null);
		}
	}

	@Override
	public String getImageTypeName()
	{
		return "TIFF";
	}
}
