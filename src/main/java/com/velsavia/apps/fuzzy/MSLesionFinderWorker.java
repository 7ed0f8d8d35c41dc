package com.velsavia.apps.fuzzy;

import com.velsavia.apps.mask.ImageThresholder;
import com.velsavia.apps.register.AffineParameters;
import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.uniformity.UnicorrWorker;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.image.template.TemplateImages;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.ReportGenerator;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.vecmath.SingularMatrixException;

/**
 * Worker for MS Lesion Finder GUI.
 */
public class MSLesionFinderWorker extends FuzzyConnectWorker
{

	/**
	 * The tag used in reporting to indicate the lesion program.
	 */
	static final String lesionTag = "lesion";

	/**
	 * The path to the preferences node containing the MS lesion finder parameters.
	 */
	static final String nodePath = "com/velsavia/apps/fuzzy/MSLesion";

	/**
	 * The preferences to use.
	 */
	static final Preferences prefs = Preferences.userRoot().node(nodePath);

	/**
	 * This key is shared by the static initializer and setW2(), so both must use it for the stored
	 * weight to be reloaded.
	 */
	private static final String w2Key = "w2";

	// key in preferences store for reversing slices
	public static final String reverseSlicesKey = "reverseSlices";

	/**
	 * The default connectivity multiplier for the edge parameters.
	 */
	final static float defaultW2 = 0.50f;

	/**
	 * The polynomial order used for uniformity correction.
	 */
	private final static int estimationOrder = 2;

	/**
	 * Iteration limit passed to the uniformity correction worker.
	 */
	private final static int iterationLimit = 50;

	final static int defaultNInputImages = 2;

	final static float defaultThetaX2 = 0.70f;

	final static boolean defaultConnect3D2 = false;

	public final static boolean defaultReverseSlices = false;

	final static boolean defaultWriteVRML2 = false;

	/**
	 * Both flags are constants set to true, so the uniformity and registration branches in
	 * doInBackground() always run.
	 */
	private final static boolean useUniformity = true;
	private final static boolean useRegistration = true;

	private final String outputName;

	/**
	 * This array is the caller's array, not a copy. doInBackground() overwrites its elements with
	 * the uniformity-corrected images.
	 */
	private final ReadableImage[] inputImages;

	/**
	 * The template images are loaded only when priors or edge affinities are missing from the
	 * constructor arguments; otherwise they stay null.
	 */
	private ReadableImage templateImage;
	private ReadableImage probabilityImage;
	private ReadableImage correlationImage;

	/**
	 * The number of input images.
	 * @see #defaultNInputImages
	 */
	private static int nInputImages2 = prefs.getInt("nInputImages", defaultNInputImages);

	/**
	 * The intensity relationships between the image channels.
	 * @see IntensityRelation
	 */
	private static IntensityRelation[] intensityRelations2;

	// the best possible connectivity
	private static float thetaX;

	// connectivity weight for MS lesion finder edge parameter.
	private static float w2;

	// whether to use 3D for the lesion finder
	private static boolean connect3D2;

	// whether to insist that slices are reversed
	private static boolean reverseSlices;

	// whether to write output vrml file
	private static boolean writeVRML2;

	/**
	 * Runs once, when the class loads. Later preference changes reach these fields only through
	 * the setters below.
	 */
	static
	{
		try
		{
			// If the stored string cannot be parsed, the ParseException leaves the relations null
			// instead of stopping class loading.
			MSLesionFinderWorker.intensityRelations2 = IntensityRelation.parseRelations(MSLesionFinderWorker.prefs.get("intensityRelations", ""));
		}
		catch (ParseException e)
		{
			MSLesionFinderWorker.intensityRelations2 = null;
		}

		MSLesionFinderWorker.thetaX = MSLesionFinderWorker.prefs.getFloat("thetaX", MSLesionFinderWorker.defaultThetaX2);
		MSLesionFinderWorker.w2 = MSLesionFinderWorker.prefs.getFloat(MSLesionFinderWorker.w2Key, MSLesionFinderWorker.defaultW2);
		MSLesionFinderWorker.connect3D2 = MSLesionFinderWorker.prefs.getBoolean("connect3D", MSLesionFinderWorker.defaultConnect3D2);
		MSLesionFinderWorker.reverseSlices = MSLesionFinderWorker.prefs.getBoolean(MSLesionFinderWorker.reverseSlicesKey, MSLesionFinderWorker.defaultReverseSlices);
		MSLesionFinderWorker.writeVRML2 = MSLesionFinderWorker.prefs.getBoolean("writeVRML", MSLesionFinderWorker.defaultWriteVRML2);
	}


