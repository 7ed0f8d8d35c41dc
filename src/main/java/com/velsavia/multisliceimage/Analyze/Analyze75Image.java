package com.velsavia.multisliceimage.Analyze;

import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.PulseSequencePreferences;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PreviewIcon;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.prefs.Preferences;
import java.util.zip.GZIPInputStream;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Class for handling Analyze 7.5 images.
 * <p>
 * Each Analyze 7.5 format image consists of a pair of files:<br>
 * <ul>
 * <li>a header file called <image>.hdr</li>
 * <li>a pixel data file called <image>.img</li>
 * </ul>
 * </p>
 */
public class Analyze75Image extends ANZImage implements AutoCloseable
{
	/**
	 * The user-settable setting for whether to write compressed Analyze 7.5 files.
	 */
	private static final String ANZ75_COMPRESSED_PREFERENCE_NAME = "analyze75Compressed";

	/**
	 * The system property key for whether to write compressed Analyze 7.5 files.
	 */
	public static final String COMPRESSED_PROPERTY_KEY = "analyze.compressed";

	/**
	 * The default setting for whether to write compressed Analyze 7.5 files.
	 */
	public static final boolean DEFAULT_COMPRESSED = false;

	/**
	 * Gets the user-settable option for whether to write compressed Analyze 7.5 files.
	 *
	 * @return true if compressed Analyze 7.5 files should be written, otherwise false.
	 */
	public static boolean getPreferredCompressed()
	{
		/* see if the compressed option is set as a system property */
		String compressedString = System.getProperty(COMPRESSED_PROPERTY_KEY);
		// A system property, if set, overrides the stored preference. Only "true" or "false"
		// count, in any letter case. Any other value falls through to the stored preference.
		if (compressedString != null)
		{
			// For example "TRUE" or "True" both return true here.
			if (compressedString.equalsIgnoreCase(Boolean.TRUE.toString()))
				return true;
			if (compressedString.equalsIgnoreCase(Boolean.FALSE.toString()))
				return false;
		}
		// This reads the same preference node and key that savePreferredCompressed writes. When
		// the key is absent, the result is DEFAULT_COMPRESSED, which is false.
		return Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze").getBoolean(ANZ75_COMPRESSED_PREFERENCE_NAME, DEFAULT_COMPRESSED);
	} // getPreferredCompressed

	/**
	 * Saves the user-settable option for whether to save new Analyze 7.5 headers as compressed or not.
	 *
	 * @param compressPref whether to write compressed headers or not.
	 */
	public static void savePreferredCompressed(boolean compressPref)
	{
		// This only updates the stored preference. A set system property still takes precedence
		// when getPreferredCompressed reads the value back.
		Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze").putBoolean(ANZ75_COMPRESSED_PREFERENCE_NAME, compressPref);
	} // savePreferredCompressed

	/**
	 * Construct an empty Analyze 7.5 Image.
	 */
	public Analyze75Image() { }

	/**
	 * Create an Analyze 7.5 Image filled with pixels set to 0.
	 *
	 * @param nCols   number of columns in the image.
	 * @param nRows   number of rows in the image.
	 * @param nSlices number of slices in the image.
	 * @param nFrames number of frames in the image.
	 * @param format  the pixel format to use for the image's PixelData.
	 */
	public Analyze75Image(short nCols,
						  short nRows,
						  short nSlices,
						  short nFrames,
						  ANZPixFormat format)
	{
		// With no file name, the image stays memory-based and no pixel file is created.
		this(new Analyze75Header(nCols, nRows, nSlices, nFrames, format));
	} // constructor

	/**
	 * Construct an Analyze 7.5 image of the given dimensions with all the PixelData pixels equal to 0.
	 *
	 * @param format the pixel format to use for the image's PixelData.
	 * @param dims   the dimensions of the image.
	 */
	public Analyze75Image(ANZPixFormat format,
						  Short... dims)
	{
		super(new Analyze75Header(format, dims));
	} // constructor

