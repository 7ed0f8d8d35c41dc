package com.velsavia.multisliceimage.Analyze;

import com.velsavia.dicom.RescaleUnits;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.MultiSliceImage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Class that represents a multi-dimensional image stored in an Analyze image file.
 *
 */
public abstract class ANZImage extends MultiSliceImage implements AutoCloseable
{
	/**
	 * Internal buffer size in bytes.
	 */
	static final int BUFFER_SIZE = 512;

	/**
	 * Filename extension (in lowercase) for the Analyze pixel data file.
	 */
	public static final String EXTENSION = ".img";

	/**
	 * Filename extension (in uppercase) for the Analyze pixel data file.
	 */
	public static final String UPPERCASE_EXTENSION = EXTENSION.toUpperCase();

	/**
	 * Filename extension (in lowercase) for the compressed Analyze pixel data file.
	 */
	public static final String COMPRESSED_EXTENSION = EXTENSION + ".gz";

	/**
	 * Filename extension (in uppercase) for the compressed Analyze pixel data file.
	 */
	public static final String COMPRESSED_UPPERCASE_EXTENSION = UPPERCASE_EXTENSION + ".gz";

	/**
	 * Name of the preferences node containing the parameters for this class.
	 */
	static final String PREFERENCES_NODE_NAME = "/com/velsavia/multisliceimage/Analyze";

	/**
	 * The Analyze header.
	 */
	ANZHeader header = null;

	/**
	 * The Analyze colour mapping.
	 */
	ColourMapping colourMapping = null;

	/**
	 * Flag set if this is an image that was loaded or written to disk (rather than dynamically created).
	 */
	boolean diskBasedImage = false;

	/**
	 * Creates a new, uninitialized ANZImage object (for use by subclasses).
	 */
	ANZImage()
	{
		// nothing to do
	}


	/**
	 * Creates a new ANZImage, using the information in the given header.
	 * Sets the pixel array data to be all zero.
	 *
	 * @param header the Analyze image header information.
	 */
	ANZImage(ANZHeader header)
	{
		// The header is cloned so that later changes to the caller's header are not seen by this
		// image. The pixel array is sized from this header's data type and dimensions.
		this.header = header.clone();
		this.pixArray = PixArray.getInstance(header.dataType.getPixelDataType(), this.getNDim(), this.getDims());
		this.diskBasedImage = false;
	}