	/**
	 * Returns the number of input images to segment.
	 *
	 * @return the number of input images.
	 */
	static int getNInputImages2()
	{
		// Returns the stored count without checking it. This is the preference value, or 2 if none
		// was ever set.
		return MSLesionFinderWorker.nInputImages2;
	} // getNInputImages2()


	/**
	 * Sets the number of input images to segment.
	 *
	 * @param nInputImages the number of input images to segment
	 */
	static void setNInputImages2(int nInputImages)
	{
		Preferences prefs = Preferences.userRoot().node(MSLesionFinderWorker.nodePath);
		// A count of zero or less is ignored, and the stored preference is left unchanged.
		if(nInputImages > 0)
		{
			MSLesionFinderWorker.nInputImages2 = nInputImages;
			// The count is stored as a string, which prefs.getInt() parses back at the next class
			// load.
			prefs.put("nInputImages", Integer.toString(nInputImages));
		}

	} // setNInputImages2()


	/**
	 * Returns the intensity relations to use for segmentation.
	 */
	static IntensityRelation[] getIntensityRelations2()
	{
		return MSLesionFinderWorker.intensityRelations2;
	} // getIntensityRelations2()


	/**
	 * Sets the intensity relationships for segmentation.
	 */
	static void setIntensityRelations2(IntensityRelation[] intensityRelations)
	{
		Preferences prefs = Preferences.userRoot().node(MSLesionFinderWorker.nodePath);
		MSLesionFinderWorker.intensityRelations2 = intensityRelations;
		// The relations are stored in a form the static initializer reads back with
		// parseRelations().
		prefs.put("intensityRelations", IntensityRelation.toPreferencesString(intensityRelations));

	} // setIntensityRelations2()


	/**
	 * Gets the weighting factor for the MS lesion edge parameter.
	 */
	static float getW2()
	{
		return MSLesionFinderWorker.w2;
	} // getW2()


	/**
	 * Sets the weighting factor for the MS lesion edge parameter.
	 *
	 * @param w2 a number representing the weighting factor for the edge parameter, between 0 and 1.
	 */
	static void setW2(float w2)
	{
		Preferences prefs = Preferences.userRoot().node(MSLesionFinderWorker.nodePath);
		// Values outside the range 0 to 1 are silently ignored; both ends are accepted.
		if(w2 >= 0.0f && w2 <= 1.0f)
		{
			MSLesionFinderWorker.w2 = w2;
			prefs.put(MSLesionFinderWorker.w2Key, Float.toString(w2));
		}

	} // setW2()


	/**
	 * Gets the best possible connectivity in all images.
	 */
	static float getThetaX2()
	{
		return MSLesionFinderWorker.thetaX;
	} // getThetaX()


	/**
	 * Sets the best possible connection factor in all images.
	 *
	 * @param thetaX a number representing the best connection factor.
	 */
	static void setThetaX2(float thetaX)
	{
		Preferences prefs = Preferences.userRoot().node(MSLesionFinderWorker.nodePath);
		// Unlike w2, both ends are rejected here: 0 and 1 leave the stored value unchanged.
		if(thetaX > 0.0f && thetaX < 1.0f)
		{
			MSLesionFinderWorker.thetaX = thetaX;
			prefs.put("thetaX", Float.toString(thetaX));
		}

	} // setThetaX2()


	/**
	 * Returns whether to use 3D connectivity.
	 */
	static boolean getConnect3D2()
	{
		return MSLesionFinderWorker.connect3D2;
	} // getConnectivity3D2()


