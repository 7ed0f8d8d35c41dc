package com.velsavia.i.bruker;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.ElementValueException;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.MultiplicityException;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.PulseSequencePreferences;
import com.velsavia.dicom.Uid;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FileUtils;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A class for converting a single series from Bruker format to DICOM format.
 */
public class SeriesConverter
{

	// Private constants

	/** Default echo train length (currently unused). */
	private static final int ECHO_TRAIN_LENGTH = 3;

	/**
	 * Converts one or more Bruker files to DICOMs.
	 * @param files an array of {@link File} objects to convert.
	 * @param outputDir the output directory for the converted files.
	 * @param clientName for reporting to console.
	 * @param out stream for messages.
	 * @param err stream for errors.
	 * @param verbose set to get verbose output.
	 * @return the number of images converted.
	 */
	public static int convertFiles(final File[] files,
								   final File outputDir,
								   final String clientName,
								   final PrintStream out,
								   final PrintStream err,
								   final boolean verbose)
	{
		// This counts Bruker image files successfully converted. Each counts once, however many
		// DICOM files its slices and frames produce.
		int nConverted = 0;

		try
		{
			// A CancelledException ends only this call's loop. When this call handles a
			// subdirectory, the calling loop carries on with its remaining files.
			for (File file : files)
			{
				if (file.exists())
				{ // if the file exists ...
					if (file.isDirectory())
					{ // if the file is a directory,
						// recursively convert all the files inside the directory.
						nConverted += convertFiles(file.listFiles(), outputDir, clientName, out, err, verbose);
					}
					else
					{ // the file is not a directory: just convert it to a DICOM
						// A file that fails does not stop the loop. Most files in a Bruker
						// directory are not image data and fail to open, so only failures of 2dseq
						// files are reported.
						try
						{
							/* write the frames. */
							writeFrames(new BrukerImage(file), outputDir, clientName, out, err, verbose);
							nConverted++;
						}
						catch (IOException | InvalidImageException ex)
						{
							/* only report the problem for Bruker image data files. */
							if (file.getName().equals("2dseq"))
								err.println(clientName + ": " + ex.getMessage() + ".");
						}
					}
				}
				else
				{ // file doesn't exist
					if (verbose) out.println(clientName + ": " + file.toString() + " does not exist.");
				}
			} // for ..
		}
		catch (CancelledException cex)
		{
			err.println(clientName + ": cancelled.");
		}

		return nConverted;

	} // convertFiles()


