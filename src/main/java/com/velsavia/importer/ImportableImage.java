/*
 * Declares what the importer asks of an image file, whatever its format. That covers the details
 * that place a file in the patient, series and acquisition tree, its geometry and timing, and its
 * slices, read on demand. AcquisitionRecord groups files by getAcquisitionNumber. ImageFileNode
 * orders them by getImageNumber and sizes its time arrays from getNSlices and getNFrames. getSlice
 * may read pixels lazily, and clearPixCache drops them.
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

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * An image file that the importer can read: its patient, study, series and acquisition details,
 * its geometry and its slices. ImageImporter creates each reader through its public (File, Boolean)
 * constructor, the Boolean saying whether the pixel data are to be read.
 */
public interface ImportableImage
{
	/** Returns the name of the file format. */
	String getImageTypeName();

	String getPatientName();

	String getPatientID();

	String getAccessionNumber();

	Date getPatientDoB();

	PatientSex getPatientSex();

	/** Returns the study instance UID, or null if there is none. */
	Uid getStudyInstanceUID() throws InvalidImageException;

	String getStudyID();

	Uid getSeriesInstanceUID();

	Integer getSeriesNumber();

	String getSeriesDescription();

	/**
	 * Files of one series with equal acquisition numbers fall into one AcquisitionRecord.
	 */
	int getAcquisitionNumber();

	Modality getModality();

	BodyPart getBodyPart();

	Laterality getLaterality();

	/** Returns the time point (starting at 1) of an image (slice) of the file. */
	int getTemporalPosition(int imageNumber);

	long getImageNumber();

	String getPulseSequence();

	PulseSequencePreferences getScanningSequence();

	SequenceVariant getSequenceVariant();

	Date getStudyDateTime();

	Date getSeriesDateTime();

	Date getAcquisitionDateTime();

	Date getImageDateTime();

	int getNCols() throws InvalidImageException;

	int getNRows() throws InvalidImageException;

	int getNSlices();

	int getNFrames() throws InvalidImageException;

	/**
	 * These throw ParameterNotSetException instead of returning a value when the size is not
	 * known.
	 */
	float getPixelXSize() throws ParameterNotSetException;

	float getPixelYSize() throws ParameterNotSetException;

	float getPixelZSize() throws ParameterNotSetException;

	Float getSliceThickness();

	/**
	 * When this throws, ImageFileNode catches the exception and leaves its times in seconds null.
	 */
	float getTimeBetweenFrames() throws ParameterNotSetException;

	Float getScanTR();

	Float getScanTI();

	Float getScanTE(int sliceIndex);

	Float getFlipAngle(int sliceIndex);

	Float getSliceDWbValue(int imageNumber);

	Vector3f getSliceDWGradientVector(int imageNumber);

	float[] getSliceDWBMatrix(int imageNumber);

	ColourMapping getNativeColourMapping();

	Uid getFrameOfReferenceUID();

	/**
	 * May return null when the position is not known, as ImportableFileImage does when it lacks a
	 * position or an orientation.
	 */
	Point3f getImagePositionPatient(int imageNumber);

	Vector3f[] getImageOrientationPatient(int imageNumber);

	/** Returns the pixel sizes: x, y and, where known, z. */
	float[] getPixelSpacing() throws ParameterNotSetException;

	PatientPosition getPatientPosition();

	/** Returns the rescale slope and intercept. */
	float[] getIntensityRescale();

	RescaleUnits getRescaleUnits();

	PixelDataType getPixelDataType() throws InvalidImageException;

	/**
	 * Returns the pixels of an image (slice) of the file, as an array of the pixel data type's
	 * primitive.
	 */
	Object getSlice(int slice) throws InvalidImageException, IOException;

	/** Drops any pixel data held in memory. */
	void clearPixCache();

	/** Returns the information items of an image (slice) of the file. */
	InfoList getInfoList(int slice, boolean anonymous);

	Vendor getManufacturer();

	/** Returns where the image came from: its file, for example. */
	String getSource();

	/** Returns the regions of interest stored with the image, or null. */
	List<ROI> getROIs();
}