	/**
	 * Construct a disk-based Analyze 7.5 image of the given dimensions with all the PixelData pixels equal to 0.
	 *
	 * @param fileName the name of the file on disk for the image (with or without the suffix).
	 * @param format   the pixel format to use for the image's PixelData.
	 * @param dims     the dimensions of the image.
	 * @throws ANZException   if there is a problem writing the file.
	 * @throws IOException    if there is an I/O error.
	 */
	public Analyze75Image(String fileName,
						  ANZPixFormat format,
						  Short... dims)
		throws ANZException, IOException
	{
		// This header is copied under the stripped base name by the disk-based constructor below.
		this(fileName, new Analyze75Header(format, dims));
	} // constructor

	/**
	 * Construct an Analyze 7.5 image with a given header.
	 *
	 * @param header the Analyze75Header.
	 */
	public Analyze75Image(Analyze75Header header)
	{
		super(header);
	} // constructor

	/**
	 * Constructs a disk-based image with the given dimensions and pixel format, with all pixels equal to 0.
	 *
	 * @param imageName the name of the disk-based image.
	 * @param nCols     the number of columns in the image.
	 * @param nRows     the number of rows in the image.
	 * @param nSlices   the number of slices in the image.
	 * @param nFrames   the number of frames in the image.
	 * @param format    the pixel format to use for this image.
	 * @throws ANZException   if there is a problem creating the image.
	 * @throws IOException    if there is an I/O error while creating the image.
	 */
	public Analyze75Image(String imageName,
						  short nCols,
						  short nRows,
						  short nSlices,
						  short nFrames,
						  ANZPixFormat format)
		throws ANZException, IOException
	{
		this(imageName, new Analyze75Header(nCols, nRows, nSlices, nFrames, format));
	} // constructor

	/**
	 * Constructs a disk-based Analyze 7.5 image with the specified name and header.
	 *
	 * @param file   the file to create the image in.
	 * @param header the header for the new image.
	 * @throws ANZException if there is a problem opening the image.
	 * @throws IOException  if there is an I/O error opening the image.
	 */
	public Analyze75Image(File file,
						  final Analyze75Header header)
		throws ANZException, IOException
	{
		// The path is passed on unchanged. Suffix stripping happens in the String constructor.
		this(file.getPath(), header);

	} // Constructor

	/**
	 * Constructs a disk-based Analyze 7.5 image with the specified name and header.
	 *
	 * @param imageName the name of the disk-based image.
	 * @param header    the header for the new image.
	 * @throws ANZException if there is a problem opening the image.
	 * @throws IOException  if there is an I/O error creating the image.
	 */
	public Analyze75Image(String imageName,
						  final Analyze75Header header)
		throws ANZException, IOException
	{
		// super() leaves the header unset. It is assigned below from a copy of the caller's
		// header, bound to the base name without a suffix.
		super();

		// the image will be disk based
		this.diskBasedImage = true;

		/* strip off any suffix */
		String baseName = stripExtension(imageName);

		// create the image header
		this.header = new Analyze75Header(baseName, header);

		// This is declared outside the try so that the zero-fill loop after the catch can use it.
		long nBytesRemaining; // the number of bytes to write out in the PixelData file

		try
		{
			// create the image data
			File outputFile = new File(baseName + ".img");
			outputFile.getCanonicalPath();
			// RandomAccessFile in "rw" mode does not truncate an existing file. Deleting the old
			// .img first keeps stale bytes beyond the newly written length out of the pixel file.
			if (outputFile.exists())
				//noinspection ResultOfMethodCallIgnored
				outputFile.delete();

			// The file stays open in this object for later pixel reads and writes. The pixel data
			// starts at offset 0.
			this.randomAccessFile = new RandomAccessFile(outputFile, "rw");

			// so file name is set correctly for this image object
			try
			{
				// The canonical path is preferred. The absolute path is used only when canonical
				// resolution throws.
				this.setSuggestedFileName(outputFile.getCanonicalPath());
			}
			catch (IOException e)
			{
				this.setSuggestedFileName(outputFile.getAbsolutePath());
			}

			// see how many bytes will be in the pixel data file
			nBytesRemaining = (long) this.getNPixels() * (long) header.dataType.getPixelDataType().getBitsPerPixel() / 8L;
			if (((long) this.getNPixels() * (long) header.dataType.getPixelDataType().getBitsPerPixel() % 8L) != 0)
				nBytesRemaining++;
		}
		catch (IOException e)
		{
			throw new IOException("I/O error while creating Analyze 7.5 image: " + e.getMessage());
		}

		// A new byte array is all zeros, so repeatedly writing it fills the pixel data with 0.
		// Writing goes in 512-byte chunks.
		byte[] buf = new byte[512];
		// write out all the zeros
		try
		{
			// An image with no pixels writes nothing and leaves the .img file empty.
			while (nBytesRemaining > 0)
			{
				int nToWrite;
				if (nBytesRemaining > 512)
					nToWrite = 512;
				else
					nToWrite = (int) nBytesRemaining;
				this.randomAccessFile.write(buf, 0, nToWrite);
				nBytesRemaining -= nToWrite;
			} // while
		}
		catch (IOException e)
		{
			throw new IOException("I/O error while creating image data: " + e.getMessage());
		}

	} // constructor


