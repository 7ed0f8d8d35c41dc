/*
 * Reads and writes Analyze 7.5 headers: ANZHeader handles the first 252 bytes and this class the
 * 96-byte history block after them, whose first byte is kept in orient. orient, the user's flip
 * preferences stored with java.util.prefs and the signs of the pixel width and height together
 * give the slice orientation on the DICOM basis, and setImageOrientationPositionPatient maps an
 * orientation back to an orient value. A header built for a new disk-based image, or opened
 * read/write, keeps its file open. ANZHeader.close then rewrites it through the write overrides
 * here, which copy orient into the history block first. When a display is present, reading a
 * header with a negative pixel width or height shows a warning that does not block.
 */
package com.velsavia.multisliceimage.Analyze;

import com.velsavia.image.ParameterNotSetException;

import java.awt.GraphicsEnvironment;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * The header of an Analyze 7.5 image: the shared Analyze fields and the 96-byte history block,
 * whose orient field gives the plane of the slices and whether the rows are stored flipped.
 */
public class Analyze75Header extends ANZHeader
{
	/**
	 * Preference keys under one node of the user preference tree, so the values persist between
	 * runs.
	 */
	private static final String PREFERENCES_NODE_NAME = "/com/velsavia/multisliceimage/Analyze";
	private static final String WARN_NEGATIVE_WIDTH_PREFERENCE_NAME = "warnNegativePixelWidth";
	private static final String WARN_NEGATIVE_HEIGHT_PREFERENCE_NAME = "warnNegativePixelHeight";
	private static final String FLIP_NON_FLIPPED_PREFERENCE_NAME = "flipNonFlipped";
	private static final String DO_NOT_FLIP_FLIPPED_PREFERENCE_NAME = "doNotFlipFlipped";
	private static final String CREATE_NON_FLIPPED_PREFERENCE_NAME = "createNonFlipped";

	/** The length of the history block that follows the shared fields. */
	private static final int HISTORY_SIZE = ANZHeader.HEADER_SIZE - ANZHeader.COMMON_SIZE;

	/** The offset and length of patient_id in the history block. */
	private static final int PATIENT_ID_OFFSET = 31;
	private static final int PATIENT_ID_LEN = 10;

	/** The history block; its first byte is the orient field, kept in {@link #orient}. */
	private byte[] history = new byte[HISTORY_SIZE];

	/**
	 * The slice orientation: 0, 1 and 2 are transverse, coronal and sagittal, unflipped; 3, 4 and
	 * 5 are the same, flipped.
	 */
	byte orient;

	private static Preferences getPreferences()
	{
		// The node is fetched on each call; the defaults given by the getters apply while a key
		// has never been saved.
		return Preferences.userRoot().node(PREFERENCES_NODE_NAME);
	}

	/** Returns whether the user is warned about negative pixel widths. */
	public static boolean getPreferredWarnNegativePixelWidth()
	{
		return getPreferences().getBoolean(WARN_NEGATIVE_WIDTH_PREFERENCE_NAME, true);
	}

	/** Saves whether the user is warned about negative pixel widths. */
	public static void savePreferredWarnNegativePixelWidth(final boolean warn)
	{
		getPreferences().putBoolean(WARN_NEGATIVE_WIDTH_PREFERENCE_NAME, warn);
	}

	/** Returns whether the user is warned about negative pixel heights. */
	public static boolean getPreferredWarnNegativePixelHeight()
	{
		return getPreferences().getBoolean(WARN_NEGATIVE_HEIGHT_PREFERENCE_NAME, true);
	}

	/** Saves whether the user is warned about negative pixel heights. */
	public static void savePreferredWarnNegativePixelHeight(final boolean warn)
	{
		getPreferences().putBoolean(WARN_NEGATIVE_HEIGHT_PREFERENCE_NAME, warn);
	}

	/** Returns whether images whose header says unflipped are treated as flipped. */
	public static boolean getPreferredFlipNonFlipped()
	{
		return getPreferences().getBoolean(FLIP_NON_FLIPPED_PREFERENCE_NAME, false);
	}

	/** Saves whether images whose header says unflipped are treated as flipped. */
	public static void savePreferredFlipNonFlipped(final boolean flip)
	{
		getPreferences().putBoolean(FLIP_NON_FLIPPED_PREFERENCE_NAME, flip);
	}

	/** Returns whether images whose header says flipped are treated as unflipped. */
	public static boolean getPreferredDoNotFlipFlipped()
	{
		return getPreferences().getBoolean(DO_NOT_FLIP_FLIPPED_PREFERENCE_NAME, false);
	}