	/**
	 * Loads the pixel data from an Analyze image file.
	 * <p>
	 * For compressed images the pixel data are read into a PixArray; for uncompressed images a random
	 * access file is opened on the pixel data file.
	 * <p>
	 * The given file name should be without the extension (.img), since this will be added firstly in lower case,
	 * and then (if that fails) in upper case.
	 *
	 * @param imagePath    the path to the .img file, without extension.
	 * @param mode         read/write mode ("r", "rw", "rws" or "rwd").
	 * @param isCompressed whether the image is known to be compressed.
	 * @throws ANZException  if the compressed image data do not exist, or the pixel data offset is negative.
	 * @throws IOException   if there was an I/O error finding/reading from the file.
	 * @throws NullPointerException if imagePath is null.
	 */
	void loadPixelData(String imagePath,
					   String mode,
					   boolean isCompressed)
			throws ANZException, IOException
	{
		// setup the random access file
		this.mode = mode;
		// This is set before the file is opened, so close() treats the image as disk-based even if
		// opening failed.
		this.diskBasedImage = true;
	
		// the image may be gzip compressed
		if (isCompressed)
		{
			// Compressed pixel data are read into memory in full, and the stream is closed once
			// read. I/O errors are rethrown with a prefix naming the compressed data.
			try
			{
				File compressedImageFile = new File(imagePath + ANZImage.COMPRESSED_EXTENSION);
				// The lower-case name is tried first and the upper-case .IMG.GZ name second. A
				// mixed-case name is not found.
				if (compressedImageFile.exists())
				{
					try (DataInputStream dis = new DataInputStream(new GZIPInputStream(new FileInputStream(imagePath +
							ANZImage.COMPRESSED_EXTENSION))))
					{
						this.loadPixelData(dis);
					}
				}
				else // try uppercase
				{
					compressedImageFile = new File(imagePath + ANZImage.COMPRESSED_UPPERCASE_EXTENSION);
					if (!compressedImageFile.exists())
						throw new ANZException("compressed image data for " + imagePath + " does not exist");

					try (DataInputStream dis = new DataInputStream(new GZIPInputStream(new FileInputStream(imagePath +
							ANZImage.COMPRESSED_UPPERCASE_EXTENSION))))
					{
						this.loadPixelData(dis);
					}
				}
			}
			catch (IOException e)
			{
				throw new IOException("for compressed image data: " + e.getMessage());
			}
		}
		else // uncompressed
		{
			// check that any skip is OK
			if (this.getFileDataOffset() < 0)
				throw new ANZException("skip between slices is not implemented");

			// first try lower case
			try
			{
				File imgFile = new File(imagePath + ANZImage.EXTENSION);
				if (!imgFile.exists() && new File(imagePath + ANZImage.UPPERCASE_EXTENSION).exists())
					imgFile = new File(imagePath + ANZImage.UPPERCASE_EXTENSION);
				// The canonical path is discarded. The call only makes an invalid path fail with
				// an IOException before the file is opened.
				imgFile.getCanonicalPath(); // just test that it's OK
				// In a writable mode RandomAccessFile creates a missing file rather than reporting
				// it. So an existing upper-case .IMG file is chosen above when no lower-case file
				// exists.
				this.randomAccessFile = new RandomAccessFile(imgFile, this.mode);
			}
			catch (FileNotFoundException fnfe)
			{
				// Reached only on FileNotFoundException, which must be caught before the general
				// IOException handler because it is a subclass. Any other failure on the
				// lower-case name goes straight to the outer handler, without trying the
				// upper-case name.
				try
				{
					// try upper case
					File imgFile = new File(imagePath + ANZImage.UPPERCASE_EXTENSION);
					imgFile.getCanonicalPath(); // just test that it's OK
					this.randomAccessFile = new RandomAccessFile(imgFile, this.mode);
				}
				catch (IOException ioe)
				{
					if (ANZDebug.isOn())
						System.err.println("ANZDebug: couldn't open " +
								this.getClass().getSimpleName() + " image file: " + ioe.getMessage());
					throw new IOException("couldn't open " + this.getClass().getSimpleName() +
							" image file: " + ioe.getMessage());
				}
			}
			catch (IOException ioe)
			{
				if (ANZDebug.isOn())
					System.err.println("ANZDebug: couldn't open " +
							this.getClass().getSimpleName() + " image file: " +
							ioe.getMessage());
				throw new IOException("couldn't open " + this.getClass().getSimpleName() +
						" image file " + ioe.getMessage());
			}
		}
	} // loadPixelData(String imagePath, String mode, boolean isCompressed)


	@Override
	public ByteOrder getByteOrder()
	{
		return this.header.byteOrder;
	}

	/**
	 * Tests whether an image/header file pair exists for this image file name.
	 * <p>
	 * It first strips off any extension of the file name, then attempts to open a .hdr file and a .img
	 * file, first in lower case, then in upper case. Only if it finds both files does it consider that the
	 * files exist.
	 *
	 * @param fileName the name of the image/header file, with or without .hdr or .img extension.
	 * @return true if it can find an image/header file pair, false otherwise.
	 */
	public static boolean imageExists(String fileName)
	{
		// if there's an extension, strip it
		String lowerCaseName = fileName.toLowerCase();
		if (lowerCaseName.endsWith(".hdr") ||
			lowerCaseName.endsWith(ANZImage.EXTENSION))
		{
			// ".img" and ".hdr" are both four characters, so one length serves both cases, e.g.
			// "scan.IMG" becomes "scan". Compressed names are not stripped here, so "scan.hdr.gz"
			// stays as it is.
			fileName = fileName.substring(0, fileName.length()-".hdr".length());
		}

		// first test for header file
		if (!new File(fileName + ".hdr").exists() &&
			!new File(fileName + ANZHeader.UPPERCASE_EXTENSION).exists())
			return false;

		// next test for image file
		return new File(fileName + ANZImage.EXTENSION).exists() ||
		   	   new File(fileName + ANZImage.UPPERCASE_EXTENSION).exists();
	} // imageExists()