	/**
	 * Constructs a disk-based Analyze 7.5 image with all details taken from an existing Analyze 7.5 image on disk.
	 *
	 * @param imageName the name of the Analyze 7.5 image (with or without .hdr extension).
	 * @param mode      the mode to open the image in. This should be "r" for a read-only image, and "rw" for a read/write image.
	 * @throws ANZException   if the Analyze image was not valid or unreadable.
	 * @throws IOException    if the Analyze image was present but unreadable.
	 */
	public Analyze75Image(final String imageName,
						  final String mode)
		throws ANZException, IOException
	{
		// check the mode
		if (!mode.equals("r") && !mode.equals("rw"))
			throw new ANZException("invalid open mode for existing Analyze 7.5 image: " + mode);

		// the image will be disk based
		this.diskBasedImage = true;

		// The suffix test ignores letter case. A name already ending in .hdr or .img, with or
		// without .gz, is handed to getHeader as given.
		String lowerCaseImageName = imageName.toLowerCase();
		if (lowerCaseImageName.endsWith(".hdr") ||
			lowerCaseImageName.endsWith(".hdr.gz") ||
			lowerCaseImageName.endsWith(".img") ||
			lowerCaseImageName.endsWith(".img.gz"))
			this.header = getHeader(imageName, mode); // read the header with whatever suffix has been given
		else // not a header or image file name - could be a base filename, try all the file extensions
		{
			String[] suffixesToTry;
			// The preferred compression form is tried first, so it wins when both a .hdr and a
			// .hdr.gz exist.
			if (getPreferredCompressed())
				suffixesToTry = new String[]{
						".hdr.gz",
						".hdr"};
			else
				suffixesToTry = new String[]{
						".hdr",
						".hdr.gz"};

			// The first suffix that yields a header ends the loop. FileNotFoundException and
			// ANZException move on to the next suffix. Any other IOException propagates out of the
			// constructor.
			for (String suffix : suffixesToTry)
			{
				String imgName = imageName + suffix;
				try
				{
					this.header = getHeader(imgName, mode);
					break;
				}
				catch (FileNotFoundException e) // if this isn't a valid Analyze 7.5 image
				{
					if (ANZDebug.isOn())
						System.err.println("ANZDebug: attempting to open NIFTIHeader " + imgName + " threw " + e.toString());
				}
				catch (ANZException e) // this isn't a valid Analyze 7.5 image
				{
					if (ANZDebug.isOn())
						System.err.println("ANZDebug: attempting to open NIFTIHeader " + imgName + " threw " + e.toString());
				}
			}
		}
		// The header is still null only when every suffix in the loop failed.
		if (this.header == null)
			throw new FileNotFoundException("Analyze 7.5 image " + imageName + " not found");

		// The same suffix-free base name locates the pixel data, the colour map and the suggested
		// file name.
		String barename = stripExtension(imageName);
		// Whether the pixel data is read as compressed follows the header's flag, not the suffix
		// of the name supplied.
		this.loadPixelData(barename, mode, this.header.isCompressed());

		// now read the colour mapping
		try
		{
			// The colour map is optional. If it is absent or unreadable, colourMapping is left
			// null and opening still succeeds.
			this.colourMapping = ANZColourMapping.getColourMapping(barename);
		}
		catch (FileNotFoundException e)
		{
			// no colour map - do nothing - this.colourMapping will be null
		}
		catch (ANZException e)
		{
			// no colour map - do nothing - this.colourMapping will be null
		}

		// The suggested file name is always the .img path, even when the header was opened from a
		// .hdr or .gz name.
		File outputFile = new File(barename + ".img");

		// so file name is set correctly for this image object
		try
		{
			this.setSuggestedFileName(outputFile.getCanonicalPath());
		}
		catch (IOException e)
		{
			this.setSuggestedFileName(outputFile.getAbsolutePath());
		}

		if (ANZDebug.isOn())
			System.err.println("ANZDebug: opened Analyze 7.5 image " + this.getSuggestedFileName() + " with mode " + mode);

	} // Analyze75Image constructor for existing image


