/*
 * Holds a DICOM object's header together with all its pixels, decoded into one array, and serves
 * them through the project's writable image interface. Images come from decoding a file (the
 * private object constructor picks the pixel type and splits frames into slices), from copying
 * another image, or from a template or defaults; missing details are filled from stored
 * preferences or from dialogs. Pixel access uses coordinates in frame, slice, row, column order,
 * trimmed to the image's dimensionality, and all of it runs through copyBlock. Per-slice and
 * per-frame header values go into the Per-frame or Shared Functional Groups when there is more
 * than one slice, otherwise at the top level. write re-encodes the pixels into elements before the
 * object writes itself, and every put clears the cached min and max.
 */
package com.velsavia.dicom;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.importer.ImportableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.apache.commons.cli.Option;

/**
 * A DICOM image: a DICOM object with its pixel data decoded into one array. An image of several
 * slices or frames is one multi-frame object, its frames ordered frame by frame and, within a
 * frame, slice by slice, with the position of each in the Per-frame Functional Groups Sequence.
 */
public class DCMImage extends DCMObject implements WritableImage, ImportableImage
{
	/** Command-line option giving the modality of images written. */
	public static final Option MODALITY_OPTION = new Option("modality", "modality", true, "the imaging modality, such as MR or CT");
	/** Command-line option giving the body part examined. */
	public static final Option BODY_PART_OPTION = new Option("bodypart", "body-part", true, "the body part examined, such as HEAD");
	/** Command-line option giving the laterality. */
	public static final Option LATERALITY_OPTION = new Option("laterality", "laterality", true, "the side imaged: L, R or B");
	/** Command-line option giving the patient's name. */
	public static final Option PAT_NAME_OPTION = new Option("patname", "patient-name", true, "the patient's name, family^given");
	/** Command-line option giving the patient's ID. */
	public static final Option PAT_ID_OPTION = new Option("patid", "patient-id", true, "the patient ID");
	/** Command-line option giving the patient's date of birth. */
	public static final Option PAT_DOB_OPTION = new Option("dob", "birth-date", true, "the patient's date of birth");
	/** Command-line option giving the patient position. */
	public static final Option PAT_POSITION_OPTION = new Option("patpos", "patient-position", true, "the patient position, such as HFS");
	/** Command-line option giving the study ID. */
	public static final Option STUDY_ID_OPTION = new Option("studyid", "study-id", true, "the study ID");
	/** Command-line option giving the series number. */
	public static final Option SERIES_NUMBER_OPTION = new Option("series", "series-number", true, "the series number");
	/** Command-line option giving the scan plane. */
	public static final Option SCAN_PLANE_OPTION = new Option("plane", "scan-plane", true, "the scan plane: axial, coronal or sagittal");

	private static final AttributeTag MR_TIMING_SEQUENCE = AttributeTag.of(0x0018, 0x9112);
	private static final AttributeTag PIXEL_VALUE_TRANSFORMATION_SEQUENCE = AttributeTag.of(0x0028, 0x9145);
	private static final AttributeTag DERIVATION_DESCRIPTION = AttributeTag.of(0x0008, 0x2111);
	private static final AttributeTag DIFFUSION_B_MATRIX = AttributeTag.of(0x0071, 0x1007);
	/**
	 * Group 0x0071 is odd, so under the DICOM rules these are private elements. write reserves a
	 * creator for them when any are present.
	 */
	private static final AttributeTag EXTRA_DATA = AttributeTag.of(0x0071, 0x1008);

	private int nCols;
	private int nRows;
	/**
	 * Slices in each frame. setSize keeps both this and nFrames at 1 or more, so getTotalNSlices
	 * is never zero.
	 */
	private int nSlices;
	private int nFrames;
	private PixelDataType pixelDataType;
	/** All the pixels, frame by frame, slice by slice, row by row; null once disposed. */
	private Object pix;
	private String suggestedFileName = null;
	/**
	 * Set by setTitle. In getTitle it takes priority over the series description and the suggested
	 * file name.
	 */
	private String title = null;
	private ColourMapping colourMapping = null;
	/**
	 * A lazily computed pixel range, filled by findMinMax or set by setMinMax. Every put sets both
	 * to null so the next read rescans.
	 */
	private Double min = null;
	private Double max = null;
	/**
	 * Set false by close and reported by isOpen. It is separate from disposeImageData, which drops
	 * the pixels.
	 */
	private boolean open = true;

	/**
	 * Creates an empty image of the given size, with the header of a DICOM object.
	 */
	private DCMImage(DCMObject header, int nCols, int nRows, int nSlices, int nFrames, PixelDataType type)
	{
		super(header);
		this.setSize(nCols, nRows, nSlices, nFrames, type);
		// Allocates every pixel at once: nCols × nRows × nSlices × nFrames. For example, 256 × 256
		// × 20 × 3 gives 3,932,160 pixels.
		this.pix = type.getPixels(null, nCols * nRows * nSlices * nFrames);
	}

	private void setSize(int nCols, int nRows, int nSlices, int nFrames, PixelDataType type)
	{
		// Accepts only the listed types. Others, such as those that dicomType maps away, throw
		// before any field changes, so a failed call leaves the size as it was.
		switch (type)
		{
		case BYTE: case UBYTE: case SHORT: case USHORT: case INT: case UINT: case FLOAT:
		case RGB_INTERLACED: case RGB_BY_PLANE:
			break;
		default:
			throw new IllegalArgumentException("DICOM images cannot hold " + type + " pixels");
		}
		this.nCols = nCols;
		this.nRows = nRows;
		// Counts below 1 become 1, so a 2-D image is 1 slice of 1 frame and slice indexing stays
		// valid.
		this.nSlices = Math.max(1, nSlices);
		this.nFrames = Math.max(1, nFrames);
		this.pixelDataType = type;
	}

	/**
	 * Creates an empty image, taking its header from another image. A DICOM template gives all
	 * its elements except its pixel data and per-frame information; any other image gives its
	 * patient, study, scan and geometry details. The new image is a new instance of a new series.
	 *
	 * @param image         the template image.
	 * @param nCols         the number of columns.
	 * @param nRows         the number of rows.
	 * @param nSlices       the number of slices in each frame.
	 * @param nFrames       the number of frames.
	 * @param pixelDataType the type of the pixels.
	 * @throws CancelledException if the user cancels the choice of a detail the template lacks.
	 */
	public DCMImage(ReadableImage image, int nCols, int nRows, int nSlices, int nFrames,
	                PixelDataType pixelDataType) throws CancelledException
	{
		// A template that is not a DICOM object contributes no elements here; initHeader copies
		// its details afterwards.
		this(image instanceof DCMObject ? (DCMObject)image : new DCMObject(), nCols, nRows, nSlices, nFrames, pixelDataType);
		// These elements describe the template's own slices and pixels. If kept, setFrameElement
		// would reuse a per-frame sequence sized for the template's slices, and stale pixel data
		// would sit beside the new pixels.
		this.removeElement(AttributeTag.PER_FRAME_FUNCTIONAL_GROUPS_SEQUENCE);
		this.removeElement(AttributeTag.PIXEL_DATA);
		this.removeElement(AttributeTag.ALTERNATE_PIXEL_DATA);
		// With a null parent no dialog is shown. A missing modality and patient position come from
		// the stored defaults, through choose.
		this.initHeader(image, (Component)null);
	}

	/**
	 * Creates a DICOM copy of another image, pixels included, to be written as DICOM.
	 *
	 * @param image      the image.
	 * @param compressed whether compression was asked for; images are written uncompressed.
	 * @param receiver   the component over which to ask the user for missing details, or null.
	 * @param extraBytes extra data to keep with the image in a private element, or null.
	 * @throws InvalidArgumentException if the image cannot be held as DICOM, or the user cancels.
	 */
	public DCMImage(ReadableImage image, boolean compressed, Component receiver, byte[] extraBytes)
		throws InvalidArgumentException
	{
		// The pixel type goes through dicomType, so a BINARY image becomes UBYTE, and LONG, ULONG,
		// DOUBLE or DOUBLEDOUBLE becomes FLOAT. setSize would reject the original types.
		this(image instanceof DCMObject ? (DCMObject)image : new DCMObject(), image.getNCols(), image.getNRows(),
			image.getNSlices(), image.getNFrames(), dicomType(image.getPixelDataType()));
		try
		{
			// The source's pixel elements are dropped; encodePixels rebuilds them from pix when
			// the image is written.
			this.removeElement(AttributeTag.PIXEL_DATA);
			this.removeElement(AttributeTag.ALTERNATE_PIXEL_DATA);
			// A DCMImage source was passed as the header above, so initHeader, and with it the new
			// UIDs, is skipped for it.
			if (!(image instanceof DCMImage))
				this.initHeader(image, receiver);
			String name = this.getPatientName(), id = this.getPatientID();
			// A name or ID that is null or only spaces prompts the user, but only when a receiver
			// is given. Without one the blanks stay.
			if (receiver != null && (name == null || name.trim().isEmpty() || id == null || id.trim().isEmpty()))
				this.askPatientDetails(receiver);
			Object source = image.getPix();
			// Same type means one array copy. Otherwise each pixel of every slice of every frame
			// is converted through its double value; for example, a LONG pixel 12 is read as 12.0
			// and set into the FLOAT array.
			if (image.getPixelDataType() == this.pixelDataType)
				this.pix = this.pixelDataType.copyPixels(source);
			else
				for (int i = 0, n = this.getTotalNSlices() * this.nRows * this.nCols; i < n; i++)
					this.pixelDataType.setValue(this.pix, i, image.getPixelDataType().getDoubleValue(source, i));
			// The extra bytes go into the private EXTRA_DATA element, and write then reserves its
			// creator.
			if (extraBytes != null)
				this.replaceElement(new DicomElement(EXTRA_DATA, extraBytes));
		}
		catch (CancelledException | MultiplicityException | ElementValueException e)
		{
			// Cancellation and element errors all surface as InvalidArgumentException, with the
			// original exception kept as the cause.
			throw new InvalidArgumentException(e.getMessage(), e);
		}
	}