	/**
	 * Writes the frames and slices of the Bruker image to file.
	 * @param brukerImage the Bruker image to write.
	 * @param outputDir the output directory for the converted files.
	 * @param clientName for reporting to console.
	 * @param out stream for messages.
	 * @param err stream for errors.
	 * @param verbose set to get verbose output.
	 */
	private static void writeFrames(final BrukerImage brukerImage,
									final File outputDir,
									final String clientName,
									final PrintStream out,
									final PrintStream err,
									final boolean verbose)
		throws InvalidImageException, IOException
	{
		final int nCols = brukerImage.getNCols();
		final int nRows = brukerImage.getNRows();
		final int nSlices = brukerImage.getNSlices();
		final int nFrames = brukerImage.getNFrames();

		// read common information from the image
		final String patientName = brukerImage.getPatientName();
		final String patientID = brukerImage.getPatientID();
		final PatientPosition patientPosition = brukerImage.getPatientPosition();
		final Date patientDoB = brukerImage.getPatientDoB();
		final PatientSex patientSex = brukerImage.getPatientSex();
		final BodyPart bodyPart = brukerImage.getBodyPart();
		String studyID = brukerImage.getStudyID();
		// DICOM Study ID has the SH value representation, limited to 16 characters, so longer IDs
		// are truncated.
		if (studyID.length() > 16)
			studyID = studyID.substring(0, 16);
		final Uid studyUID = brukerImage.getStudyInstanceUID();
		final Date scanDate = brukerImage.getStudyDateTime();
		final Integer seriesNumber = brukerImage.getSeriesNumber();
		final Uid seriesUID = brukerImage.getSeriesInstanceUID();
		final String seriesDescription = brukerImage.getSeriesDescription();
		// One frame of reference UID is made per Bruker image, so all of its slices and frames
		// share it.
		final Uid frameOfRefUID = new Uid("Frame of Reference UID");
		final int echoTrainLength = brukerImage.getEchoTrainLength();
		final PulseSequencePreferences scanningSequence = brukerImage.getScanningSequence();
		final PixelDataType pixelDataType = brukerImage.getPixelDataType();

		// Any axis the image does not supply keeps 1.0. For example, with two spacings returned,
		// the third stays 1.0 and is also written as the slice thickness.
		Float[] pixelSizes = {1.0f, 1.0f, 1.0f};
		try
		{
			final float[] fetchedPixelSpacing = brukerImage.getPixelSpacing();
			for (int i = 0; i < pixelSizes.length && i < fetchedPixelSpacing.length; i++)
				pixelSizes[i] = fetchedPixelSpacing[i];
		}
		catch (ParameterNotSetException ex)
		{
			; // keep the default pixel sizes
		}
		final Float rptTime = brukerImage.getScanTR();


		// Data are stored frame-major. With 3 slices, frame 2 slice 1 is index 2*3+1 = 7.
		for (int frameIndex = 0; frameIndex < nFrames; frameIndex++)
		{
			for (int sliceNo = 0; sliceNo < nSlices; sliceNo++)
			{
				// get the slice in the frame
				int index = frameIndex * nSlices + sliceNo; // the image's frame and slice are in the outer and inner loops respectively

				// Work out the orientation and position
				final Vector3f[] imageOrientation = brukerImage.getImageOrientationPatient(index);
				final MostLikePlane plane = MostLikePlane.getInstance(imageOrientation);
				final Point3f imagePosition = brukerImage.getImagePositionPatient(index);

				// Initialise the image
				DCMImage image = null;

				try
				{
					// Each DICOM file holds exactly one slice of one frame.
					image = DCMImage.newInstance(nCols,
												 nRows,
												 1,
												 1,
												 pixelDataType,
												 Modality.MAGNETIC_RESONANCE,
												 bodyPart,
												 Laterality.BOTH,
												 patientName,
												 patientID,
												 patientPosition,
												 patientDoB,
												 studyID,
												 seriesNumber,
												 plane,
												 (Component) null);

					Float trigerTime = brukerImage.getTriggerTime(index);
					if (trigerTime != null)
					{
						try
						{
							image.replaceElement(AttributeTag.TRIGGER_TIME, trigerTime);
						}
						catch (ElementValueException | MultiplicityException ex)
						{
							throw new InternalError(ex.getMessage(), ex);
						}
					}

					// write patient sex
					image.setPatientSex(patientSex);

					if (rptTime != null)
						image.setScanTR(rptTime);

					// Echo time is looked up per frame. Trigger time, flip angle, orientation and
					// position are looked up per slice index.
					final Float echoTime = brukerImage.getScanTE(frameIndex);
					if (echoTime != null)
						image.setScanTE(echoTime);

					final Float flipAngle = brukerImage.getFlipAngle(index);
					if (flipAngle != null)
						image.setFlipAngle(flipAngle);

					// write echo train length
					image.setEchoTrainLength(echoTrainLength);

					// write scanning sequence
					image.setScanningSequence(scanningSequence);

					// now write the pixel sizes
					image.setPixelSpacing(pixelSizes);
					if (pixelSizes.length > 2)
						image.setSliceThickness(pixelSizes[2]);

					// set the study instance UID
					image.setStudyInstanceUID(studyUID);

					// set the series instance UID
					image.setSeriesInstanceUID(seriesUID);

					// set the frame of reference UID
					image.setFrameOfReferenceUID(frameOfRefUID);

					// set the scan date
					image.setScanDate(scanDate);

					// set the image orientation
					image.setImageOrientationPatient(imageOrientation, 0);
					image.setImageOrientationPositionPatient(imageOrientation,
															 imagePosition,
															 true);

					// set the number of frames
					if (nFrames > 1)
					{
						try
						{
							image.replaceElement(AttributeTag.NUMBER_OF_FRAMES, 1L);
							image.replaceElement(AttributeTag.FRAME_NUMBER, (long)(frameIndex + 1));
						}
						catch (ElementValueException | MultiplicityException ex)
						{
							throw new InternalError(ex.getMessage(), ex);
						}
					}

					// put the data!
					image.putSlice(brukerImage.getSlice(index), 0);

					// write the file
					final String fileName = SeriesConverter.buildFileName(patientName,
																		  patientID,
																		  studyID,
																		  seriesNumber,
																		  seriesDescription,
																		  nSlices,
																		  nFrames,
																		  sliceNo,
																		  frameIndex) + ".dcm";
					image.write(new File(outputDir, fileName).toString());
					if (verbose) out.println(clientName + ": wrote " + fileName);
				}
				finally
				{
					// The image is closed even when building or writing it throws.
					if (image != null) image.close();
				}
			}
		}

	} // writeFrames()