	/**
	 * Get an Analyze75 header from a given filename.
	 *
	 * @param filename the name of the Analyze 7.5 header file.
	 * @param mode     the mode to open the image in. This should be "r" for a read-only image, and "rw" for a read/write image.
	 * @return the header extracted from the file.
	 * @throws ANZException   if there is a problem opening or reading the file.
	 * @throws IOException    if there is a problem opening or reading the file.
	 */
	private static Analyze75Header getHeader(String filename,
											 String mode)
		throws ANZException, IOException
	{
		try
		{
			if (ANZDebug.isOn())
				System.err.println("ANZDebug: attempting to open Analyze75Header from file " + filename);
			// Only names ending .hdr.gz, in any letter case, are read through a gzip stream. For
			// that path the mode is not passed on.
			if (!filename.toUpperCase().endsWith(".HDR.GZ")) // not gzipped
				return new Analyze75Header(filename, mode);
			else
			{
				try
				{
					// Try-with-resources closes both the gzip stream and the file stream once the
					// header is parsed, whether parsing succeeds or fails.
					try (InputStream input = new GZIPInputStream(new FileInputStream(filename)))
					{
						if (ANZDebug.isOn())
							System.err.println("ANZDebug: reading Analyze75Header from gzipped file " + filename);
						return new Analyze75Header(input, true);
					}
				}
				catch (IOException e)
				{
					if (ANZDebug.isOn())
						System.err.println("ANZDebug: attempting to open gzipped Analyze75Header " + filename + " threw " + e.toString());
					// The exception is rethrown unchanged after the debug message, so callers such
					// as the suffix loop still see its exact type.
					throw e;
				}
			}
		}
		catch (ANZException e)
		{
			// These handlers only log. Every exception reaches the caller unchanged.
			if (ANZDebug.isOn())
				System.err.println("ANZDebug: attempting to open Analyze75Header " + filename + " threw " + e.toString());
			throw e;
		}
		catch (FileNotFoundException e)
		{
			if (ANZDebug.isOn())
				System.err.println("ANZDebug: attempting to open Analyze75Header " + filename + " threw " + e.toString());
			throw e;
		}
	} // getHeader

	/**
	 * Get a preview icon.
	 *
	 * @param file  the file to read
	 * @param image if true, read the image, otherwise read only the header.
	 * @return a PreviewIcon, or null if none could be extracted.
	 */
	public static PreviewIcon getPreviewIcon(File file,
											 boolean image)
	{
		// A null file yields null without attempting to read.
		if (file != null)
		{
			try
			{
				// When true, the pixel data is read as well as the header, opened read-only.
				if (image)
				{
					Analyze75Image anzImage = new Analyze75Image(file.toString(), "r");
					return new PreviewIcon(getCommonName(), anzImage);
				}
				else
				{
					Analyze75Header header = getHeader(file.toString(), "r");
					return new PreviewIcon(getCommonName(),
						header.getNCols(),
						header.getNRows(),
						header.getNSlices(),
						header.getNFrames());
				}
			}
			catch (InvalidImageException e)
			{ /* not this kind of image - do nothing */ }
			catch (IOException e)
			{ /* not this kind of image - do nothing */ }
		}
		// Reached for a null file and for any InvalidImageException or IOException above. Callers
		// get null rather than an exception.
		return null;
	} // getPreviewIcon

