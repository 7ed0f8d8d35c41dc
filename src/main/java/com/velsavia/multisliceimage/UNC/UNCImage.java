package com.velsavia.multisliceimage.UNC;

import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PulseSequencePreferences;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.BodyPart;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.PreviewIcon;
import com.velsavia.image.WritableImage;
import com.velsavia.io.Input;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.platform.Platform;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.InfoItem;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import lombok.SneakyThrows;

/**
 * A class which represents an image in UNC format.
 * <p>
 * UNC format is a general format capable of storing N-dimensional images together with a title,
 * min/max and histogram fields, and general and per-dimension information lists.
 * <p>
 * Note that the pixel data are stored using <em>big-endian</em> byte ordering <em>irrespective of the
 * platform on which the image was created or manipulated</em>.
 * <p>
 * The pixel data may be held in memory, or remain on disk and be accessed through a RandomAccessFile.
 * The ancillary information is always loaded into memory.
 */
public class UNCImage extends MultiSliceImage implements InfoStorer, AutoCloseable
{
	/**
	 * The name of the preferences node for UNC images.
	 */
	private static final String PREFERENCES_NODE_NAME = "/com/velsavia/multisliceimage/UNC";

	/**
	 * The name of the preference for whether UNC images should be overwritten.
	 */
	private static final String OVERWRITE_PREFERENCE_NAME = "uncOverwrite";

	/**
	 * The default preference for whether UNC images should be overwritten.
	 */
	public static final boolean DEFAULT_OVERWRITE = false;

	private static final int UNC_VERSION = 1;       // current UNC format version number
	private static final int N_ADDRESSES = 9;       // number of data addresses
	private static final int N_TITLE = 81;          // number of character in a TITLE
	private static final int N_MAXMIN = 2;          // number of elements in a MAXMIN
	public static final int N_DIMV = 10;           // number of dimensions in DIMV
	public static final int N_HISTOGRAM = 1024;    // number of entries in histogram
	private static final int N_ERROR = 200;
	private static final int N_INFO = 100;
	private static final int UNUSED = 4092;

	/**********************************************************************
	 * The following define the indexes into the near header address array.
	 */
	private static final int I_MAXMIN = 0;
	private static final int I_HISTO = 1;
	private static final int I_TITLE = 2;
	private static final int I_PIXFORM = 3;
	private static final int I_DIMC = 4;
	private static final int I_DIMV = 5;
	private static final int I_PIXELS = 6;
	private static final int I_INFO = 7;
	private static final int I_VERNO = 8;

	/***********************************************************
	 * These are byte addresses (<i>not</i> array indexes) of
	 * the various blocks in the near header.
	 */
	private static final int TITLE_ARRDRESS = N_ADDRESSES * 4;	// bytes
	private static final int MAX_MIN_ADDRESS = TITLE_ARRDRESS + N_TITLE;    // bytes
	private static final int HISTO_ADDRESS = MAX_MIN_ADDRESS + 4 + N_MAXMIN * 4;	// bytes
	private static final int PIXFORM_ADDRESS = 8321;	// bytes
	private static final int DIMC_ADDRESS = PIXFORM_ADDRESS + 4;    // bytes
	private static final int DIMV_ADDRESS = DIMC_ADDRESS + 4;      // bytes
	private static final int PIXELS_ADDRESS = DIMV_ADDRESS + N_DIMV * 4;  // bytes

	/***************************************
	 * The addresses of various fields is in
	 * the following addresses array.
	 * The values for each element are
	 * <em>file locations</em> (i.e. not
	 * <em>array indexes</em>), except for
	 * element [ I_VERNO ], which holds the
	 * version number.
	 * Element [ I_INFO ] is calculated at
	 * the end of the UNCImage constructor.
	 */
	int[] address = new int[N_ADDRESSES];

	static final int BUFFER_SIZE = 512;
	static final String HTML_LINE_BREAK = "<BR>";

	/**
	 * The Byte ordering of the file.
	 */
	private static final ByteOrder BYTE_ORDER = ByteOrder.BIG_ENDIAN;

	/**
	 * The pixel format of the file.
	 */
	private UNCPixFormat pixformat;

	/**
	 * The dimensionality of the dataset (i.e. &gt; 0 and &le; N_DIMV.
	 */
	private int dimc;

	/**
	 * The dimensions of the dataset.
	 * Exactly <em>dimc</em> elements are important. The remainder are zero.
	 */
	private final int[] dimv = new int[N_DIMV];

	/**
	 * The version number of this UNC file.
	 */
	private int versionNumber = UNC_VERSION;

	/**
	 * The title of the data.
	 */
	private String title = "";

	/**
	 * Whether or not the maxMin field is valid.
	 */
	private boolean validMinMax = false;

	/**
	 * The minimum pixel value.
	 */
	private int min = 0;

	/**
	 * The maximum pixel value.
	 */
	private int max = 0;

	/**
	 * Whether or not the histogram is valid.
	 */
	private boolean validHisto = false;

	/**
	 * The histogram data.
	 */
	private int[] histo = new int[N_HISTOGRAM];

	/**
	 * The general (file) information.
	 */
	private InfoList generalInfo = null; // initialised in the constructor

	/**
	 * The dimension specific (file) information.
	 */
	private InfoList[][] dimInfo = new InfoList[N_DIMV][];	// initialised in the constructor

	/**
	 * Creates an empty UNC image.
	 */
	public UNCImage()
	{
	}

	/**
	 * Constructor to create new UNC image in the Java heap.
	 *
	 * @param pixformat the UNC pixel format.
	 * @param dimc      the dimensionalty of the image.
	 * @param dim       an array of length dimc, containing the size
	 *                  of each dimension.
	 */
	public UNCImage(final UNCPixFormat pixformat,
					final int dimc,
					final int[] dim)
	{
		this(pixformat, dimc, dim, false);
	}

	/**
	 * Constructor to create new UNC image on the disk.
	 *
	 * @param fileName  the name of the disk file to be used
	 *                  to hold the pixel data. It may not already exist.
	 * @param pixformat the UNC pixel format.
	 * @param dimc      the dimensionalty of the image.
	 * @param dim       an array of length dimc, containing the size
	 *                  of each dimension.
	 * @throws UNCException if the file cannot be created.
	 * @throws IOException  if an I/O Error occurs.
	 */
	public UNCImage(final String fileName,
					final UNCPixFormat pixformat,
					final int dimc,
					final int[] dim)
			throws UNCException, IOException
	{
		this(new File(fileName), pixformat, dimc, dim);
	}

	/**
	 * Constructor to create new UNC image on the disk.
	 *
	 * @param file      the disk file to be used for the image data.
	 *                  It may not already exist.
	 * @param pixformat the UNC pixel format.
	 * @param dimc      the dimensionalty of the image.
	 * @param dim       an array of length dimc, containing the size
	 *                  of each dimension.
	 * @throws UNCException if the file cannot be created.
	 * @throws IOException  if an I/O Error occurs.
	 */
	public UNCImage(final File file,
					final UNCPixFormat pixformat,
					final int dimc,
					final int[] dim)
			throws UNCException, IOException
	{
		/*****************************************************************
		 * Create the UNCImage in memory.
		 */
		this(pixformat, dimc, dim, true);
		try
		{
			this.setSuggestedFileName(file.getCanonicalPath());
		}
		catch (IOException e)
		{
			this.setSuggestedFileName(file.getAbsolutePath());
		}

		try
		{
			file.getCanonicalPath();
		}
		catch (IOException e1)
		{
			throw new IOException("invalid file name \"" + file.getAbsolutePath() + "\": " + e1.getMessage());
		}
		if (file.exists())
		{
			if (UNCImage.getPreferredOverwrite())
			{
				if (!file.delete())
					throw new UNCException("file " + file.toString() + " already exists " +
										   "and could not be overwritten");
			}
			else
				throw new UNCException("file " + file.toString() + " already exists");
		}
		try
		{
			if (file.getParentFile() != null &&       // this can be null if no particular directory has been specified
				!file.getParentFile().exists())       // create the folder only if it doesn't already exist
			{
				if (!file.getParentFile().mkdirs()) // create the folder (and any required ancestors)
				{
					throw new UNCException("couldn't create folder for image " + file.toString());
				}
			}
			if (!file.createNewFile())  // create the file
				throw new UNCException("couldn't create image " + file.toString());
		}
		catch (IOException e0)
		{
			throw new IOException("couldn't create image " + file.toString() + ": " + e0.getMessage());
		}
		try (DataOutputStream d = new DataOutputStream(new FileOutputStream(file)))
		{
			this.write(d);

			this.pixArray = null; // can dispose of image in memory
			// leave the Info and other fields in memory
		}
		catch (IOException e)
		{
			throw new IOException("error writing to image file " + file.toString() + ": " + e.getMessage());
		}

		/*****************************************************************
		 * Open the file for random access.
		 */
		try
		{
			this.randomAccessFile = new RandomAccessFile(file, "rw");
		}
		catch (IOException e)
		{
			throw new IOException("error opening image file " + file.toString() + " for random access: " +
								  e.getMessage());
		}
	}

	/**
	 * Constructor to create new UNC image.
	 * This is identical to the public constructor,
	 * but adds an additional argument to control
	 * whether the pixel array is made.
	 *
	 * @param pixformat    the UNC pixel format.
	 * @param dimc         the dimensionalty of the image.
	 * @param dim          an array of length dimc, containing the size
	 *                     of each dimension.
	 * @param skipPixArray if true, no pixel array is created.
	 */
	@SneakyThrows
	UNCImage(final UNCPixFormat pixformat,
			 final int dimc,
			 final int[] dim,
			 final boolean skipPixArray)
	{
		/*********************
		 * Set the parameters.
		 */
		if (UNCDebug.isOn())
		{
			System.err.println("UNCDebug: creating a new UNC Image with dimensionality " + dimc + ".");
			System.err.print("UNCDebug: dimensions");
			for (int i = 0; i < dimc; i++)
				System.err.print(" " + dim[i]);
			System.err.println();
		}

		if (dimc < 1 || dimc > N_DIMV)
			throw new UNCException("illegal number of dimensions");
		if (dim.length < dimc)
			throw new UNCException("illegal dimensionality of dimv - must be at least dimc");
		this.pixformat = pixformat;
		this.dimc = dimc;
		for (int i = 0; i < dimc; i++)
		{
			if (dim[i] < 1)
				throw new UNCException("illegal size for dimension " + (i + 1) + ": " + dim[i]);
			this.dimv[i] = dim[i]; // set up the dimensions
		}

		/*******************************************************
		 * Set up the various addresses.
		 * Most of them never change, so just set them here and
		 * forget about them.
		 */
		this.address[I_VERNO] = UNC_VERSION;
		this.address[I_TITLE] = TITLE_ARRDRESS;
		this.address[I_MAXMIN] = MAX_MIN_ADDRESS;
		this.address[I_HISTO] = HISTO_ADDRESS;
		this.address[I_PIXFORM] = PIXFORM_ADDRESS;
		this.address[I_DIMC] = DIMC_ADDRESS;
		this.address[I_DIMV] = DIMV_ADDRESS;
		this.address[I_PIXELS] = PIXELS_ADDRESS;
		// leave I_INFO to be done below

		/*******************************************************************
		 * Initialise the pixel data, unless asked not to.
		 */
		int nPixels = this.getNPixels();
		if (!skipPixArray)
			this.pixArray = PixArray.getInstance(this.pixformat.getPixelDataType(), this.getNDim(), this.getDims());
		this.address[I_INFO] = PIXELS_ADDRESS + nPixels * this.getBytesPerPixel();

		// initialise the INFO fields
		this.generalInfo = new InfoList();
		for (int i = 0; i < dimc; i++)
		{
			this.dimInfo[i] = new InfoList[dim[i]];
			for (int j = 0; j < dim[i]; j++)
				this.dimInfo[i][j] = new InfoList();
		}
		if (UNCDebug.isOn())
		{
			System.err.println("UNCDebug: address of pixel data is " + this.address[I_PIXELS] + ".");
			System.err.println("UNCDebug: address of Info data is " + this.address[I_INFO] + ".");
			System.err.println("UNCDebug: created a new UNC Image.");
		}

		appendAuditInfo("", "image created");
	}

	/**
	 * Construct an UNCImage instance from a InputStream reading from a UNC format file.
	 *
	 * @param url the URL from which a UNC image will be read.
	 * @return an UNCImage.
	 * @throws IOException           if there was some I/O error.
	 * @throws InvalidImageException if the data cannot be construed as a UNC image.
	 */
	public static UNCImage newInstance(final URL url)
			throws InvalidImageException, IOException
	{
		return UNCImage.newInstance(url, false);
	}

	/**
	 * Construct an UNCImage instance from a InputStream reading from a UNC format file.
	 *
	 * @param url        the URL from which a UNC image will be read.
	 * @param skipPixels if set, the pixel data are not read - they are skipped
	 * @return an UNCImage.
	 * @throws IOException           if there was some I/O error.
	 * @throws InvalidImageException if the data cannot be construed as a UNC image.
	 */
	public static UNCImage newInstance(final URL url, final boolean skipPixels)
			throws InvalidImageException, IOException
	{
		try (DataInputStream s = new DataInputStream(url.openStream()))
		{
			return UNCImage.newInstance(s, skipPixels);
		}
	}

	/**
	 * Construct an UNCImage instance from a disk file.
	 *
	 * @param fileName the name of the file to be opened.
	 * @param mode     the open mode, either "r" or "rw";  the
	 *                 latter argument opens the file for random access.
	 * @throws InvalidImageException if the file cannot be opened.
	 * @throws IOException           if there is an I/O problem.
	 */
	public static UNCImage newInstance(final String fileName, final String mode)
			throws InvalidImageException, IOException
	{
		return UNCImage.newInstance(new File(fileName), mode);
	}

	/**
	 * Construct an UNCImage instance from a disk file.
	 *
	 * @param file the disk file to be opened.
	 * @param mode the open mode, either "r" or "rw";  the
	 *             latter argument opens the file for random access.
	 * @throws InvalidImageException if the file cannot be opened.
	 * @throws IOException           if there is an I/O problem.
	 */
	public static UNCImage newInstance(final File file, final String mode)
			throws InvalidImageException, IOException
	{
		if (mode.equals("r") || mode.equals("rw"))
		{
			UNCImage im = null;
			try (DataInputStream d = new DataInputStream(new FileInputStream(file)))
			{
				UNCImage image = UNCImage.newInstance(d, true);
				im = image;
			}
			im.mode = mode;  // set the mode

			/*****************************************************************
			 * Open the file for random access.
			 */
			try
			{
				file.getCanonicalPath();
				im.randomAccessFile = new RandomAccessFile(file, mode);
			}
			catch (IOException e)
			{
				throw new IOException("couldn't open file " + file.toString() + " for random access");
			}

			/****************************************************
			 * Also set the suggested filename.
			 */
			try
			{
				im.setSuggestedFileName(file.getCanonicalPath());
			}
			catch (IOException e1)
			{
				im.setSuggestedFileName(file.getAbsolutePath());
			}

			return im;
		}
		else throw new IllegalArgumentException("invalid open mode for existing UNC image: " + mode);
	}

	/**
	 * Construct an UNCImage instance from an InputStream reading
	 * from a UNC format file.
	 *
	 * @param s the InputStream to be read.
	 * @throws InvalidImageException if the data cannot be construed as a UNC formatted image.
	 */
	public static UNCImage newInstance(final InputStream s)
			throws InvalidImageException
	{
		return UNCImage.newInstance(s, false);
	}

	/**
	 * Construct an UNCImage instance from an InputStream reading
	 * from a UNC format file, optionally without loading the pixel data into memory.
	 *
	 * @param s          the InputStream to be read.
	 * @param skipPixels if set, the pixel data are skipped.
	 *                   If not set, the pixel data is read before return.
	 * @throws InvalidImageException if the data cannot be construed as a UNC formatted image.
	 */
	public static UNCImage newInstance(final InputStream s, final boolean skipPixels)
			throws InvalidImageException
	{
		try (DataInputStream d = new DataInputStream(s))
		{
			UNCImage image = new UNCImage(d, skipPixels);
			return image;
		}
		catch (final IOException e)
		{
			throw new InvalidImageException(e.getMessage());
		}
	}