	/**
	 * Builds a file name from the given parameters.
	 * @param patientName the patient name.
	 * @param patientID the patient ID.
	 * @param studyID the study ID.
	 * @param seriesNumber the series number.
	 * @param seriesDescription the series description.
	 * @param nSlices the number of slices in the series.
	 * @param nFrames the number of frames in the series.
	 * @param sliceIndex the current slice index (from 0).
	 * @param frameIndex the current frame index (from 0).
	 * @return the file name, derived from the DICOM attributes.
	 */
	public static String buildFileName(final String patientName,
									   final String patientID,
									   final String studyID,
									   final Integer seriesNumber,
									   final String seriesDescription,
									   final int nSlices,
									   final int nFrames,
									   final int sliceIndex,
									   final int frameIndex)
	{
		final StringBuilder fileName = new StringBuilder();

		// append the patient name
		if (patientName != null)
			fileName.append(patientName);
		else
			fileName.append("UnknownName");
		fileName.append("_");

		// append the ID
		if (patientID != null)
			fileName.append(patientID);
		else
			fileName.append("UnknownID");
		fileName.append("_");

		// append the Study ID
		if (studyID != null)
			fileName.append(studyID);
		else
			fileName.append("UnknownStudy");

		// add the series number, and the series description if we have it
		String seriesString = Integer.toString(seriesNumber);
		// Series numbers are zero-padded to at least three digits: 7 becomes "007", and 1234 is
		// unchanged. No separator precedes the series number, so study ID "4" and series 7 give
		// "...4007".
		while (seriesString.length() < 3)
			seriesString = "0" + seriesString;
		fileName.append(seriesString);
		if (seriesDescription != null && seriesDescription.length() != 0)
			fileName.append("_" + seriesDescription);

		// The frame and slice suffixes are 1-based, padded to three digits, and added only when
		// there is more than one, for example "_Frame002_Slice010".
		if (nFrames > 1)
		{
			String frameNoString = Integer.toString(frameIndex + 1);
			while (frameNoString.length() < 3)
				frameNoString = "0" + frameNoString;
			fileName.append("_Frame" + frameNoString);
		}

		if (nSlices > 1)
		{
			String sliceNoString = Integer.toString(sliceIndex + 1);
			while (sliceNoString.length() < 3)
				sliceNoString = "0" + sliceNoString;
			fileName.append("_Slice" + sliceNoString);
		}

		return FileUtils.cleanFileName(fileName.toString());

	} // buildFileName()

}