	/**
	 * Determines whether image is flipped when read from disk.
	 *
	 * @return true if image is flipped, false otherwise.
	 */
	public boolean isFlipped()
	{
		// Orient values of 3 and above count as flipped. The byte is signed, so a negative orient
		// is not flipped.
		return (((Analyze75Header) this.header).orient >= 3);
	} // isFlipped

	/**
	 * Gets the image's orient.
	 *
	 * @return the image's orient.
	 */
	public byte getOrient()
	{
		return (((Analyze75Header) this.header).orient);
	} // getOrient

	/**
	 * Gets the number of slice locations in this image. A slice location is a position along the direction of the normal to
	 * the slice. For Analyze this is the number of slices, or 1 if the pixel Z size is zero.
	 *
	 * @return the number of slice locations in this image.
	 * @see #getNSlices()
	 */
	@Override
	public int getNSliceLocations()
	{
		try
		{
			// A zero Z pixel size collapses all slices into one location. An unset Z size falls
			// back to the slice count.
			if (this.getPixelZSize() == 0.0f)
				return (1);
		}
		catch (ParameterNotSetException e)
		{
			// pixel Z size not set - use the number of slices
		}

		return (this.getNSlices());
	} // getNSliceLocations

	/**
	 * Does nothing - Analyze 7.5 can't have its imagePositionPatient set.
	 */
	@Override
	public void setImagePositionPatient(Point3f value,
										int frameOrVolNumber)
	{
		/* do nothing */
	} // setImagePositionPatient


	/**
	 * Does nothing - Analyze 7.5 can't have its image orientation patient set.
	 */
	@Override
	public void setImageOrientationPatient(Vector3f[] value,
										   int frameOrVolNumber)
	{
		/* do nothing */
	} // setImageOrientationPatient


	/**
	 * Returns the rescale slope and intercept, which for Analyze 7.5 images is (1.0f, 0.0f).
	 *
	 * @return A float array containing two parameters: the slope and intercept.
	 */
	@Override
	public float[] getIntensityRescale()
	{
		// A fresh array is returned on each call, so a caller that modifies it does not affect
		// later results.
		return (new float[]{1f, 0f});
	} // getIntensityRescale


	/**
	 * Ignore any attempt to set the rescale slope and intercept - Analyze 7.5 won't use this.
	 *
	 * @param slopeIntercept 2 element array containing the rescale slope and intercept.
	 */
	@Override
	public void setIntensityRescale(float[] slopeIntercept)
	{
	} // setIntensityRescale


	/**
	 * Ignore any attempt to set the Rescale Units for the PixelData in this image - only US (unspecified) are allowed for Analyze 7.5 images.
	 *
	 * @param rescaleUnits the new RescaleUnits for the PixelData in this image.
	 */
	@Override
	public void setRescaleUnits(RescaleUnits rescaleUnits)
	{
		/* do nothing */
	} // setRescaleUnits


	/**
	 * Sets the image's orient.
	 *
	 * @param orient the orient of the image.
	 * @throws ANZException if the image was opened read-only.
	 */
	public void setOrient(byte orient)
		throws ANZException
	{
		// Only mode "r", in any letter case, blocks the change. The modified flag is set before
		// the header is altered.
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot set orientation: image was opened read-only");
		this.setModified();

		((Analyze75Header) this.header).setOrient(orient);
	} // setOrient

	/**
	 * Does nothing: exists only to override ANZImage.appendAuditInfo().
	 *
	 * @param name     the name of the program obtaining user input, e.g. "com.velsavia.apps.Viewer".
	 * @param userName the name of the user.
	 */
	@Override
	public void appendAuditInfo(String name,
								String userName)
	{
		/*do nothing*/
	} // appendAuditInfo


	/**
	 * Not implemented - exists only to override ANZImage.getPatientPosition().
	 */
	@Override
	public PatientPosition getPatientPosition()
	{
		return (null);
	} // getPatientPosition