	/**
	 * Construct an UNCImage from a DataInputStream.
	 * <p>
	 * The constructor throws an InvalidImageException if the data
	 * cannot be interpreted.
	 *
	 * @param s          the InputStream to be read.
	 * @param skipPixels if set, the pixel data are skipped.
	 *                   If not set, the pixel data is read before return.
	 * @throws InvalidImageException if the data cannot be construed as a UNC formatted image.
	 */
	public UNCImage(final DataInputStream s,
					final boolean skipPixels)
			throws InvalidImageException
	{
		try
		{

			/********************************************************
			 * Read the UNC near header information block.
			 */
			long lastAddress = 0; // number of bytes read so far
			if (UNCDebug.isOn())
				System.err.println("UNCDebug: reading addresses.");

			// read in the locations of each field (9 entries)
			try
			{
				for (int i = 0; i < N_ADDRESSES; i++)
				{
					this.address[i] = s.readInt();
					lastAddress += 4; // assume no exceptions thrown
					if (this.address[i] < 0)
						throw new UNCException("illegal negative data field offset:" + this.address[i]);
				}
			}
			catch (IOException e)
			{
				throw new UNCException("I/O Error reading image data field addresses");
			}

			/* Now run through again looking for the various fields:
			 * these are not necessarily in order, so find the lowest
			 * field address, process, then next lowest, and so on until
			 * all fields have been read.
			 * Note that the addresses are *byte* addresses, not *array*
			 * addresses!
			 */
			final boolean[] hits = new boolean[N_ADDRESSES];
			for (int lastI = 0; lastI < N_ADDRESSES; lastI++)
			{
				// find the next field
				int loc = Integer.MAX_VALUE;
				int whichI = -1; // will be set later
				for (int i = 0; i < N_ADDRESSES; i++)
				{
					if (!hits[i] && address[i] < loc)
					{
						loc = this.address[i];
						whichI = i;
					}
				}
				hits[whichI] = true;

				// the version number is stored in place of an address, so there is nothing to skip for it
				if (whichI != I_VERNO)
				{
					// skip any extra bytes in the indicated location
					int toSkip = (int) (this.address[whichI] - lastAddress);
					if (toSkip < 0)
					{
						if (UNCDebug.isOn())
							System.err.println("UNCDebug: unexpected negative bytes to skip: " + toSkip + ".");
						throw new UNCException("not a UNC image: negative bytes to skip: " + toSkip);
					}
					if (toSkip > 0)
					{
						if (UNCDebug.isOn())
							System.err.println("UNCDebug: skipping " + toSkip + " bytes.");

						// sanity check for size
						if (toSkip > PIXELS_ADDRESS)
						{
							if (UNCDebug.isOn())
								System.err.println("UNCDebug: infeasibly large number of bytes to skip: " + toSkip);
							throw new UNCException("not a UNC image: infeasibly large number of bytes to skip: " + toSkip);
						}
						try
						{
							while (toSkip > 0)
							{
								s.readByte();
								toSkip--;
								lastAddress++; // assume no exceptions thrown
							}
						}
						catch (IOException e)
						{
							throw new UNCException("unexpected read error while skipping data between data addresses.");
						}
					}
					lastAddress = this.address[whichI];
				}

				// read the known fields
				switch (whichI)
				{
					case I_TITLE:
						if (UNCDebug.isOn())
							System.err.println("UNCDebug: reading title at address " + this.address[I_TITLE] + ".");
						byte[] b = new byte[N_TITLE];
						try
						{
							s.readFully(b);
						}
						catch (IOException e)
						{
							throw new UNCException("I/O Error reading image title");
						}
						lastAddress += b.length; // assume no exceptions thrown
						// strip off any trailing zeros
						int len = b.length;
						while (b[len - 1] == 0 && len > 1)
							len--;
						if (b[0] != 0)
							this.title = new String(b, 0, len);
						else
							this.title = "";
						break;

					case I_MAXMIN:
						if (UNCDebug.isOn())
							System.err.println("UNCDebug: reading maxmin at address " + this.address[I_MAXMIN] + ".");
						try
						{
							this.validMinMax = (s.readInt() != 0);
							this.min = s.readInt();
							this.max = s.readInt();
							lastAddress += 12; // assume no exceptions thrown
						}
						catch (IOException e)
						{
							throw new UNCException("I/O Error reading max / min entries");
						}
						if (UNCDebug.isOn())
						{
							if (this.validMinMax)
								System.err.println("UNCDebug: min pixel value is " + this.min + "; Max is " + this.max +
												   ".");
							else System.err.println("UNCDebug: max / min field is invalid.");
						}
						break;

					case I_HISTO:
						if (UNCDebug.isOn())
							System.err.println("UNCDebug: reading histo at address " + this.address[I_HISTO] + ".");
						try
						{
							this.validHisto = (s.readInt() != 0);
							lastAddress += 4; // assume no exceptions thrown
						}
						catch (IOException e)
						{
							throw new UNCException("I/O Error reading histogram validity");
						}
						try
						{
							for (int i = 0; i < N_HISTOGRAM; i++)
							{
								this.histo[i] = s.readInt();
								lastAddress += 4; // assume no exceptions thrown

								if (this.histo[i] < 0)
								{
									this.histo[i] = 0;
									this.validHisto = false;
								}
							}
						}
						catch (IOException e)
						{
							throw new UNCException("I/O Error reading histogram entry");
						}
						break;

					case I_PIXFORM:
						if (UNCDebug.isOn())
							System.err.println("UNCDebug: reading pixfmt at address " + this.address[I_PIXFORM] + ".");
						try
						{
							this.pixformat = UNCPixFormat.getInstance(s);
							if (this.pixformat == UNCPixFormat.UNKNOWN)
							{
								if (UNCDebug.isOn())
									System.err.println("UNCDebug: pixfmt is " + this.pixformat + ".");
								throw new UNCException("pixel format is " + this.pixformat);
							}
						}
						catch (IOException e)
						{
							throw new UNCException("I/O error reading pixel format");
						}
						lastAddress += 4; // assume no exceptions thrown
						break;

					case I_DIMC:
						if (UNCDebug.isOn())
							System.err.println("UNCDebug: reading dimc at address " + this.address[I_DIMC] + ".");
						try
						{
							this.dimc = s.readInt();
						}
						catch (IOException e)
						{
							throw new UNCException("I/O Error reading image dimensionality");
						}
						lastAddress += 4; // assume no exceptions thrown
						if (this.dimc <= 0 || this.dimc > N_DIMV)
							throw new UNCException("illegal image dimensionality (dimc): " + this.dimc);
						break;

					case I_DIMV:
						if (UNCDebug.isOn())
							System.err.println("UNCDebug: reading dimv at address " + this.address[I_DIMV] + ".");
						try
						{
							for (int i = 0; i < N_DIMV; i++)
							{
								dimv[i] = s.readInt();
								lastAddress += 4; // assume no exceptions thrown
								if (i >= dimc)
									dimv[i] = 0; // unused dimensions are zeroed
								else if (dimv[i] <= 0)
									throw new UNCException(
											"illegal image dimension " + dimv[i] + "for dimension " + (i + 1));
							}
						}
						catch (IOException e)
						{
							throw new UNCException("I/O Error reading image dimensions");
						}
						long totalPixels = 1;
						for (int i = 0; i < dimc && i < N_DIMV; i++)
						{
							totalPixels *= dimv[i];
							if (totalPixels > Integer.MAX_VALUE)
								throw new UNCException("image too large");
						}
						break;

					case I_PIXELS:
						/********************************************
						 * Make sure we can handle the pixel array:
						 * check that the number of pixel bytes
						 * does not overflow an int.
						 */
						if ((long) this.getNPixels() * this.getBytesPerPixel() > Integer.MAX_VALUE)
							throw new UNCException("image too large");

						/********************************************
						 * Read the pixel data into memory, or skip it.
						 */
						int nPixelBytes = this.getNPixels() * this.getBytesPerPixel();
						if (UNCDebug.isOn())
							System.err.println(
									"UNCDebug: reading " + this.getNPixels() + " pixels (" + nPixelBytes + " bytes) at address " + this.address[I_PIXELS] +
									".");
						lastAddress += nPixelBytes; // assume no exceptions thrown
						if (!skipPixels)
						{
							try
							{
								this.pixArray = PixArray.getInstance(this.pixformat.getPixelDataType(),
																	 s, BYTE_ORDER, this.getNDim(), this.getDims());
							}
							catch (IOException e)
							{
								throw new UNCException("unxepected I/O error while reading image data: " + e.getMessage(), e);
							}
						}
						else
						{
							// skip the pixel bytes in buffer-sized chunks, since the pixel data may be big
							byte[] buffer = new byte[BUFFER_SIZE];
							int readBytes = 0;
							int todo = nPixelBytes;
							try
							{
								while (todo > 0)
								{
									int numToDo;
									if (todo > BUFFER_SIZE)
										numToDo = BUFFER_SIZE;
									else
										numToDo = todo;
									s.readFully(buffer, 0, numToDo);
									todo -= numToDo;
								}
							}
							catch (IOException e)
							{
								throw new UNCException("unxepected read error while skipping image bytes. " + todo +
													   " left to read");
							}

							if (UNCDebug.isOn())
								System.err.println("UNCDebug: skipped pixels.");
						}
						break;

					case I_INFO:
						if (UNCDebug.isOn())
							System.err.println("UNCDebug: reading general info at address " + this.address[I_INFO] +
											   ".");
						try
						{
							generalInfo = new InfoList(s);
						}
						catch (IOException e)
						{
							throw new UNCException("error during read of general file information: I/O error");
						}

						// N.B. no checks are being made that we don't over-run the expected number of info fields: dimension [i] could
						// have more elements than allowed, and they will simply be interpreted as the first elements
						// of dimension [i+1]
						for (int i = 0; i < this.dimc; i++)
						{
							final List<InfoList> lists = new ArrayList<InfoList>();
							for (int j = 0; j < dimv[i]; j++)
							{
								try
								{
									if (UNCDebug.isOn())
										System.err.println("UNCDebug: Reading info for dimension [" + i + "][" + j +
														   "].");
									lists.add(new InfoList(s));
								}
								catch (IOException e)
								{
									throw new UNCException("error during read of information for dimension [" + i +
														   "," + j + ": I/O Error");
								}
							}
							this.dimInfo[i] = lists.toArray(new InfoList[0]);
						}

						// read the one extra byte at the end of the info field
						try
						{
							s.readByte();
						}
						catch (IOException e)
						{
							throw new UNCException(
									"premature end of UNC Image - one byte short of a full image");
						}
						break;

					case I_VERNO:
						if (UNCDebug.isOn())
							System.err.println("UNCDebug: version number is " + this.address[I_VERNO] + ".");
						this.versionNumber = this.address[I_VERNO];
						break;

					default:
						throw new UNCException("unknown UNC field: " + whichI);
				}
			}
		}
		catch (IllegalArgumentException e1)
		{
			throw new InvalidImageException(e1.getMessage(), e1);
		}

	} // constructor with a DataInputStream

	/**
	 * Gets the byte order of the pixel data, which for UNC images is always big-endian.
	 *
	 * @return the byte order of the image.
	 */
	@Override
	public ByteOrder getByteOrder()
	{
		return BYTE_ORDER;
	}

	/**
	 * Determine whether the data at a URL is likely to be an UNC image.
	 *
	 * @param url the URL of the data to be tested.
	 * @return true if the image may be in UNC format.
	 */
	public static boolean isUNCImage(final URL url)
	{
		try (PushbackInputStream pis = new PushbackInputStream(url.openStream(), 8))
		{
			boolean result = false;
			try
			{
				result = UNCImage.isUNCImage(pis);
			}
			catch (UNCException e)
			{
				assert false : "programming error detected: " + e.getMessage();
			}
			return result;
		}
		catch (final IOException ioe)
		{
			return false;
		}
	}

	/**
	 * Gets a preview icon object from a UNC image file.
	 *
	 * @param file      the file to be used to construct the icon.
	 * @param fullImage if true, generate the preview icon from the image data if possible.
	 * @return a PreviewIcon constructed from the UNC header or image, or null if it could not be constructed
	 * for any reason.
	 */
	public static PreviewIcon getPreviewIcon(final File file,
											 final boolean fullImage)
	{
		if (file != null)
		{
			RandomAccessFile raf = null;
			try
			{
				raf = new RandomAccessFile(file, "r");
				byte[] testArray = new byte[8];
				raf.readFully(testArray);
				if (testArray[0] == 0 && testArray[1] == 0 && testArray[2] == 0 && testArray[3] == 117 &&
					testArray[4] == 0 && testArray[5] == 0 && testArray[6] == 0 && testArray[7] == -127)
				{
					// we can read the image to get the size
					if (fullImage)
					{
						raf.close();
						raf = null;
						UNCImage image = UNCImage.newInstance(file, "r");
						return new PreviewIcon("UNC", image);
					}
					else
					{
						// get dimensions directly from the header - much faster than reading the image
						/*****************************************************************************************
						 * The dimensionality is stored at offset 8325 in the header, followed by the dimensions.
						 */
						try
						{
							raf.seek(8325);
							int dimc = Input.Integer(raf, BYTE_ORDER);

							// sanity check
							if (dimc < 0 || dimc > N_DIMV)
								return null;

							final int[] dimv = new int[dimc];
							Input.IntArray(raf, BYTE_ORDER, dimv);

							/*************************************************************
							 * If there are < 4 dimensions make the larger sizes default to 1.
							 */
							int nSlices = 1;
							int nFrames = 1;
							int nTimepoints = 1;
							int nContrasts = 1;
							if (dimc > 0)
							{
								nSlices = dimv[dimc - 1];
								if (dimc > 1)
								{
									nFrames = dimv[dimc - 2];
									if (dimc > 2)
									{
										nTimepoints = dimv[dimc - 3];
										if (dimc > 3)
											nContrasts = dimv[dimc - 4];
									}
								}
							}

							return new PreviewIcon("UNC", nSlices, nFrames, nTimepoints, nContrasts);
						}
						catch (IOException e)
						{
							// can't read the image
						}
					}
				}
			}
			catch (InvalidImageException e)
			{
				// not an UNC image
			}
			catch (FileNotFoundException e)
			{
				// the file can't be opened
			}
			catch (IOException e)
			{
				// not an UNC image
			}
			finally
			{
				if (raf != null)
				{
					try
					{
						raf.close();
					}
					catch (IOException e)
					{
						// do nothing
					}
				}
			}
		}
		return null;
	}

	/**
	 * Determine whether a file is likely to be an UNC image.
	 *
	 * @param fileName the name of the disk file to be tested.
	 * @return true if the image may be in UNC format.
	 */
	public static boolean isUNCImage(final String fileName)
	{
		return UNCImage.isUNCImage(new File(fileName));
	}

	/**
	 * Determine whether a file is likely to be an UNC image.
	 *
	 * @param file the disk file to be tested.
	 * @return true if the image may be in UNC format.
	 */
	public static boolean isUNCImage(final File file)
	{
		RandomAccessFile raf = null;
		try
		{
			raf = new RandomAccessFile(file, "r");
			byte testArray[] = new byte[8];
			raf.readFully(testArray);
			return (testArray[0] == 0 && testArray[1] == 0 && testArray[2] == 0 && testArray[3] == 117 &&
					testArray[4] == 0 && testArray[5] == 0 && testArray[6] == 0 && testArray[7] == -127);
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			if (raf != null)
			{
				try
				{
					raf.close();
				}
				catch (IOException e)
				{
					// do nothing
				}
			}
		}
	}

	/**
	 * Determine whether a stream of bytes is likely to be an UNC image.
	 * The intention is to be quick, not perfect: we just analyse the first
	 * 8 bytes of the header.
	 *
	 * @param pis a PushBackInputStream of bytes from the start of
	 *            an image.  The pushback buffer must support at least 8 bytes.
	 *            If the image cannot be read, false is returned.
	 * @return true if the image may be in UNC format. The bytes read are pushed
	 * back, so the stream can be used subsequently.
	 * @throws UNCException if the PushbackInputStream buffer is
	 *                      not big enough.
	 */
	private static boolean isUNCImage(final PushbackInputStream pis)
			throws UNCException
	{
		byte[] testArray = new byte[8];
		try
		{
			for (int i = 0; i < 8; i++)
			{
				int value = pis.read();
				if (value == -1)
				{
					for (int j = i - 1; j >= 0; j--)
						pis.unread(testArray[j] & 0xff);
					return false;
				}
				testArray[i] = (byte) (value & 0xff);
			}
		}
		catch (IOException e)
		{
			return false;
		}
		try
		{
			pis.unread(testArray);
		}
		catch (IOException e)
		{
			throw new UNCException("pushback buffer not big enough");
		}
		return (testArray[0] == 0 && testArray[1] == 0 && testArray[2] == 0 && testArray[3] == 117 &&
				testArray[4] == 0 && testArray[5] == 0 && testArray[6] == 0 && testArray[7] == -127);
	}

	/**
	 * Class method to dispose of any image or other data associated
	 * with this MultiSliceImage.
	 * After this method has been called, the MultiSliceImage is an empty
	 * shell, except that the header information will not have been destroyed.
	 */
	@Override
	public void disposeImageData()
	{
		this.pixArray = null;
	}