	/** Saves whether images whose header says flipped are treated as unflipped. */
	public static void savePreferredDoNotFlipFlipped(final boolean doNotFlip)
	{
		getPreferences().putBoolean(DO_NOT_FLIP_FLIPPED_PREFERENCE_NAME, doNotFlip);
	}

	/** Returns whether new images are created with unflipped orientations. */
	public static boolean getPreferredCreateNonFlipped()
	{
		return getPreferences().getBoolean(CREATE_NON_FLIPPED_PREFERENCE_NAME, false);
	}

	/** Saves whether new images are created with unflipped orientations. */
	public static void savePreferredCreateNonFlipped(final boolean create)
	{
		getPreferences().putBoolean(CREATE_NON_FLIPPED_PREFERENCE_NAME, create);
	}

	/**
	 * Constructs a transverse header for an image of the given size, flipped unless the
	 * preference for unflipped images is set.
	 */
	Analyze75Header(final short nCols, final short nRows, final short nSlices, final short nFrames,
					final ANZPixFormat format)
	{
		// The four lengths are boxed into the Short varargs, so the header always has four
		// dimensions, even when nFrames is 1.
		this(format, nCols, nRows, nSlices, nFrames);
	}

	/**
	 * Constructs a transverse header for an image of the given pixel format and dimensions.
	 */
	Analyze75Header(final ANZPixFormat format, final Short... dims)
	{
		// Compression follows the image class's preference; new headers are flipped transverse
		// (orient 3) unless the user prefers unflipped ones.
		super(format, Analyze75Image.getPreferredCompressed(), dims);
		this.orient = (byte) (getPreferredCreateNonFlipped() ? 0 : 3);
	}