	/**
	 * Does nothing: exists only to override ANZImage.setPatientPosition().
	 */
	@Override
	public void setPatientPosition(PatientPosition patientPosition)
	{
		/* do nothing */
	} // setPatientPosition

	/**
	 * Does nothing: exists only to override ANZImage.setScanTR().
	 */
	@Override
	public void setScanTR(Float scanTR)
	{
		/* do nothing */
	} // setScanTR

	/**
	 * Does nothing: exists only to override ANZImage.setScanTI().
	 */
	@Override
	public void setScanTI(Float scanTI)
	{
		/* do nothing */
	} // setScanTI

	/**
	 * Does nothing: exists only to override ANZImage.setScanTE().
	 */
	@Override
	public void setScanTE(Float scanTE)
	{
		/* do nothing */
	} // setScanTE

	/**
	 * Does nothing: exists only to override ANZImage.setScanTE().
	 */
	@Override
	public void setScanTE(Float scanTE, int frame)
	{
		/* do nothing */
	} // setScanTE

	/**
	 * Does nothing: exists only to override ANZImage.setFlipAngle().
	 */
	@Override
	public void setFlipAngle(Float flipAngle)
	{
		/* do nothing */
	} // setFlipAngle

	/**
	 * Returns null: exists only to override ANZImage.getSliceThickness().
	 */
	@Override
	public Float getSliceThickness()
	{
		return null;
	} // getSliceThickness

	/**
	 * Does nothing: exists only to override ANZImage.setSliceThickness().
	 */
	@Override
	public void setSliceThickness(Float sliceThickness)
	{
		/* do nothing */
	} // setSliceThickness

	/**
	 * Returns null: exists only to override ANZImage.getScanDate().
	 */
	@Override
	public Date getScanDate()
	{
		return (null);
	} // getScanDate


	/**
	 * Does nothing: exists only to override ANZImage.setScanDate().
	 */
	@Override
	public void setScanDate(Date date)
	{
		/* do nothing */
	} // setScanDate


	/**
	 * Exists only to override ANZImage.getPulseSequence().
	 */
	@Override
	public String getPulseSequence()
	{
		return null;
	}

	/**
	 * Exists only to override ANZImage.setPulseSequence().
	 */
	@Override
	public void setPulseSequence(String psd)
	{
		// do nothing
	}


	/**
	 * Exists only to override ANZImage.getScanningSequence().
	 */
	@Override
	public PulseSequencePreferences getScanningSequence()
	{
		return null;
	}

	/**
	 * Exists only to override ANZImage.setScanningSequence().
	 */
	@Override
	public void setScanningSequence(ScanningSequence scanningSequence)
	{
		// do nothing
	}

	/**
	 * Exists only to override ANZImage.getSequenceVariant
	 */
	@Override
	public SequenceVariant getSequenceVariant()
	{
		return null;
	}

	/**
	 * Exists only to override ANZImage.getSeriesDescription().
	 */
	@Override
	public String getSeriesDescription()
	{
		return null;
	}

	/**
	 * Exists only to override ANZImage.getSeriesNumber().
	 */
	@Override
	public Integer getSeriesNumber()
	{
		return null;
	}

	/**
	 * Exists only to override ANZImage.setSequenceVariant().
	 */
	@Override
	public void setSequenceVariant(SequenceVariant sequenceVariant)
	{
		// do nothing
	}

	/**
	 * Exists only to override ANZImage.setSeriesNumber().
	 */
	@Override
	public void setSeriesNumber(Integer seriesNumber)
	{
		// do nothing
	}

	/**
	 * Exists only to override ANZImage.setSeriesDescription().
	 */
	@Override
	public void setSeriesDescription(String seriesDescription)
	{
		// do nothing
	}

	/**
	 * Not implemented - exists only to override ANZImage.getPatientName().
	 */
	@Override
	public String getPatientName()
	{
		return (null);
	} // getPatientName


	/**
	 * Exists only to override ANZImage.getPatientID().
	 */
	@Override
	public String getPatientID()
	{
		// The patient ID is the only patient field kept in the header. The other patient getters
		// return fixed values.
		return (((Analyze75Header) this.header).getPatientID());
	} // getPatientID