	/**
	 * Sets whether to use 3D connectivity.
	 *
	 * @param connect3D whether to use 3D connectivity.
	 */
	static void setConnect3D2(boolean connect3D)
	{
		Preferences prefs = Preferences.userRoot().node(MSLesionFinderWorker.nodePath);
		MSLesionFinderWorker.connect3D2 = connect3D;
		prefs.putBoolean("connect3D", MSLesionFinderWorker.connect3D2);

	} // setConnectivity3D2()


	/**
	 * Returns whether to reverse slices before processing.
	 */
	static boolean getReverseSlices()
	{
		return MSLesionFinderWorker.reverseSlices;
	} // getReverseSlices()


	/**
	 * Sets whether to reverse slices before processing.
	 *
	 * @param reverseSlices whether to reverse slices before processing.
	 */
	static void setReverseSlices(boolean reverseSlices)
	{
		Preferences prefs = Preferences.userRoot().node(MSLesionFinderWorker.nodePath);
		MSLesionFinderWorker.reverseSlices = reverseSlices;
		prefs.putBoolean(MSLesionFinderWorker.reverseSlicesKey, MSLesionFinderWorker.reverseSlices);
	} // setReverseSlices()


	/**
	 * Returns whether to write the segmented ROI to a VRML file.
	 */
	static boolean getWriteVRML2()
	{
		return MSLesionFinderWorker.writeVRML2;
	} // getWriteVRML2()


	/**
	 * Sets whether to write the segmented ROI to a VRML file.
	 *
	 * @param writeVRML whether to write the segmented ROI to a VRML file.
	 */
	static void setWriteVRML2(boolean writeVRML)
	{
		Preferences prefs = Preferences.userRoot().node(MSLesionFinderWorker.nodePath);
		MSLesionFinderWorker.writeVRML2 = writeVRML;
		prefs.putBoolean("writeVRML", MSLesionFinderWorker.writeVRML2);

	} // setWriteVRML2()


	/**
	 * The constructor method.
	 *
	 * @param seedROIs            the seed ROIs.
	 * @param inputImages         the input image volumes.
	 * @param threshold           the minimum connectivity before a voxel is considered to be part of the output blob.
	 * @param connect3D           whether 3D connectivity is to be used to define the output object.
	 * @param writeVRML           to write an output VRML file.
	 * @param priors              an array containing probabilities of the voxels. The array can be null, in which case template images are used.
	 * @param edgeAffinities      an array of arrays containing edge affinities for each voxel in each of 3 directions. The array can be null, to be ignored.
	 * @param priorWeight         the weight to be used for the prior probabilities.
	 * @param outputName          the name of the output image.
	 * @param frame               an optional reference to a frame which will be used to display progress information.
	 * @param roiFrame            a reference to a frame for adding the output ROI to. May be null.
	 * @param reverseSlices       whether to use slice-reversed template images.
	 * @param verbose             to display more information about the segmentation.
	 * @param gsParent            the type of report to generate.
	 * @throws ROIException                if there are no input images.
	 * @throws InvalidArgumentException    if the number of intensity relationships specified does not match the number of input images.
	 * @throws IOException                 if the template images cannot be read.
	 */
	MSLesionFinderWorker(final List<ROI> seedROIs,
						 final ReadableImage[] inputImages,
						 final float threshold,
						 final boolean connect3D,
						 final boolean writeVRML,
						 final IntensityRelation[] intensityRelations,
						 final short[] priors,
						 final short[][] edgeAffinities,
						 final float priorWeight,
						 final String outputName,
						 final ImageOrganiserFrame frame,
						 final CanAddROIToFrame roiFrame,
						 final boolean reverseSlices,
						 final boolean verbose,
						 final ReportGenerator.ReportType gsParent)
			throws ROIException,
				   InvalidArgumentException,
				   IOException
	{
		// The superclass gets no images, no output name and no slice reversal. This worker keeps
		// the images itself and hands them to a second FuzzyConnectWorker in doInBackground().
		// Slice reversal only selects the template images below.
		super(new MSLesion(),
			  seedROIs,
			  (ReadableImage[])null,
			  threshold,
			  connect3D,
			  intensityRelations,
			  MSLesionFinderWorker.useRegistration,
			  MSLesionFinderWorker.useUniformity,
			  writeVRML,
			  priors,
			  edgeAffinities,
			  priorWeight,
			  null, // no output name
			  frame,
			  roiFrame,
			  false, // default reverseSlices
			  verbose,
			  gsParent);
		this.inputImages = inputImages;
		final int nImages = inputImages.length;
		// The array is stored before this check, and a null array fails with a
		// NullPointerException on the length read above.
		if(nImages < 1)
			throw new ROIException("no input images");

		// Null relations are allowed; otherwise there must be exactly one relation per input
		// image.
		if(intensityRelations != null && intensityRelations.length != nImages)
			throw new InvalidArgumentException("number of intensity relationships specified (" + intensityRelations.length + ") does not match the number of input images (" + nImages + ")");
		this.outputName = outputName;

		// Supplied priors and edge affinities together skip template loading. The reverseSlices
		// flag here chooses the slice-reversed templates.
		if(priors == null || edgeAffinities == null)
		{
			templateImage = TemplateImages.getMSPD(reverseSlices);
			probabilityImage = TemplateImages.getMSProb(reverseSlices);
			correlationImage = TemplateImages.getMSCorrel(reverseSlices);
		}

		if(frame != null)
			frame.showStatus("MS lesion finder started ...");

	} // constructor