	/** The type in which DICOM holds pixels of a type that it cannot hold as they are. */
	private static PixelDataType dicomType(PixelDataType type)
	{
		switch (type)
		{
		case BINARY:
			return PixelDataType.UBYTE;
		case LONG: case ULONG: case DOUBLE: case DOUBLEDOUBLE:
			return PixelDataType.FLOAT;
		default:
			return type;
		}
	}

	/**
	 * Reads a DICOM image from a file.
	 *
	 * @param fileName the file.
	 * @param mode     "r" to read only, or "rw".
	 * @return the image.
	 * @throws IOException    if the file cannot be read.
	 * @throws DicomException if the file holds no DICOM image.
	 */
	public static DCMImage getInstance(String fileName, String mode) throws IOException, DicomException
	{
		File file = new File(fileName);
		// Checking readability first gives a plain IOException that names the file, before any
		// parsing starts.
		if (!file.canRead())
			throw new IOException("cannot read " + fileName);
		DCMObject object = DCMObject.getInstance(file);
		if (!object.containsImage())
			throw new DicomException(fileName + " holds no DICOM image");
		try
		{
			// Decoding failures from the private constructor become a DicomException that names
			// the file. These include unreadable sizes, an unsupported bit depth, compressed data
			// and short pixel data.
			DCMImage image = new DCMImage(object);
			image.setSource(fileName);
			return image;
		}
		catch (InvalidImageException | IllegalArgumentException e)
		{
			throw new DicomException("cannot read the image in " + fileName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads a DICOM image file for the importer (ImageImporter), which tries each of its readers
	 * by this constructor. The pixels are decoded with the header, whatever readPixels says.
	 *
	 * @param file       the file.
	 * @param readPixels whether the importer wants the pixels.
	 * @throws DicomException        if the file is not a DICOM object.
	 * @throws InvalidImageException if it holds no image that can be read.
	 */
	public DCMImage(File file, Boolean readPixels) throws DicomException, InvalidImageException
	{
		// Everything is decoded eagerly. The source is set afterwards to the file's path,
		// replacing the one taken from the object.
		this(DCMObject.getInstance(file));
		this.setSource(file.getPath());
	}

	/**
	 * Decodes the pixel data of a DICOM object read from a file.
	 */
	private DCMImage(DCMObject object) throws InvalidImageException
	{
		super(object);
		// Carried over from the object read, so the disposed-pixels message in pixels() can name
		// the file.
		this.source = object.source;
		int rows = intValue(AttributeTag.ROWS);
		int cols = intValue(AttributeTag.COLUMNS);
		DicomElement frames = this.lookupElement(AttributeTag.NUMBER_OF_FRAMES);
		// A missing Number of Frames, or one with no values, means one frame. A present but
		// unreadable one makes intValue throw.
		int total = frames == null || frames.getMultiplicity() == 0 ? 1 : intValue(AttributeTag.NUMBER_OF_FRAMES);
		DicomElement data = this.lookupElement(AttributeTag.ALTERNATE_PIXEL_DATA);
		PixelDataType type;
		// Alternate pixel data is always read as floats, whatever Bits Allocated says; it is the
		// element encodePixels writes for FLOAT images.
		if (data != null)
			type = PixelDataType.FLOAT;
		else
		{
			data = this.lookupElement(AttributeTag.PIXEL_DATA);
			if (data == null)
				throw new InvalidImageException("no pixel data");
			// The type comes from Pixel Representation (1 means signed) and Bits Allocated: 16
			// unsigned bits give USHORT. Three samples of 8 bits give RGB, with planar
			// configuration 1 meaning by plane. Any other depth throws.
			boolean signed = this.getPixelRepresentation() == 1;
			int bits = this.getBitsAllocated();
			if (this.getSamplesPerPixel() == 3 && bits == 8)
				type = this.getPlanarConfiguration() == 1 ? PixelDataType.RGB_BY_PLANE : PixelDataType.RGB_INTERLACED;
			else if (bits == 8)
				type = signed ? PixelDataType.BYTE : PixelDataType.UBYTE;
			else if (bits == 16)
				type = signed ? PixelDataType.SHORT : PixelDataType.USHORT;
			else if (bits == 32)
				type = signed ? PixelDataType.INT : PixelDataType.UINT;
			else
				throw new InvalidImageException("cannot read pixels of " + bits + " bits");
		}
		// The frames are split into slices × frames; for example, 60 frames with 20 slices give 20
		// × 3.
		int slices = this.countSlices(total);
		this.setSize(cols, rows, slices, total / slices, type);
		// decode reads raw values only, so encapsulated pixel data in a compressed transfer syntax
		// is refused here.
		if (this.transferSyntax != null && this.transferSyntax.isCompressed())
			throw new InvalidImageException("cannot read pixel data compressed as " + this.transferSyntax.getName());
		// With no transfer syntax recorded, little-endian is assumed. The pixel count covers all
		// frames: cols × rows × total.
		this.pix = decode(data, type, cols * rows * total, this.transferSyntax == null ? ByteOrder.LITTLE_ENDIAN : this.transferSyntax.byteOrder());
	}

	/**
	 * Works out how many of the frames of a multi-frame object are slices of one frame: the
	 * largest in-stack position, or else the number of distinct image positions.
	 */
	private int countSlices(int total)
	{
		// A single frame, or an object without per-frame groups, is taken as that many slices of
		// one frame.
		if (total <= 1 || this.lookupElement(AttributeTag.PER_FRAME_FUNCTIONAL_GROUPS_SEQUENCE) == null)
			return total;
		// Sets the size to one frame of all the frames while the per-frame lookups below run;
		// setSize replaces it afterwards.
		this.nSlices = total;
		this.nFrames = 1;
		int maxStack = 0;
		TreeSet<String> positions = new TreeSet<>();
		for (int i = 0; i < total; i++)
		{
			DicomElement e = this.lookupPossiblyPerFrameElement(AttributeTag.FRAME_CONTENT_SEQUENCE, AttributeTag.IN_STACK_POSITION_NUMBER, i);
			try
			{
				// Unreadable in-stack numbers are skipped rather than failing the whole read.
				if (e != null && e.getLongValue() != null)
					maxStack = Math.max(maxStack, e.getLongValue().intValue());
			}
			catch (ElementValueException ignored)
			{
			}
			Point3f p = this.getImagePositionPatient(i);
			if (p != null)
				positions.add(Math.round(p.x * 100) + "," + Math.round(p.y * 100) + "," + Math.round(p.z * 100));
		}
		// The largest in-stack position wins over counted positions. The count must divide the
		// total: 60 frames with a largest in-stack position of 20 give 20 slices, but 61 frames
		// would give 61 slices of one frame.
		int slices = maxStack > 0 ? maxStack : positions.isEmpty() ? total : positions.size();
		return total % slices == 0 ? slices : total;
	}

	/** Decodes pixel data values, held in the byte order of the transfer syntax. */
	private static Object decode(DicomElement data, PixelDataType type, int nPixels, ByteOrder order)
	{
		// With no values the buffer is empty, which fails the size check below unless nPixels is
		// 0.
		Object v = data.getValues() == null || data.getValues().length == 0 ? new byte[0] : data.getValues()[0];
		ByteBuffer bytes;
		// Word and float values are written back into bytes in the given order, so every source
		// form is then read through one byte buffer, whatever pixel type is wanted.
		if (v instanceof byte[])
			bytes = ByteBuffer.wrap((byte[])v);
		else if (v instanceof short[])
		{
			bytes = ByteBuffer.allocate(((short[])v).length * 2).order(order);
			bytes.asShortBuffer().put((short[])v);
		}
		else if (v instanceof float[])
		{
			bytes = ByteBuffer.allocate(((float[])v).length * 4).order(order);
			bytes.asFloatBuffer().put((float[])v);
		}
		else
			throw new IllegalArgumentException("cannot decode pixel data of VR " + data.vr);
		// Also sets the order on wrapped raw bytes, since ByteBuffer.wrap starts big-endian.
		bytes.order(order);
		Object pixels = type.getPixels(null, nPixels);
		// For example, 256 × 256 × 20 USHORT pixels need 1,310,720 bytes. Extra bytes are ignored;
		// too few throw.
		int needed = nPixels * type.getBitsPerPixel() / 8;
		if (bytes.remaining() < needed)
			throw new IllegalArgumentException("pixel data holds " + bytes.remaining() + " bytes; " + needed + " needed");
		if (pixels instanceof byte[])
			bytes.get((byte[])pixels);
		else if (pixels instanceof short[])
			bytes.asShortBuffer().get((short[])pixels);
		else if (pixels instanceof int[])
			bytes.asIntBuffer().get((int[])pixels);
		else
			bytes.asFloatBuffer().get((float[])pixels);
		return pixels;
	}

	/**
	 * Creates an empty image, with the details that an image imported from a picture or another
	 * format needs. Details not given are taken from the stored defaults, or asked of the user
	 * when the preferences say so and a parent component is given.
	 *
	 * @return the image.
	 * @throws CancelledException if the user cancels a choice.
	 */
	public static DCMImage newInstance(int nCols, int nRows, int nSlices, int nFrames, PixelDataType pixelDataType,
	                                   Modality modality, BodyPart bodyPart, Laterality laterality,
	                                   String patientName, String patientID, PatientPosition patientPosition,
	                                   Date patientDoB, String studyID, Integer seriesNumber, MostLikePlane plane,
	                                   Component parent) throws CancelledException
	{
		// Starts from an empty object, so newIdentity also gives the image a new study and frame
		// of reference.
		DCMImage image = new DCMImage(new DCMObject(), nCols, nRows, nSlices, nFrames, pixelDataType);
		image.newIdentity();
		// The modality is the one given; otherwise the user's choice when there is a parent;
		// otherwise the stored default.
		image.setModality(modality != null ? modality : parent != null ? Modality.chooseModality(parent) : Modality.loadStoredModality());
		if (bodyPart != null)
			image.setBodyPart(bodyPart);
		image.setLaterality(laterality);
		image.setPatientName(patientName);
		image.setPatientID(patientID);
		// The patient position falls back through choose, so the user is asked only when a parent
		// is given and the preferences say to always ask.
		image.setPatientPosition(patientPosition != null ? patientPosition : choosePatientPosition(parent));
		image.setPatientDoB(patientDoB);
		image.setStudyID(studyID);
		image.setSeriesNumber(seriesNumber);
		// Geometry is set only for a known plane. The orientation comes from the plane, the first
		// slice sits at the origin, and the first slice is taken as the top.
		if (plane != null && plane != MostLikePlane.UNKNOWN)
			image.setImageOrientationPositionPatient(plane.getImageOrientationPatient(), new Point3f(), true);
		// Comes last so the modality is already set when the MR check runs.
		image.defaultPulseSequence(parent);
		return image;
	}

	/** Gets the patient position from the stored default, or asks the user when set to. */
	private static PatientPosition choosePatientPosition(Component parent) throws CancelledException
	{
		return choose(parent, PatientPosition.isAlwaysAsk(), "patient position", PatientPosition.values(),
			PatientPosition.loadStoredPosition());
	}

	/** Gets the pulse sequence from the stored default, or asks the user when set to. */
	private static PulseSequencePreferences choosePulseSequence(Component parent) throws CancelledException
	{
		return choose(parent, PulseSequencePreferences.isAlwaysAsk(), "pulse sequence type", PulseSequencePreferences.values(),
			PulseSequencePreferences.loadStoredSequence());
	}

	/**
	 * Gives the stored default of a detail an image lacks, or asks the user for it when the
	 * preferences say so and there is a component to ask over.
	 */
	private static <T> T choose(Component parent, boolean ask, String what, T[] options, T stored) throws CancelledException
	{
		// With no parent, or with asking switched off, the stored value is returned and nothing is
		// shown.
		if (parent == null || !ask)
			return stored;
		Object choice = JOptionPane.showInputDialog(parent, "Please select the " + what + ":",
			"The " + what + " cannot be determined", JOptionPane.QUESTION_MESSAGE, null, options, stored);
		// Closing or cancelling the dialog returns null, and that stops the whole operation.
		if (choice == null)
			throw new CancelledException(what + " selection cancelled");
		// The dialog returns one of the options passed, all of type T, so the cast holds.
		@SuppressWarnings("unchecked")
		T chosen = (T)choice;
		return chosen;
	}

	/** Sets the default pulse sequence of an MR image that lacks one. */
	private void defaultPulseSequence(Component parent) throws CancelledException
	{
		// Only MR images without a Scanning Sequence get one, so an existing value is never
		// overwritten.
		if (this.getModality() != null && this.getModality().isMagneticResonance() && this.getScanningSequence() == null)
			this.setScanningSequence(choosePulseSequence(parent));
	}

	/** Asks the user for the patient details, until they are valid or the user cancels. */
	private void askPatientDetails(Component parent) throws CancelledException
	{
		// The dialog opens filled with the image's current details.
		PatientDetailsDialog dialog = new PatientDetailsDialog(this.getPatientName(), this.getPatientID(),
			this.getPatientSex(), this.getPatientDoB());
		while (true)
		{
			dialog.createDialog(parent, "Patient details").setVisible(true);
			// Any result other than OK, including closing the window, counts as a cancel.
			if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(dialog.getValue()))
				throw new CancelledException("patient details not given");
			try
			{
				this.applyPatientDetails(dialog);
				return;
			}
			catch (InvalidDateException e)
			{
				// An invalid birth date shows the error and the loop shows the dialog again. No
				// detail has changed, because applyPatientDetails reads the date first.
				JOptionPane.showMessageDialog(parent, e.getMessage(), "Invalid birth date", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Sets the patient details entered in a patient details dialog.
	 *
	 * @param dialog the dialog.
	 * @throws InvalidDateException if the birth date entered is not valid.
	 */
	void applyPatientDetails(PatientDetailsDialog dialog) throws InvalidDateException
	{
		// The date is read before anything is set, so an invalid date throws while the image is
		// still unchanged.
		Date birthDate = dialog.getBirthDate();
		this.setPatientName(dialog.getPatientName());
		this.setPatientID(dialog.getPatientId());
		this.setPatientSex(dialog.getSex());
		this.setPatientDoB(birthDate);
	}

	/** Gives this image new SOP, series and (if missing) study instance UIDs. */
	private void newIdentity()
	{
		// The SOP instance and series UIDs are always new, so a derived image never shares them
		// with its source. An existing study and frame of reference are kept, which leaves the
		// image in the same study and coordinate space.
		this.replaceUid(AttributeTag.SOP_INSTANCE_UID, new Uid("SOP Instance UID"));
		this.replaceUid(AttributeTag.SERIES_INSTANCE_UID, new Uid("Series Instance UID"));
		if (this.lookupElement(AttributeTag.STUDY_INSTANCE_UID) == null)
			this.replaceUid(AttributeTag.STUDY_INSTANCE_UID, new Uid("Study Instance UID"));
		if (this.lookupElement(AttributeTag.FRAME_OF_REFERENCE_UID) == null)
			this.replaceUid(AttributeTag.FRAME_OF_REFERENCE_UID, new Uid("Frame of Reference UID"));
	}

	/** Takes the header of a new image from a template image that is not a DICOM image. */
	private void initHeader(ReadableImage image, Component parent) throws CancelledException
	{
		// New identity comes first, even for DICOM templates, whose other elements already came
		// with the header.
		this.newIdentity();
		if (image instanceof DCMImage)
			return;
		Modality modality = image.getModality();
		// A modality that is missing or not storable is replaced by the user's choice when there
		// is a parent, otherwise by the stored default.
		if (modality == null || !modality.isStorable())
			modality = parent != null ? Modality.chooseModality(parent) : Modality.loadStoredModality();
		this.setModality(modality);
		this.setBodyPart(image.getBodyPart());
		this.setLaterality(image.getLaterality());
		this.setPatientName(image.getPatientName());
		this.setPatientID(image.getPatientID());
		this.setPatientDoB(image.getPatientDoB());
		this.setPatientSex(image.getPatientSex());
		this.setPatientPosition(image.getPatientPosition() != null ? image.getPatientPosition() : choosePatientPosition(parent));
		this.setStudyID(image.getStudyID());
		this.setSeriesNumber(image.getSeriesNumber());
		this.setSeriesDescription(image.getSeriesDescription());
		this.setScanDate(image.getScanDate());
		this.setFrameOfReferenceUID(image.getFrameOfReferenceUID());
		this.setScanTR(image.getScanTR());
		this.setScanTI(image.getScanTI());
		this.setFlipAngle(image.getFlipAngle());
		this.setPulseSequence(image.getPulseSequence());
		this.setScanningSequence(image.getScanningSequence());
		this.setSequenceVariant(image.getSequenceVariant());
		this.setRescaleUnits(image.getRescaleUnits());
		this.setIntensityRescale(image.getIntensityRescale());
		this.setSliceThickness(image.getSliceThickness());
		// Runs after the modality and scanning sequence are copied, so the default only fills a
		// gap.
		this.defaultPulseSequence(parent);
		try
		{
			// The two-value call sets x and y first. They are kept when getPixelZSize throws, in
			// which case the three-value call never runs.
			this.setPixelSpacing(new Float[]{image.getPixelXSize(), image.getPixelYSize()});
			this.setPixelSpacing(new Float[]{image.getPixelXSize(), image.getPixelYSize(), image.getPixelZSize()});
		}
		catch (ParameterNotSetException ignored)
		{
		}
		// Positions are indexed by slice, so they are copied only when both images have the same
		// total number of slices.
		if (this.getTotalNSlices() == image.getTotalNSlices())
		{
			Vector3f[] iop = image.getImageOrientationPatient();
			if (iop != null)
				this.setImageOrientationPatient(iop, 0);
			for (int i = 0; i < this.getTotalNSlices(); i++)
				if (image.getImagePositionPatient(i) != null)
					this.setImagePositionPatient(image.getImagePositionPatient(i), i);
		}
	}

	// ---- elements ----

	private void removeElement(AttributeTag tag)
	{
		// Removes the tag from every element group with the same group number.
		for (ElementGroup group : this.elements)
			if (group.getGroup() == tag.getGroup())
				group.removeElement(tag);
	}

	/** Gets an integer element, which must be present. */
	private int intValue(AttributeTag tag) throws InvalidImageException
	{
		DicomElement e = this.lookupElement(tag);
		try
		{
			if (e != null && e.getLongValue() != null)
				return e.getLongValue().intValue();
		}
		catch (ElementValueException ignored)
		{
		}
		// Missing, empty and unreadable values all throw. The message names the element's
		// description when the element exists, otherwise the tag.
		throw new InvalidImageException("no valid " + (e == null ? tag.toString() : e.description));
	}

	/** Gets the first value of a possibly per-frame element as a float, or null. */
	private Float floatValue(AttributeTag groupTag, AttributeTag tag, int index)
	{
		// Returns null for a missing element, no values or a value that does not parse, so callers
		// treat all three as unset.
		DicomElement e = this.lookupPossiblyPerFrameElement(groupTag, tag, index);
		try
		{
			float[] f = e == null ? null : e.getFloatValues();
			return f == null || f.length == 0 ? null : f[0];
		}
		catch (ElementValueException | NumberFormatException ex)
		{
			return null;
		}
	}

	private void replaceUid(AttributeTag tag, Uid uid)
	{
		try
		{
			// Null clears the element instead of writing an empty UID.
			if (uid == null)
				this.clearElement(tag);
			else
				this.replaceElement(new DicomElement(tag, uid));
		}
		catch (MultiplicityException | ElementValueException e)
		{
			// Failures become an unchecked InternalError, so callers need not declare the element
			// exceptions.
			throw new InternalError(e.getMessage(), e);
		}
	}

	/** Sets a text element, or clears it for null; values too long for the VR are cut. */
	private void setString(AttributeTag tag, String value)
	{
		try
		{
			this.setStringElement(tag, value);
		}
		catch (MultiplicityException | ElementValueException e)
		{
			// Element errors surface as IllegalArgumentException carrying their message.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** Sets a numeric element, or clears it for null. */
	private void setFloat(AttributeTag tag, Float value)
	{
		// Written as the text of Float.toString, so 2.5F becomes "2.5"; null clears the element.
		this.setString(tag, value == null ? null : Float.toString(value));
	}

	/**
	 * Sets an element for one slice: in the Per-frame Functional Groups of a multi-frame image,
	 * otherwise at the top level.
	 */
	private void setSliceElement(AttributeTag groupTag, DicomElement elem, int slice)
	{
		// A single-slice image keeps every value at the top level. Otherwise the top-level copy is
		// removed first, so the element lives in one place only.
		if (this.getTotalNSlices() == 1)
			this.replaceElement(elem);
		else
		{
			this.removeElement(elem.tag);
			this.setFrameElement(groupTag, elem, slice);
		}
	}

	/** Sets an element for all the slices of one frame. */
	private void setFrameValue(AttributeTag groupTag, DicomElement elem, int frame)
	{
		// The same top-level rule as setSliceElement, but frame goes to setPerFrameElement as a
		// frame number.
		if (this.getTotalNSlices() == 1)
			this.replaceElement(elem);
		else
		{
			this.removeElement(elem.tag);
			this.setPerFrameElement(groupTag, elem, frame);
		}
	}

	/**
	 * Sets an element in the functional group of one item of the Per-frame Functional Groups
	 * Sequence, creating the sequence, with an item for each slice of each frame, as needed.
	 *
	 * @param groupTag    the tag of the functional group sequence.
	 * @param contentElem the element.
	 * @param index       the item: frame × slices + slice.
	 */
	void setFrameElement(AttributeTag groupTag, DicomElement contentElem, int index)
	{
		try
		{
			// The sequence is created once, with an item for every slice of every frame. Item i
			// gets in-stack position i mod nSlices + 1 and temporal index i / nSlices + 1; for
			// example, item 45 with 20 slices per frame is in-stack 6, temporal 3.
			DicomElement perFrame = this.lookupElement(AttributeTag.PER_FRAME_FUNCTIONAL_GROUPS_SEQUENCE);
			if (perFrame == null)
			{
				List<DCMObject> items = new ArrayList<>();
				for (int i = 0; i < this.getTotalNSlices(); i++)
				{
					DCMObject item = new DCMObject();
					item.replaceElement(new DicomElement(AttributeTag.FRAME_CONTENT_SEQUENCE, itemSequence(
						new DicomElement(AttributeTag.IN_STACK_POSITION_NUMBER, (long)(i % this.nSlices + 1)),
						new DicomElement(AttributeTag.TEMPORAL_POSITION_INDEX, (long)(i / this.nSlices + 1)))));
					items.add(item);
				}
				perFrame = new DicomElement(AttributeTag.PER_FRAME_FUNCTIONAL_GROUPS_SEQUENCE, new Sequence(items));
				this.replaceElement(perFrame);
			}
			// index must be below the number of items, which is getTotalNSlices when the sequence
			// was made here.
			DCMObject item = ((Sequence)perFrame.getValues()[0]).getItem(index);
			DicomElement group = item.lookupElement(groupTag);
			// Each functional group is a one-item sequence. An existing group has the element
			// replaced inside its item, and the group's other elements stay.
			if (group == null)
				item.replaceElement(new DicomElement(groupTag, itemSequence(contentElem)));
			else
				((Sequence)group.getValues()[0]).getItem(0).replaceElement(contentElem);
		}
		catch (MultiplicityException | ElementValueException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	/** Makes a sequence of one item holding the given elements. */
	private static Sequence itemSequence(DicomElement... content)
	{
		// Called with no elements, it makes the single empty item that the Shared Functional
		// Groups Sequence needs.
		DCMObject item = new DCMObject();
		for (DicomElement e : content)
			item.replaceElement(e);
		List<DCMObject> items = new ArrayList<>();
		items.add(item);
		return new Sequence(items);
	}

	/** Sets an element shared by all the slices and frames. */
	private void setSharedElement(AttributeTag groupTag, DicomElement elem)
	{
		// Like setSliceElement: the top level for one slice, otherwise the shared group, with any
		// top-level copy removed.
		if (this.getTotalNSlices() == 1)
		{
			this.replaceElement(elem);
			return;
		}
		this.removeElement(elem.tag);
		try
		{
			// Shared Functional Groups hold one item, with a one-item sequence for each functional
			// group.
			DicomElement shared = this.lookupElement(AttributeTag.SHARED_FUNCTIONAL_GROUPS_SEQUENCE);
			if (shared == null)
			{
				shared = new DicomElement(AttributeTag.SHARED_FUNCTIONAL_GROUPS_SEQUENCE, itemSequence());
				this.replaceElement(shared);
			}
			DCMObject item = ((Sequence)shared.getValues()[0]).getItem(0);
			DicomElement group = item.lookupElement(groupTag);
			if (group == null)
				item.replaceElement(new DicomElement(groupTag, itemSequence(elem)));
			else
				((Sequence)group.getValues()[0]).getItem(0).replaceElement(elem);
		}
		catch (MultiplicityException | ElementValueException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	// ---- size and pixels ----

	@Override
	public PixelDataType getPixelDataType()
	{
		return this.pixelDataType;
	}

	@Override
	public int getNDim()
	{
		// Frames count as a dimension only when there is more than one, and slices likewise; 20
		// slices of one frame give 3.
		return this.nFrames > 1 ? 4 : this.nSlices > 1 ? 3 : 2;
	}

	@Override
	public int[] getDims()
	{
		// Takes the trailing nDim of frames, slices, rows and columns, so a 3-D image gives
		// {slices, rows, cols}. Every coordinate array uses this order.
		int[] all = {this.nFrames, this.nSlices, this.nRows, this.nCols};
		int nDim = this.getNDim();
		int[] dims = new int[nDim];
		System.arraycopy(all, 4 - nDim, dims, 0, nDim);
		return dims;
	}

	@Override
	public int getNCols()
	{
		return this.nCols;
	}

	@Override
	public int getNRows()
	{
		return this.nRows;
	}

	@Override
	public int getNSlices()
	{
		return this.nSlices;
	}

	@Override
	public int getNFrames()
	{
		return this.nFrames;
	}

	@Override
	public int getTotalNSlices()
	{
		return this.nSlices * this.nFrames;
	}

	private Object pixels()
	{
		// Internal pixel access goes through this check, so use after disposeImageData fails with
		// an IllegalStateException that names the source.
		if (this.pix == null)
			throw new IllegalStateException("the image data of " + this.source + " have been disposed of");
		return this.pix;
	}

	@Override
	public Double getMin() throws InvalidImageException
	{
		if (this.min == null)
			this.findMinMax();
		return this.min;
	}

	@Override
	public Double getMax() throws InvalidImageException
	{
		if (this.max == null)
			this.findMinMax();
		return this.max;
	}

	private void findMinMax()
	{
		Object p = this.pixels();
		int n = this.pixelDataType.getNPixels(p);
		// Scans all getNPixels(p) values. An empty array leaves both null, so the scan repeats on
		// the next call.
		double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < n; i++)
		{
			double v = this.pixelDataType.getDoubleValue(p, i);
			lo = Math.min(lo, v);
			hi = Math.max(hi, v);
		}
		this.min = n == 0 ? null : lo;
		this.max = n == 0 ? null : hi;
	}

	@Override
	public void setMinMax(int min, int max)
	{
		// Replaces the scanned range until the next put clears it.
		this.min = (double)min;
		this.max = (double)max;
	}

	@Override
	public Object getPix()
	{
		// Returns a copy, so changes to it do not reach the image; putPix writes them back.
		return this.pixelDataType.copyPixels(this.pixels());
	}

	@Override
	public Object getPix(boolean getSigned)
	{
		// getSigned changes nothing; the copy is always in the stored type.
		return this.getPix();
	}

	/**
	 * Gets one pixel.
	 *
	 * @param coords the pixel's coordinates, in the order of getDims().
	 * @return the value, boxed (such as a Float), or an array for a colour pixel.
	 */
	@Override
	public Object getPix(int[] coords)
	{
		// Reads a block of size 1 in every dimension. One-element pixels come back boxed, and
		// colour pixels as their array.
		Object pixel = this.getBlock(null, coords, ones(coords.length));
		return this.pixelDataType.getArrayElementsPerPixel() == 1 ? this.pixelDataType.getPixelValue(pixel, 0, 0, 1, 1, 0) : pixel;
	}

	/**
	 * Gets a block of pixels.
	 *
	 * @param low  the coordinates of the block's first pixel, in the order of getDims().
	 * @param high the coordinates of the block's last pixel.
	 * @return the pixels.
	 */
	@Override
	public Object getPix(int[] low, int[] high)
	{
		return this.getPix(null, low, high);
	}

	/**
	 * Gets a block of pixels, into an array given if it has the right size.
	 *
	 * @param pixels the array to fill, or null.
	 * @param low    the coordinates of the block's first pixel, in the order of getDims().
	 * @param high   the coordinates of the block's last pixel.
	 * @return the pixels.
	 */
	@Override
	public Object getPix(Object pixels, int[] low, int[] high)
	{
		return this.getBlock(pixels, low, sizes(low, high));
	}

	private Object getBlock(Object pixels, int[] start, int[] size)
	{
		// n is the product of the sizes, so size {1, 4, 256} gives 1024. A given array is filled
		// only when it holds exactly n pixels; otherwise null is passed to getPixels in its place.
		int n = 1;
		for (int d : size)
			n *= d;
		Object result = this.pixelDataType.getPixels(pixels == null ? null : this.pixelDataType.getNPixels(pixels) == n ? pixels : null, n);
		this.copyBlock(result, start, size, false);
		return result;
	}

	private static int[] ones(int n)
	{
		int[] ones = new int[n];
		java.util.Arrays.fill(ones, 1);
		return ones;
	}

	/** The size of a block from its first and last coordinates. */
	private static int[] sizes(int[] low, int[] high)
	{
		int[] size = new int[low.length];
		for (int d = 0; d < low.length; d++)
			size[d] = high[d] - low[d] + 1;
		return size;
	}

	/**
	 * Copies a block of pixels between a 1-D array and the image.
	 *
	 * @param block  the block's pixels.
	 * @param start  the image coordinates of the block's first pixel, in the order of getDims().
	 * @param size   the size of the block along each dimension.
	 * @param toImage true to copy the block into the image, false to copy the image into the block.
	 */
	private void copyBlock(Object block, int[] start, int[] size, boolean toImage)
	{
		int[] dims = this.getDims();
		int nDim = dims.length;
		// The coordinates must match getDims in count, and the block must lie wholly inside the
		// image.
		if (start.length != nDim || size.length != nDim)
			throw new IllegalArgumentException("coordinates must have " + nDim + " values");
		for (int d = 0; d < nDim; d++)
			if (start[d] < 0 || size[d] < 0 || start[d] + size[d] > dims[d])
				throw new IndexOutOfBoundsException("block " + start[d] + "+" + size[d] + " exceeds dimension " + d + " of size " + dims[d]);
		int perPixel = this.pixelDataType.getArrayElementsPerPixel();
		int[] at = new int[nDim];
		// Copies one block row, a run along the last dimension, at a time. The number of rows
		// comes from the block array's pixel count divided by the row length.
		int rowLength = size[nDim - 1];
		int nRowsOfBlock = rowLength == 0 ? 0 : this.pixelDataType.getNPixels(block) / rowLength;
		for (int r = 0; r < nRowsOfBlock; r++)
		{
			int rest = r;
			// Splits row number r into coordinates, last dimension first. With start {2,10,0} and
			// size {1,4,256} in a 20 × 256 × 256 image, r = 3 gives {2,13,0}.
			for (int d = nDim - 2; d >= 0; d--)
			{
				at[d] = start[d] + rest % size[d];
				rest /= size[d];
			}
			at[nDim - 1] = start[nDim - 1];
			int index = 0;
			// The row-major index of the row's first pixel: for {2,13,0}, (2 × 256 + 13) × 256 =
			// 134,400.
			for (int d = 0; d < nDim; d++)
				index = index * dims[d] + at[d];
			// By-plane colour keeps each slice's three colour planes one after another, so the
			// slice's start is multiplied by 3 and channel c lies c planes further on. The block
			// instead holds three planes that cover all its pixels.
			if (this.pixelDataType == PixelDataType.RGB_BY_PLANE)
			{
				int imagePlane = this.nCols * this.nRows, blockPlane = this.pixelDataType.getNPixels(block);
				int sliceStart = index / imagePlane * imagePlane;
				for (int c = 0; c < 3; c++)
					copy(block, c * blockPlane + r * rowLength, this.pix, sliceStart * 3 + c * imagePlane + index % imagePlane, rowLength, toImage);
			}
			else
				copy(block, r * rowLength * perPixel, this.pix, index * perPixel, rowLength * perPixel, toImage);
		}
	}

	private static void copy(Object block, int blockAt, Object image, int imageAt, int n, boolean toImage)
	{
		if (toImage)
			System.arraycopy(block, blockAt, image, imageAt, n);
		else
			System.arraycopy(image, imageAt, block, blockAt, n);
	}

	@Override
	public Object getSlice(Object data, int slice)
	{
		return this.getBlock(data, this.sliceStart(slice), this.sliceSize());
	}

	@Override
	public Object getSlice(int slice)
	{
		return this.getSlice(null, slice);
	}

	private int[] sliceStart(int slice)
	{
		if (slice < 0 || slice >= this.getTotalNSlices())
			throw new IndexOutOfBoundsException("slice " + slice + " of an image with " + this.getTotalNSlices() + " slices");
		// The global slice is frame × nSlices + slice, so with 20 slices per frame, slice 45 is
		// frame 2, slice 5. The start is trimmed in the same way as getDims.
		int[] all = {slice / this.nSlices, slice % this.nSlices, 0, 0};
		int[] start = new int[this.getNDim()];
		System.arraycopy(all, 4 - start.length, start, 0, start.length);
		return start;
	}

	private int[] sliceSize()
	{
		// One slice: size 1 in frames and slices, and the full rows and columns.
		int[] size = new int[this.getNDim()];
		java.util.Arrays.fill(size, 1);
		size[size.length - 1] = this.nCols;
		size[size.length - 2] = this.nRows;
		return size;
	}

	@Override
	public void putSlice(Object pix, int slice)
	{
		this.copyBlock(pix, this.sliceStart(slice), this.sliceSize(), true);
		// The range cache is cleared after writing, so getMin and getMax rescan.
		this.min = this.max = null;
	}

	@Override
	public void putPix(Object pix, boolean flipped)
	{
		// Replaces every pixel through setPixels into the existing array; pixels() throws if it
		// was disposed.
		this.pixelDataType.setPixels(pix, this.pixels());
		this.min = this.max = null;
	}

	/**
	 * Puts one pixel.
	 *
	 * @param pix    the value, boxed (such as a Float), or in an array.
	 * @param coords the pixel's coordinates, in the order of getDims().
	 */
	@Override
	public void putPix(Object pix, int[] coords)
	{
		if (pix instanceof Number)
		{
			// A Number becomes a one-pixel array of this image's type before the block copy.
			Object pixel = this.pixelDataType.getPixels(null, 1);
			this.pixelDataType.setValue(pixel, 0, ((Number)pix).doubleValue());
			pix = pixel;
		}
		this.putPix(pix, coords, coords);
	}

	/**
	 * Puts a block of pixels.
	 *
	 * @param pix  the pixels.
	 * @param low  the coordinates of the block's first pixel, in the order of getDims().
	 * @param high the coordinates of the block's last pixel.
	 */
	@Override
	public void putPix(Object pix, int[] low, int[] high)
	{
		// Called only for its check: copyBlock uses pix directly, and this gives the clearer
		// disposed-image error.
		this.pixels();
		this.copyBlock(pix, low, sizes(low, high), true);
		this.min = this.max = null;
	}

	// ---- writing ----

	/**
	 * Writes the image as a DICOM Part 10 file, in one multi-frame object when it has several
	 * slices or frames.
	 *
	 * @param fileName the file.
	 * @return the file name.
	 * @throws InvalidImageException if the image lacks its modality.
	 * @throws IOException           if the file cannot be written.
	 */
	@Override
	public String write(String fileName) throws InvalidImageException, IOException
	{
		// An object without a SOP Class UID gets the stored default modality before writing.
		if (this.lookupElement(AttributeTag.SOP_CLASS_UID) == null)
			this.setModality(Modality.loadStoredModality());
		// New UIDs are made only when there is no SOP Instance UID, so writing twice keeps the
		// same identity.
		if (this.lookupElement(AttributeTag.SOP_INSTANCE_UID) == null)
			this.newIdentity();
		// Encoding happens at every write, so edits made through putPix or putSlice are what gets
		// written.
		this.encodePixels();
		boolean hasPrivate = false;
		for (ElementGroup group : this.elements)
			hasPrivate |= group.getGroup() == EXTRA_DATA.getGroup() && !group.getElements().isEmpty();
		try
		{
			// the private elements of this software are identified by their creator element
			if (hasPrivate)
				this.reservePrivateElement(EXTRA_DATA);
		}
		catch (MultiplicityException | DicomDictionaryException e)
		{
			throw new InvalidImageException("cannot identify the private elements: " + e.getMessage(), e);
		}
		return super.write(fileName);
	}

	/** Puts the pixels and the elements that describe them into this object. */
	private void encodePixels() throws InvalidImageException
	{
		Object p = this.pixels();
		try
		{
			boolean colour = this.pixelDataType.isColourType();
			// Colour types write 8 bits per sample, and grey types their own size: USHORT gives 16
			// bits with high bit 15.
			int bits = colour ? 8 : this.pixelDataType.getBitsPerPixel();
			this.setLongElement(AttributeTag.SAMPLES_PER_PIXEL, colour ? 3 : 1);
			this.setString(AttributeTag.PHOTOMETRIC_INTERPRETATION, colour ? "RGB" : "MONOCHROME2");
			if (colour)
				this.setLongElement(AttributeTag.PLANAR_CONFIGURATION, this.pixelDataType == PixelDataType.RGB_BY_PLANE ? 1 : 0);
			// Number of Frames is removed first, so a single-slice image does not keep one copied
			// from a template.
			this.removeElement(AttributeTag.NUMBER_OF_FRAMES);
			if (this.getTotalNSlices() > 1)
				this.setString(AttributeTag.NUMBER_OF_FRAMES, Integer.toString(this.getTotalNSlices()));
			this.setLongElement(AttributeTag.ROWS, this.nRows);
			this.setLongElement(AttributeTag.COLUMNS, this.nCols);
			this.setLongElement(AttributeTag.BITS_ALLOCATED, bits);
			this.setLongElement(AttributeTag.BITS_STORED, bits);
			this.setLongElement(AttributeTag.HIGH_BIT, bits - 1);
			// FLOAT counts as signed. Its data goes into Alternate Pixel Data below, which
			// decoding reads back as FLOAT whatever this says.
			boolean signed = this.pixelDataType == PixelDataType.BYTE || this.pixelDataType == PixelDataType.SHORT
				|| this.pixelDataType == PixelDataType.INT || this.pixelDataType == PixelDataType.FLOAT;
			this.setLongElement(AttributeTag.PIXEL_REPRESENTATION, signed ? 1 : 0);
			// Both pixel elements are cleared, so only the one written below remains.
			this.removeElement(AttributeTag.PIXEL_DATA);
			this.removeElement(AttributeTag.ALTERNATE_PIXEL_DATA);
			if (p instanceof byte[])
				this.replaceElement(new DicomElement(AttributeTag.PIXEL_DATA, (byte[])p));
			else if (p instanceof short[])
				this.replaceElement(new DicomElement(AttributeTag.PIXEL_DATA, (short[])p));
			else if (p instanceof int[])
				this.replaceElement(new DicomElement(AttributeTag.PIXEL_DATA, ValueRepresentation.OTHER_WORD, (int[])p, DEFAULT_SYNTAX.byteOrder()));
			else
				this.replaceElement(new DicomElement(AttributeTag.ALTERNATE_PIXEL_DATA, (float[])p));
		}
		catch (MultiplicityException | ElementValueException e)
		{
			throw new InvalidImageException("cannot encode the pixel data: " + e.getMessage(), e);
		}
	}

	/**
	 * Replaces encapsulated pixel data with the decoded pixels, for writing in an uncompressed
	 * transfer syntax.
	 *
	 * @param requestSyntax the transfer syntax to write in.
	 * @throws IOException if the pixels cannot be encoded.
	 */
	void decompressEncapsulated(Uid requestSyntax) throws IOException
	{
		try
		{
			this.encodePixels();
		}
		catch (InvalidImageException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		// Set only after encoding succeeds, so a failure leaves the old transfer syntax in place.
		this.transferSyntax = requestSyntax;
	}

	@Override
	public String getImageTypeName()
	{
		return "DICOM";
	}

	/**
	 * Gets the common name of this class of image, by which converters name it as an output type.
	 *
	 * @return the string "DICOM".
	 */
	public static String getCommonName()
	{
		return "DICOM";
	}

	@Override
	public String getSuggestedFileName()
	{
		return this.suggestedFileName;
	}

	@Override
	public void setSuggestedFileName(String suggestedFileName)
	{
		this.suggestedFileName = suggestedFileName;
	}

	@Override
	public void close()
	{
		this.open = false;
	}

	@Override
	public boolean isOpen()
	{
		return this.open;
	}

	@Override
	public void disposeImageData()
	{
		// Frees the pixels. Header access still works, but pixel access throws through pixels().
		this.pix = null;
	}

	@Override
	public DCMImage clone()
	{
		DCMImage copy = (DCMImage)super.clone();
		// The copy gets its own pixel array, so writes to one image never show in the other. A
		// disposed image's copy stays disposed.
		if (this.pix != null)
			copy.pix = this.pixelDataType.copyPixels(this.pix);
		return copy;
	}

	@Override
	public DCMImage getCopy()
	{
		return this.clone();
	}

	@Override
	public List<ROI> getROIs()
	{
		// Returns a new empty list on each call, so adding to it does not change the image.
		return new ArrayList<>();
	}

	// ---- geometry ----

	@Override
	public float getPixelXSize() throws ParameterNotSetException
	{
		// Pixel Spacing holds the row spacing first and the column spacing second, so x, along a
		// row, is the second value.
		return this.pixelSpacing()[1];
	}

	@Override
	public float getPixelYSize() throws ParameterNotSetException
	{
		return this.pixelSpacing()[0];
	}

	/** The Pixel Spacing values: the spacing of rows, then of columns. */
	private float[] pixelSpacing() throws ParameterNotSetException
	{
		DicomElement e = this.lookupPossiblyPerFrameElement(AttributeTag.PIXEL_MEASURES_SEQUENCE, AttributeTag.PIXEL_SPACING, 0);
		try
		{
			float[] f = e == null ? null : e.getFloatValues();
			// Anything other than exactly two values counts as unset. Where the value is
			// per-frame, it is read for slice 0.
			if (f != null && f.length == 2)
				return f;
		}
		catch (ElementValueException | NumberFormatException ignored)
		{
		}
		throw new ParameterNotSetException("pixel spacing not set");
	}

	@Override
	public float getPixelZSize() throws ParameterNotSetException
	{
		Float z = this.floatValue(AttributeTag.PIXEL_MEASURES_SEQUENCE, AttributeTag.SPACING_BETWEEN_SLICES, 0);
		// Tries Spacing Between Slices, then the distance between the first two slice positions,
		// then the slice thickness. Positions (0,0,0) and (0,0,2.5) give 2.5.
		if (z == null && this.nSlices > 1 && this.getImagePositionPatient(0) != null && this.getImagePositionPatient(1) != null)
			z = this.getImagePositionPatient(0).distance(this.getImagePositionPatient(1));
		if (z == null)
			z = this.getSliceThickness();
		if (z == null)
			throw new ParameterNotSetException("slice spacing not set");
		return z;
	}

	@Override
	public float getTimeBetweenFrames() throws ParameterNotSetException
	{
		Float t0 = this.nFrames > 1 ? this.floatValue(MR_TIMING_SEQUENCE, AttributeTag.TRIGGER_TIME, 0) : null;
		// Compares the Trigger Time of the first slice of frame 0 and of frame 1, at index
		// nSlices. 0 and 500 ms give 0.5 s; equal or missing times throw.
		Float t1 = this.nFrames > 1 ? this.floatValue(MR_TIMING_SEQUENCE, AttributeTag.TRIGGER_TIME, this.nSlices) : null;
		if (t0 == null || t1 == null || t0.equals(t1))
			throw new ParameterNotSetException("time between frames not set");
		return seconds(t1 - t0);
	}

	@Override
	public Float getSliceThickness()
	{
		return this.floatValue(AttributeTag.PIXEL_MEASURES_SEQUENCE, AttributeTag.SLICE_THICKNESS, 0);
	}

	@Override
	public void setPixelSpacing(Float[] pSpacing)
	{
		// Takes {x, y[, z]} and writes y first: {0.5, 0.8} becomes "0.8\0.5". A third value goes
		// to Spacing Between Slices.
		this.setString(AttributeTag.PIXEL_SPACING, pSpacing[1] + "\\" + pSpacing[0]);
		if (pSpacing.length > 2)
			this.setFloat(AttributeTag.SPACING_BETWEEN_SLICES, pSpacing[2]);
	}

	@Override
	public void setSliceThickness(Float sliceThickness)
	{
		this.setFloat(AttributeTag.SLICE_THICKNESS, sliceThickness);
	}

	@Override
	public MostLikePlane getMostLikePlane()
	{
		return MostLikePlane.getInstance(this.getImageOrientationPatient());
	}

	@Override
	public void setImageOrientationPositionPatient(Vector3f[] iop, Point3f ipp, boolean firstSliceTop)
	{
		this.setImageOrientationPatient(iop, 0);
		Vector3f step = new Vector3f();
		// The slice normal is the row direction crossed with the column direction, scaled to unit
		// length.
		step.cross(iop[0], iop[1]);
		step.normalize();
		float dz;
		try
		{
			dz = this.getPixelZSize();
		}
		catch (ParameterNotSetException e)
		{
			dz = 1F;
		}
		// The step is the slice spacing along the normal, or 1 when unknown, and is reversed when
		// the first slice is on top. With spacing 2 and normal (0,0,1), slice 3 of a top-first
		// stack is at ipp.z − 6.
		step.scale(firstSliceTop ? -dz : dz);
		// Each frame's slices get the same positions as the other frames'.
		for (int f = 0; f < this.nFrames; f++)
			for (int s = 0; s < this.nSlices; s++)
			{
				Point3f p = new Point3f(ipp);
				p.scaleAdd(s, step, p);
				this.setImagePositionPatient(p, f * this.nSlices + s);
			}
	}

	@Override
	public void setImageOrientationPatient(Vector3f[] iop, int frame)
	{
		try
		{
			// Stored once for all slices and frames, in the Shared Functional Groups when there
			// are several.
			this.setSharedElement(AttributeTag.PLANE_ORIENTATION_SEQUENCE, new DicomElement(AttributeTag.IMAGE_ORIENTATION_PATIENT,
				new float[]{iop[0].x, iop[0].y, iop[0].z, iop[1].x, iop[1].y, iop[1].z}));
		}
		catch (MultiplicityException | ElementValueException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	@Override
	public void setImagePositionPatient(Point3f ipp, int slice)
	{
		try
		{
			this.setSliceElement(AttributeTag.PLANE_POSITION_SEQUENCE, new DicomElement(AttributeTag.IMAGE_POSITION_PATIENT, ipp), slice);
		}
		catch (MultiplicityException | ElementValueException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	// ---- scan details ----

	/** The project keeps times in seconds; DICOM holds them in milliseconds. */
	private static Float milliseconds(Float seconds)
	{
		// 2.5 s gives 2500 ms.
		return seconds == null ? null : seconds * 1000F;
	}

	private static Float seconds(Float milliseconds)
	{
		return milliseconds == null ? null : milliseconds / 1000F;
	}

	@Override
	public Float getScanTR()
	{
		// Read from slice 0's MR timing group and returned in seconds: 2000 ms gives 2.0.
		return seconds(this.floatValue(MR_TIMING_SEQUENCE, AttributeTag.REPETITION_TIME, 0));
	}

	@Override
	public Float getScanTI()
	{
		return seconds(this.floatValue(AttributeTag.of(0x0018, 0x9115), AttributeTag.INVERSION_TIME, 0));
	}

	@Override
	public Float getFlipAngle()
	{
		return this.floatValue(MR_TIMING_SEQUENCE, AttributeTag.FLIP_ANGLE, 0);
	}

	@Override
	public void setScanTR(Float tr)
	{
		// Stored at the top level in milliseconds; null clears it.
		this.setFloat(AttributeTag.REPETITION_TIME, milliseconds(tr));
	}

	@Override
	public void setScanTI(Float ti)
	{
		this.setFloat(AttributeTag.INVERSION_TIME, milliseconds(ti));
	}

	@Override
	public void setFlipAngle(Float flipAngle)
	{
		this.setFloat(AttributeTag.FLIP_ANGLE, flipAngle);
	}

	@Override
	public void setScanTE(Float te)
	{
		this.setFloat(AttributeTag.ECHO_TIME, milliseconds(te));
	}

	@Override
	public void setScanTE(Float te, int echoNumber)
	{
		try
		{
			// echoNumber is used as the frame, so every slice of that frame gets this effective
			// echo time, in milliseconds.
			this.setFrameValue(AttributeTag.MR_ECHO_SEQUENCE, new DicomElement(AttributeTag.EFFECTIVE_ECHO_TIME, milliseconds(te)), echoNumber);
		}
		catch (MultiplicityException | ElementValueException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	/**
	 * Sets the echo train length.
	 *
	 * @param echoTrainLength the number of echoes in each train.
	 */
	public void setEchoTrainLength(int echoTrainLength)
	{
		this.setString(AttributeTag.ECHO_TRAIN_LENGTH, Integer.toString(echoTrainLength));
	}

	@Override
	public Float getSliceDWbValue(int slice)
	{
		return this.floatValue(AttributeTag.MR_DIFFUSION_SEQUENCE, AttributeTag.DIFFUSION_B_VALUE, slice);
	}

	@Override
	public Float getFrameDWbValue(int frame)
	{
		// A frame's value is that of its first slice, frame × nSlices; the other frame getters
		// below work the same way.
		return this.getSliceDWbValue(frame * this.nSlices);
	}

	@Override
	public Vector3f getSliceDWGradientVector(int slice)
	{
		float[] v = this.floats(AttributeTag.MR_DIFFUSION_SEQUENCE, AttributeTag.DIFFUSION_GRADIENT_ORIENTATION, slice);
		// Returns null unless there are exactly three components.
		return v == null || v.length != 3 ? null : new Vector3f(v);
	}

	@Override
	public Vector3f getFrameDWGradientVector(int frame)
	{
		return this.getSliceDWGradientVector(frame * this.nSlices);
	}

	@Override
	public float[] getSliceDWBMatrix(int slice)
	{
		return this.floats(AttributeTag.MR_DIFFUSION_SEQUENCE, DIFFUSION_B_MATRIX, slice);
	}

	@Override
	public float[] getFrameDWBMatrix(int frame)
	{
		return this.getSliceDWBMatrix(frame * this.nSlices);
	}

	private float[] floats(AttributeTag groupTag, AttributeTag tag, int slice)
	{
		DicomElement e = this.lookupPossiblyPerFrameElement(groupTag, tag, slice);
		try
		{
			return e == null ? null : e.getFloatValues();
		}
		catch (ElementValueException ex)
		{
			return null;
		}
	}

	private DicomElement diffusionElement(AttributeTag tag, float[] values)
	{
		try
		{
			return new DicomElement(tag, values);
		}
		catch (MultiplicityException | ElementValueException e)
		{
			// A value the element cannot hold is reported as IllegalArgumentException.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public void setSliceDWbValue(float b, int slice)
	{
		this.setSliceElement(AttributeTag.MR_DIFFUSION_SEQUENCE, this.diffusionElement(AttributeTag.DIFFUSION_B_VALUE, new float[]{b}), slice);
	}

	@Override
	public void setFrameDWbValue(float b, int frame)
	{
		this.setFrameValue(AttributeTag.MR_DIFFUSION_SEQUENCE, this.diffusionElement(AttributeTag.DIFFUSION_B_VALUE, new float[]{b}), frame);
	}

	@Override
	public void setSliceDWGradientVector(Vector3f dwGradientVector, int slice)
	{
		this.setSliceElement(AttributeTag.MR_DIFFUSION_SEQUENCE, this.diffusionElement(AttributeTag.DIFFUSION_GRADIENT_ORIENTATION,
			new float[]{dwGradientVector.x, dwGradientVector.y, dwGradientVector.z}), slice);
	}

	@Override
	public void setFrameDWGradientVector(Vector3f dwGradientVector, int frame)
	{
		this.setFrameValue(AttributeTag.MR_DIFFUSION_SEQUENCE, this.diffusionElement(AttributeTag.DIFFUSION_GRADIENT_ORIENTATION,
			new float[]{dwGradientVector.x, dwGradientVector.y, dwGradientVector.z}), frame);
	}

	@Override
	public void setFrameDWBMatrix(float[] bMatrix, int frame)
	{
		this.setFrameValue(AttributeTag.MR_DIFFUSION_SEQUENCE, this.diffusionElement(DIFFUSION_B_MATRIX, bMatrix), frame);
	}

	@Override
	public void setSliceDWBMatrix(float[] bMatrix, int slice)
	{
		this.setSliceElement(AttributeTag.MR_DIFFUSION_SEQUENCE, this.diffusionElement(DIFFUSION_B_MATRIX, bMatrix), slice);
	}

	@Override
	public String getPulseSequence()
	{
		String s = this.getString(AttributeTag.SEQUENCE_NAME);
		// Trims the padding that DICOM text values can carry.
		return s == null ? null : s.trim();
	}

	@Override
	public void setPulseSequence(String ps)
	{
		this.setString(AttributeTag.SEQUENCE_NAME, ps);
	}

	@Override
	public PulseSequencePreferences getScanningSequence()
	{
		String s = this.getString(AttributeTag.SCANNING_SEQUENCE);
		try
		{
			// Only the first of several backslash-separated values is used, and an unknown name
			// gives null instead of throwing.
			return s == null ? null : PulseSequencePreferences.valueOf(s.split("\\\\")[0].trim());
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	@Override
	public void setScanningSequence(ScanningSequence scanningSequence)
	{
		this.setString(AttributeTag.SCANNING_SEQUENCE, scanningSequence == null ? null : scanningSequence.name());
	}

	/**
	 * Sets the scanning sequence.
	 *
	 * @param scanningSequence the pulse sequence family, or null to clear it.
	 */
	public void setScanningSequence(PulseSequencePreferences scanningSequence)
	{
		// The cast makes the call resolve to the ScanningSequence overload; without it the call
		// would pick this method again and recurse without end.
		this.setScanningSequence((ScanningSequence)scanningSequence);
	}

	@Override
	public SequenceVariant getSequenceVariant()
	{
		String s = this.getString(AttributeTag.SEQUENCE_VARIANT);
		try
		{
			return s == null ? null : SequenceVariant.valueOf(s.split("\\\\")[0].trim());
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	@Override
	public void setSequenceVariant(SequenceVariant sequenceVariant)
	{
		this.setString(AttributeTag.SEQUENCE_VARIANT, sequenceVariant == null ? null : sequenceVariant.name());
	}

	@Override
	public RescaleUnits getRescaleUnits()
	{
		return RescaleUnits.fromString(this.getString(AttributeTag.RESCALE_TYPE));
	}

	@Override
	public void setRescaleUnits(RescaleUnits rescaleUnits)
	{
		this.setString(AttributeTag.RESCALE_TYPE, rescaleUnits == null ? null : rescaleUnits.name());
	}

	/**
	 * Gets the rescale slope and intercept, from the Rescale Slope and Rescale Intercept
	 * elements where the image has them.
	 *
	 * @return the slope, then the intercept.
	 */
	@Override
	public float[] getIntensityRescale()
	{
		// Starts from DCMObject's slope and intercept, then lets slice 0's Pixel Value
		// Transformation group replace either one where present.
		float[] rescale = super.getIntensityRescale();
		Float slope = this.floatValue(PIXEL_VALUE_TRANSFORMATION_SEQUENCE, AttributeTag.RESCALE_SLOPE, 0);
		Float intercept = this.floatValue(PIXEL_VALUE_TRANSFORMATION_SEQUENCE, AttributeTag.RESCALE_INTERCEPT, 0);
		if (slope != null)
			rescale[0] = slope;
		if (intercept != null)
			rescale[1] = intercept;
		return rescale;
	}

	@Override
	public void setIntensityRescale(float[] rescale)
	{
		// Null clears both; otherwise the array is {slope, intercept}.
		this.setFloat(AttributeTag.RESCALE_SLOPE, rescale == null ? null : rescale[0]);
		this.setFloat(AttributeTag.RESCALE_INTERCEPT, rescale == null ? null : rescale[1]);
	}

	@Override
	public Uid getFrameOfReferenceUID()
	{
		DicomElement e = this.lookupElement(AttributeTag.FRAME_OF_REFERENCE_UID);
		try
		{
			return e == null ? null : e.getUidValue();
		}
		catch (ElementValueException ex)
		{
			return null;
		}
	}

	@Override
	public void setFrameOfReferenceUID(Uid frameOfReferenceUID)
	{
		this.replaceUid(AttributeTag.FRAME_OF_REFERENCE_UID, frameOfReferenceUID);
	}

	@Override
	public void setStudyInstanceUID(Uid studyInstanceUID)
	{
		this.replaceUid(AttributeTag.STUDY_INSTANCE_UID, studyInstanceUID);
	}

	/**
	 * Sets the series instance UID.
	 *
	 * @param seriesInstanceUID the UID.
	 */
	public void setSeriesInstanceUID(Uid seriesInstanceUID)
	{
		this.replaceUid(AttributeTag.SERIES_INSTANCE_UID, seriesInstanceUID);
	}

	// ---- patient and study ----

	@Override
	public void setBodyPart(BodyPart bodyPart)
	{
		// Writes the code, such as CSPINE, not the description.
		this.setString(AttributeTag.BODY_PART_EXAMINED, bodyPart == null ? null : bodyPart.name());
	}

	@Override
	public void setLaterality(Laterality laterality)
	{
		this.setString(AttributeTag.LATERALITY, laterality == null ? null : laterality.toString());
	}

	@Override
	public void setPatientDoB(Date dob)
	{
		// Null clears the element; otherwise only a date element is written, with no time.
		if (dob == null)
			this.clearElement(AttributeTag.PATIENT_BIRTH_DATE);
		else
			DateTimeUtil.setDateTime(this, dob, AttributeTag.PATIENT_BIRTH_DATE, null);
	}

	@Override
	public void setPatientSex(PatientSex patientSex)
	{
		this.setString(AttributeTag.PATIENT_SEX, patientSex == null ? null : patientSex.toString());
	}

	@Override
	public void setPatientPosition(PatientPosition patientPosition)
	{
		this.setString(AttributeTag.PATIENT_POSITION, patientPosition == null ? null : patientPosition.name());
	}

	@Override
	public void setStudyID(String studyID)
	{
		this.setString(AttributeTag.STUDY_ID, studyID);
	}

	@Override
	public void setSeriesNumber(Integer seriesNumber)
	{
		this.setString(AttributeTag.SERIES_NUMBER, seriesNumber == null ? null : seriesNumber.toString());
	}

	@Override
	public void setSeriesDescription(String seriesDescription)
	{
		this.setString(AttributeTag.SERIES_DESCRIPTION, seriesDescription);
	}

	@Override
	public Date getScanDate()
	{
		return this.getAcquisitionDateTime();
	}

	@Override
	public void setScanDate(Date date)
	{
		// Null leaves every date unchanged. Acquisition date and time are always set, while study
		// and series dates are set only when absent, so a copied image keeps its study's date.
		if (date == null)
			return;
		DateTimeUtil.setDateTime(this, date, AttributeTag.ACQUISITION_DATE, AttributeTag.ACQUISITION_TIME);
		if (this.lookupElement(AttributeTag.STUDY_DATE) == null)
			DateTimeUtil.setDateTime(this, date, AttributeTag.STUDY_DATE, AttributeTag.STUDY_TIME);
		if (this.lookupElement(AttributeTag.SERIES_DATE) == null)
			DateTimeUtil.setDateTime(this, date, AttributeTag.SERIES_DATE, AttributeTag.SERIES_TIME);
	}

	@Override
	public void appendAuditInfo(String auditName, String auditValue)
	{
		String old = this.getString(DERIVATION_DESCRIPTION);
		String entry = auditName + ": " + auditValue;
		// Appends with "; ", so "Resampled: 2mm" plus ("Filtered", "median") gives "Resampled:
		// 2mm; Filtered: median".
		this.setString(DERIVATION_DESCRIPTION, old == null || old.trim().isEmpty() ? entry : old.trim() + "; " + entry);
	}

	@Override
	public void anonymise(String anonName, String anonID, Date anonDoB, boolean retainAge, String studyID,
	                      String accessionNumber, String studyDescription, boolean retainDates,
	                      String institutionName, String institutionAddress, String referringPhysician,
	                      String performingPhysician, String operatorName, String stationName,
	                      String deviceSerialNumber, boolean removePrivateTags)
	{
		// Passes retainDates inverted, together with the object's character sets, to DCMObject's
		// own anonymise. The study ID and description given are then applied; the station name is
		// applied only where that element already exists.
		this.anonymise(anonName, anonID, anonDoB, !retainDates, null, null, accessionNumber, true, null,
			referringPhysician, null, performingPhysician, institutionAddress, institutionName, null,
			removePrivateTags, this.charsets);
		if (studyID != null)
			this.setStudyID(studyID);
		if (studyDescription != null)
			this.setString(AttributeTag.STUDY_DESCRIPTION, studyDescription);
		if (stationName != null && this.lookupElement(AttributeTag.STATION_NAME) != null)
			this.setString(AttributeTag.STATION_NAME, stationName);
	}

	// ---- descriptions ----

	@Override
	public String getTitle()
	{
		// Uses the set title, otherwise the series description, otherwise the suggested file name.
		if (this.title != null)
			return this.title;
		String description = this.getSeriesDescription();
		return description != null ? description : this.suggestedFileName;
	}

	@Override
	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	public ColourMapping getNativeColourMapping()
	{
		// An explicitly set mapping wins. Otherwise MONOCHROME1 or MONOCHROME2 follows Photometric
		// Interpretation, and any other value, such as RGB, gives null.
		if (this.colourMapping != null)
			return this.colourMapping;
		String photometric = this.getString(AttributeTag.PHOTOMETRIC_INTERPRETATION);
		if (photometric != null && photometric.trim().equals("MONOCHROME1"))
			return ColourMapping.MONOCHROME1;
		if (photometric != null && photometric.trim().equals("MONOCHROME2"))
			return ColourMapping.MONOCHROME2;
		return null;
	}

	@Override
	public void setNativeColourMapping(ColourMapping scale)
	{
		this.colourMapping = scale;
	}

	// The importer's questions (ImportableImage) that DCMObject answers in another form.

	@Override
	public int getAcquisitionNumber()
	{
		try
		{
			return super.getAcquisitionNumber();
		}
		catch (ParameterNotSetException e)
		{
			// A missing acquisition number counts as 1, and so does a missing image number below.
			return 1;
		}
	}

	@Override
	public long getImageNumber()
	{
		try
		{
			return super.getImageNumber();
		}
		catch (ParameterNotSetException e)
		{
			return 1;
		}
	}

	/** Returns the temporal position of an image of the object, or else its frame (starting at 1). */
	@Override
	public int getTemporalPosition(int imageNumber)
	{
		try
		{
			return super.getTemporalPosition(imageNumber);
		}
		catch (ParameterNotSetException e)
		{
			// Without a stored temporal position, the image's frame is used: with 20 slices per
			// frame, image 45 gives 3.
			return imageNumber / this.nSlices + 1;
		}
	}

	@Override
	public Float getFlipAngle(int sliceIndex)
	{
		// Every slice gets the same flip angle.
		return this.getFlipAngle();
	}

	@Override
	public float[] getPixelSpacing() throws ParameterNotSetException
	{
		// Throws if any of x, y or z is unset.
		return new float[]{this.getPixelXSize(), this.getPixelYSize(), this.getPixelZSize()};
	}

	@Override
	public Vendor getManufacturer()
	{
		return Vendor.forObject(this);
	}

	/** Keeps the pixels: they are decoded with the header, into one array. */
	@Override
	public void clearPixCache()
	{
	}

	@Override
	public String getNativeHeader()
	{
		return this.toString();
	}

	@Override
	public String getDescription()
	{
		return this.getDescription(0);
	}

	@Override
	public String getDescription(int verboseLevel)
	{
		// The first line reads, for example, "DICOM image a.dcm: 256 x 256 x 20 x 3 USHORT". A
		// verbose level above 0 appends the whole header.
		StringBuilder s = new StringBuilder("DICOM image " + (this.source == null ? "" : this.source) + ": "
			+ this.nCols + " x " + this.nRows + " x " + this.nSlices + " x " + this.nFrames + " " + this.pixelDataType);
		s.append("\nModality: ").append(this.getModality());
		s.append("\nPatient: ").append(this.getPatientName()).append(" (").append(this.getPatientID()).append(")");
		s.append("\nSeries: ").append(this.getSeriesDescription());
		if (verboseLevel > 0)
			s.append("\n").append(this.getNativeHeader());
		return s.toString();
	}

	@Override
	public String getHTMLDescription()
	{
		return this.getHTMLDescription(0);
	}

	@Override
	public String getHTMLDescription(int verboseLevel)
	{
		// Replaces ampersands first, so the & in each inserted &lt; is not escaped a second time.
		return "<html>" + this.getDescription(verboseLevel).replace("&", "&amp;").replace("<", "&lt;")
			.replace("\n", "<br>") + "</html>";
	}
}
