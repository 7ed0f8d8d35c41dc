/*
 * Answers the ImportableImage questions for single-file formats from fields that a subclass sets
 * while reading its header. Details these formats lack come back as null, the acquisition number
 * is always 1, and the study, series, acquisition and image times all return the one scan date. A
 * size or time left at 0 counts as unknown and makes its getter throw ParameterNotSetException.
 * Pixels are loaded by the subclass's readPixels on the first getSlice call and dropped by
 * clearPixCache, so a later getSlice reads the file again.
 */
package com.velsavia.importer;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.PulseSequencePreferences;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.Vendor;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.InfoList;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * An importable image read from one file of a format with no patient or series database: the
 * readers of GE Genesis, MINC and TIFF files set the fields that their format holds, and this class
 * answers the importer's questions from them. Pixels are read by {@link #readPixels()}, at once or
 * when a slice is first wanted.
 */
public abstract class ImportableFileImage implements ImportableImage
{
	/** The file read. */
	protected final File file;

	/** The number of columns, rows, slices and frames. */
	protected int nCols;
	protected int nRows;
	/**
	 * One slice and one frame unless the reader sets more. getTemporalPosition and
	 * getImagePositionPatient divide by nSlices, so it must stay at least 1.
	 */
	protected int nSlices = 1;
	protected int nFrames = 1;

	/** The pixel data type of the slices. */
	protected PixelDataType pixelDataType;

	/** The slices, frame by frame, or null until they are read. */
	protected Object[] slices = null;

	/** The pixel sizes in mm and the time between frames in seconds; 0 where not known. */
	protected float pixelXSize;
	protected float pixelYSize;
	protected float pixelZSize;
	protected float timeBetweenFrames;

	/** The row, column and slice directions, or null if not known. */
	protected Vector3f[] orientation = null;

	/** The position of the first pixel of the first slice, or null if not known. */
	protected Point3f position = null;

	/** The rescale slope and intercept. */
	protected float[] intensityRescale = {1.0f, 0.0f};

	protected String patientName;
	protected String patientID;
	protected String studyID;
	protected Integer seriesNumber;
	protected String seriesDescription;
	/**
	 * Every file starts at image number 1 unless its reader sets another, so ImageFileNode then
	 * orders such files by file.
	 */
	protected long imageNumber = 1;
	protected Date scanDate;
	protected Float scanTR;
	protected Float scanTE;
	protected Float scanTI;
	protected Float flipAngle;
	protected Float sliceThickness;

	/**
	 * Constructs the image of a file; the subclass reads its header.
	 */
	protected ImportableFileImage(final File file)
	{
		this.file = file;
	}

	/**
	 * Reads the slices of the file into {@link #slices}.
	 *
	 * @throws IOException           if the file cannot be read.
	 * @throws InvalidImageException if the pixel data are not valid.
	 */
	protected abstract void readPixels()
			throws IOException, InvalidImageException;

	@Override
	public String getPatientName()
	{
		return this.patientName;
	}

	@Override
	public String getPatientID()
	{
		return this.patientID;
	}

	@Override
	public String getAccessionNumber()
	{
		return null;
	}

	@Override
	public Date getPatientDoB()
	{
		return null;
	}

	@Override
	public PatientSex getPatientSex()
	{
		return null;
	}

	@Override
	public Uid getStudyInstanceUID()
	{
		return null;
	}

	@Override
	public String getStudyID()
	{
		return this.studyID;
	}

	@Override
	public Uid getSeriesInstanceUID()
	{
		return null;
	}

	@Override
	public Integer getSeriesNumber()
	{
		return this.seriesNumber;
	}

	@Override
	public String getSeriesDescription()
	{
		return this.seriesDescription;
	}

	@Override
	public int getAcquisitionNumber()
	{
		// Always 1, so all files of one series share one acquisition record.
		return 1;
	}

	@Override
	public Modality getModality()
	{
		return null;
	}

	@Override
	public BodyPart getBodyPart()
	{
		return null;
	}

	@Override
	public Laterality getLaterality()
	{
		return null;
	}

	/** Returns the frame (starting at 1) that an image of the file belongs to. */
	@Override
	public int getTemporalPosition(final int imageNumber)
	{
		// With 3 slices per frame, images 0 to 2 are in frame 1, and image 4 is in frame 4 / 3 + 1
		// = 2.
		return imageNumber / this.nSlices + 1;
	}

	@Override
	public long getImageNumber()
	{
		return this.imageNumber;
	}

	@Override
	public String getPulseSequence()
	{
		return null;
	}

	@Override
	public PulseSequencePreferences getScanningSequence()
	{
		return null;
	}

	@Override
	public SequenceVariant getSequenceVariant()
	{
		return null;
	}

	@Override
	public Date getStudyDateTime()
	{
		return this.scanDate;
	}

	@Override
	public Date getSeriesDateTime()
	{
		return this.scanDate;
	}

	@Override
	public Date getAcquisitionDateTime()
	{
		return this.scanDate;
	}