	/**
	 * Loads the pixel data from an Analyze .img file input stream.
	 *
	 * @param dis the input stream.
	 * @throws ANZException if the pixel data offset is negative.
	 * @throws IOException  if there was an I/O error reading from the stream.
	 */
	void loadPixelData(DataInputStream dis)
			throws ANZException, IOException
	{
		// check that any skip is OK
		if (this.getFileDataOffset() < 0)
			throw new ANZException("skip between slices is not implemented");

		// skip to the start of the data
		byte data[] = new byte[BUFFER_SIZE];
		try
		{
			// The offset is consumed by reading into a scratch buffer in chunks of at most
			// BUFFER_SIZE. readFully throws EOFException if the stream ends before the offset,
			// e.g. an offset of 1200 reads 512, 512 and then 176 bytes.
			for (int toSkip = this.getFileDataOffset(); toSkip > 0;)
			{
				int toRead;
				if (toSkip > BUFFER_SIZE)
					toRead = BUFFER_SIZE;
				else
					toRead = toSkip;

				dis.readFully(data, 0, toRead);

				toSkip -= toRead;
			}
		}
		catch (IOException e)
		{
			throw new IOException(e.getMessage() + " while skipping to start of pixel data.");
		}
		// now make the pixel array
		this.pixArray = PixArray.getInstance(this.header.dataType.getPixelDataType(), dis, this.header.byteOrder, this.getNDim(), this.getDims());

	} // loadPixelData(DataInputStream)


	/**
	 * Writes this image into a pair of Analyze 7.5 image/header files.
	 * <p>
	 * The given baseName should contain no extension: The .hdr and .img extensions are added automatically.
	 * If the isCompressed() flag is true in the Analyze header, the files will have extensions .hdr.gz and .img.gz.
	 * </p>
	 * @param baseName the base name of the two Analyze files.
	 * @return the native Analyze header text.
	 * @throws ANZException if the pixel data array has not been set.
	 * @throws IOException if there was an I/O error writing the image.
	 */
	@Override
	public String write(String baseName)
			throws ANZException,
				   IOException
	{
		// write the header first
		String nativeHeaderText = this.header.write(baseName);

		// now write the pixel data
		this.writePixelData(baseName);

		// return the header text
		return nativeHeaderText;
	}

	/**
	 * Private method to write the Analyze 7.5 pixel data file of this image.
	 * @param baseName  the base name for the file.
	 * @return the number of bytes output.
	 * @throws ANZException if the pixel data offset is negative, or the pixel data are not accessible.
	 * @throws IOException if there was an I/O error writing the file.
	 */
	private int writePixelData(String baseName)
			throws ANZException,
					IOException
	{
		// check that any skip is OK
		if (this.getFileDataOffset() < 0)
			throw new ANZException("skip between slices is not implemented");

		// prepare the output image file
		int nPixelBytes = 0;

		// The extension comes from the header's compressed flag. Any extension on baseName is
		// stripped first, so "a.hdr" is written as "a.img" or "a.img.gz".
		String suggestedExtension = EXTENSION;
		if (this.isCompressed())
			suggestedExtension = COMPRESSED_EXTENSION;

		File imgFile = new File(stripExtension(baseName) + suggestedExtension);

		try
		{
			imgFile.getCanonicalPath(); // just test that it's OK
		}
		catch (IOException e)
		{
			throw new IOException("invalid file name \"" + imgFile.getAbsolutePath() + "\": " + e.getMessage());
		}

		// if compressed, open a gzip output stream
		try (OutputStream os = this.isCompressed() ? new GZIPOutputStream(new FileOutputStream(imgFile)) : new FileOutputStream(imgFile);
			 DataOutputStream dos = new DataOutputStream(os))
		{
			// first write up to the pixel data point
			byte data[] = new byte[BUFFER_SIZE];
			try
			{
				// The gap before the pixel data is filled with zero bytes, since a new Java byte
				// array is all zero. For example, an offset of 352 gives a single write of 352
				// bytes.
				for (int remaining = this.getFileDataOffset(); remaining > 0; )
				{
					int nToWrite;
					if (remaining > BUFFER_SIZE)
					{
						nToWrite = BUFFER_SIZE;
					}
					else
					{
						nToWrite = remaining;
					}
					dos.write(data, 0, nToWrite);
					// The padding is counted, so the returned byte count includes the data offset
					// as well as the pixel bytes.
					nPixelBytes += nToWrite;
					remaining -= nToWrite;
				}
			}
			catch (IOException e)
			{
				throw new IOException("error while writing up to pixel data offset");
			}

			// some methods set the pixel array and write as they go
			if (this.pixArray == null)
			{
				// now read from RAF
				if (this.randomAccessFile == null)
				{
					throw new ANZException("pixel data not accessible in ANZImage.writePixelData()");
				}
				// When the data exist only on disk, they are read from the random access file at
				// the data offset only for this write. The array is then dropped, so the image
				// stays file-backed and does not hold the data in memory.
				this.pixArray = PixArray.getInstance(this.header.dataType.getPixelDataType(), this.randomAccessFile, this.header.byteOrder, this.getFileDataOffset(), this.getNDim(), this.getDims());
				nPixelBytes += this.pixArray.write(dos, this.header.byteOrder);
				this.pixArray = null;
			}
			else
				nPixelBytes += this.pixArray.write(dos, this.header.byteOrder);
		}

		return nPixelBytes;
	}