	/**
	 * Releases any system resources associated with this image.
	 * After this method has been called, all headers etc. are destroyed.
	 */
	@Override
	@SneakyThrows
	public void close()
	{
		if (UNCDebug.isOn())
			System.err.println("UNCDebug: closing.");
		if (this.randomAccessFile != null)
		{
			try
			{
				try
				{
					this.flush();
				}
				catch (UNCException | IOException e)
				{
					throw new IOException("error flushing while closing file: " + e.getMessage());
				}
				try
				{
					try
					{
						this.randomAccessFile.getFD().sync(); // force write to disk, if the FD still exists
					}
					catch (IOException e)
					{
						// can get an error trying to access the FileDescriptor if it was already closed
						// so ignore this exception
					}
					this.randomAccessFile.close();
				}
				catch (IOException e)
				{
					throw new IOException("error while closing file: " + e.getMessage());
				}
			}
			finally
			{
				this.randomAccessFile = null;
			}
		}

		this.dispose();
	}

	/**
	 * Indicate whether the resources for this object are in an "open" state, i.e. whether the close() method
     * should be called before it is garbage collected.
     *
     * @return  <CODE>true</CODE> if the resources for this object are in an "open" state, otherwise
     *           <CODE>false</CODE>.
	 */
	@Override
	public boolean isOpen()
	{
		return this.pixformat != null;
	}

	/**
	 * Destroys all data associated with this UNCImage, freeing
	 * (hopefully!) memory for more useful purposes.
	 */
	private void dispose()
	{
		this.title = null;
		this.pixArray = null;
		this.generalInfo = null;
		this.dimInfo = null;
		this.pixformat = null;
	}

