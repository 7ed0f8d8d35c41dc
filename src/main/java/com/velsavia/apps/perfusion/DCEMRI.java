/*
 * Runs a DCE-MRI analysis as an AbstractDynamicWorker, which does the work; this class only
 * configures it and tags its output. The constructor passes the frame's settings to the base
 * constructor and fixes every argument DCE-MRI does not use to null, false or zero. The input
 * images are given as null because they come from the frame. After the base class produces the
 * output images, setOutputImages is the hook through which each image is labelled with audit
 * information.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.Option;

/**
 * The DCE-MRI analysis, run in a background thread: a {@link DCEMRIModel} (Tofts, by default) is fitted to the
 * tissue concentration curve of each voxel, given the arterial input function, giving an image of each model
 * variable (K<sup>trans</sup> and v<sub>e</sub>, for example).
 */
public class DCEMRI extends AbstractDynamicWorker
{
	/** The flip angle of the pulse sequence. */
	public static final Option FLIP_ANGLE_OPTION = new Option("F", "flip-angle", true,
		"Set the flip angle of the pulse sequence, in degrees.");
	/** The recovery time of a saturation-recovery sequence. */
	public static final Option TREC_OPTION = new Option("r", "recovery-time", true,
		"Set the recovery time of the saturation-recovery pulse sequence, in ms.");

	/**
	 * Creates the analysis of the images of a window.
	 *
	 * @param frame                  the window, which gives the input images.
	 * @param model                  the model.
	 * @param outputBasename         the base name of the output images.
	 * @param separateImagesPerSlice true if the time points of each slice location are contiguous.
	 * @param nTimePoints            the number of time points.
	 * @param nSteadyStates          the number of images before a steady state is reached.
	 * @param timeBetweenImages      the time between images (s).
	 * @param contrastArrivalTime    the time at which contrast arrives (s).
	 * @param sequenceType           the sequence type.
	 * @param repetitionTime         the repetition time (ms).
	 * @param flipAngle              the flip angle (degrees).
	 * @param relaxivity             the relaxivity of the contrast agent.
	 * @param haematocrit            the haematocrit of arterial blood.
	 * @param baselineT1             the pre-contrast T<sub>1</sub> (s).
	 * @param intensityThreshold     the intensity threshold, or null.
	 * @param aifRoiFile             a file of ROIs over an artery, or null.
	 * @param aifReferenceRoiFile    a file of ROIs for the arterial input function on the reference image, or null.
	 * @param aifFileName            a file holding the arterial input function, or null.
	 * @param nCandidatePixels       the number of candidate voxels for automatic AIF selection.
	 * @param nAifPixels             the number of voxels averaged for automatic AIF selection.
	 * @param showAifInfo            true to show the arterial input function.
	 * @throws InvalidArgumentException if a setting is invalid.
	 */
	DCEMRI(final DceMriFrame frame, final DCEMRIModel model, final String outputBasename,
		   final boolean separateImagesPerSlice, final int nTimePoints, final int nSteadyStates,
		   final float timeBetweenImages, final float contrastArrivalTime, final SequenceType sequenceType,
		   final float repetitionTime, final float flipAngle, final float relaxivity, final float haematocrit,
		   final float baselineT1, final Double intensityThreshold, final String aifRoiFile,
		   final String aifReferenceRoiFile, final String aifFileName,
		   final int nCandidatePixels, final int nAifPixels, final boolean showAifInfo)
			throws InvalidArgumentException
	{
		// The relaxivity is passed for two consecutive relaxivity arguments, so both take the same
		// value. The casts give each null argument its parameter type.
		super(model.getModelName(), (ReadableImage[])null, frame, outputBasename, (String)null, (String)null,
			(String)null, separateImagesPerSlice, nTimePoints, nSteadyStates, timeBetweenImages, contrastArrivalTime,
			(Float)null, sequenceType, (ModelParams)null, (ReadableImage)null, repetitionTime, flipAngle, relaxivity,
			relaxivity, haematocrit, baselineT1, intensityThreshold, model, 0, aifRoiFile, aifReferenceRoiFile,
			aifFileName, nCandidatePixels, nAifPixels, false, showAifInfo, 0.0F, false, (Float)null,
			(ReadableImage)null, (File)null, false, 0.0F, false, false);
	}

	/**
	 * Adds three audit entries to each output image: the class that created it, the model and the
	 * sequence type.
	 */
	@Override
	void setOutputImages(final WritableImage[] outputImages)
	{
		// The first IOException stops the loop, so images after the one that failed are left
		// untagged. The error is not thrown but kept in errorMessage, for the base worker to
		// report.
		try
		{
			for (WritableImage image : outputImages)
			{
				image.appendAuditInfo("Class that created this image", DCEMRI.class.getName());
				image.appendAuditInfo("DCE-MRI model", this.model.toString());
				image.appendAuditInfo("Sequence type", this.sequenceType.toString());
			}
		}
		catch (IOException e)
		{
			this.errorMessage = e.getMessage();
		}
	}
}