	/**
	 * Not implemented - exists only to override ANZImage.getPatientDoB().
	 */
	@Override
	public Date getPatientDoB()
	{
		return (null);
	} // getPatientDoB


	/**
	 * Not implemented - exists only to override ANZImage.getPatientSex().
	 */
	@Override
	public PatientSex getPatientSex()
	{
		// This returns OTHER rather than null, so callers always get a value.
		return (PatientSex.OTHER);
	} // getPatientSex


	/**
	 * Not implemented - exists only to override ANZImage.getStudyID().
	 */
	@Override
	public String getStudyID()
	{
		return (null);
	} // getStudyID

	/**
	 * Always return null: exists only to override ANZImage.getScanTR().
	 */
	@Override
	public Float getScanTR()
	{
		return null;
	} // getScanTR

	/**
	 * Always return null: exists only to override ANZImage.getScanTI().
	 */
	@Override
	public Float getScanTI()
	{
		return null;
	} // getScanTI

	/**
	 * Always return null: exists only to override ANZImage.getScanTE().
	 */
	@Override
	public Float getScanTE()
	{
		return null;
	} // getScanTE

	/**
	 * Always return null: exists only to override ANZImage.getScanTE().
	 */
	@Override
	public Float getScanTE(int frameNumber)
	{
		return null;
	} // getScanTE

	/**
	 * Always return null: exists only to override ANZImage.getFlipAngle().
	 */
	@Override
	public Float getFlipAngle()
	{
		return null;
	} // getFlipAngle

	/**
	 * Always return null: does nothing.
	 */
	@Override
	public Float getSliceDWbValue(int sliceNumber)
	{
		return null;
	}