	/**
	 * Write the image data to disk.
	 *
	 * @param fileName the name of the file which will be used to hold
	 *                 the UNC data.
	 * @return the absolute file name.
	 * @throws UNCException if the file exists already and
	 *                      is not writable.
	 */
	@Override
	public String write(final String fileName) throws InvalidImageException
	{
        File file = new File(fileName);
        try
		{
			file.getCanonicalPath();
		}
		catch (IOException e0)
		{
			throw new UNCException("invalid UNC image file name: " + e0.getMessage());
		}
        // see if it already exists, and if so can we overwrite it
        if (file.exists())
        {
        	if (UNCImage.getPreferredOverwrite())
			{
				if (!ImageUtils.deleteImage(fileName, UNCImage.class))
					throw new UNCException("UNC image " + fileName + " already exists and couldn't be overwritten");
			}
			else
			{
				throw new UNCException("UNC image " + fileName + " already exists and won't be overwritten");
			}
		}

		try (final DataOutputStream d = new DataOutputStream(new FileOutputStream(file)))
		{
			this.write(d);
			setSuggestedFileName(fileName); // set the file name (which is now the suggested file name for everything else)
		}
		catch (FileNotFoundException e0)
		{
			throw new InvalidImageException(e0.getMessage(), e0);
		}
		catch (IOException e1)
		{
			throw new InvalidImageException(e1.getMessage(), e1);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Getter method for preference for whether to overwrite existing UNC images.
	 *
	 * @return whether existing UNC images should be overwritten.
	 */
	public static boolean getPreferredOverwrite()
	{
		return Preferences.userRoot().node(PREFERENCES_NODE_NAME).getBoolean(OVERWRITE_PREFERENCE_NAME, DEFAULT_OVERWRITE);
	}

	/**
	 * Sets the preference for whether to overwrite existing UNC images.
	 *
	 * @param overwrite should we overwrite existing UNC images?
	 */
	public static void savePreferredOverwrite(final boolean overwrite)
	{
		Preferences.userRoot().node(PREFERENCES_NODE_NAME).putBoolean(OVERWRITE_PREFERENCE_NAME, overwrite);
	}

	/**
	 * Write the UNC Image structure to a DataOutputStream.
	 * <p>
	 * Note that all integers, when written, are converted to
	 * big-endian format.
	 *
	 * @param d the DataOutputStream to write it to.
	 */
	public void write(final DataOutputStream d)
			throws UNCException
	{

		/***************************************************
		 * Spool the UNC near header information block out to
		 * the file.
		 */

		// write the addresses
		try
		{
			for (int i = 0; i < N_ADDRESSES; i++)
				d.writeInt(address[i]);
			// pad up to the next field
			int skip = address[I_TITLE] - d.size();
			while (skip > 0)
			{
				d.writeByte(0);
				skip--;
			}
		}
		catch (IOException e)
		{
			if (UNCDebug.isOn())
				System.err.println("UNCDebug: ERROR: " + e.getMessage());
			throw new UNCException("I/O error writing field addreses");
		}

		// write the title
		try
		{
			int len = title.length();
			if (len < N_TITLE - 1)
			{
				d.writeBytes(title);
			}
			else
			{
				d.writeBytes(title.substring(0, N_TITLE - 1));
				len = N_TITLE - 1;
			}
			for (int i = len; i < N_TITLE; i++)
				d.write(0);

			// pad up to the next field
			int skip = address[I_MAXMIN] - d.size();
			while (skip > 0)
			{
				d.writeByte(0);
				skip--;
			}
		}
		catch (IOException e)
		{
			if (UNCDebug.isOn())
				System.err.println("UNCDebug: ERROR: " + e.getMessage());
			throw new UNCException("I/O error writing title");
		}

		// write the maxmin field
		if (UNCDebug.isOn())
			System.err.println("UNCDebug: writing minmax at " + d.size() + ".");
		if (!validMinMax)
			this.setMinMax();
		try
		{
			if (validMinMax)
				d.writeInt(1);
			else
				d.writeInt(0);
			if (UNCDebug.isOn())
				System.err.println("UNCDebug: writing min=" + min + " max=" + max + ".");
			d.writeInt(min);
			if (UNCDebug.isOn())
				System.err.println("UNCDebug: wrote min");
			d.writeInt(max);
			if (UNCDebug.isOn())
				System.err.println("UNCDebug: wrote max");

			// pad up to the next field
			int skip = address[I_HISTO] - d.size();
			while (skip > 0)
			{
				d.writeByte(0);
				skip--;
			}

			if (UNCDebug.isOn())
				System.err.println("UNCDebug: skipped to histo");
		}
		catch (IOException e)
		{
			if (UNCDebug.isOn())
				System.err.println("UNCDebug: ERROR: " + e.getMessage());
			throw new UNCException("I/O error writing MAX/MIN field");
		}

		// write the histogram
		try
		{
			// if we have data, recalculate the histogram; otherwise
			// use the one we read in.
			if (UNCDebug.isOn())
				System.err.println("UNCDebug: calculating histo");
			try
			{
				this.setHisto();
				if (UNCDebug.isOn())
					System.err.println("UNCDebug: histo calculated");
			}
			catch (UNCException e)
			{
				// do nothing: just use the one read in, if there was one.
				if (UNCDebug.isOn())
					System.err.println("UNCDebug: ERROR: " + e.getMessage());
			}

			if (UNCDebug.isOn())
				System.err.println("UNCDebug: writing histo at address " + d.size() + ".");
			if (validHisto)
				d.writeInt(1);
			else
				d.writeInt(0);
			for (int i = 0; i < N_HISTOGRAM; i++)
				d.writeInt(histo[i]);

			// pad up to the next field
			int skip = address[I_PIXFORM] - d.size();
			while (skip > 0)
			{
				d.writeByte(0);
				skip--;
			}

		}
		catch (IOException e)
		{
			if (UNCDebug.isOn())
				System.err.println("UNCDebug: ERROR: " + e.getMessage());
			throw new UNCException("I/O error writing HISTO field");
		}

		// write the pixel format
		if (UNCDebug.isOn())
			System.err.println("UNCDebug: writing pixformat at address " + d.size() + ".");
		try
		{
			pixformat.write(d);

			// pad up to the next field
			int skip = address[I_DIMC] - d.size();
			while (skip > 0)
			{
				d.writeByte(0);
				skip--;
			}

		}
		catch (IOException e)
		{
			if (UNCDebug.isOn())
				System.err.println("UNCDebug: ERROR: " + e.getMessage());
			throw new UNCException("I/O error writing PIXFORMAT field");
		}

		// write the dimensionality of the image
		if (UNCDebug.isOn())
			System.err.println("UNCDebug: writing dimc/dimv at address " + d.size() + ".");
		try
		{
			d.writeInt(dimc);

			// pad up to the next field
			int skip = address[I_DIMV] - d.size();
			while (skip > 0)
			{
				d.writeByte(0);
				skip--;
			}

		}
		catch (IOException e)
		{
			if (UNCDebug.isOn())
				System.err.println("UNCDebug: ERROR: " + e.getMessage());
			throw new UNCException("I/O error writing dimc");
		}

		// write the size of the image
		try
		{
			for (int i = 0; i < N_DIMV; i++)
				d.writeInt(dimv[i]);

			// pad up to the next field
			int skip = address[I_PIXELS] - d.size();
			while (skip > 0)
			{
				d.writeByte(0);
				skip--;
			}

		}
		catch (IOException e)
		{
			if (UNCDebug.isOn())
				System.err.println("UNCDebug: ERROR: " + e.getMessage());
			throw new UNCException("I/O error writing dimv");
		}

		// write the pixel values
		if (UNCDebug.isOn())
			System.err.println("UNCDebug: writing pixels at address " + d.size() + ".");
		try
		{
			if (this.pixArray == null)
			{
				if (this.randomAccessFile != null)
				{
					this.pixArray = PixArray.getInstance(this.pixformat.getPixelDataType(),
														 this.randomAccessFile, BYTE_ORDER, address[I_PIXELS],
														 this.getNDim(), this.getDims());
					this.pixArray.write(d, BYTE_ORDER);
					this.pixArray = null;
				}
				else
				{
					// check we can create pixel array
					if ((long) this.getNPixels() * this.getBytesPerPixel() > Integer.MAX_VALUE)
					{
						if (UNCDebug.isOn())
							System.err.println("UNCDebug: ERROR: image is too large");
						throw new UNCException("image too large");
					}

					// in this case we're going to write a load of zeros
					int todo = this.getNPixels() * this.getBytesPerPixel();
					byte[] buffer = new byte[BUFFER_SIZE];
					for (int i = 0; i < BUFFER_SIZE; i++)
						buffer[i] = 0;
					int pos = 0;
					try
					{
						while (todo > 0)
						{
							int numToDo;
							if (todo > BUFFER_SIZE)
								numToDo = BUFFER_SIZE;
							else
								numToDo = todo;
							d.write(buffer, 0, numToDo);
							todo -= numToDo;
						}
					}
					catch (IOException e)
					{
						if (UNCDebug.isOn())
							System.err.println("UNCDebug: ERROR: " + e.getMessage());
						throw new UNCException("I/O error initialising pixel data (" + e.getMessage() + ")");
					}
				}
			}
			else
				// pixel data is in memory, so write it out
				this.pixArray.write(d, BYTE_ORDER);

			// pad up to the next field
			int skip = this.address[I_INFO] - d.size();
			while (skip > 0)
			{
				d.writeByte(0);
				skip--;
			}

		}
		catch (IOException e)
		{
			if (UNCDebug.isOn())
				System.err.println("UNCDebug: ERROR: " + e.getMessage());
			throw new UNCException("I/O error writing pixel values");
		}

		// write the info list
		try
		{
			this.generalInfo.write(d);
			for (int i = 0; i < this.dimc; i++)
			{
				for (int j = 0; j < this.dimv[i]; j++)
					this.dimInfo[i][j].write(d);
			}

		}
		catch (IOException e)
		{
			if (UNCDebug.isOn())
				System.err.println("UNCDebug: ERROR: " + e.getMessage());
			throw new UNCException("I/O error writing INFO fields");
		}

		// write a dummy byte
		try
		{
			d.writeByte(0);
			d.flush();
		}
		catch (IOException e)
		{
			if (UNCDebug.isOn())
				System.err.println("UNCDebug: ERROR: " + e.getMessage());
			throw new UNCException("I/O error flushing output");
		}
	} // write method

	/**
	 * Flush the UNCImage to the RandomAccessFile.
	 * Don't flush the pixels - the user should have done any changes
	 * to these directly.
	 * <p>
	 * This method should only be called if the UNC image is associated
	 * with a file on disk, i.e. it has a non-null RandomAccessFile.
	 *
	 * @throws UNCException if there is no RandomAccessFile, or seeking fails.
	 * @throws IOException  if a problem is encountered flushing
	 *                      to the file.
	 */
	private void flush()
			throws UNCException, IOException
	{
		if (this.randomAccessFile == null)
			throw new UNCException("UNCImage.flush() method called with an in-memory image. This shouldn't happen!");

		// flush the title
		try
		{
			this.randomAccessFile.seek(this.address[I_TITLE]);
		}
		catch (IOException e)
		{
			throw new UNCException("error seeking to TITLE field");
		}
		int len = title.length();
		try
		{
			if (len < N_TITLE - 1)
			{
				this.randomAccessFile.writeBytes(this.title);
			}
			else
			{
				this.randomAccessFile.writeBytes(this.title.substring(0, N_TITLE - 1));
				len = N_TITLE - 1;
			}
			for (int i = len; i < N_TITLE; i++)
				this.randomAccessFile.write(0);
		}
		catch (IOException e)
		{
			return;
		}

		// flush the MAXMIN field
		try
		{
			this.randomAccessFile.seek(this.address[I_MAXMIN]);
		}
		catch (IOException e)
		{
			throw new UNCException("error seeking to MAXMIN field");
		}
		try
		{
			this.randomAccessFile.seek(this.address[I_MAXMIN]);
		}
		catch (IOException e)
		{
			throw new UNCException("error seeking to MAXMIN field");
		}
		if (this.validMinMax)
			this.randomAccessFile.writeInt(1);
		else this.randomAccessFile.writeInt(0);
		this.randomAccessFile.writeInt(this.min);
		this.randomAccessFile.writeInt(this.max);

		// flush the HISTO field
		try
		{
			this.randomAccessFile.seek(this.address[I_HISTO]);
		}
		catch (IOException e)
		{
			throw new UNCException("error seeking to HISTO field");
		}
		try
		{
			this.randomAccessFile.seek(this.address[I_HISTO]);
		}
		catch (IOException e)
		{
			throw new UNCException("error seeking to HISTO field");
		}
		// mark the histogram as invalid and zero its entries
		this.randomAccessFile.writeInt(0);
		for (int i = 0; i < N_HISTOGRAM; i++)
			this.randomAccessFile.writeInt(0);

		// flush the INFO fields
		try
		{
			this.randomAccessFile.seek(this.address[I_INFO]);
		}
		catch (IOException e)
		{
			throw new UNCException("error seeking to INFO field");
		}
		this.generalInfo.write(this.randomAccessFile);
		for (int i = 0; i < this.dimc; i++)
		{
			for (int j = 0; j < this.dimv[i]; j++)
			{
				if (this.dimInfo[i][j] != null)
					this.dimInfo[i][j].write(this.randomAccessFile);
				else
					new InfoList().write(this.randomAccessFile);
			}
		}
		this.randomAccessFile.writeByte(0);

	} // flush method

	/**
	 * Return the number of pixels in this UNC Image.
	 *
	 * @return the number of pixels.
	 */
	int getNPixels()
	{
		int result = ImageUtils.getNPixels(this.dimc, this.dimv);
		return result;
	}

	/**
	 * Gets the number of bytes per pixel, based on the pixel format of
	 * this image.
	 *
	 * @return the number of bytes.
	 */
	public int getBytesPerPixel()
	{
		return this.pixformat.getPixelDataType().getBitsPerPixel() / 8;
	}

	/**
	 * Gets the native header of this UNC Image.
	 *
	 * @return the native header as a String.
	 */
	@Override
	public String getNativeHeader()
	{
		StringBuilder result = new StringBuilder();
		result.append("UNC format Version " + this.versionNumber + Platform.LINE_SEPARATOR);
		if (this.title.length() > 0)
			result.append("Title is: \"" + this.title.substring(0, this.title.length() - 1) + "\"." + Platform.LINE_SEPARATOR);
		else
			result.append("Image has no title" + Platform.LINE_SEPARATOR);
		result.append("Pixel format is " + this.pixformat.toString() + Platform.LINE_SEPARATOR);
		result.append("Image is " + this.dimc + "-dimensional" + Platform.LINE_SEPARATOR);
		result.append("Dimensions are: ");
		for (int i = 0; i < this.dimc; i++)
			result.append(this.dimv[i] + " ");
		result.append(Platform.LINE_SEPARATOR);
		if (this.validMinMax)
			result.append("Min pixel value is " + this.min + "; Max is " + this.max + Platform.LINE_SEPARATOR);
		else
			result.append("Max / min field is invalid." + Platform.LINE_SEPARATOR);
		if (this.validHisto)
			result.append("Histogram field is valid." + Platform.LINE_SEPARATOR);
		else
			result.append("Histogram field is invalid." + Platform.LINE_SEPARATOR);
		if (this.pixArray != null)
			result.append("Image is in memory." + Platform.LINE_SEPARATOR);
		else if (this.randomAccessFile != null)
			result.append("Image is on disk." + Platform.LINE_SEPARATOR);
		else
			result.append("Image has no pixel data." + Platform.LINE_SEPARATOR);

		return result.toString();
	}

	/**
	 * Converts the image informatino in this UNC Image into a String.
	 *
	 * @return the image information as a suitably formatted String.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(this.getNativeHeader());
		// info
		result.append("General file info:" + Platform.LINE_SEPARATOR);
		if (generalInfo != null)
			result.append(generalInfo.toString() + Platform.LINE_SEPARATOR);
		else
			result.append("No info fields." + Platform.LINE_SEPARATOR);
		for (int i = 0; i < this.dimc; i++)
		{
			result.append("Dimension " + i + " information:" + Platform.LINE_SEPARATOR);
			for (int j = 0; j < this.dimv[i]; j++)
			{
				if (dimInfo[i][j] != null)
				{
					String item = dimInfo[i][j].toString();
					if (item.length() != 0)
						result.append("Element " + j + ":" + Platform.LINE_SEPARATOR + item);
				}
			}
		}

		return result.toString();
	}

	/**
	 * Gets a String giving information about this UNC Image, formatted as HTML.
	 *
	 * @return the image information as an HTML-formatted String, suitable for inclusion between
	 * &lt;HTML&gt; and &lt;/HTML&gt; tags.
	 */
	public String toHTML()
	{
		StringBuilder result = new StringBuilder();
		result.append("UNC format Version " + this.versionNumber + UNCImage.HTML_LINE_BREAK);
		if (this.title.length() > 0)
			result.append("Title is: \"" + this.title.substring(0, this.title.length() - 1) + "\"" +
						  HTML_LINE_BREAK);
		else
			result.append("Image has no title" + HTML_LINE_BREAK);
		result.append("Pixel format is " + this.pixformat.toString() + HTML_LINE_BREAK);
		result.append("Image is " + this.dimc + "-dimensional" + HTML_LINE_BREAK);
		result.append("Dimensions are: ");
		for (int i = 0; i < this.dimc; i++)
			result.append(this.dimv[i] + " ");
		result.append(HTML_LINE_BREAK);
		if (this.validMinMax)
			result.append("Min pixel value is " + this.min + "; Max is " + this.max + HTML_LINE_BREAK);
		else
			result.append("Max / min field is invalid." + HTML_LINE_BREAK);
		if (this.validHisto)
			result.append("Histogram field is valid." + HTML_LINE_BREAK);
		else
			result.append("Histogram field is invalid." + HTML_LINE_BREAK);
		if (this.pixArray != null)
			result.append("Image is in memory." + HTML_LINE_BREAK);
		if (this.randomAccessFile != null)
			result.append("Image is on disk." + HTML_LINE_BREAK);

		// info
		result.append("General file info:" + HTML_LINE_BREAK);
		if (generalInfo != null)
		{
			result.append(generalInfo.toHTML());
		}
		else
			result.append("&#032 &#032 No info fields.<BR>");

		return result.toString();
	}

	/**
	 * Set the minimum and maximum pixel values.
	 * <p>
	 * This method does some sanity checking based on the pixel data type to ensure that
	 * the min/max can actually be represented in the data type that is used by the pixel array.
	 *
	 * @param min the minimum pixel value.
	 * @param max the maximum pixel value.
	 * @throws InvalidImageException if the image has been opened with read-only access, or the pix
	 *                               values cannot be represented in the data type used by the pixel array.
	 */
	@Override
	public void setMinMax(final int min, final int max)
			throws InvalidImageException
	{
		if (mode.equalsIgnoreCase("r"))
			throw new InvalidImageException("cannot set min/max: image was opened read-only");
		this.setModified();

		PixelDataType pixelDataType = this.getPixelDataType();

		if (UNCDebug.isOn())
			System.err.println("UNCDebug: setting min/max to " + min + ", " + max + ".");

		if (pixelDataType == PixelDataType.FLOAT || pixelDataType == PixelDataType.DOUBLE ||
			pixelDataType == PixelDataType.COMPLEX)
		{
			this.min = 0;
			this.max = 0;
			this.validMinMax = false;
		}
		else
		{
			ImageUtils.checkMinMax(min, max, pixelDataType);
			this.min = min;
			this.max = max;
			this.validMinMax = true;
		}
	}

	/**
	 * Set the minimum and maximum pixel values. Use the in-memory image
	 * (if there is one) and set the maximum and minimum values accordingly.
	 * Nothing much happens if there is no in-memory image.
	 */
	private void setMinMax()
	{
		if (this.pixArray == null)
		{
			this.max = 0;
			this.min = 0;
			this.validMinMax = false;
			return;
		}
		this.validMinMax = false;
		try
		{
			int[] mm = this.pixArray.getMinMax();
			setMinMax(mm[0], mm[1]);
			this.validMinMax = true;
		}
		catch (InvalidImageException e)
		{
			// do nothing
		}
	}

	/**
	 * Set the histogram values.
	 * If there is no image in memory, the histogram is not valid.
	 *
	 * @throws UNCException if the image was opened read-only.
	 */
	private void setHisto()
			throws UNCException
	{
		if (mode.equalsIgnoreCase("r"))
			throw new UNCException("cannot set histo: image was opened read-only");
		this.setModified();
		if (this.pixArray == null)
		{
			this.validHisto = false;
			return;
		}

		this.validHisto = false;
		try
		{
			this.histo = this.pixArray.getHisto(N_HISTOGRAM);
			this.validHisto = true;
		}
		catch (InvalidImageException e)
		{
			// do nothing
		}
	}

	/**
	 * Returns the dimensionality of this UNC Image.
	 *
	 * @return the dimensionality of the image.
	 */
	public int getDimc()
	{
		return this.dimc;
	}

	/**
	 * Returns the dimensionality of this UNC Image.
	 *
	 * @return the dimensionality of the image.
	 */
	@Override
	public int getNDim()
	{
		return this.getDimc();
	}

	/**
	 * Returns a copy of the size of this UNC Image.
	 *
	 * @return an int array of length N_DIMV, with the first dimc elements
	 * meaningful, representing the dimensions of this UNC Image.
	 */
	public int[] getDimv()
	{
		final int[] result = new int[N_DIMV];
		if (this.dimc < 1)
			throw new IllegalStateException("bad dimc: " + this.dimc);
		if (this.dimc > N_DIMV)
			throw new IllegalStateException("dimc (" + this.dimc + ") too big: maximum " + N_DIMV);
		for (int i = 0; i < this.dimc; i++)
			result[i] = this.dimv[i];
		return result;
	}

	/**
	 * Returns the size of this UNC Image.
	 *
	 * @return an array of length N_DIMV, with the first dimc elements representing the dimensions of this UNC Image.
	 */
	@Override
	public int[] getDims()
	{
		return this.getDimv();
	}

	/**
	 * Returns the pixel format for this UNC format image.
	 *
	 * @return the UNC pixel format type.
	 */
	public UNCPixFormat getPixformat()
	{
		return this.pixformat;
	}

	/**
	 * Returns the pixel data type of this UNC Image.
	 *
	 * @return the pixel data type.
	 */
	@Override
	public PixelDataType getPixelDataType()
	{
		return this.pixformat.getPixelDataType();
	}

	/**
	 * Gets the offset of the image data in the file.
	 * If the image is not on disk, this routine returns the offset which the image
	 * would have in a file.
	 *
	 * @return the offset of the image data, in bytes, from the start of the file.
	 */
	@Override
	public int getFileDataOffset()
	{
		return this.address[I_PIXELS];
	}

	/**
	 * Gets the title.
	 *
	 * @return a String containing the title.
	 */
	@Override
	public String getTitle()
	{
		return this.title;
	}

	/**
	 * Sets the title. Nothing is done if the image was opened read-only.
	 *
	 * @param title a String containing the title.
	 */
	@Override
	public void setTitle(String title)
	{
		if (mode.equalsIgnoreCase("r"))
			return;
		this.setModified();
		if (title != null)
		{
			// replace newlines with spaces
			StringBuilder strippedTitle = new StringBuilder();
			for (int i = 0; i < title.length(); i++)
			{
				char c = title.charAt(i);
				if (c != '\n')
					strippedTitle.append(c);
				else
					strippedTitle.append(' ');
			}
			this.title = strippedTitle.toString();
			// now check for length and truncate if necessary.
			this.title = this.title.trim(); // strip of leading and trailing blanks
			if (this.title.length() > N_TITLE)
				this.title = this.title.substring(0, N_TITLE - 1);
		}
		else
			this.title = "";
	}

	/**
	 * Put a sub-volume of the pixel array in the image.
	 * This method is overridden because a change to the pixels can also
	 * change the min/max and histogram.  Hence these parameters must be
	 * marked as invalid.
	 *
	 * @param pix    a pixel byte array of the correct type.
	 * @param start  the position of the first element of the
	 *               sub-volume that is to be replaced.
	 * @param nPixel the numbers of pixels to be replaced in
	 *               each dimension.
	 */
	@Override
	public void putPix(final Object pix,
					   final int[] start, final int[] nPixel)
	{
		this.validMinMax = false;
		this.validHisto = false;
		super.putPix(pix, start, nPixel);
	}

	/**
	 * Put a sub-volume of the pixel array in the image.
	 * This method is overridden because a change to the pixels can also
	 * change the min/max and histogram.  Hence these parameters must be
	 * marked as invalid.
	 *
	 * @param pix   a data array of the correct type and length.
	 * @param start the position of the first element of the
	 *              sub-volume that is to be replaced.
	 */
	@Override
	public void putPix(final Object pix,
					   final int[] start)
			throws IOException
	{
		this.validMinMax = false;
		this.validHisto = false;
		super.putPix(pix, start);
	}

	/**
	 * Put a slice of pixels back in the array.
	 * This method is overridden because a change to the pixels can also
	 * change the min/max and histogram.  Hence these parameters must be
	 * marked as invalid.
	 *
	 * @param pixels the pixels to be replaced
	 * @param slice  the number of the slice in the image,
	 *               counting from 0.
	 */
	@Override
	public void putSlice(final Object pixels, final int slice)
	{
		this.validMinMax = false;
		this.validHisto = false;
		super.putSlice(pixels, slice);
	}

	/**
	 * Gets an item of information from the general image information.
	 *
	 * @param name the name of the required information parameter.
	 * @return an String containing the value of the information parameter.
	 * @throws InfoNotFoundException if the information parameter
	 *                               does not exist.
	 */
	@Override
	public String getInfo(final String name)
			throws InfoNotFoundException
	{
		return this.generalInfo.getInfo(name);
	}

	/**
	 * Puts some information in the general file information.
	 * If the item already exists, the value replaces the current one.
	 *
	 * @param name  the name of the information parameter.
	 * @param value an int with the value of the information parameter.
	 */
	@Override
	public void putInfo(final String name, final int value)
			throws IOException
	{
		if (mode.equalsIgnoreCase("r"))
			throw new IOException("cannot put info: image was opened read-only");
		this.setModified();
		this.generalInfo.putInfo(name, value);
	}

	/**
	 * Puts some information in the general file information.
	 * If the item already exists, the value replaces the current one.
	 * An IOException is thrown (undeclared) if the image was opened read-only.
	 *
	 * @param name  the name of the information parameter.
	 * @param value a float with the value of the information parameter.
	 */
	@Override
	@SneakyThrows
	public void putInfo(final String name, final float value)
	{
		if (mode.equalsIgnoreCase("r"))
			throw new IOException("cannot put info: image was opened read-only");
		this.setModified();
		this.generalInfo.putInfo(name, value);
	}

	/**
	 * Puts some information in the general file information.
	 * If the item already exists, the value replaces the current one.
	 * An IOException is thrown (undeclared) if the image was opened read-only.
	 *
	 * @param name  the name of the information parameter.
	 * @param value a String with the value of the information parameter.
	 */
	@Override
	@SneakyThrows
	public void putInfo(final String name, final String value)
	{
		if (mode.equalsIgnoreCase("r"))
			throw new IOException("cannot put info: image was opened read-only");
		this.setModified();
		this.generalInfo.putInfo(name, value);
	}

	/**
	 * Gets an item of information from the dimension-specific information.
	 *
	 * @param name    the name of the required information parameter.
	 * @param dim     the dimension, where 0 <= dim < dimc
	 * @param element the element number, where 0 <= element < dimv[dim]
	 * @return a String containing the value of the information parameter.
	 * @throws InfoNotFoundException if the information parameter
	 *                               does not exist or the dimension or element number is invalid.
	 */
	@Override
	public String getInfo(final String name, final int dim, final int element)
			throws InfoNotFoundException
	{
		if (dim < 0 || dim >= this.dimc)
			throw new InfoNotFoundException("invalid dimension for a " + this.dimc + "-dimensional image");
		if (element < 0 || element >= this.dimv[dim])
			throw new InfoNotFoundException("invalid info element for dimension " + dim);
		if (this.dimInfo[dim][element] != null)
			return this.dimInfo[dim][element].getInfo(name);
		throw new InfoNotFoundException(name + " not found in info for dimension " + dim + " element " + element);
	}

	/**
	 * Gets slice information.
	 *
	 * @param name  the name of the required information parameter.
	 * @param slice the number of the slice in the image, where
	 *              0 <= slice < getTotalNSlices().
	 * @return the information parameter as a String.
	 * @throws InfoNotFoundException if the information parameter
	 *                               does not exist or the slice number is invalid.
	 */
	@Override
	public String getSliceInfo(final String name, final int slice)
			throws InfoNotFoundException
	{
		if (this.dimc < 2)
			throw new InfoNotFoundException("cannot get slice info for a " + this.dimc + "-dimensional image");
		if (slice < 0 || slice >= this.getTotalNSlices())
			throw new InfoNotFoundException("invalid slice number: " + slice);
		int sliceInDim = slice % this.getNSlices();
		return this.getInfo(name, this.getSliceDim(), sliceInDim);
	}

	/**
	 * Gets frame information.
	 *
	 * @param name  the name of the required information parameter.
	 * @param frame the number of the frame in the image, where 0 <= frame < getNFrames().
	 * @return the information parameter as a String.
	 * @throws InfoNotFoundException if the information parameter
	 *                               does not exist or the frame number is invalid.
	 */
	@Override
	public String getFrameInfo(final String name, final int frame)
			throws InfoNotFoundException
	{
		if (this.dimc < 3)
			throw new InfoNotFoundException("cannot get frame info for a " + this.dimc + "-dimensional image");
		if (frame < 0 || frame >= this.getNFrames())
			throw new InfoNotFoundException("invalid frame number: " + frame);
		return this.getInfo(name, this.getFrameDim(), frame);
	}

	/**
	 * Put dimension-specific information in the UNCImage.
	 * If the item already exists, the value replaces the current one.
	 *
	 * @param name    the name of the information parameter.
	 * @param value   the value of the information parameter.
	 * @param dim     the dimension, where 0 <= dim < dimc.
	 * @param element the element number, where 0 <= element < dimv[dim]
	 * @throws IndexOutOfBoundsException if dimension/element is invalid.
	 */
	@Override
	public void putInfo(final String name, final int value,
						final int dim, final int element)
			throws IOException
	{
		this.putInfo(name, Integer.toString(value), dim, element);
	}

	/**
	 * Put dimension-specific information in the UNCImage.
	 * If the item already exists, the value replaces the current one.
	 *
	 * @param name    the name of the information parameter.
	 * @param value   the value of the information parameter.
	 * @param dim     the dimension, where 0 <= dim < dimc.
	 * @param element the element number, where 0 <= element < dimv[dim]
	 * @throws IndexOutOfBoundsException if dimension/element is invalid.
	 */
	@Override
	public void putInfo(final String name, final float value,
						final int dim, final int element)
			throws IOException
	{
		this.putInfo(name, Float.toString(value), dim, element);
	}

	/**
	 * Put dimension-specific information in the UNCImage.
	 * If the item already exists, the value replaces the current one.
	 *
	 * @param name    the name of the information parameter.
	 * @param value   the value of the information parameter.
	 * @param dim     the dimension, where 0 <= dim < dimc.
	 * @param element the element number, where 0 <= element < dimv[dim]
	 * @throws IndexOutOfBoundsException if dimension/element is invalid.
	 */
	@Override
	public void putInfo(final String name, final String value,
						final int dim, final int element)
			throws IOException
	{
		if (mode.equalsIgnoreCase("r"))
			throw new IOException("cannot put info: image was opened read-only");
		this.setModified();
		if (dim < 0 || dim >= this.dimc)
			throw new IndexOutOfBoundsException(
					"invalid dimension for a " + this.dimc + "-dimensional image");
		if (element < 0 || element >= this.dimv[dim])
			throw new IndexOutOfBoundsException("invalid info element (" + element + ") for dimension " + this.dimc +
												" (range [0:" + Integer.toString(dimv[dim] - 1) + "])");
		if (this.dimInfo[dim][element] != null)
			this.dimInfo[dim][element].putInfo(name, value);
		else
		{
			this.dimInfo[dim][element] = new InfoList();
			this.dimInfo[dim][element].putInfo(name, value);
		}
	}

	/**
	 * Put slice information into the UNCImage.
	 *
	 * @param sInfo The slice information.
	 * @param slice the number of the slice in the image, where
	 *              0 <= slice < getTotalNSlices().
	 * @throws IndexOutOfBoundsException if the slice number is invalid
	 *                                      or the dimension is invalid.
	 */
	@Override
	public void putSliceInfo(final InfoList sInfo, final int slice)
			throws IOException
	{
		if (this.dimc < 2)
			throw new IndexOutOfBoundsException("cannot put slice info for a " + this.dimc + "-dimensional image");
		if (slice < 0 || slice >= this.getTotalNSlices())
			throw new IndexOutOfBoundsException("invalid slice number: " + slice);
		int sliceInDim = slice % this.getNSlices();
		Iterator<InfoItem> iter = sInfo.iterator();
		while (iter.hasNext())
		{
			InfoItem i = iter.next();
			this.putInfo(i.getName(), i.getValue(), this.getSliceDim(), sliceInDim);
		}
	}

	/**
	 * Put frame information into the UNCImage.
	 *
	 * @param fInfo The frame information.
	 * @param frame the number of the frame in the image, where 0 <= frame < getNFrames().
	 * @throws IndexOutOfBoundsException    if there are no frames or
	 *                                      the frame number is invalid.
	 */
	@Override
	public void putFrameInfo(final InfoList fInfo, final int frame)
			throws IOException
	{
		if (this.dimc < 3)
			throw new IndexOutOfBoundsException("cannot put frame info for a " + this.dimc + "-dimensional image");
		if (frame < 0 || frame >= this.getNFrames())
			throw new IndexOutOfBoundsException("invalid frame number: " + frame);
		int frameDim = this.getFrameDim();
		Iterator<InfoItem> iter = fInfo.iterator();
		while (iter.hasNext())
		{
			final InfoItem i = iter.next();
			this.putInfo(i.getName(), i.getValue(), frameDim, frame);
		}
	}

	/**
	 * Put slice information into the UNCImage.
	 *
	 * @param name  the name of the information parameter.
	 * @param value the value of the information parameter.
	 * @param slice the slice number, where 0 <= slice < getTotalNSlices().
	 * @throws IndexOutOfBoundsException if the slice number is invalid
	 *                                      or the dimension is invalid.
	 */
	@Override
	public void putSliceInfo(final String name,
							 final String value,
							 final int slice)
			throws IOException
	{
		if (this.dimc < 2)
			throw new IndexOutOfBoundsException("cannot put slice info for a " + this.dimc + "-dimensional image");
		if (slice < 0 || slice >= this.getTotalNSlices())
			throw new IndexOutOfBoundsException("invalid slice number: " + slice);
		int sliceInDim = slice % this.getNSlices();
		this.putInfo(name, value, this.getSliceDim(), sliceInDim);
	}

	/**
	 * Put frame information into the UNCImage.
	 *
	 * @param name  the name of the information parameter.
	 * @param value the value of the information parameter.
	 * @param frame the frame number, where 0 <= frame < getNFrames().
	 * @throws IndexOutOfBoundsException    if there are no frames or
	 *                                      the frame number is invalid.
	 */
	@Override
	public void putFrameInfo(final String name,
							 final String value,
							 final int frame)
			throws IOException
	{
		if (this.dimc < 3)
			throw new IndexOutOfBoundsException("cannot put frame info for a " + this.dimc + "-dimensional image");
		if (frame < 0 || frame >= this.getNFrames())
			throw new IndexOutOfBoundsException("invalid frame number: " + frame);
		this.putInfo(name, value, this.getFrameDim(), frame);
	}

	/**
	 * Remove a general item of information from the UNCImage.
	 *
	 * @param name the name of the information parameter
	 */
	@Override
	public void removeInfo(final String name)
			throws IOException
	{
		if (mode.equalsIgnoreCase("r"))
			throw new IOException("cannot remove info: image was opened read-only");
		this.setModified();
		this.generalInfo.removeInfo(name);
	}

	/**
	 * Remove a dimension-specific item of information from the UNCImage.
	 *
	 * @param name the name of the information parameter
	 * @param dim  the dimension, where 0 <= dim < dimc.
	 * @param elem the element number, where 0 <= elem < dimv[dim].
	 */
	@Override
	public void removeInfo(final String name, final int dim, final int elem)
			throws IOException
	{
		if (mode.equalsIgnoreCase("r"))
			throw new IOException("cannot remove info: image was opened read-only");
		if (dim < 0 || dim >= this.dimc)
			throw new IndexOutOfBoundsException(
					"invalid dimension for a " + this.dimc + "-dimensional image");
		if (elem < 0 || elem >= this.dimv[dim])
			throw new IndexOutOfBoundsException("invalid info element (" + elem + ") for dimension " + this.dimc +
												" (range [0:" + Integer.toString(dimv[dim] - 1) + "])");
		if (this.dimInfo[dim][elem] != null)
			this.dimInfo[dim][elem].removeInfo(name);
	}

	/**
	 * Copy the information from this UNCImage into another
	 * UNCImage. The general information is always copied; the
	 * dimension-specific information is copied only for dimensions
	 * of matching size in images of the same dimensionality.
	 * The previous information in the target image (if any)
	 * will be lost.
	 *
	 * @param target an UNCImage into which we copy the information.
	 */
	public void copyInfo(final UNCImage target)
	{
		if (target.mode.equalsIgnoreCase("r"))
			throw new IllegalStateException("cannot copy info: image was opened read-only");
		target.setModified();
		target.generalInfo = this.generalInfo.clone();
		if (this.dimc == target.dimc)
		{
			for (int i = 0; i < this.dimc; i++)
			{
				if (this.dimv[i] == target.dimv[i])
				{
					for (int j = 0; j < this.dimv[i]; j++)
					{
						if (this.dimInfo[i][j] != null)
							target.dimInfo[i][j] = this.dimInfo[i][j].clone();
						else
							target.dimInfo[i][j] = new InfoList();
					}
				}
			}
		}
	}

	/**
	 * Get the general InfoList.
	 * Note that we return a <b>clone</b>
	 * of the real thing.
	 *
	 * @return a copy of the general InfoList for this UNCImage.
	 */
	@Override
	public InfoList getInfoList()
	{
		return this.generalInfo.clone();
	}

	/**
	 * Get an InfoList for a specified dimension of the image.
	 * Note that we return a <b>clone</b>
	 * of the real thing.
	 *
	 * @param dim  the dimension, where 0 <= dim < dimc
	 * @param elem the element number, where 0 <= elem < dimv[dim]
	 * @return a copy of the InfoList for the specified
	 * dimension and element.
	 * @throws IndexOutOfBoundsException if either dimension or
	 *                                      element is invalid.
	 */
	@Override
	public InfoList getInfoList(final int dim, final int elem)
	{
		if (dim < 0 || dim >= this.dimc)
			throw new IndexOutOfBoundsException("can't get InfoList from dimension " + dim + " of a " + this.dimc +
												"-dimensional image");
		if (elem < 0 || elem >= this.dimv[dim])
			throw new IndexOutOfBoundsException("can't get InfoList from element " + elem +
												" of this dimension. dimv[" + dim + "]=" + dimv[dim]);
		if (this.dimInfo[dim][elem] != null)
			return this.dimInfo[dim][elem].clone();
		else return new InfoList();
	}

	/**
	 * Get an InfoList for a specified slice in the image.
	 * Note that we return a <b>clone</b>
	 * of the real thing.
	 *
	 * @param slice the number of the slice in the image, where
	 *              0 <= slice < getTotalNSlices().
	 * @return a copy of the InfoList for the slice, which will be
	 * empty if there is no information in the image on this slice
	 * @throws IndexOutOfBoundsException if the argument is invalid.
	 */
	@Override
	public InfoList getSliceInfoList(final int slice)
	{
		if (this.dimc < 2)
			throw new IndexOutOfBoundsException("can't get slice InfoList from a " + this.dimc + "-dimensional image");
		if (slice < 0 || slice >= this.getTotalNSlices())
			throw new IndexOutOfBoundsException("invalid slice number: " + slice);
		int sliceInDim = slice % this.getNSlices();
		return this.getInfoList(this.getSliceDim(), sliceInDim);
	}

	/**
	 * Get an InfoList for a specified frame in the image.
	 * Note that we return a <b>clone</b>
	 * of the real thing.
	 *
	 * @param frame the number of the frame in the image, where
	 *              0 <= frame < getNFrames()
	 * @return a copy of the InfoList for the frame
	 * @throws IndexOutOfBoundsException if the argument is invalid.
	 */
	@Override
	public InfoList getFrameInfoList(final int frame)
	{
		if (this.dimc < 3)
			throw new IndexOutOfBoundsException("can't get frame InfoList from a " + this.dimc + "-dimensional image");
		if (frame < 0 || frame >= this.getNFrames())
			throw new IndexOutOfBoundsException("invalid slice number: " + frame);
		return this.getInfoList(this.getFrameDim(), frame);
	}

	/**
	 * Sets the general InfoList.
	 * Note that the InfoList becomes part of the
	 * UNCImage, so future changes to it will be
	 * reflected in the UNCImage!
	 *
	 * @param i the InfoList to be set into this UNCImage.
	 */
	@Override
	public void setInfoList(final InfoList i)
			throws IOException
	{
		if (mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set info list: image was opened read-only");
		this.setModified();
		this.generalInfo = i;
	}

	/**
	 * Set an InfoList for a specified dimension of the image.
	 * Note that the InfoList becomes part of the
	 * UNCImage, so future changes to it will be
	 * reflected in the UNCImage!
	 *
	 * @param il   the InfoList to be put into this UNCImage.
	 * @param dim  the dimension, where 0 <= dim < dimc
	 * @param elem the element number, where 0 <= elem < dimv[dim]
	 * @throws IndexOutOfBoundsException if dimension or elem
	 *                                      are invalid.
	 */
	@Override
	public void setInfoList(final InfoList il, final int dim, final int elem)
			throws IOException
	{
		if (mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set info list: image was opened read-only");
		if (dim < 0 || dim >= this.dimc)
			throw new IndexOutOfBoundsException("can't put InfoList to dimension " + dim + " of a " + this.dimc +
												"-dimensional image");
		if (elem < 0 || elem >= this.dimv[dim])
			throw new IndexOutOfBoundsException("can't put InfoList to element " + elem +
												" of this dimension. dimv[" + dim + "]=" + dimv[dim]);
		this.dimInfo[dim][elem] = il;
	}

	/**
	 * Set an InfoList for a specified slice in the image.
	 * Note that the InfoList becomes part of the
	 * UNCImage, so future changes to it will be
	 * reflected in the UNCImage!
	 *
	 * @param i     the InfoList to be put into this UNCImage
	 * @param slice the number of the slice in the image, where 0 <= slice < getTotalNSlices()
	 * @throws IndexOutOfBoundsException    if the argument is invalid.
	 */
	@Override
	public void setSliceInfoList(final InfoList i, final int slice)
			throws IOException
	{
		if (this.dimc < 2)
			throw new IndexOutOfBoundsException("can't put slice InfoList to a " + this.dimc + "-dimensional image");
		if (slice < 0 || slice >= this.getTotalNSlices())
			throw new IndexOutOfBoundsException("invalid slice number: " + slice);
		int sliceInDim = slice % this.getNSlices();
		this.setInfoList(i, this.getSliceDim(), sliceInDim);
	}

	/**
	 * Set an InfoList for a specified frame in the image.
	 * Note that the InfoList becomes part of the
	 * UNCImage, so future changes to it will be
	 * reflected in the UNCImage!
	 *
	 * @param i     the InfoList to be put into this UNCImage
	 * @param frame the number of the frame in the image,
	 *              where 0 <= frame < getNFrames()
	 * @throws IndexOutOfBoundsException    if the argument is invalid.
	 */
	@Override
	public void setFrameInfoList(final InfoList i, final int frame)
			throws IOException
	{
		if (this.dimc < 3)
			throw new IndexOutOfBoundsException("can't put frame InfoList to a " + this.dimc + "-dimensional image");
		if (frame < 0 || frame >= this.getNFrames())
			throw new IndexOutOfBoundsException("invalid frame number: " + frame);
		this.setInfoList(i, this.getFrameDim(), frame);
	}

	/**
	 * Appends all the information from the specified InfoList to the
	 * general information in the UNCImage.
	 * <p>
	 * This does NOT create a link between the two objects: the InfoItems
	 * from the supplied list are appended to the UNCImage's internal
	 * InfoList.
	 *
	 * @param il the InfoList to append to this UNCImage's InfoList.
	 */
	@Override
	public void appendInfoList(final InfoList il)
			throws IOException
	{
		if (mode.equalsIgnoreCase("r"))
			throw new IOException("cannot append info list: image was opened read-only");
		this.generalInfo.append(il);
	}

	/**
	 * Appends all the information from the specified InfoList to the
	 * information field for the specified dimension/element in the UNCImage.
	 * <p>
	 * This does NOT create a link between the two objects: the InfoItems
	 * from the supplied list are appended to the UNCImage's internal
	 * InfoList.
	 *
	 * @param il   the InfoList to append to this UNCImage's InfoList.
	 * @param dim  the dimension, where 0 <= dim < dimc.
	 * @param elem the element, where 0 <= elem < dimv[dim].
	 * @throws IllegalArgumentException if either dim or elem are invalid.
	 */
	@Override
	public void appendInfoList(final InfoList il,
							   final int dim, final int elem)
	{
		if (mode.equalsIgnoreCase("r"))
			throw new IllegalStateException("cannot append info list: image was opened read-only");
		if (dim < 0 || dim >= this.dimc)
			throw new IllegalArgumentException("can't append InfoList to dimension " + dim + " of a " + this.dimc +
											   "-dimensional image");
		if (elem < 0 || elem >= this.dimv[dim])
			throw new IllegalArgumentException("can't append InfoList to element " + elem +
											   " of this dimension. dimv[" + dim + "]=" + dimv[dim]);
		if (this.dimInfo[dim][elem] == null)
			this.dimInfo[dim][elem] = new InfoList();
		this.dimInfo[dim][elem].append(il);
	}

	/**
	 * Anonymise the image.
	 * The title is replaced, and the general and per-slice information lists are anonymised
	 * by passing all the arguments on to {@link InfoList#anonymise}.
	 *
	 * @throws IOException            if writing to the file is forbidden.
	 */
	@Override
	public void anonymise(final String ignoredPatientName,
						  final String ignoredPatientID,
						  final Date ignoredPatientDateOfBirth,
						  final boolean ignoredPatientAge,
						  final String ignoredPatientSex,
						  final String ignoredStudyID,
						  final String ignoredStudyDescription,
						  final boolean ignoredMoveAllInfoToAudit,
						  final String ignoredTitle,
						  final String ignoredSeriesNUmber,
						  final String ignoredSeriesDescription,
						  final String ignoredScanDate,
						  final String ignoredScanTime,
						  final String ignoredStudyDate,
						  final String ignoredStudyTime,
						  final boolean ignoredBasePath)
			throws IOException
	{
		// remove the title
		this.setTitle("Anonymised");

		// remove info from image info list
		InfoList inf = this.getInfoList();
		inf.anonymise(ignoredPatientName, ignoredPatientID, ignoredPatientDateOfBirth, ignoredPatientAge, ignoredPatientSex, ignoredStudyID, ignoredStudyDescription, ignoredMoveAllInfoToAudit, ignoredTitle, ignoredSeriesNUmber, ignoredSeriesDescription, ignoredScanDate, ignoredScanTime, ignoredStudyDate, ignoredStudyTime, ignoredBasePath);
		this.setInfoList(inf);

		// remove info from slice-specific info lists
		for (int s = 0; s < this.getTotalNSlices(); s++)
		{
			inf = this.getSliceInfoList(s);
			inf.anonymise(ignoredPatientName, ignoredPatientID, ignoredPatientDateOfBirth, ignoredPatientAge, ignoredPatientSex, ignoredStudyID, ignoredStudyDescription, ignoredMoveAllInfoToAudit, ignoredTitle, ignoredSeriesNUmber, ignoredSeriesDescription, ignoredScanDate, ignoredScanTime, ignoredStudyDate, ignoredStudyTime, ignoredBasePath);
			this.setSliceInfoList(inf, s);
		}

		// add audit info
		this.appendAuditInfo("", "image anonymised");
	}

	/**
	 * Returns the total number of 2-dimensional slices in this UNCImage.
	 * These may be arranged in a linear array or in complex
	 * arrays of slices within frames within experiments etc.
	 *
	 * @return the total number of slices.
	 */
	@Override
	public int getTotalNSlices()
	{
		if (this.dimc < 3)
			return 1;
		int t = 1;
		for (int i = 0; i < this.dimc - 2; i++)
			t *= this.dimv[i];
		return t;
	}

	/**
	 * Returns the number of columns in this UNCImage.
	 * This is the size of the last dimension, if it exists.
	 *
	 * @return the number of columns in the UNCImage.
	 */
	@Override
	public int getNCols()
	{
		if (this.dimc < 1)
			return 1;
		return this.dimv[this.dimc - 1];
	}

	/**
	 * Returns the number of rows in this UNCImage.
	 * This is the size second last dimension, if it exists.
	 *
	 * @return the number of rows in the UNCImage.
	 */
	@Override
	public int getNRows()
	{
		if (this.dimc < 2)
			return 1;
		return this.dimv[this.dimc - 2];
	}

	/**
	 * Returns the number of slices in this UNCImage.
	 * This is the size third last dimension, if it exists.
	 *
	 * @return the number of slices in the UNCImage.
	 */
	@Override
	public int getNSlices()
	{
		if (this.dimc < 3)
			return 1;
		return this.dimv[this.dimc - 3];
	}

	/**
	 * Returns the number of frames in this UNCImage.
	 * This is the size of the fourth last dimension, if it exists.
	 *
	 * @return the number of frames in the UNCImage.
	 */
	@Override
	public int getNFrames()
	{
		if (this.dimc < 4)
			return 1;
		return this.dimv[this.dimc - 4];
	}

	/**
	 * Return the size of the x-dimension of each dataset element.
	 *
	 * @return the pixel width in mm.
	 * @throws ParameterNotSetException if the pixel width is not
	 *                                  set in the image information.
	 */
	@Override
	public float getPixelXSize()
			throws ParameterNotSetException
	{
		String valueString;
		try
		{
			valueString = this.getInfo("pixel_x_size");
		}
		catch (InfoNotFoundException e)
		{
			throw new ParameterNotSetException("pixel width not found in general image info");
		}
		try
		{
			return Float.parseFloat(valueString);
		}
		catch (NumberFormatException nfe)
		{
			throw new ParameterNotSetException("pixel width cannot be found from string \"" + valueString + "\"");
		}
	}

	/**
	 * Return the size of the y-dimension of each dataset element.
	 *
	 * @return the pixel height in mm.
	 * @throws ParameterNotSetException if the pixel height is not
	 *                                  set in the image information.
	 */
	@Override
	public float getPixelYSize()
			throws ParameterNotSetException
	{
		String valueString;
		try
		{
			valueString = this.getInfo("pixel_y_size");
		}
		catch (InfoNotFoundException e)
		{
			throw new ParameterNotSetException("pixel height not found in general image info.");
		}
		try
		{
			return Float.parseFloat(valueString);
		}
		catch (NumberFormatException nfe)
		{
			throw new ParameterNotSetException("pixel height cannot be found from string \"" + valueString + "\"");
		}
	}

	/**
	 * Return the size of the z-dimension of each dataset element.
	 *
	 * @return the pixel depth in mm.
	 * @throws ParameterNotSetException if the pixel depth is not
	 *                                  set in the image information.
	 */
	@Override
	public float getPixelZSize()
			throws ParameterNotSetException
	{
		String valueString;
		// look for a pixel_z_size value
		try
		{
			valueString = this.getInfo("pixel_z_size");
		}
		catch (InfoNotFoundException e0)
		{
			// not found, look for a Slice_Thickness_mm value
			try
			{
				valueString = this.getInfo("Slice_Thickness_mm");
			}
			catch (InfoNotFoundException e1)
			{
				throw new ParameterNotSetException("slice thickness not found in general image info");
			}
		}
		try
		{
			return Float.parseFloat(valueString);
		}
		catch (NumberFormatException nfe)
		{
			throw new ParameterNotSetException("slice thickness cannot be found from string \"" + valueString + "\"");
		}
	}

	/**
	 * Return the time between frames.
	 *
	 * @return the time between frames.
	 * @throws ParameterNotSetException if the time between frames is not
	 *                                  set in the image information.
	 */
	@Override
	public float getTimeBetweenFrames()
			throws ParameterNotSetException
	{
		String valueString;
		try
		{
			valueString = this.getInfo("Time_Between_Frames");
		}
		catch (InfoNotFoundException e0)
		{
			throw new ParameterNotSetException("time between frames not found in general image info");
		}
		try
		{
			return Float.parseFloat(valueString);
		}
		catch (NumberFormatException nfe)
		{
			throw new ParameterNotSetException("time between frames cannot be found from string \"" + valueString +
											   "\"");
		}
	}

	/**
	 * Set the size of the x-dimension of each dataset element.
	 *
	 * @param size the pixel width, in mm.
	 */
	@Override
	public void setPixelXSize(float size)
	{
		Float[] realSize = new Float[4];

		// set the new size
		realSize[0] = size;

		// try to initialise the remaining sizes
		try
		{
			realSize[1] = this.getPixelYSize();
		}
		catch (ParameterNotSetException nfe0)
		{
			// do nothing
		}
		try
		{
			realSize[2] = this.getPixelZSize();
		}
		catch (ParameterNotSetException nfe1)
		{
			// do nothing
		}
		try
		{
			realSize[3] = this.getTimeBetweenFrames();
		}
		catch (ParameterNotSetException nfe1)
		{
			// do nothing
		}
		this.setPixelSpacing(realSize);
	}

	/**
	 * Set the size of the y-dimension of each dataset element.
	 *
	 * @param size the pixel height, in mm.
	 */
	@Override
	public void setPixelYSize(float size)
	{
		Float[] realSize = new Float[4];

		// set the new size
		realSize[1] = size;

		// try to initialise the remaining sizes

		try
		{
			realSize[0] = this.getPixelXSize();
		}
		catch (ParameterNotSetException nfe0)
		{
			// do nothing
		}
		try
		{
			realSize[2] = this.getPixelZSize();
		}
		catch (ParameterNotSetException nfe1)
		{
			// do nothing
		}
		try
		{
			realSize[3] = this.getTimeBetweenFrames();
		}
		catch (ParameterNotSetException nfe1)
		{
			// do nothing
		}
		this.setPixelSpacing(realSize);
	}

	/**
	 * Set the size of the z-dimension of each dataset element.
	 *
	 * @param size the pixel depth, in mm.
	 */
	@Override
	public void setPixelZSize(float size)
	{
		Float[] realSize = new Float[4];

		// set the new size
		realSize[2] = size;

		// try to initialise the remaining sizes

		try
		{
			realSize[0] = this.getPixelXSize();
		}
		catch (ParameterNotSetException nfe0)
		{
			// do nothing
		}
		try
		{
			realSize[1] = this.getPixelYSize();
		}
		catch (ParameterNotSetException nfe1)
		{
			// do nothing
		}
		try
		{
			realSize[3] = this.getTimeBetweenFrames();
		}
		catch (ParameterNotSetException nfe1)
		{
			// do nothing
		}
		this.setPixelSpacing(realSize);
	}

	/**
	 * Set the time between frames.
	 *
	 * @param seconds the time between frames.
	 * @throws IllegalArgumentException if the time is illegal (less than zero).
	 */
	@Override
	public void setTimeBetweenFrames(final float seconds)
	{
		if (seconds < 0.0F)
			throw new IllegalArgumentException("illegal time between frames: " + seconds);
		final Float[] realSize = new Float[4];

		// set the new size
		realSize[3] = seconds;

		// try to initialise the remaining sizes

		try
		{
			realSize[0] = this.getPixelXSize();
		}
		catch (ParameterNotSetException nfe0)
		{
			// do nothing
		}
		try
		{
			realSize[1] = this.getPixelYSize();
		}
		catch (ParameterNotSetException nfe1)
		{
			// do nothing
		}
		try
		{
			realSize[2] = this.getPixelZSize();
		}
		catch (ParameterNotSetException nfe1)
		{
			// do nothing
		}
		this.setPixelSpacing(realSize);
	}

	/**
	 * Get the position in patient coordinates of the first slice in the image.
	 * If it cannot be found, null is returned.
	 *
	 * @return the position of the first slice in the image, in
	 * patient coordinates, or null if the information could not be found.
	 */
	@Override
	public Point3f getImagePositionPatient()
	{
		Point3f result = null;
		try
		{
			final String pos = this.getInfo("Image_Position_Patient_Coordinates");
			try
			{
				final double[] values = UNCImage.parseMultiValuedString(pos, 3);
				result = new Point3f((float) values[0],
									 (float) values[1],
									 (float) values[2]);
			}
			catch (ParseException e1)
			{
				/****************************************************************************************************
				 * Can't be a valid slice position.
				 */
				result = null;
			}
		}
		catch (InfoNotFoundException e)
		{
			result = null;
		}
		return result;
	}

	/**
	 * Get the position in patient coordinates of a slice in the image.
	 * If it cannot be found, null is returned.
	 * <p>
	 * If the requested slice's position cannot be found in the per-slice information, it is calculated
	 * from the general image position, the slice orientation and the slice spacing.
	 *
	 * @param slice the number of the slice whose position is to be retrieved, counting from 0.
	 * @return the position of the given slice in the image, in
	 * patient coordinates, or null if the information could not be found.
	 */
	@Override
	public Point3f getImagePositionPatient(final int slice)
	{
		if (slice >= this.getNSlices())
			throw new IndexOutOfBoundsException("slice " + slice + " is out of bounds");
		Point3f result = null;
		try
		{
			final String pos = this.getInfo("Image_Position_Patient_Coordinates", this.getSliceDim(), slice);
			final double[] values = UNCImage.parseMultiValuedString(pos, 3);
			result = new Point3f((float) values[0], (float) values[1], (float) values[2]);
		}
		catch (InfoNotFoundException | ParseException e)
		{
			/********************************************************************************************************
			 * No valid per-slice information. So we obtain the position from the general header if it
			 * exists, and calculate the slice position along the slice normal.
			 */
			result = this.getImagePositionPatient();   // returns null if not defined
			if (result != null)
			{
				Vector3f[] unitVs = this.getImageOrientationPatient();
				if (unitVs != null)
				{
					if (unitVs.length > 2)
					{
						Vector3f zv = new Vector3f(unitVs[2]);
						try
						{
							zv.scale(this.getPixelZSize() * slice);
							result.add(zv);
							result = new Point3f(result.x, result.y, result.z);
						}
						catch (ParameterNotSetException e1)
						{
							result = null;  // couldn't find the pixel z size
						}
					}
					else // no slice normal
						result = null;
				}
				else // no unit vectors in general header
					result = null;
			}
		}

		return result;
	}

	/**
	 * Set the position in patient coordinates of a particular slice.
	 *
	 * @param pos   the position in patient coordinates to be set.
	 * @param slice the slice number.
	 */
	@Override
	public void setImagePositionPatient(final Point3f pos, final int slice)
	{
		final int sliceDim = this.getSliceDim();
		try
		{
			/**********************************************************************************************
			 * Ensure it is stored only in per-slice information, not for the whole image.
			 */
			this.removeInfo("Image_Position_Patient_Coordinates");
			if (pos == null)
				this.removeInfo("Image_Position_Patient_Coordinates", sliceDim, slice);
			else
				this.putInfo("Image_Position_Patient_Coordinates",
							 Float.toString(pos.x) + "\\" + Float.toString(pos.y) + "\\" + Float.toString(pos.z),
							 sliceDim, slice);
		}
		catch (IOException e)
		{
			// do nothing - will only happen if read-only, in which case there's nothing we can do.
		}
	}

	/**
	 * Get the direction of the principal axes of the image, in patient coordinates.
	 * <p>
	 * The information is a multi-valued string with nine (or six) floats, delimited by '\'.
	 * If only six are present, the slice direction is calculated as the cross product.
	 * <p>
	 * The elements of the array are thought of in 3D orthogonal space as being, in order
	 * dimension 1, dimension 2 and finally the slice dimension.
	 *
	 * @return the unit vectors (in patient coordinates), or null if not present.
	 */
	@Override
	public Vector3f[] getImageOrientationPatient()
	{
		Vector3f[] result = null;
		try
		{
			final String value = this.getInfo("Image_Orientation_Patient_Coordinates");
			try
			{
				final double[] values = UNCImage.parseMultiValuedString(value, 9);
				result = new Vector3f[]{new Vector3f((float) values[0], (float) values[1], (float) values[2]),
					new Vector3f((float) values[3], (float) values[4], (float) values[5]),
					new Vector3f((float) values[6], (float) values[7], (float) values[8])};
			}
			catch (ParseException e)
			{
				/**********************************************************************************************************
				 * Could not find nine elements: maybe it's all we can find.
				 */
				try
				{
					final double[] values = UNCImage.parseMultiValuedString(value, 6);
					final Vector3f rowUnitV = new Vector3f((float) values[0], (float) values[1], (float) values[2]);
					final Vector3f colUnitV = new Vector3f((float) values[3], (float) values[4], (float) values[5]);
					final Vector3f sliceUnitV = new Vector3f();
					sliceUnitV.cross(rowUnitV, colUnitV);
					result = new Vector3f[]{rowUnitV, colUnitV, sliceUnitV};
				}
				catch (ParseException e2)
				{
					result = null;
				}
			}
		}
		catch (InfoNotFoundException e)
		{
			// no orientation info available!
			result = null;
		}
		return result;
	}

	/**
	 * Gets the orientation of a particular slice of the image, as three direction vectors.
	 * <p>
	 * The elements of the array are thought of in 3D orthogonal space as being, in order
	 * dimension 1, dimension 2 and finally the slice dimension.
	 * <p>
	 * This looks in the per-slice information first, and falls back to the orientation
	 * in the general information.
	 *
	 * @param slice the slice whose direction cosines are to be retrieved, counting from 0.
	 * @return the unit vectors (in patient coordinates), or null if the information could not be found.
	 */
	@Override
	public Vector3f[] getImageOrientationPatient(final int slice)
	{
		try
		{
			final String pos = this.getInfo("Image_Orientation_Patient_Coordinates", this.getSliceDim(), slice);
			try
			{
				final double[] values = UNCImage.parseMultiValuedString(pos, 9);
				return new Vector3f[]{new Vector3f((float) values[0], (float) values[1], (float) values[2]),
					new Vector3f((float) values[3], (float) values[4], (float) values[5]),
					new Vector3f((float) values[6], (float) values[7], (float) values[8])};
			}
			catch (ParseException e)
			{
				/**********************************************************************************************************
				 * Could not find nine elements: maybe it's all we can find.
				 */
				try
				{
					final double[] values = UNCImage.parseMultiValuedString(pos, 6);
					final Vector3f rowUnitV = new Vector3f((float) values[0], (float) values[1], (float) values[2]);
					final Vector3f colUnitV = new Vector3f((float) values[3], (float) values[4], (float) values[5]);
					final Vector3f sliceUnitV = new Vector3f();
					sliceUnitV.cross(rowUnitV, colUnitV);
					return new Vector3f[]{rowUnitV, colUnitV, sliceUnitV};
				}
				catch (ParseException e2)
				{
					// fall back to the general orientation
				}
			}
		}
		catch (InfoNotFoundException e)
		{
			// fall back to the general orientation
		}
		/********************************************************************************************************
		 * No usable slice-specific orientation available. Use the single orientation, if any.
		 */
		return this.getImageOrientationPatient();
	}

	/**
	 * Sets the orientation of the images, as three direction vectors, and the position of the
	 * first slice, in patient coordinates.
	 *
	 * @param orientation the orientation (3x3 direction vectors)
	 *                    in patient coordinates, in the x, y then z order, or null to remove it.
	 * @param tlhPosition the position of the first slice in the image, or null to remove it.
	 */
	@Override
	public void setImageOrientationPositionPatient(final Vector3f[] orientation, final Point3f tlhPosition, boolean overwrite)
	{
		try
		{
			if (orientation == null)
				this.removeInfo("Image_Orientation_Patient_Coordinates");
			else
			{
				if (orientation.length != 3)
					throw new IndexOutOfBoundsException("cannot set image orientation: supplied direction cosines array is incorrect length (must be 3)");
				final StringBuilder cosinesString = new StringBuilder();
				for (int i = 0; i < 3; i++)
				{
					cosinesString.append(Float.toString(orientation[i].x) + "\\" +
										 Float.toString(orientation[i].y) + "\\" +
										 Float.toString(orientation[i].z));
					if (i != 2)
						cosinesString.append("\\");
				}
				this.putInfo("Image_Orientation_Patient_Coordinates", cosinesString.toString());
			}
		}
		catch (IOException e)
		{
			// do nothing
		}
		try
		{
			if (tlhPosition == null)
				this.removeInfo("Image_Position_Patient_Coordinates");
			else
				this.putInfo("Image_Position_Patient_Coordinates",
							 Float.toString(tlhPosition.x) + "\\" + Float.toString(tlhPosition.y) + "\\" + Float.toString(
									 tlhPosition.z));
		}
		catch (IOException e)
		{
			// do nothing
		}
	}

	/**
	 * Sets the orientation vectors of a particular slice of the image.
	 * The elements of the array are thought of in 3D orthogonal space as being, in order
	 * dimension 1, dimension 2 and finally the slice dimension.
	 *
	 * @param orientation the direction cosines for the slice, as three direction cosines
	 *                    in patient coordinates, in order, x, y then z. The array can be two elements in length
	 *                    as a convenience.
	 * @param slice       the slice for which the orientation is being set, counting from 0.
	 * @throws IndexOutOfBoundsException if the array is wrong length.
	 */
	@Override
	public void setImageOrientationPatient(final Vector3f[] orientation, final int slice)
	{
		if (orientation == null || orientation.length < 2 || orientation.length > 3)
			throw new IndexOutOfBoundsException("cannot set image orientation: supplied array is incorrect size");
		final StringBuilder cosinesString = new StringBuilder();
		for (int i = 0; i < orientation.length; i++)
		{
			cosinesString.append(Float.toString(orientation[i].x) + "\\" +
								 Float.toString(orientation[i].y) + "\\" +
								 Float.toString(orientation[i].z));
			if (i != orientation.length - 1)
				cosinesString.append("\\");
		}
		final int sliceDim = this.getSliceDim();
		try
		{
			/**********************************************************************************************
			 * Ensure we only store it in the per-slice information, not for the whole image.
			 */
			this.removeInfo("Image_Orientation_Patient_Coordinates");
			this.putInfo("Image_Orientation_Patient_Coordinates", cosinesString.toString(), sliceDim, slice);
		}
		catch (IOException e)
		{
			// do nothing
		}
	}

	/**
	 * Set the pixel spacing in the object.
	 * <p>
	 * The method is implemented in this class to set general information values.
	 *
	 * @param sizes an array of Floats, of length up to four, in the order x, y, z, and
	 *              time, and can contain nulls.
	 * @throws IndexOutOfBoundsException if the array is too long.
	 */
	@Override
	public void setPixelSpacing(final Float[] sizes)
	{
		if (sizes.length > 4)
			throw new IndexOutOfBoundsException("cannot set pixel spacing: supplied array is incorrect size");
		if (sizes.length > 0)
		{
			if (sizes[0] != null)
				this.putInfo("pixel_x_size", sizes[0]);
			if (sizes.length > 1)
			{
				if (sizes[1] != null)
					this.putInfo("pixel_y_size", sizes[1]);
				String pixelSpacing = null;
				if (sizes[0] != null && sizes[1] != null)
					pixelSpacing = Float.toString(sizes[0]) + "\\" + Float.toString(sizes[1]);
				if (sizes.length > 2)
				{
					if (sizes[2] != null)
					{
						this.putInfo("pixel_z_size", sizes[2]);
						if (pixelSpacing != null)
							pixelSpacing = pixelSpacing + "\\" + Float.toString(sizes[2]);
					}
				}
				if (pixelSpacing != null)
					this.putInfo("Pixel_Spacing_mm", pixelSpacing);
				if (sizes.length > 3)
				{
					if (sizes[3] != null)
						this.putInfo("Time_Between_Frames", sizes[3]);
				}
			}
		}
	}

	/**
	 * Gets the thickness of the slices in mm.
	 * Null is returned if the slice thickness is not found.
	 *
	 * @return a Float if the slice thickness is found, null otherwise.
	 */
	@Override
	public Float getSliceThickness()
	{
		try
		{
			return Float.valueOf(this.getInfo("Slice_Thickness_mm"));
		}
		catch (NumberFormatException | InfoNotFoundException e0)
		{
			return null;
		}
	}

	/**
	 * Sets the thickness of the slices in mm.
	 * <p>
	 * If the Float is null, the field is cleared.
	 *
	 * @param thickness the slice thickness in mm, or null if the field should be cleared.
	 * @throws IOException if writing to the file is forbidden.
	 */
	@Override
	public void setSliceThickness(final Float thickness)
			throws IOException
	{
		if (thickness != null)
			this.putInfo("Slice_Thickness_mm", (float) thickness);
		else
			this.removeInfo("Slice_Thickness_mm");
	}

	/**
	 * Gets the Study ID, if it exists.
	 *
	 * @return the Study ID, or null if it doesn't exist.
	 */
	@Override
	public String getStudyID()
	{
		try
		{
			return this.getInfo("Study_ID");
		}
		catch (InfoNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Set the Study ID.
	 *
	 * @param studyID the study ID to set, or null to remove it.
	 */
	@Override
	public void setStudyID(final String studyID)
	{
		try
		{
			if (studyID != null)
				this.putInfo("Study_ID", studyID);
			else
				this.removeInfo("Study_ID");
		}
		catch (IOException e)
		{
			// ignore
		}
	}

	/**
	 * Gets the patient position, if it exists.
	 *
	 * @return the patient position, or null if it doesn't exist.
	 */
	@Override
	public PatientPosition getPatientPosition()
	{
		try
		{
			return PatientPosition.fromString(this.getInfo("Patient_Position"));
		}
		catch (InfoNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Set the patient position.
	 *
	 * @param patientPosition the patient position to set.
	 */
	@Override
	public void setPatientPosition(final PatientPosition patientPosition)
	{
		try
		{
			this.putInfo("Patient_Position", patientPosition.toString());
		}
		catch (Exception e)
		{
			// putInfo throws an undeclared IOException if the image is read-only: ignore that
			if (!(e instanceof IOException))
				throw e;
		}
	}

	/**
	 * Gets the image intensity rescaling parameters, if they exist.
	 * <p>
	 * The array is of length two: the first element is the rescaling slope, the second the rescaling intercept.
	 *
	 * @return the rescaling parameters, if they exist, otherwise null.
	 */
	@Override
	public float[] getIntensityRescale()
	{
		String rs, ri;
		try
		{
			rs = this.getInfo("Intensity_Rescale_Slope");
			ri = this.getInfo("Intensity_Rescale_Intercept");
			final float f1 = Float.parseFloat(rs);
			final float f2 = Float.parseFloat(ri);
			float[] result = new float[2];
			result[0] = f1;
			result[1] = f2;
			return result;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		catch (InfoNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Sets the image rescaling parameters.
	 * <p>
	 * If the array is null, the relevant fields are cleared.
	 *
	 * @param rp the rescale parameters to set. This is of length two: the first element is the rescaling slope, the second the rescaling intercept.
	 * @throws IOException if writing to the file is forbidden.
	 */
	@Override
	public void setIntensityRescale(final float[] rp)
			throws IOException
	{
		if (rp != null)
		{
			if (rp.length != 2)
				throw new IndexOutOfBoundsException("cannot set rescale parameters: supplied array is incorrect size");
			this.putInfo("Intensity_Rescale_Slope", rp[0]);
			this.putInfo("Intensity_Rescale_Intercept", rp[1]);
		}
		else
		{
			this.removeInfo("Intensity_Rescale_Slope");
			this.removeInfo("Intensity_Rescale_Intercept");
		}
	}

	/**
	 * Gets the units of the rescaled values, defined using corresponding DICOM constants.
	 * <p>
	 * This is obtained from the value of the "Intensity_Rescale_Units" field, if it exists.
	 *
	 * @return the units, if this field exists, otherwise <code>RescaleUnits.US</code>.
	 */
	@Override
	public RescaleUnits getRescaleUnits()
	{
		try
		{
			return RescaleUnits.fromString(this.getInfo("Intensity_Rescale_Units"));
		}
		catch (InfoNotFoundException e)
		{
			return RescaleUnits.US;
		}
	}

	/**
	 * Sets the image rescale units.
	 *
	 * @param units the rescale units, defined using corresponding DICOM constants.
	 */
	@Override
	public void setRescaleUnits(final RescaleUnits units)
	{
		this.putInfo("Intensity_Rescale_Units", units.name());
	}

	/**
	 * Append something to the image audit info.
	 * The name/value pair is not checked to ensure it is unique:
	 * if this is a requirement, the caller must perform the check.
	 *
	 * @param extra extra information to add to key, or null.
	 * @param value the value of the audit pair to append.
	 */
	@Override
	public void appendAuditInfo(final String extra, final String value)
	{
		try
		{
			String key = new ActionHistoryItem("Audit info added").toString();
			if (extra != null && extra.length() != 0)
				key += " " + extra;
			this.putInfo(key, value);
		}
		catch (Exception e)
		{
			// putInfo throws an undeclared IOException if the image is read-only: ignore that
			if (!(e instanceof IOException))
				throw e;
		}
	}

	/**
	 * Sets the patient name.
	 *
	 * @param name the patient name to set, or null if not available.
	 */
	@Override
	public void setPatientName(final String name)
	{
		this.putInfo("Patient_Name", name);
	}

	/**
	 * Sets the Patient ID.
	 *
	 * @param ID the patient ID to set, or null if not available.
	 */
	@Override
	public void setPatientID(final String ID)
	{
		this.putInfo("Patient_ID", ID);
	}

	/**
	 * Sets the patient date of birth.
	 *
	 * @param dob the patient date of birth to set.
	 */
	@Override
	public void setPatientDoB(final Date dob)
	{
		this.putInfo("Patient_Birth_Date", MultiSliceImage.getDateFormat().format(dob));
	}

	/**
	 * Sets the patient's sex.
	 *
	 * @param sex patient's sex, or null if not available.
	 */
	@Override
	public void setPatientSex(PatientSex sex)
			throws IOException
	{
		if (sex != null)
			this.putInfo("Patient_Sex", sex.toString());
		else
			this.removeInfo("Patient_Sex");
	}

	/**
	 * Sets the scan date.
	 *
	 * @param date the scan date to set.
	 */
	@Override
	public void setScanDate(final Date date)
	{
		this.putInfo("Scan_Date", getScanDateFormat().format(date));
	}

	/**
	 * Sets the pulse sequence.
	 *
	 * @param pulseSequence the pulse sequence.
	 */
	@Override
	public void setPulseSequence(final String pulseSequence)
	{
		this.putInfo("Pulse_Sequence", pulseSequence);
	}

	/**
	 * Sets the scanning sequence.
	 *
	 * @param scanSequence the scanning sequence.
	 */
	@Override
	public void setScanningSequence(final ScanningSequence scanSequence)
	{
		this.putInfo("Scanning_Sequence", scanSequence.toString());
	}

	/**
	 * Sets the sequence variant.
	 *
	 * @param sequenceVariant the sequence variant.
	 */
	@Override
	public void setSequenceVariant(final SequenceVariant sequenceVariant)
	{
		this.putInfo("Sequence_Variant", sequenceVariant.toString());
	}

	/**
	 * Sets the Series Number.
	 *
	 * @param seriesNumber the series number of the image, or null if not defined.
	 */
	@Override
	public void setSeriesNumber(final Integer seriesNumber)
			throws IOException
	{
		if (seriesNumber == null)
			this.removeInfo("Series_Number");
		else
			this.putInfo("Series_Number", seriesNumber.toString());
	}

	/**
	 * Sets the series description.
	 *
	 * @param seriesDescription the series description of the image, or null if not defined.
	 */
	@Override
	public void setSeriesDescription(final String seriesDescription)
	{
		this.putInfo("Series_Description", seriesDescription == null ? "" : seriesDescription);
	}

	/**
	 * Gets the scanned body part, if it exists.
	 *
	 * @return the body part.
	 */
	@Override
	public BodyPart getBodyPart()
	{
		try
		{
			return BodyPart.fromString(this.getInfo("Body_Part"));
		}
		catch (InfoNotFoundException | InvalidArgumentException e)
		{
			return null;
		}
	}

	/**
	 * Set the scanned body part.
	 *
	 * @param bodyPart the body part, or null for none.
	 */
	@Override
	public void setBodyPart(final BodyPart bodyPart)
			throws IOException
	{
		if (bodyPart == null)
			this.removeInfo("Body_Part");
		else
			this.putInfo("Body_Part", bodyPart.toString());
	}

	/**
	 * Gets the laterality, if it exists.
	 *
	 * @return the laterality.
	 */
	@Override
	public Laterality getLaterality()
	{
		try
		{
			return Laterality.fromString(this.getInfo("Laterality"));
		}
		catch (InfoNotFoundException | InvalidArgumentException e)
		{
			return null;
		}
	}

	/**
	 * Set the laterality
	 *
	 * @param laterality the laterality, or null for none.
	 */
	@Override
	public void setLaterality(final Laterality laterality)
			throws IOException
	{
		if (laterality == null)
			this.removeInfo("Laterality");
		else
			this.putInfo("Laterality", laterality.toString());
	}

	/**
	 * Sets the scan TR.
	 *
	 * @param TR the scan TR to set, or null to clear the value.
	 */
	@Override
	public void setScanTR(final Float TR)
			throws IOException
	{
		if (TR != null)
			this.putInfo("Repetition_Time", (float) TR);
		else
			this.removeInfo("Repetition_Time");
	}

	/**
	 * Sets the scan TI.
	 *
	 * @param TI the scan TI to set, or null to clear the value.
	 */
	@Override
	public void setScanTI(final Float TI)
			throws IOException
	{
		if (TI != null)
			this.putInfo("Inversion_Time", (float) TI);
		else
			this.removeInfo("Inversion_Time");
	}

	/**
	 * Sets the scan TE.
	 * This sets the value in the UNC file header, so if the TE varies between images the user must set
	 * it to a value that is applicable to all slices.
	 *
	 * @param TE the scan TE to set, or null to clear the value.
	 */
	@Override
	public void setScanTE(final Float TE)
			throws IOException
	{
		if (TE != null)
			this.putInfo("Echo_Time", (float) TE);
		else
			this.removeInfo("Echo_Time");
	}

	/**
	 * Sets the scan TE for a particular slice (or frame, if there is more than one frame).
	 * <p>
	 * The TE in the general information is removed, and the value is stored in the
	 * per-slice (or per-frame) information.
	 *
	 * @param TE    the scan TE to set, or null to clear the value.
	 * @param slice the number of the slice for which the TE is being set.
	 */
	@Override
	public void setScanTE(final Float TE, int slice)
			throws IOException
	{
		this.removeInfo("Echo_Time");
		try
		{
			int dimension = this.getSliceDim();
			if (this.getNFrames() > 1)
				dimension = this.getFrameDim();
			if (TE != null)
				this.putInfo("Echo_Time", (float) TE, dimension, slice);
			else
				this.removeInfo("Echo_Time", dimension, slice);
		}
		catch (IOException e)
		{
			// ignore
		}
	}

	/**
	 * Sets the flip angle.
	 *
	 * @param flipAngle the flip angle to set, or null to clear it.
	 */
	@Override
	public void setFlipAngle(final Float flipAngle)
			throws IOException
	{
		if (flipAngle != null)
			this.putInfo("Flip_Angle", (float) flipAngle);
		else
			this.removeInfo("Flip_Angle");
	}

	/**
	 * Get the patient name.
	 *
	 * @return the patient name, or null if it does not exist.
	 */
	@Override
	public String getPatientName()
	{
		try
		{
			String result = this.getInfo("Patient_Name");
			if (result.length() > 0 && result.charAt(0) == '\u0000')
				result = null; // a leading NUL character means there is no name
			return result;
		}
		catch (InfoNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Get the patient ID.
	 *
	 * @return the patient ID, or null if it does not exist.
	 */
	@Override
	public String getPatientID()
	{
		try
		{
			String result = this.getInfo("Patient_ID");
			if (result.length() > 0 && result.charAt(0) == '\u0000')
				result = "";
			return result;
		}
		catch (InfoNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Gets the patient's date of birth.
	 *
	 * @return the patient's date of birth, or null if it does not exist.
	 */
	@Override
	public Date getPatientDoB()
	{
		try
		{
			return MultiSliceImage.getDateFormat().parse(this.getInfo("Patient_Birth_Date"));
		}
		catch (InfoNotFoundException | ParseException e)
		{
			return null;
		}
	}

	/**
	 * Gets the patient's sex.
	 *
	 * @return the patient's sex, or null if it does not exist.
	 */
	@Override
	public PatientSex getPatientSex()
	{
		try
		{
			return PatientSex.fromString(this.getInfo("Patient_Sex"));
		}
		catch (InfoNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Get the scan date.
	 *
	 * @return the scan date, or null if it does not exist.
	 */
	@Override
	public Date getScanDate()
	{
		try
		{
			return getScanDateFormat().parse(this.getInfo("Scan_Date"));
		}
		catch (InfoNotFoundException | ParseException e)
		{
			return null;
		}
	}

	/**
	 * Get the pulse sequence.
	 * This is the string representation of the pulse sequence.
	 *
	 * @return the pulse sequence, or null if it does not exist.
	 */
	@Override
	public String getPulseSequence()
	{
		try
		{
			return this.getInfo("Pulse_Sequence");
		}
		catch (InfoNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Get the scanning sequence.
	 *
	 * @return the scanning sequence, or null if it does not exist.
	 */
	@Override
	public PulseSequencePreferences getScanningSequence()
	{
		try
		{
			return PulseSequencePreferences.valueOf(PulseSequencePreferences.class, this.getInfo("Scanning_Sequence"));
		}
		catch (InfoNotFoundException | IllegalArgumentException e)
		{
			return null;
		}
	}

	/**
	 * Get the sequence variant.
	 *
	 * @return the sequence variant, or null if it does not exist.
	 */
	@Override
	public SequenceVariant getSequenceVariant()
	{
		try
		{
			return SequenceVariant.valueOf(SequenceVariant.class, this.getInfo("Sequence_Variant"));
		}
		catch (InfoNotFoundException | IllegalArgumentException e)
		{
			return null;
		}
	}

	/**
	 * Gets the series number from the image header.
	 *
	 * @return the series number, if it exists, or null if not.
	 */
	@Override
	public Integer getSeriesNumber()
	{
		try
		{
			return Integer.parseInt(this.getInfo("Series_Number"));
		}
		catch (InfoNotFoundException | NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * Gets the series description from the image header.
	 *
	 * @return the series description. if it exists, or null if not.
	 */
	@Override
	public String getSeriesDescription()
	{
		try
		{
			return this.getInfo("Series_Description");
		}
		catch (InfoNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Get the scan TR.
	 *
	 * @return the scan TR, or null if it does not exist.
	 */
	@Override
	public Float getScanTR()
	{
		try
		{
			return Float.valueOf(this.getInfo("Repetition_Time"));
		}
		catch (InfoNotFoundException | NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * Get the scan TI.
	 *
	 * @return the scan TI, or null if it does not exist.
	 */
	@Override
	public Float getScanTI()
	{
		try
		{
			return Float.valueOf(this.getInfo("Inversion_Time"));
		}
		catch (InfoNotFoundException | NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * Get the scan TE.
	 *
	 * @return the scan TE, or null if it does not exist.
	 */
	@Override
	public Float getScanTE()
	{
		try
		{
			return Float.valueOf(this.getInfo("Echo_Time"));
		}
		catch (InfoNotFoundException | NumberFormatException e0)
		{
			return null;
		}
	}

	/**
	 * Get the scan TE.
	 * This gets the value from the general (i.e. UNC header) information if it exists,
	 * otherwise it looks in the per-slice (or per-frame) information.
	 *
	 * @param slice the number of the slice.
	 * @return the scan TE, or null if it does not exist.
	 */
	@Override
	public Float getScanTE(int slice)
	{
		Float result = this.getScanTE();
		if (result == null)
		{
			try
			{
				int dimension = this.getSliceDim();
				if (this.getNFrames() > 1)
					dimension = this.getFrameDim();
				result = Float.valueOf(this.getInfo("Echo_Time", dimension, slice));
			}
			catch (InfoNotFoundException | NumberFormatException e)
			{
				// ignore
			}
		}
		return result;
	}

	/**
	 * Get the flip angle from the image.
	 *
	 * @return the flip angle or null if it does not exist.
	 */
	@Override
	public Float getFlipAngle()
	{
		try
		{
			return Float.valueOf(this.getInfo("Flip_Angle"));
		}
		catch (InfoNotFoundException | NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * Gets the diffusion-weighted b-value in units of s/mm<SUP>2</SUP> for a slice.
	 *
	 * @param slice the required slice.
	 * @return the diffusion-weighted b-value in units of s/mm<SUP>2</SUP>,
	 * or null if the value cannot be obtained.
	 */
	@Override
	public Float getSliceDWbValue(int slice)
	{
		Float result = null;
		try
		{
			result = Float.valueOf(this.getInfo("DW_B_Value", this.getSliceDim(), slice));
		}
		catch (InfoNotFoundException e)
		{
			result = null;
		}
		return result;
	}

	/**
	 * Gets the diffusion-weighted b-value in units of s/mm<SUP>2</SUP> for a frame.
	 *
	 * @param frame the number of the frame, counting from 0.
	 * @return the frame's diffusion-weighted b-value in units of s/mm<SUP>2</SUP>,
	 * or null if the value cannot be obtained.
	 */
	@Override
	public Float getFrameDWbValue(final int frame)
	{
		Float result = null;
		try
		{
			result = Float.valueOf(this.getInfo("DW_B_Value", this.getFrameDim(), frame));
		}
		catch (InfoNotFoundException e)
		{
			result = null;
		}
		return result;
	}

	/**
	 * Sets the diffusion-weighted b-value in units of s/mm<SUP>2</SUP> for a slice.
	 *
	 * @param b     the b-value.
	 * @param slice the slice of interest.
	 */
	@Override
	public void setSliceDWbValue(float b, int slice)
	{
		try
		{
			int dimension = this.getSliceDim();
			if (this.getNFrames() > 1)
				dimension = this.getFrameDim();
			this.putInfo("DW_B_Value", b, dimension, slice);
		}
		catch (IOException e)
		{
			// ignore
		}
	}

	/**
	 * Sets the diffusion-weighted b-value in units of s/mm<SUP>2</SUP> for a frame.
	 *
	 * @param b     the b-value.
	 * @param frame the frame of interest.
	 * @throws IndexOutOfBoundsException if this is not a 4D image.
	 */
	@Override
	public void setFrameDWbValue(float b, int frame)
	{
		if (this.getNDim() != 4)
			throw new IndexOutOfBoundsException("not a 4-D image");
		try
		{
			this.putInfo("DW_B_Value", b, this.getFrameDim(), frame);
		}
		catch (IOException e)
		{
			// ignore
		}
	}

	/**
	 * Gets the diffusion-weighted gradient vector for a particular slice, if it exists.
	 *
	 * @param slice the slice number, counting from 0.
	 * @return the diffusion-weighted gradient vector, if it exists, or null if it does not.
	 */
	@Override
	public Vector3f getSliceDWGradientVector(int slice)
	{
		try
		{
			final int sliceDim = this.getSliceDim();
			try
			{
				final double[] values =
						UNCImage.parseMultiValuedString(this.getInfo("DW_Gradient_Vector", sliceDim, slice), 3);
				return new Vector3f((float) values[0], (float) values[1], (float) values[2]);
			}
			catch (ParseException e)
			{
				return null;
			}
		}
		catch (InfoNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Get the diffusion-weighted gradient vector for a particular frame, if it exists.
	 *
	 * @param frame the frame number, counting from 0.
	 * @return the diffusion-weighted gradient vector, if it exists, or null if it does not.
	 */
	@Override
	public Vector3f getFrameDWGradientVector(final int frame)
	{
		try
		{
			final int frameDim = this.getFrameDim();
			try
			{
				final double[] values =
						UNCImage.parseMultiValuedString(this.getInfo("DW_Gradient_Vector", frameDim, frame), 3);
				return new Vector3f((float) values[0], (float) values[1], (float) values[2]);
			}
			catch (ParseException e)
			{
				return null;
			}
		}
		catch (InfoNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Set the diffusion-weighted gradient vector for a particular slice.
	 *
	 * @param v     the gradient vector.
	 * @param slice the slice for which the gradient vector is to be set.
	 */
	@Override
	public void setSliceDWGradientVector(Vector3f v, int slice)
	{
		try
		{
			int dimension = this.getSliceDim();
			if (this.getNFrames() > 1)
				dimension = this.getFrameDim();
			this.putInfo("DW_Gradient_Vector",
						 Float.toString(v.x) + "\\" + Float.toString(v.y) + "\\" + Float.toString(v.z), dimension,
						 slice);
		}
		catch (IOException e)
		{
			// ignore
		}
	}

	/**
	 * Set the diffusion-weighted gradient vector for a particular frame.
	 *
	 * @param v     the gradient vector.
	 * @param frame the frame for which the gradient vector is to be set.
	 * @throws IndexOutOfBoundsException if this is not a 4D image.
	 */
	@Override
	public void setFrameDWGradientVector(Vector3f v, int frame)
	{
		if (this.getNDim() != 4)
			throw new IndexOutOfBoundsException("not a 4-D image");
		try
		{
			final int frameDim = this.getFrameDim();
			this.putInfo("DW_Gradient_Vector",
						 Float.toString(v.x) + "\\" + Float.toString(v.y) + "\\" + Float.toString(v.z), frameDim,
						 frame);
		}
		catch (IOException e)
		{
			// ignore
		}
	}

	/**
	 * Gets the diffusion-weighted b-matrix for a particular slice, if it exists.
	 *
	 * @param slice the slice number, counting from 0.
	 * @return the diffusion-weighted b-matrix, if it exists, otherwise null.
	 */
	@Override
	public float[] getSliceDWBMatrix(int slice)
	{
		try
		{
			final int sliceDim = this.getSliceDim();
			try
			{
				final double[] values =
						UNCImage.parseMultiValuedString(this.getInfo("DW_B_MATRIX", sliceDim, slice), 6);
				return new float[]{(float) values[0], (float) values[1], (float) values[2],
					(float) values[3], (float) values[4], (float) values[5]};
			}
			catch (ParseException e)
			{
				return null;
			}
		}
		catch (InfoNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Get the diffusion-weighted b-matrix for a particular frame, if it exists.
	 *
	 * @param frame the frame number, counting from 0.
	 * @return the diffusion-weighted b-matrix, if it exists, otherwise null.
	 */
	@Override
	public float[] getFrameDWBMatrix(final int frame)
	{
		try
		{
			final int frameDim = this.getFrameDim();
			try
			{
				final double[] values =
						UNCImage.parseMultiValuedString(this.getInfo("DW_B_MATRIX", frameDim, frame), 6);
				return new float[]{(float) values[0], (float) values[1], (float) values[2],
					(float) values[3], (float) values[4], (float) values[5]};
			}
			catch (ParseException e)
			{
				return null;
			}
		}
		catch (InfoNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Set the diffusion-weighted b-matrix for a particular slice.
	 *
	 * @param m     the b-matrix.
	 * @param slice the slice for which the b-matrix is to be set.
	 */
	@Override
	public void setSliceDWBMatrix(float[] m, int slice)
	{
		try
		{
			final int sliceDim = this.getSliceDim();
			this.putInfo("DW_B_MATRIX", Float.toString(m[0]) + "\\" + Float.toString(m[1]) + "\\" + Float.toString(
					m[2]) + "\\" + Float.toString(m[3]) + "\\" + Float.toString(m[4]) + "\\" + Float.toString(m[5]),
						 sliceDim, slice);
		}
		catch (IOException e)
		{
			// ignore
		}
	}

	/**
	 * Set the diffusion-weighted b-matrix for a particular frame.
	 *
	 * @param m     the b-matrix.
	 * @param frame the frame for which the b-matrix is to be set.
	 * @throws IndexOutOfBoundsException if this is not a 4D image.
	 */
	@Override
	public void setFrameDWBMatrix(float[] m, int frame)
	{
		if (this.getNDim() != 4)
			throw new IndexOutOfBoundsException("not a 4-D image");
		try
		{
			final int frameDim = this.getFrameDim();
			this.putInfo("DW_B_MATRIX", Float.toString(m[0]) + "\\" + Float.toString(m[1]) + "\\" + Float.toString(
					m[2]) + "\\" + Float.toString(m[3]) + "\\" + Float.toString(m[4]) + "\\" + Float.toString(m[5]),
						 frameDim, frame);
		}
		catch (IOException e)
		{
			// ignore
		}
	}

	/**
	 * Gets a description of this image, suitable for display to a human.
	 *
	 * @return a String containing information about this particular image.
	 */
	@Override
	public String getDescription()
	{
		return this.toString();
	}

	/**
	 * Gets a description of an element of the first dimension of this image, suitable for display to a human.
	 *
	 * @param slice the element of the first dimension of interest.
	 * @return a String for the information of the given element, or an empty String
	 * for images of 4 or more dimensions.
	 */
	@Override
	public String getDescription(int slice)
	{
		if (this.getNDim() < 4)
			return this.getInfoList(0, slice).toString();
		else
			return "";
	}

	/**
	 * Gets an HTML description of this image, suitable for display to a human.
	 *
	 * @return an HTML formatted String containing information about this particular image.
	 */
	@Override
	public String getHTMLDescription()
	{
		return this.toHTML();
	}

	/**
	 * Gets an HTML description of an element of the first dimension of this image.
	 *
	 * @param slice the element of the first dimension of interest.
	 * @return an HTML formatted String for the information of the given element, or
	 * "&lt;html&gt;" for images of 4 or more dimensions.
	 */
	@Override
	public String getHTMLDescription(int slice)
	{
		if (this.getNDim() < 4)
			return this.getInfoList(0, slice).toHTML();
		else
			return "<html>";
	}

	/**
	 * Gets the colour mapping for the pixels in this image.
	 * For UNC images, the colour mapping is found from within the image header,
	 * assuming it exists.
	 *
	 * @return the ColourMapping, or null if there is none in the image header.
	 * @throws InvalidColourMappingException if there was an error
	 *                                       in constructing one from the header information.
	 */
	@Override
	public ColourMapping getNativeColourMapping()
			throws InvalidColourMappingException
	{
		try
		{
			return ColourMapping.newInstance(this.getInfo("Colour_Mapping"));
		}
		catch (InfoNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Sets the colour mapping in this image.
	 * <p>
	 * If the supplied mapping is null, no action is taken.
	 *
	 * @param colourMapping the colour mapping to save in the image info,
	 *                      or null.
	 */
	@Override
	public void setNativeColourMapping(ColourMapping colourMapping)
	{
		if (colourMapping != null)
			this.putInfo("Colour_Mapping", colourMapping.getEntriesString());
	}

	/**
	 * Gets the minimum pixel value, if this is valid.
	 *
	 * @return the minimum pixel value, or null if it is not valid.
	 * @throws InvalidImageException if the min is greater than the max.
	 */
	@Override
	public Double getMin()
			throws InvalidImageException
	{
		if (this.validMinMax)
		{
			if (this.min <= this.max)
				return (double) this.min;
			else
				throw new InvalidImageException("min pix value is invalid");
		}
		else return null;
	}

	/**
	 * Gets the maximum pixel value, if this is valid.
	 *
	 * @return the maximum pixel value, or null if it is not valid.
	 * @throws InvalidImageException if the max is less than the min.
	 */
	@Override
	public Double getMax()
			throws InvalidImageException
	{
		if (this.validMinMax)
		{
			if (this.max >= this.min)
				return (double) this.max;
			else
				throw new InvalidImageException("max pix value is invalid");
		}
		else return null;
	}

	/**
	 * Return the common name for this class of MultiSliceImage.
	 * The common name is 'UNC' (for a MultiSliceImage).
	 *
	 * @return the name 'UNC'.
	 */
	@SuppressWarnings("SameReturnValue")
	public static String getCommonName()
	{
		return "UNC";
	}

	/**
	 * Return the common name for this type of MultiSliceImage.
	 * The common name is 'UNC'.
	 *
	 * @return the name 'UNC'.
	 */
	@Override
	public String getImageTypeName()
	{
		return UNCImage.getCommonName();
	}

	/**
	 * Create and return a copy of this WritableImage, with its own histogram
	 * and information lists.
	 * <p>
	 * Note that the audit info will have an entry automatically
	 * added to it, recording where the image was copied from.
	 *
	 * @return a copy of this image.
	 */
	@Override
	public WritableImage getCopy()
	{
		if (UNCDebug.isOn())
			System.err.println("UNCDebug: copying image.");
		UNCImage result = (UNCImage) super.clone();
		result.histo = this.histo.clone();
		result.generalInfo = this.generalInfo.clone();
		if (this.getSuggestedFileName() == null)
			result.appendAuditInfo("", "copied from in-memory image");
		else
			result.appendAuditInfo("", "copied from existing image " + this.getSuggestedFileName());

		// replace the dimInfo field
		result.dimInfo = new InfoList[N_DIMV][];

		// copy the dimInfo items
		for (int i = 0; i < this.dimc; i++)
		{
			result.dimInfo[i] = new InfoList[this.dimv[i]];
			for (int j = 0; j < this.dimv[i]; j++)
			{
				if (this.dimInfo[i][j] != null)        // copy the info over
					result.dimInfo[i][j] = this.dimInfo[i][j].clone();
			}
		}
		return result;
	}

}