	@Override
	public Date getImageDateTime()
	{
		return this.scanDate;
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

	private static float checkSet(final float value, final String name)
			throws ParameterNotSetException
	{
		// A reader that leaves a size at its default of 0 makes the getter throw instead of
		// returning 0.
		if (value == 0.0f)
			throw new ParameterNotSetException(name + " is not set");
		return value;
	}

	@Override
	public float getPixelXSize()
			throws ParameterNotSetException
	{
		return checkSet(this.pixelXSize, "pixel width");
	}

	@Override
	public float getPixelYSize()
			throws ParameterNotSetException
	{
		return checkSet(this.pixelYSize, "pixel height");
	}

	@Override
	public float getPixelZSize()
			throws ParameterNotSetException
	{
		return checkSet(this.pixelZSize, "pixel depth");
	}

	@Override
	public Float getSliceThickness()
	{
		return this.sliceThickness;
	}

	@Override
	public float getTimeBetweenFrames()
			throws ParameterNotSetException
	{
		return checkSet(this.timeBetweenFrames, "time between frames");
	}

	@Override
	public Float getScanTR()
	{
		return this.scanTR;
	}

	@Override
	public Float getScanTI()
	{
		return this.scanTI;
	}

	@Override
	public Float getScanTE(final int sliceIndex)
	{
		return this.scanTE;
	}

	@Override
	public Float getFlipAngle(final int sliceIndex)
	{
		return this.flipAngle;
	}

	@Override
	public Float getSliceDWbValue(final int imageNumber)
	{
		return null;
	}

	@Override
	public Vector3f getSliceDWGradientVector(final int imageNumber)
	{
		return null;
	}

	@Override
	public float[] getSliceDWBMatrix(final int imageNumber)
	{
		return null;
	}

	@Override
	public ColourMapping getNativeColourMapping()
	{
		return null;
	}

	@Override
	public Uid getFrameOfReferenceUID()
	{
		return null;
	}

	/**
	 * Returns the position of the first pixel of an image: the first slice's position moved along
	 * the slice direction by the slice's distance.
	 */
	@Override
	public Point3f getImagePositionPatient(final int imageNumber)
	{
		if (this.position == null || this.orientation == null)
			return null;
		Point3f p = new Point3f(this.position);
		// Moves the first slice's position by pixelZSize times the slice's index within its frame.
		// With slices 2 mm apart and 3 slices per frame, image 4 is slice 1, so it lies 2 mm along
		// the slice direction.
		p.scaleAdd(this.pixelZSize * (imageNumber % this.nSlices), this.orientation[2], p);
		return p;
	}

	@Override
	public Vector3f[] getImageOrientationPatient(final int imageNumber)
	{
		if (this.orientation == null)
			return null;
		// Each vector is copied, so callers cannot change the stored orientation.
		return new Vector3f[]{new Vector3f(this.orientation[0]), new Vector3f(this.orientation[1]),
				new Vector3f(this.orientation[2])};
	}

	@Override
	public float[] getPixelSpacing()
			throws ParameterNotSetException
	{
		// Without a slice spacing only x and y are returned, so the array holds 2 or 3 entries; an
		// unset x or y still throws.
		if (this.pixelZSize == 0.0f)
			return new float[]{this.getPixelXSize(), this.getPixelYSize()};
		return new float[]{this.getPixelXSize(), this.getPixelYSize(), this.getPixelZSize()};
	}

	@Override
	public PatientPosition getPatientPosition()
	{
		return null;
	}

	@Override
	public float[] getIntensityRescale()
	{
		// Returns a copy, so callers cannot change the stored slope and intercept.
		return this.intensityRescale.clone();
	}

	@Override
	public RescaleUnits getRescaleUnits()
	{
		return null;
	}

	@Override
	public PixelDataType getPixelDataType()
	{
		return this.pixelDataType;
	}

	@Override
	public Object getSlice(final int slice)
			throws InvalidImageException, IOException
	{
		// The first request reads every slice of the file; later requests use those slices until
		// clearPixCache sets the field back to null.
		if (this.slices == null)
			this.readPixels();
		return this.slices[slice];
	}

	@Override
	public void clearPixCache()
	{
		this.slices = null;
	}

	/** Returns the image's details, the patient's name left out if anonymous. */
	@Override
	public InfoList getInfoList(final int slice, final boolean anonymous)
	{
		InfoList infoList = new InfoList();
		infoList.putInfo("Source_File", this.file.getName());
		infoList.putInfo("Image_Type", this.getImageTypeName());
		// The entries are only the file name, the format and, unless anonymous, the patient name.
		if (!anonymous && this.patientName != null)
			infoList.putInfo("Patient_Name", this.patientName);
		return infoList;
	}

	@Override
	public Vendor getManufacturer()
	{
		return null;
	}

	@Override
	public String getSource()
	{
		// Gives the full path, whereas getInfoList gives only the file name.
		return this.file.getPath();
	}

	@Override
	public List<ROI> getROIs()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return this.getImageTypeName() + " image " + this.file + ": " + this.nCols + "x" + this.nRows + "x" +
			   this.nSlices + "x" + this.nFrames + " " + this.pixelDataType;
	}
}