	/**
	 * The background operation.
	 *
	 * @return an exit status from the segmentation
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// try to ensure that this worker runs in a background thread with lower priority
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

		// Pipeline order: correct uniformity, register the PD template to the first channel,
		// resample the probability and correlation templates into subject space, then run the
		// fuzzy connection. The first three steps run only when priors or edge affinities are
		// missing.
		try
		{
			// Correct the uniformity of the images
			// - this uses Jim's uniformity correction algorithm, unicorr.

			if(priorProbabilities == null || edgeAffinities == null)
			{

				if(useUniformity)
				{
					if(frame != null)
						indeterminateMonitor = new IndeterminateProgressMonitor(frame, "Correcting uniformity", "MS Lesion Finder");

					String inPathName = inputImages[0].getSuggestedFileName();
					// A writable copy of the first channel is corrected. It replaces the original
					// in inputImages only after the correction succeeds.
					WritableImage corrected = ImageUtils.getWritableImage(inputImages[0]);
					corrected.setSuggestedFileName(inputImages[0].getSuggestedFileName());

					if(verbose)
					{
						System.out.println(this.connector.getProgramName() + ": correcting uniformity.");
					}
					UnicorrWorker uniWorker;
					try
					{
						uniWorker = new UnicorrWorker(this.connector.getProgramName(),
													  corrected,
													  this.frame,
													  this, MSLesionFinderWorker.estimationOrder,
													  (Double)null, (ReadableImage)null,
													  (File)null,
													  iterationLimit,
													  this.verbose);
					}
					catch(InvalidArgumentException iae)
					{
						this.errorMessage = iae.getMessage();
						return ExitStatus.INVALID_ARGUMENT;
					}
					// execute() starts the worker and get() blocks this background thread until it
					// finishes. Interruption or cancellation maps to CANCELLED_BY_USER, and an
					// ExecutionException maps to an error status. The same pattern is repeated for
					// every sub-worker below.
					uniWorker.execute();
					// now wait...

					// After the execute() method has been called, get() waits for the
					// result of the background operation.
					try
					{
						ExitStatus status = uniWorker.get();
						switch(status)
						{
							case NORMAL:
								// task completed normally
								break;
							case CANCELLED_BY_USER:
								// cancel(false) marks this worker as cancelled without
								// interrupting it, so done() suppresses the error message.
								this.cancel(false);
								return status;
							default:         // task did not complete normally
								this.errorMessage = "uniformity correction failed: " + uniWorker.errorMessage;
								return status;
						} // switch
					} // try
					catch(InterruptedException e)
					{
						this.cancel(false);
						return ExitStatus.CANCELLED_BY_USER;
					} // catch
					catch(java.util.concurrent.CancellationException e)
					{
						this.cancel(false);
						return ExitStatus.CANCELLED_BY_USER;
					} // catch
					catch(ExecutionException e)
					{
						this.errorMessage = e.getMessage();
						return ExitStatus.INTERNAL_ERROR;
					}
					// The bias field is estimated from the first channel only and reused to
					// correct every other channel.
					ReadableImage biasField = uniWorker.getBiasField();
					try
					{
						// The original image is closed because the corrected copy replaces it;
						// close failures do not stop the run.
						inputImages[0].close();
					}
					catch(InvalidImageException e)
					{
						// ignore
					}
					catch(IOException e)
					{
						// ignore
					}
					inputImages[0] = corrected;

					ImageThresholder.threshold(templateImage, 1.0);

					// for each of the other channels, correct for uniformity.

					for(int i = 1; i < inputImages.length; i++)
					{
						if(verbose)
						{
							System.out.print(this.connector.getProgramName() + ": correcting uniformity ...");
						}

						WritableImage writableChannel = ImageUtils.getWritableImage(inputImages[i]);
						writableChannel.setSuggestedFileName(inputImages[i].getSuggestedFileName());

						// Each channel is indexed with the bias field's pixels, so it must have at
						// least as many pixels as the first channel.
						float[] biasFieldPix = (float[])biasField.getPix(true);
						Object channelPix = writableChannel.getPix(true);
						PixelDataType pdt = writableChannel.getPixelDataType();
						final int nPix = pdt.getNPixels(channelPix);
						for(int p = 0; p < nPix; p++)
						{
							// Each pixel is divided by the bias at the same index; for example, a
							// value of 200 with a bias of 1.25 becomes 160.
							double pixVal = pdt.getDoubleValue(channelPix, p) /
											(double)biasFieldPix[p];
							pdt.setValue(channelPix, p, pixVal);
						}
						writableChannel.putPix(channelPix, true);
						try
						{
							inputImages[i].close();
						}
						catch(InvalidImageException e)
						{
							// ignore
						}
						catch(IOException e)
						{
							// ignore
						}
						// This replaces the channel in the caller's array as well.
						inputImages[i] = writableChannel;

						if(verbose)
						{
							System.out.println(" done.");
						}

					} // for all images

				} // if useUniformity

				// get the prior probabilities - registration for aligning template with subject
				short[] newPriors = this.priorProbabilities;

				// get the edge affinities - this requires registration for aligning subject with template
				short[][] edgeAffinities = this.edgeAffinities;

				// The template is then registered to the corrected first channel, with
				// translation, rotation and scale parameters, mutual information as the cost and
				// nearest-neighbour interpolation. The forward transform is requested so it can be
				// inverted below.
				checkCancelled("Registering to template");

				// do registration to get both registered image and forward transform
				// using the mutual information cost function.
				RegisterWorker regWorker =
						new RegisterWorker(this.templateImage,
										   this.inputImages[0],
										   new AffineParameters("TRS"),
										   false,
										   false,
										   (ReadableImage)null,
										   CostFunction.MUTUAL_INFO,
										   Float.valueOf(0.01F),
										   InterpolationType.NEAREST_NEIGHBOUR,
										   true,  // to get forward transform
										   false,
										   false,
										   (AffineTransform3D)null,
										   1.0f,
										   false,
										   this.frame,
										   this, // as parent
										   verbose);
				// This instance is used only for its program name in messages.
				FuzzyConnector fuzzyConnector = new MSLesion(); // instance to get our name
				if(verbose)
				{
					System.out.println(fuzzyConnector.getProgramName() + ": registering PD template image ...");
				}
				if(frame != null)
				{
					frame.showStatus("registering PD template image ...");
				}
				regWorker.execute();
				// now wait...

				// After the execute() method has been called, get() waits for the
				// result of the background operation.
				try
				{
					ExitStatus status = regWorker.get();

					switch(status)
					{
						case NORMAL:
							// task completed normally
							break;
						case CANCELLED_BY_USER:
							this.cancel(false);
							return status;
						default:         // task did not complete normally
							this.errorMessage = "registration failed: " + regWorker.errorMessage;
							return status;
					} // switch
				} // try
				catch(InterruptedException e)
				{
					this.cancel(false);
					return ExitStatus.CANCELLED_BY_USER;
				} // catch
				catch(java.util.concurrent.CancellationException e)
				{
					this.cancel(false);
					return ExitStatus.CANCELLED_BY_USER;
				} // catch
				catch(ExecutionException e)
				{
					this.errorMessage = e.getMessage();
					return ExitStatus.NON_SPECIFIC_ERROR;
				}

				// Save the inverse transform, which we'll use to invert the
				// registered template probability image.
				AffineTransform3D regTransform = regWorker.getTransform();

				// The inverse transform resamples both the probability and the correlation
				// templates onto the first channel's grid.
				AffineTransform3D invTransform = new AffineTransform3D();
				try
				{
					invTransform.invert(regTransform);
				}
				catch(SingularMatrixException e)
				{
					this.errorMessage = e.getMessage();
					return ExitStatus.NUMERICAL_ERROR;
				}
				if(invTransform == null)
				{
					this.errorMessage = "registration failed (null transform found)";
					return ExitStatus.NUMERICAL_ERROR;
				}

				// Now resample the probability image using tri-linear interpolation.
				String errMessage;
				// The first channel is the reference, so the resampled priors have the same voxel
				// count as the subject images.
				RegisterWorker resampWorker =
						new RegisterWorker(this.inputImages[0], // use the first image for the reference
										   this.probabilityImage,
										   (AffineParameters)null,  // we don't need to calculate this
										   false,
										   false,
										   (ReadableImage)null,
										   (CostFunction)null,  // so no need for cost function
										   (Float)null,
										   InterpolationType.LINEAR,
										   false,        // no forward transform
										   false,
										   false,
										   invTransform,
										   1.0f,
										   false,
										   this.frame,
										   this,
										   false);        // not verbose
				errMessage = "registering probability image ...";
				if(verbose)
				{
					System.out.print(fuzzyConnector.getProgramName() + ": " + errMessage);
				}
				if(frame != null)
				{
					frame.showStatus(errMessage);
				}
				resampWorker.execute();

				// now wait...

				// After the execute() method has been called, get() waits for the
				// result of the background operation.
				try
				{
					ExitStatus status = resampWorker.get();

					switch(status)
					{
						case NORMAL:
							// task completed normally
							break;
						case CANCELLED_BY_USER:
							this.cancel(false);
							return status;
						default:         // task did not complete normally
							this.errorMessage = "registration failed: " + resampWorker.errorMessage;
							return status;
					} // switch
				} // try
				catch(InterruptedException e)
				{
					this.cancel(false);
					return ExitStatus.CANCELLED_BY_USER;
				} // catch
				catch(java.util.concurrent.CancellationException e)
				{
					this.cancel(false);
					return ExitStatus.CANCELLED_BY_USER;
				} // catch
				catch(ExecutionException e)
				{
					this.errorMessage = e.getMessage();
					return ExitStatus.NON_SPECIFIC_ERROR;
				}
				if(verbose)
				{
					System.out.println(" done.");
				}
				short[] probPix;
				try
				{
					try(ReadableImage registeredProbabilityImage = resampWorker.getRegisteredImage())
					{
						// The registered probability image must hold short pixels. Any other type
						// fails the cast and ends in the Throwable handler as INTERNAL_ERROR.
						probPix = (short[])registeredProbabilityImage.getPix(true);
					}
				}
				catch(InvalidImageException e)
				{
					this.errorMessage = "could not read registered probability image: " + e.getMessage();
					return ExitStatus.INTERNAL_ERROR;
				}
				// set negative values to zero
				for(int i = 0; i < probPix.length; i++)
				{
					// Prior probabilities are kept non-negative; any negative value becomes zero.
					if(probPix[i] < 0)
						probPix[i] = 0;
				}
				// The priors are stored before the edge affinities are computed, so a failure
				// below leaves the priors already set.
				this.setPriorProbabilities(probPix);

				// resample the correlation image, to get the edge affinities
				RegisterWorker resampWorker2 =
						new RegisterWorker(this.inputImages[0], // use the first image for the reference
										   this.correlationImage,
										   (AffineParameters)null,  // we don't need to calculate this
										   false,
										   false,
										   (ReadableImage)null,
										   (CostFunction)null,  // so no need for cost function
										   (Float)null,
										   InterpolationType.LINEAR,
										   false,        // no forward transform
										   false,
										   false,
										   invTransform,
										   1.0f,
										   false,
										   this.frame,
										   this,
										   false);        // not verbose
				errMessage = "registering lesion correlation image ...";
				if(verbose)
				{
					System.out.print(fuzzyConnector.getProgramName() + ": " + errMessage);
				}
				if(frame != null)
				{
					frame.showStatus(errMessage);
				}
				resampWorker2.execute();

				// now wait...

				// After the execute() method has been called, get() waits for the
				// result of the background operation.
				try
				{
					ExitStatus status = resampWorker2.get();

					switch(status)
					{
						case NORMAL:
							// task completed normally
							break;
						case CANCELLED_BY_USER:
							this.cancel(false);
							return status;
						default:         // task did not complete normally
							this.errorMessage = "registration failed: " + resampWorker2.errorMessage;
							return status;
					} // switch
				} // try
				catch(InterruptedException e)
				{
					this.cancel(false);
					return ExitStatus.CANCELLED_BY_USER;
				} // catch
				catch(java.util.concurrent.CancellationException e)
				{
					this.cancel(false);
					return ExitStatus.CANCELLED_BY_USER;
				} // catch
				catch(ExecutionException e)
				{
					this.errorMessage = e.getMessage();
					return ExitStatus.NON_SPECIFIC_ERROR;
				}
				if(verbose)
				{
					System.out.println(" done.");
				}
				float[] correlationPix;
				try
				{
					try(ReadableImage registeredCorrelationImage = resampWorker2.getRegisteredImage())
					{
						// The registered correlation image must hold float pixels.
						correlationPix = (float[])registeredCorrelationImage.getPix(true);
					}
				}
				catch(InvalidImageException e)
				{
					this.errorMessage = "could not read registered correlation image: " + e.getMessage();
					return ExitStatus.INTERNAL_ERROR;
				}
				// set the edge affinities for each voxel in each direction
				edgeAffinities = new short[3][];
				// One affinity array is built for each of the x, y and z directions, in that
				// order.
				for(int direction = 0; direction < 3; direction++)
				{
					// set voxel length for calculating edge affinities
					float length = 1.0f; // default
					// If the image has no pixel size for a direction, the length stays at 1.0.
					try
					{
						switch(direction)
						{
							case 0:
								length = this.inputImages[0].getPixelXSize();
								break;
							case 1:
								length = this.inputImages[0].getPixelYSize();
								break;
							case 2:
								length = this.inputImages[0].getPixelZSize();
								break;
							default:
								throw new InternalError("bad switch in case: " + direction);
						}
					}
					catch(ParameterNotSetException e)
					{
						// keep the default length
					}
					this.checkCancelled("Setting edge affinities");
					// Each direction's array has the same length as the resampled correlation
					// image.
					edgeAffinities[direction] = new short[correlationPix.length];
					for(int p = 0; p < correlationPix.length; p++)
					{
						// Affinity is 32767 × exp(−length / correlation). A length of 1 with a
						// correlation of 1 gives about 12054; a correlation of 10 gives about
						// 29649. A correlation of zero or less gives 16383, about half the
						// maximum, and avoids dividing by zero.
						if(correlationPix[p] > 0)
							edgeAffinities[direction][p] = (short)(int)(32767.0 * StrictMath.exp(-length / correlationPix[p]));
						else
							edgeAffinities[direction][p] = 16383;
					}
				} // direction

				// The local array hides the field of the same name, so it reaches the worker only
				// through this setter.
				this.setEdgeAffinities(edgeAffinities);
				if(frame != null)
				{
					// The monitor is created only when a frame exists, so it is closed under the
					// same check.
					indeterminateMonitor.close();
					indeterminateMonitor = null;
				}
			} // end block to get priors and affinities

			try
			{
				// A second worker performs the actual segmentation, using the corrected images,
				// the computed priors and affinities, and the output name. The threshold is
				// divided by 32767 to make it a fraction; for example, 16384 gives about 0.5.
				// Slice reversal is false because the templates were already chosen in the
				// constructor.
				FuzzyConnectWorker connectWorker =
						new FuzzyConnectWorker(new MSLesion(),
											   this.seedROIs,
											   this.inputImages,
											   this.threshold / 32767.0F,
											   this.connect3D,
											   this.intensityRelations,
											   MSLesionFinderWorker.useRegistration,
											   MSLesionFinderWorker.useUniformity,
											   this.writeVRML,
											   this.priorProbabilities,
											   this.edgeAffinities,
											   this.priorWeight,
											   this.outputName,
											   this.frame,
											   this.roiTarget,
											   false,
											   this.verbose,
											   this.reportType);
				connectWorker.execute();
				// now wait...

				// After the execute() method has been called, get() waits for the
				// result of the background operation.
				try
				{
					ExitStatus status = connectWorker.get();
					switch(status)
					{
						case NORMAL:
							// task completed normally
							break;
						case CANCELLED_BY_USER:
							this.cancel(false);
							return status;
						default:         // task did not complete normally
							this.errorMessage = "fuzzy connection failed: " + connectWorker.errorMessage;
							return status;
					} // switch
				} // try
				catch(InterruptedException e)
				{
					this.cancel(false);
					return ExitStatus.CANCELLED_BY_USER;
				} // catch
				catch(java.util.concurrent.CancellationException e)
				{
					this.cancel(false);
					return ExitStatus.CANCELLED_BY_USER;
				} // catch
				catch(ExecutionException e)
				{
					this.errorMessage = e.getMessage();
					return ExitStatus.NON_SPECIFIC_ERROR;
				}

			} // try
			catch(ROIException e)
			{
				// A ROIException from constructing the connect worker is reported as ROI_ERROR.
				this.errorMessage = "fuzzy connection failed";
				return ExitStatus.ROI_ERROR;
			} // catch

		} // try
		catch(InvalidArgumentException e)
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_ARGUMENT;
		} // catch()
		catch(OutOfMemoryError e)
		{
			// Out-of-memory is caught separately so that it gets its own status and a readable
			// message.
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch(Throwable t)
		{
			// Any other failure is passed to the error reporter and ends as INTERNAL_ERROR.
			ErrorReporter.reportError(t);
			errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}

		return ExitStatus.NORMAL;
	} // doInBackground()

	/**
	 * Executed on the <i>Event Dispatch Thread</i> after the <code>doInBackground</code> method is finished.
	 * <p>
	 * Tells the parent frame this worker has finished.
	 */
	@Override
	public void done()
	{
		if(this.frame != null)
		{
			// The worker is removed from the frame's list whatever the outcome.
			this.frame.removeActionWorker(this);
			this.frame.showStatus("fuzzy connection done");
		}

		// output an error message if not cancelled and we have a problem
		if(!this.isCancelled())
		{
			// Errors are shown only when the run was not cancelled; the cancellation paths call
			// cancel(false) so that no error is shown.
			if(this.errorMessage != null)
			{
				if(this.frame != null)
				{
					this.frame.showStatus(this.errorMessage);
					this.frame.showError(this.errorMessage);
				}
			}
		}
	} // done()

	ReadableImage[] getInputImages()
	{
		// Returns the same array passed to the constructor, with the corrected images in place
		// once doInBackground() has run.
		return this.inputImages;
	} // getInputImages()

} // class MSLesionFinderWorker