	/**
	 * Constructs an uncompressed copy of a header and writes it to the header file of a new
	 * disk-based image, which stays open for rewriting when the image is closed.
	 *
	 * @param baseName the image name without extension.
	 * @param header   the header to copy.
	 * @throws ANZException if the header file cannot be written.
	 */
	Analyze75Header(final String baseName, final Analyze75Header header)
			throws ANZException
	{
		// Always uncompressed, because the header file is written and later rewritten in place
		// through a RandomAccessFile.
		super(header, false);
		// The base copy knows nothing of the history block, so it is cloned here to keep the
		// patient ID and the other history bytes of the source.
		this.history = header.history.clone();
		this.orient = header.orient;
		try
		{
			File file = new File(baseName + EXTENSION);
			// A RandomAccessFile opened "rw" does not truncate, so an existing file is deleted
			// first to leave no bytes of a longer old file; a failed delete stops the creation.
			if (file.exists() && !file.delete())
				throw new IOException("cannot replace " + file);
			this.raf = new RandomAccessFile(file, "rw");
			// The pointer ends after the 348 bytes, and the file stays open in raf until
			// ANZHeader.close seeks back and rewrites it.
			this.write(this.raf);
		}
		catch (IOException e)
		{
			throw new ANZException("I/O error while creating Analyze 7.5 header: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads a header from a file. A file opened read/write stays open, to be rewritten when the
	 * image is closed.
	 *
	 * @param fileName the header file name.
	 * @param mode     "r" or "rw".
	 * @throws ANZException          if the file is not a valid Analyze header.
	 * @throws FileNotFoundException if the file cannot be opened.
	 */
	Analyze75Header(final String fileName, final String mode)
			throws ANZException, FileNotFoundException
	{
		// The private constructor reads the header and keeps the file in raf; in read-only mode
		// the file is closed at once, so a later close() has nothing to rewrite.
		this(new RandomAccessFile(NIFTIHeader.toHeaderFile(fileName), mode));
		if (mode.equals("r"))
		{
			try
			{
				this.raf.close();
			}
			catch (IOException e)
			{
				throw new ANZException("error closing Analyze header file: " + e.getMessage(), e);
			}
			this.raf = null;
		}
	}

	private Analyze75Header(final RandomAccessFile file)
			throws ANZException
	{
		// The base constructor leaves the file at byte 252, so the history block follows directly.
		super(file);
		try
		{
			file.readFully(this.history);
		}
		catch (IOException e)
		{
			// The file is closed here because no header object reaches the caller to close it.
			closeQuietly(file);
			throw new ANZException("I/O error reading Analyze 7.5 header: " + e.getMessage(), e);
		}
		this.orient = this.history[0];
		// raf is set only after a full read, so the calling constructor decides whether it stays
		// open.
		this.raf = file;
		this.warnOfNegativeSizes();
	}

	/**
	 * Reads a header from a stream.
	 *
	 * @param in      the stream, at the start of the header.
	 * @param gzipped whether the stream was gzip-compressed.
	 * @throws ANZException if the stream does not hold a valid Analyze header.
	 */
	Analyze75Header(final InputStream in, final boolean gzipped)
			throws ANZException
	{
		super(in, gzipped);
		try
		{
			// readFully fills the 96-byte array even when a compressed stream returns less per
			// read; a stream that ends early throws EOFException, reported as ANZException.
			new DataInputStream(in).readFully(this.history);
		}
		catch (IOException e)
		{
			throw new ANZException("I/O error reading Analyze 7.5 header: " + e.getMessage(), e);
		}
		this.orient = this.history[0];
		this.warnOfNegativeSizes();
	}

	private static void closeQuietly(final RandomAccessFile file)
	{
		try
		{
			file.close();
		}
		catch (IOException e)
		{
			// the read error is reported instead
		}
	}

	/**
	 * Warns the user, if wanted and a display is present, that a negative pixel width or height
	 * will flip the image. The warning does not wait for the user.
	 */
	private void warnOfNegativeSizes()
	{
		// No dialog can be shown without a display, so in headless mode the warnings are skipped
		// entirely.
		if (GraphicsEnvironment.isHeadless())
			return;
		// The two checks are independent, so a header with both sizes negative shows two dialogs,
		// each with its own checkbox and listener.
		if (this.pixdim[1] < 0.0f && getPreferredWarnNegativePixelWidth())
		{
			JCheckBox checkBox = new JCheckBox("Do not show this warning again");
			checkBox.addActionListener(new NegativePixelWidthListener(this, checkBox));
			showWarning("This Analyze 7.5 image has a negative pixel width: it will be flipped horizontally.", checkBox);
		}
		if (this.pixdim[2] < 0.0f && getPreferredWarnNegativePixelHeight())
		{
			JCheckBox checkBox = new JCheckBox("Do not show this warning again");
			checkBox.addActionListener(new NegativePixelHeightListener(this, checkBox));
			showWarning("This Analyze 7.5 image has a negative pixel height: it will be flipped vertically.", checkBox);
		}
	}

	private static void showWarning(final String message, final JCheckBox checkBox)
	{
		// A message array makes the option pane show both the text and the checkbox;
		// setModal(false) lets setVisible return at once, so reading continues while the dialog is
		// open.
		JDialog dialog = new JOptionPane(new Object[]{message, checkBox}, JOptionPane.WARNING_MESSAGE)
				.createDialog("Analyze 7.5 image");
		dialog.setModal(false);
		dialog.setVisible(true);
	}

	@Override
	void write(final OutputStream out)
			throws IOException
	{
		super.write(out);
		// orient may have changed since reading, so it is copied into the history block just
		// before the block is written after the 252 shared bytes.
		this.history[0] = this.orient;
		out.write(this.history);
	}

	@Override
	void write(final RandomAccessFile file)
			throws IOException
	{
		super.write(file);
		this.history[0] = this.orient;
		file.write(this.history);
	}

	/** Returns the patient ID. */
	String getPatientID()
	{
		byte[] id = new byte[PATIENT_ID_LEN];
		// Copies the 10 bytes at offset 31 and reads them as zero-terminated text.
		System.arraycopy(this.history, PATIENT_ID_OFFSET, id, 0, PATIENT_ID_LEN);
		return toText(id);
	}

	/** Sets the patient ID, cut to nine characters. */
	void setPatientID(final String patientID)
	{
		// toBytes pads to 10 bytes with a terminating zero, so at most 9 characters are kept, and
		// a null or empty ID clears the field.
		System.arraycopy(toBytes(patientID == null ? "" : patientID, PATIENT_ID_LEN), 0, this.history,
						 PATIENT_ID_OFFSET, PATIENT_ID_LEN);
	}

	/** Sets the orient field. */
	void setOrient(final byte orient)
	{
		this.orient = orient;
	}

	/** Returns whether the rows are taken as flipped, after the flip preferences. */
	private boolean isTreatedAsFlipped()
	{
		// With both preferences false, orient alone decides: 3 to 5 are flipped, 0 to 2 are not;
		// each preference overrides only its own half.
		if (this.orient >= 3)
			return !getPreferredDoNotFlipFlipped();
		return getPreferredFlipNonFlipped();
	}

	/** Returns the magnitude of a pixel size; a negative size gives the flip of its axis. */
	@Override
	float getPixelXSize()
			throws ParameterNotSetException
	{
		return Math.abs(super.getPixelXSize());
	}

	@Override
	float getPixelYSize()
			throws ParameterNotSetException
	{
		return Math.abs(super.getPixelYSize());
	}

	/**
	 * Returns the row, column and slice directions given by the orient field, the flip
	 * preferences and the signs of the pixel width and height.
	 */
	@Override
	Vector3f[] getImageOrientationPatient()
	{
		// orient is a signed byte: negative values clamp to 0, a transverse plane, and values
		// above 5 wrap, so 7 gives plane 1, coronal, and counts as flipped.
		int plane = Math.max(this.orient, (byte) 0) % 3;
		// up is -1 for a flipped image, reversing the second vector, which for a transverse image
		// becomes (0, 1, 0) instead of (0, -1, 0).
		float up = this.isTreatedAsFlipped() ? -1.0f : 1.0f;
		Vector3f[] v;
		if (plane == 0) // transverse
			v = new Vector3f[]{new Vector3f(1, 0, 0), new Vector3f(0, -up, 0), new Vector3f(0, 0, 1)};
		else if (plane == 1) // coronal
			v = new Vector3f[]{new Vector3f(1, 0, 0), new Vector3f(0, 0, up), new Vector3f(0, -1, 0)};
		else // sagittal
			v = new Vector3f[]{new Vector3f(0, -1, 0), new Vector3f(0, 0, up), new Vector3f(1, 0, 0)};
		// A negative pixel width or height reverses the matching direction; the getters return
		// magnitudes, so the sign appears only here.
		if (this.pixdim[1] < 0.0f)
			v[0].negate();
		if (this.pixdim[2] < 0.0f)
			v[1].negate();
		return v;
	}

	/**
	 * Returns the position of the first pixel that puts the centre of the image at the origin.
	 */
	@Override
	Point3f getImagePositionPatient()
	{
		// The position is minus half the image extent along each direction: 256 columns of 0.9 mm
		// along (1, 0, 0) give x = -0.5 × 255 × 0.9 = -114.75, which puts the centre of the middle
		// pixel at the origin.
		Vector3f[] v = this.getImageOrientationPatient();
		float[] sizes = new float[3];
		for (int i = 0; i < 3; i++)
			sizes[i] = this.pixdim[i + 1] == 0.0f ? 1.0f : Math.abs(this.pixdim[i + 1]);
		int[] lengths = {this.getNCols(), this.getNRows(), this.getNSlices()};
		Point3f position = new Point3f();
		for (int i = 0; i < 3; i++)
			position.scaleAdd(-0.5f * (lengths[i] - 1) * sizes[i], v[i], position);
		return position;
	}

	/**
	 * Sets the orient field to the plane nearest to the orientation, flipped when the columns run
	 * against the unflipped direction. The position cannot be stored.
	 */
	@Override
	public void setImageOrientationPositionPatient(final Vector3f[] orientation, final Point3f position,
												   final boolean override)
	{
		if (orientation == null)
			return;
		// The slice normal is the cross product of the two in-plane directions; its largest
		// component picks the plane, with ties going to transverse, then coronal.
		Vector3f normal = new Vector3f();
		normal.cross(orientation[0], orientation[1]);
		int plane;
		float unflippedUp;
		if (Math.abs(normal.z) >= Math.abs(normal.x) && Math.abs(normal.z) >= Math.abs(normal.y))
		{
			plane = 0;
			// An unflipped transverse image has second vector (0, -1, 0), so -y is positive when
			// it is unflipped; coronal and sagittal images have second vector (0, 0, 1), so their
			// z is tested instead.
			unflippedUp = -orientation[1].y;
		}
		else if (Math.abs(normal.y) >= Math.abs(normal.x))
		{
			plane = 1;
			unflippedUp = orientation[1].z;
		}
		else
		{
			plane = 2;
			unflippedUp = orientation[1].z;
		}
		// getImageOrientationPatient negates the second vector for a negative pixel height, so the
		// sign is undone here to find the orient value that reproduces the given direction.
		if (this.pixdim[2] < 0.0f)
			unflippedUp = -unflippedUp;
		// Example: a transverse orientation with second vector (0, 1, 0) and a positive height
		// gives unflippedUp = -1 and orient 3. The position and override arguments are not used.
		this.orient = (byte) (plane + (unflippedUp < 0.0f ? 3 : 0));
	}

	@Override
	public String toString(final boolean html)
	{
		String s = (html ? "<br>" : "") + NEW_LINE;
		// Adds the orient byte and the patient ID after the shared fields.
		return super.toString(html) + "Orient=" + this.orient + s + "Patient ID: \"" + this.getPatientID() + "\"" + s;
	}

	@Override
	public Analyze75Header clone()
	{
		// ANZHeader.clone copies the shared fields and orient; the history array is cloned here so
		// that the copy does not share it.
		Analyze75Header copy = (Analyze75Header) super.clone();
		copy.history = this.history.clone();
		return copy;
	}
}