	@Override
	public void disposeImageData()
	{
		// Without a random access file, this leaves the image closed as far as isOpen() is
		// concerned.
		this.pixArray = null;
	}

	/**
	 * Closes this ANZ file.
	 * If the file was opened in a writable mode and it has been modified, then it will be saved before closing.
 	 *
	 * @throws IOException if there was an error while closing the file.
	 */
	@Override
	public void close()
		throws IOException
	{
		try
		{
			// A modified compressed image from disk cannot be updated in place, so both .hdr.gz
			// and .img.gz are rewritten next to the suggested file name. Nothing is saved when
			// there is no suggested file name.
			if (this.header != null && this.diskBasedImage && this.isModified() &&
					(this.header.isCompressed()))
			{
				// for compressed image data, we save the whole file including image data to .gz
				// since we've loaded that into memory anyway
				try
				{
					String suggestedFileName = this.getSuggestedFileName();
					if (suggestedFileName != null)
					{
						// strip extension from suggested file name (if any)
						String s = stripExtension(suggestedFileName);

						// write the header
						String headerFileName = s + ".hdr.gz";
						try (DataOutputStream dos = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(headerFileName))))
						{
							this.header.write(dos);
							// The header stream is closed explicitly so its gzip trailer is
							// written before the image file is created. The try-with-resources
							// close that follows repeats it.
							dos.close();

							// write image data
							String imgFileName = s + COMPRESSED_EXTENSION;
							try (DataOutputStream imgDos = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(imgFileName))))
							{
								// This relies on pixArray being set, which compressed loads do
								// because they read the whole image into memory.
								this.pixArray.write(imgDos, this.header.byteOrder);
							}
						}
					}
				}
				catch (IOException e)
				{
					throw new IOException("could not write compressed Analyze image: " + e.getMessage());
				}
			}

			if (this.randomAccessFile != null &&
				this.header != null &&
				this.diskBasedImage)
			{
				try
				{
					// Java rejects a catch clause for a checked exception that the try block
					// cannot throw. This unreachable statement keeps ANZException in the
					// multi-catch below valid.
					if (false)
						throw (ANZException) null; // ensure we can throw ANZException from here

					if (this.isModified())
					{
						this.header.close();
						// The sync is attempted only on a valid descriptor, and its failure is
						// ignored so that the file is still closed below.
						if (this.randomAccessFile.getFD().valid())
						{
							try
							{
								this.randomAccessFile.getFD().sync();
							}
							catch (IOException e)
							{
								// ignore
							}
						}
					}
					this.randomAccessFile.close();
				}
				catch (ANZException | IOException e)
				{
					if (ANZDebug.isOn())
						System.err.println("ANZDebug: ERROR closing " +
										   "randomAccessFile for ANZImage: " +
										   e.getMessage());
					throw new IOException("error while closing file: " + e.getMessage());
				}
			}
		}
		finally
		{
			// References are cleared even when saving or closing fails. Afterwards isOpen()
			// returns false, and any method that reads the header throws NullPointerException.
			this.header = null;
			this.pixArray = null;
			this.randomAccessFile = null;
		}
	}


	@Override
	public boolean isOpen()
	{
		// An image counts as open while either the in-memory pixels or the file handle is present.
		return (this.pixArray != null || this.randomAccessFile != null);
	}

	/**
	 * Tests whether the Analyze image data file is compressed (gzip).
	 *
	 * @return whether the image file that this object represents is compressed (gzip).
	 */
	public boolean isCompressed()
	{
		return this.header.isCompressed();
	}

	/**
	 * Gets the number of pixels in the image.
	 * This is the same as the number of rows multiplied by the number of columns, multiplied by any additional dimensions.
	 *
	 * @return the number of pixels in the image.
	 * @throws ANZException if the header reports an invalid image.
	 */
	int getNPixels()
			throws ANZException
	{
		try
		{
			// Same device as in close(): it makes the catch of InvalidImageException legal
			// whatever header.getNPixels() declares.
			if (false)
				throw (InvalidImageException) null; // ensure we can catch InvalidImageException here
			return this.header.getNPixels();
		}
		catch (InvalidImageException e)
		{
			// The original InvalidImageException is kept as the cause.
			throw new ANZException(e.getMessage(), e);
		}
	}


	/**
	 * Returns a native representation of the image header.
	 *
	 * @return the ANZ header, as a String.
	 */
	@Override
	public String getNativeHeader()
	{
		return this.header.getNativeHeader();
	}


	/**
	 * Returns a string version of this ANZ object.
	 *
	 * @return the ANZ header, as a String.
	 */
	@Override
	public String toString()
	{
		return this.header.toString();
	}


	/**
	 * Gets the data type of the values in the image.
	 *
	 * @return the pixel data type.
	 */
	public ANZPixFormat getDataType()
	{
		return this.header.dataType;
	}


	/**
	 * Set the database name in the header for the image.
	 *
	 * @param name the new database name.
	 * @throws ANZException if the image was opened read-only.
	 */
	public void setDBName(String name)
			throws ANZException
	{
		// Only mode "r" (in any case) is refused. The image is marked modified before the header
		// changes, so it stays marked even if the header setter throws.
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot set dbname: image was opened read-only");
		this.setModified();
		this.header.setDBName(name);
	}


	/**
	 * Sets the description in the header for the image.
	 *
	 * @param newDescription the string describing the history of the image.
	 * @throws ANZException if the image was opened read-only.
	 */
	public void setDescription(String newDescription)
			throws ANZException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot set description: image was opened read-only");
		this.setModified();
		this.header.setDescription(newDescription);
	}


	/**
	 * Sets the minimum and maximum values in the image header.
	 *
	 * @param newMin the supplied minimum value.
	 * @param newMax the supplied maximum value.
	 * @throws InvalidImageException if the image was opened read-only.
	 */
	@Override
	public void setMinMax(int newMin,
						  int newMax)
			throws InvalidImageException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new InvalidImageException("cannot set min/max: image was opened read-only");
		this.setModified();
		this.header.setMinMax(newMin, newMax);
	}


	/**
	 * Gets this ANZImage's Analyze header information.
	 *
	 * @return the Analyze information.
	 */
	public ANZHeader getHeader()
	{
		return this.header;
	}

	@Override
	public int getNCols()
	{
		return this.header.getNCols();
	}

	@Override
	public int getNRows()
	{
		return this.header.getNRows();
	}

	@Override
	public int getNSlices()
	{
		return this.header.getNSlices();
	}

	@Override
	public int getNFrames()
	{
		return this.header.getNFrames();
	}


	@Override
	public int getTotalNSlices()
	{
		return this.header.getTotalNSlices();
	}


	@Override
	public int getNDim()
	{
		assert this.header != null : "null header";
		// dim[0] holds the number of header dimensions and may be at most 7. Trailing extents of 1
		// are ignored, e.g. dim[0]=4 with extents 256, 256, 20, 1 gives 3. The result is 0 when no
		// extent above dim[1] exceeds 1, and getDims() rejects that.
		if (this.header.dim[0] > 7)
			throw new IllegalStateException("illegal dimensionality: " + this.header.dim[0]);
		// the highest dimension with more than one element sets the dimensionality
		for (int i = this.header.dim[0]; i > 1; i--)
			if (this.header.dim[i] > 1)
				return i;

		return 0;
	}


	/**
	 * Gets the dimensions of the image:<br>
	 * number of columns, number of rows, number of slices and so on.
	 *
	 * @return an array of integers containing the number of elements in each Analyze dimension.
	 */
	@Override
	public int[] getDims()
	{
		int nDim = this.getNDim();
		if (nDim < 1 || nDim > 10)
			throw new IllegalStateException("invalid dimensionality (" + nDim + ")");
		// The order is reversed, so the last entry is the column count. For example, nDim=3 with
		// dim[1..3] = 256, 256, 20 gives {20, 256, 256}.
		int[] dims = new int[nDim];
		for (int i = 1; i <= nDim; i++)
			dims[i-1] = this.header.dim[nDim-i+1]; // header dimensions are stored in reverse order

		return dims;
	}


	@Override
	public PixelDataType getPixelDataType()
	{
		return this.header.dataType.getPixelDataType();
	}


	@Override
	public int getFileDataOffset()
	{
		return this.header.getVoxOffset();
	}


	/**
	 * Gets the pixel size in the x direction, in the units as given in the header.
 	 *
	 * @return the pixel size in the x direction.
	 * @throws ParameterNotSetException if the file does not contain a pixel size.
	 */
	@Override
	public synchronized float getPixelXSize()
			throws ParameterNotSetException
	{
		return this.header.getPixelXSize();
	}

	/**
	 * Sets the pixel size in the X-direction in the Analyze header, in millimetres.
     *
	 * @param newPixelSize the new pixel size, in millimetres.
	 * @throws IOException if the image was opened
     *      read-only.
	 */
	@Override
	public synchronized void setPixelXSize(float newPixelSize)
			throws IOException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set pixel size: image was opened read-only");
		this.setModified();
		this.header.setPixelXSize(newPixelSize);
	}


	/**
	 * Gets the pixel size in the y direction, in the units as given in the header.
	 *
	 * @return the pixel size in the y direction.
	 * @throws ParameterNotSetException if the file does not contain a pixel size.
	 */
	@Override
	public synchronized float getPixelYSize()
			throws ParameterNotSetException
	{
		return this.header.getPixelYSize();
	}

	/**
	 * Sets the pixel size in the Y-direction in the Analyze header, in millimetres.
	 *
	 * @param newPixelSize the new pixel size, in millimetres.
	 * @throws IOException if the image was opened read-only.
	 */
	@Override
	public synchronized void setPixelYSize(float newPixelSize)
			throws IOException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set pixel size: image was opened read-only");
		this.setModified();
		this.header.setPixelYSize(newPixelSize);
	}


	@Override
	public synchronized float getPixelZSize()
			throws ParameterNotSetException
	{
		return this.header.getPixelZSize();
	}


	/**
	 * Sets the pixel size in the Z-direction in the Analyze header, in millimetres.
	 *
	 * @param newPixelSize the new pixel size, in millimetres.
	 * @throws IOException if the image was opened read-only.
	 */
	@Override
	public synchronized void setPixelZSize(float newPixelSize)
			throws IOException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set pixel size: image was opened read-only");
		this.setModified();
		this.header.setPixelZSize(newPixelSize);
	}


	@Override
	public float getTimeBetweenFrames()
			throws ParameterNotSetException
	{
		return this.header.getTimeBetweenFrames();
	}

	@Override
	public void setTimeBetweenFrames(float newTimeBetweenFrames)
			throws IOException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set time between frames: image was opened read-only");
		this.setModified();
		this.header.setTimeBetweenFrames(newTimeBetweenFrames);
	}


	/**
	 * Gets the image orientation from the header.
	 *
	 * @return the orientation vectors from the header.
	 */
	@Override
	public Vector3f[] getImageOrientationPatient()
	{
		return this.header.getImageOrientationPatient();
	}


	/**
	 * Gets the image orientation for a slice; this is the same for all slices.
	 * @param slice the slice number.
	 * @return the orientation vectors from the header.
	 * @throws IndexOutOfBoundsException if the slice is out of range.
	 */
	@Override
	public Vector3f[] getImageOrientationPatient(int slice)
	{
		// For 4-D and higher images, a slice index counts through all volumes, so it is folded
		// into the first volume. For example, with 20 slices, slice 45 maps to slice 5.
		if (this.getNDim() > 3) // if higher dimensional, map to the slice within the first volume
			slice = slice % this.getNSlices();
		if (slice >= this.getNSlices())
			throw new IndexOutOfBoundsException("slice " + slice + " is out of range");

		return this.getImageOrientationPatient();
	}

	/**
	 * Gets the image position from the header.
	 *
	 * @return the position from the header.
	 */
	@Override
	public Point3f getImagePositionPatient()
	{
		return this.header.getImagePositionPatient();
	}

	/**
	 * Gets the position of a slice, offset from the image position along the slice direction.
	 * @param slice the slice number.
	 * @return the slice position, or null if it cannot be determined.
	 * @throws IndexOutOfBoundsException if the slice is out of range.
	 */
	@Override
	public Point3f getImagePositionPatient(int slice)
	{
		try
		{
			if (this.getNDim() > 3) // if higher dimensional, map to the slice within the first volume
				slice = slice % this.getNSlices();
			if (slice >= this.getNSlices())
				throw new IndexOutOfBoundsException("slice " + slice + " is out of range");
			// The slice position is the base position plus the third orientation vector scaled by
			// zSize*slice. For example, base (0,0,0), normal (0,0,1), zSize 2.5 and slice 4 give
			// (0,0,10).
			Point3f basePosition = this.getImagePositionPatient();
			if (basePosition != null)
			{
				Point3f position = new Point3f(basePosition);
				Vector3f[] orientation = this.getImageOrientationPatient();
				Vector3f deltaPosition = new Vector3f(orientation[2]);
				deltaPosition.scale(this.getPixelZSize() * (float) slice);
				position.add(deltaPosition);

				return position;
			}
		}
		catch (ParameterNotSetException pnse)
		{
			// nothing to do
		}

		// image position is not set: just return null
		return (Point3f) null;
	}

	/**
	 * Sets the image orientation and position.
	 *
	 * @param newOrientation the new orientation vectors.
	 * @param newPosition    the new position vector.
	 * @param override       whether this method will override the supplied image orientation matrix if it is
	 *                       apparently incorrect.
	 * @throws IOException if the image was opened read-only.
	 */
	@Override
	public void setImageOrientationPositionPatient(Vector3f[] newOrientation,
												   Point3f newPosition,
												   boolean override)
			throws IOException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set orientation/position: image was opened read-only");
		this.setModified();
		this.header.setImageOrientationPositionPatient(newOrientation, newPosition, override);
	}


	/**
	 * Sets the pixel spacing in the Analyze header.
     * 
     * @param pixelSpacing  array of up to 4 elements containing the x, y and z pixel spacings
     *                      and the time between frames; null elements are not set.
     *
	 * @throws IOException if the new pixel spacing could not be set.
	 */
	@Override
	public synchronized void setPixelSpacing(Float[] pixelSpacing) 
			throws IOException
	{
        // At most four spacings are allowed. Each non-null element goes through its own setter,
        // which applies the read-only check. If a later setter throws, the earlier values remain
        // set.
        if (pixelSpacing.length > 4)
            throw new IndexOutOfBoundsException("cannot set pixel spacing: supplied array is incorrect size");
        
		if (pixelSpacing.length > 0 && pixelSpacing[0] != null)
			this.setPixelXSize(pixelSpacing[0]);
		if (pixelSpacing.length > 1 && pixelSpacing[1] != null)
			this.setPixelYSize(pixelSpacing[1]);
        if (pixelSpacing.length > 2 && pixelSpacing[2] != null)
            this.setPixelZSize(pixelSpacing[2]);
        if (pixelSpacing.length > 3 && pixelSpacing[3] != null)
            this.setTimeBetweenFrames(pixelSpacing[3]);
		
		if (ANZDebug.isOn())
		{
			try
			{
				System.err.println("ANZDebug: pixel spacing is now " +
						 this.getPixelXSize() + "x" +
						 this.getPixelYSize() + "x" +
                         this.getPixelZSize() + "x" +
						 this.getTimeBetweenFrames());
			}
			catch (ParameterNotSetException e)
			{
				System.err.println("ANZDebug: ERROR: " + e.getMessage());
			}
		}
	}


	/**
	 * Always returns RescaleUnits.US.
	 *
	 * @return {@link RescaleUnits#US}
	 */
	@Override
	public RescaleUnits getRescaleUnits()
	{
		return RescaleUnits.US;
	}

	/**
	 * Gets a general description of the image for humans to read.
	 * This is normally a one or two line description.
	 *
	 * @return a one or two line  textual description.
	 */
	@Override
	public String getDescription()
	{
		return this.toString();
	}

	/**
	 * Always returns a slice-less string.
	 *
	 * @param slice the slice number (ignored).
	 * @return a suitable string.
	 */
	@Override
	public String getDescription(int slice)
	{
		return "No slice-specific information";
	}


	@Override
	public String getTitle()
	{
		return this.header.getDescription();
	}

	@Override
	public void setTitle(String newTitle)
			throws IOException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set title: image was opened read-only");
		this.setModified();
		this.header.setDescription(newTitle);
	}

	/**
	 * Anonymises the image by replacing its title; all arguments are ignored.
	 */
	@Override
	public void anonymise(String patientName,
						  String patientID,
						  Date dateOfBirth,
						  boolean keepAge,
						  String institution,
						  String stationName,
						  String referringPhysicianName,
						  boolean keepReferringPhysicianName,
						  String studyID,
						  String tag1,
						  String tag2,
						  String tag3,
						  String patientComments,
						  String physicianHistory,
						  String manufacturerModel,
						  boolean keepManufacturerModel)
				throws IOException
	{
		// Only the title (the header description) is replaced. All identifying arguments are
		// ignored because the Analyze header has no fields for them.
		this.setTitle("Anonymised");
	}

	/**
	 * Gets a more technical description of the image,
	 * as an HTML-formatted String.
	 *
	 * @return an HTML-formatted description, containing image
	 *         parameters.
	 */
	@Override
	public String getHTMLDescription()
	{
		return this.header.toString(true);
	}

	/**
	 * Gets a slice-specific description of the image,
	 * as an HTML-formatted String.
	 * Currently ignored for Analyze images.
	 *
	 * @param slice the slice number.
	 * @return a suitable String.
	 */
	@Override
	public String getHTMLDescription(int slice)
	{
		return "No slice-specific information";
	}


	/**
	 * Gets the colour-mapping information for this Analyze image.
	 *
	 * @return the colour mapping, or null if it is not set.
	 */
	@Override
	public ColourMapping getNativeColourMapping()
	{
		return this.colourMapping;
	}

	/**
	 * Sets the colour-mapping for this ANZ image.
	 *
	 * @param newColourMap the new colour map.
	 * @throws IOException if the colour mapping could not be written.
	 */
	@Override
	public void setNativeColourMapping(ColourMapping newColourMap)
			throws IOException
	{
		// if the image is backed by a file, write a non-default ColourMapping to file
		if (this.randomAccessFile != null)
		{
			// A file-backed image writes a non-null, non-MONOCHROME2 map next to the suggested
			// file name and does not store it in the field. getNativeColourMapping() therefore
			// keeps returning the earlier value.
			if (newColourMap != null &&
				!newColourMap.equals(ColourMapping.MONOCHROME2) &&
				this.getSuggestedFileName() != null)
				ANZColourMapping.writeToFile(newColourMap, this.getSuggestedFileName());
		}
		else // just record the ColourMapping
			this.colourMapping = newColourMap;
	}

	/**
	 * Returns the image minimum pixel value from the header information.
	 *
	 * @return the minimum pixel value from the header, or null if it does not appear to be set correctly.
	 * @throws InvalidImageException if the image min is inconsistent with the max.
	 */
	@Override
	public Double getMin()
			throws InvalidImageException
	{
		// Zero for both min and max is treated as "not set", so null is returned rather than 0.
		if (this.header.glMin == 0 && this.header.glMax == 0)
			return (Double) null;
		if (this.header.glMin > this.header.glMax)
			throw new InvalidImageException("invalid Min / Max");

		return (double)this.header.glMin;

	} // getMin()

	/**
	 * Returns the image maximum pixel value from the header information.
	 *
	 * @return the maximum pixel value from the header, or null if it does not appear to be set correctly.
	 * @throws InvalidImageException if the image max is inconsistent with the min.
	 */
	@Override
	public Double getMax()
			throws InvalidImageException
	{
		if (this.header.glMin == 0 && this.header.glMax == 0)
			return (Double) null;
		if (this.header.glMin > this.header.glMax)
			throw new InvalidImageException("invalid Min / Max");

		return (double)this.header.glMax;

	} // getMax()

	/**
	 * Gets a copy of this image.
	 *
	 * @return a copy of this image, with its own copy of the header and colour mapping.
	 */
	@Override
	public ANZImage getCopy()
	{
		// start with a shallow copy
		//
		ANZImage clone = (ANZImage)super.clone();  
        
		// now do a deep copy of fields that need it
		//
		clone.header = this.header.clone();
		// A null colour mapping stays null in the copy, as the shallow clone already carries it.
		if (this.colourMapping != null)
			clone.colourMapping = this.colourMapping.clone();

		return clone;
	} // getCopy()

	/**
	 * Strips the .hdr, .img, .hdr.gz or .img.gz extensions (in any case) from a file name.
	 * @param s the file name to strip.
	 * @return the input String without any trailing extension.
	 */
	public static String stripExtension(String s)
	{
		if (s != null)
		{
			String lcName = s.toLowerCase();
			// Only one extension is removed, and .img is tested before .img.gz. For example,
			// "a.img.img" becomes "a.img", and null is returned unchanged.
			if (lcName.endsWith(ANZImage.EXTENSION)) // remove the .img
				s = s.substring(0, s.length() - ANZImage.EXTENSION.length());
			else if (lcName.endsWith(".hdr")) // remove the .hdr
				s = s.substring(0, s.length() - ".hdr".length());
			else if (lcName.endsWith(ANZImage.COMPRESSED_EXTENSION)) // remove the .img.gz
				s = s.substring(0, s.length() - ANZImage.COMPRESSED_EXTENSION.length());
			else if (lcName.endsWith(".hdr.gz")) // remove the .hdr.gz
				s = s.substring(0, s.length() - ".hdr.gz".length());
		}

		return s;
	}

}