	/**
	 * Always return null: does nothing.
	 */
	@Override
	public Float getFrameDWbValue(int frameNumber)
	{
		return null;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void setSliceDWbValue(float diffusionBValue, int sliceNumber)
	{
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void setFrameDWbValue(float diffusionBValue, int frameNumber)
	{
	}

	/**
	 * Always return null: does nothing.
	 */
	@Override
	public Vector3f getSliceDWGradientVector(int sliceNumber)
	{
		return null;
	}

	/**
	 * Always return null: does nothing.
	 */
	@Override
	public Vector3f getFrameDWGradientVector(int frameNumber)
	{
		return null;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void setSliceDWGradientVector(Vector3f diffusionGradientVector, int sliceNumber)
	{
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void setFrameDWGradientVector(Vector3f diffusionGradientVector, int frameNumber)
	{
	}

	/**
	 * Always return null: does nothing.
	 */
	@Override
	public float[] getSliceDWBMatrix(int sliceNumber)
	{
		return null;
	}

	/**
	 * Always return null: does nothing.
	 */
	@Override
	public float[] getFrameDWBMatrix(int frameNumber)
	{
		return null;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void setSliceDWBMatrix(float[] diffusionBMatrix, int sliceNumber)
	{
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void setFrameDWBMatrix(float[] diffusionBMatrix, int frameNumber)
	{
	}

	/**
	 * Gets the rescale units for this image, which for Analyze 7.5 images are always US (unspecified).
	 *
	 * @return the RescaleUnits in use for this PixelData.
	 */
	@Override
	public RescaleUnits getRescaleUnits()
	{
		return (RescaleUnits.US);
	} // getRescaleUnits


	/**
	 * Not implemented - exists only to override ANZImage.setPatientName().
	 */
	@Override
	public void setPatientName(String patientName)
	{
		/* do nothing */
	} // setPatientName


	/**
	 * Exists only to override ANZImage.setPatientID().
	 */
	@Override
	public void setPatientID(String patientID)
	{
		((Analyze75Header) this.header).setPatientID(patientID);
	} // setPatientID


	/**
	 * Not implemented - exists only to override ANZImage.setPatientDoB().
	 */
	@Override
	public void setPatientDoB(Date dob)
	{
		/* do nothing */
	} // setPatientDoB


	/**
	 * Not implemented - exists only to override ANZImage.setPatientSex().
	 */
	@Override
	public void setPatientSex(PatientSex patientSex)
	{
		/* do nothing */
	} // setPatientSex


	/**
	 * Not implemented - exists only to override ANZImage.setStudyID().
	 */
	@Override
	public void setStudyID(String studyID)
	{
		/* do  nothing */
	} // setStudyID


	/**
	 * Returns the glMin field from the header.
	 *
	 * @return the glMin as a Double, or null if the Min parameter is not set.
	 * @throws ANZException if the Max is less than Min.
	 */
	@Override
	public Double getMin()
		throws ANZException
	{
		// glMin and glMax both being 0 is treated as "not set". A genuine 0..0 range is therefore
		// reported as null.
		if (this.header.glMin == 0 && this.header.glMax == 0)  // they've not been set
			return null;
		// A minimum above the maximum throws. Equal non-zero values are returned.
		if (this.header.glMin > this.header.glMax)
			throw new ANZException("invalid Min / Max");
		return (double) this.header.glMin;
	} // getMin


	/**
	 * Returns the glMax field from the header.
	 *
	 * @return the glMax as a Double, or null if the Max parameter is not set.
	 * @throws ANZException if the Max is less than Min.
	 */
	@Override
	public Double getMax()
		throws ANZException
	{
		// This uses the same unset and ordering rules as getMin, so the two always agree on
		// whether a range exists.
		if (this.header.glMin == 0 && this.header.glMax == 0)  // they've not been set
			return null;
		if (this.header.glMin > this.header.glMax)
			throw new ANZException("invalid Min / Max");
		return (double) this.header.glMax;
	} // getMax


	/**
	 * Returns the common name of this image type.
	 *
	 * @return the common name "Analyze".
	 */
	@Override
	public String getImageTypeName()
	{
		return (Analyze75Image.getCommonName());
	} // getImageTypeName


	/**
	 * Returns the common name of this image type.
	 *
	 * @return the common name "Analyze".
	 */
	public static String getCommonName()
	{
		// Both getImageTypeName and the preview icon labels use this name.
		return ("Analyze");
	} // getCommonName


	/**
	 * The main program - a unit test.
	 */
	public static void main(String[] args)
	{
		final int nCols = 64;
		final int nRows = 48;
		final int nSlices = 12;
		final int nFrames = 1;
		// One row-major buffer is reused for every slice, with index row * nCols + col. For
		// example, row 1, column 2 gives 66.
		final float[] sliceData = new float[nRows * nCols];
		Analyze75Image image = null;

		System.out.println("Testing " + Analyze75Image.class.getName());

		// Each command-line argument is opened read/write and closed before the new-image test
		// runs.
		try
		{
			// test opening images
			for (String anArgs : args)
			{
				System.out.print("Testing opening " + anArgs + ": ");
				image = new Analyze75Image(anArgs, "rw");
				System.out.println("opened OK.");
				image.close();
			}

			// create a new FLOAT image and add some slices
			image = new Analyze75Image((short) nCols, (short) nRows, (short) nSlices, (short) nFrames, ANZPixFormat.FLOAT);
			image.setPixelXSize(1.0f);
			image.setPixelYSize(2.0f);
			image.setPixelZSize(5.0f);

			for (int slice = 0; slice < nSlices; slice++)
			{
				for (int row = 0; row < nRows; row++)
					for (int col = 0; col < nCols; col++)
						sliceData[(row * nCols) + col] = (float) Math.random() + slice;
				image.putSlice(sliceData, slice);
			}

			image.close();
		}
		catch (ANZException e)
		{
			System.err.println(Analyze75Image.class.getName() + ": FAILED: " + e.getMessage());
			e.printStackTrace();
			// Any failure ends the process with the unit-test failure status, so PASSED is printed
			// only when no exception occurred.
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (InvalidImageException e)
		{
			System.err.println(Analyze75Image.class.getName() + ": FAILED: " + e.getMessage());
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (IOException e)
		{
			System.err.println(Analyze75Image.class.getName() + ": FAILED: " + e.getMessage());
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		System.out.println(Analyze75Image.class.getName() + ": PASSED");
	} // main
} // Analyze75Image
