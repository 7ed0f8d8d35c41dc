package com.velsavia.apps.brainfu;

import com.velsavia.apps.brain.BrainFinderWorker3;
import com.velsavia.apps.diffeoregister.DiffeoRegisterWorker;
import com.velsavia.apps.register.AffineParameters;
import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.RegistrationException;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Registers two time points (with multiple contrasts each) at the half-way location.
 *
 */
public class TimePointRegistrar
{
	/**
	 * This is the convergence tolerance for the half-way registration of the first contrast. The
	 * other contrasts use 0.01.
	 */
	static final float TOLERANCE = 0.00001f;

	public static final int NUM_BINS = 128;
	public static final int POLY_DEGREE = 4;
	public static final float SIGMA_X = 10.0f;
	public static final float SIGMA_Y = 10.0f;
	public static final float SIGMA_Z = 10.0f;
	public static final float MIN_SHIFT = 0.0f;
	public static final int MAX_ITERATIONS = 150;
    /**
     * This is the minimum step size passed to the diffeomorphic registration.
     */
    static final float MIN_STEP = 0.001f;

	/**
	 * Registers two time points, each with one or multiple MRI contrasts, at the half-way location,
	 * intensity-matches the half-way registered images, and transforms each contrast of each time point to the half-way
	 * location.
	 *
	 * @param images        array of images, indexed first by contrast and then by time point.
	 *                      Each element should be an array containing two images, one per time point.
	 * @param diffeomorphic true to register the time points diffeomorphically.
	 * @param parentWorker  reference to the parent worker for monitoring and cancellation.
	 * @param frame         frame used for status messages (or null).
	 * @param statusMessage string describing the status.
	 * @param thresholdFrac threshold used for extracting the brain from the first input image,
	 *                      or null to use Otsu's method.
	 * @param writeTransforms true to write the half-way transforms.
	 * @param skipRegistration true to skip the registration steps.
	 * @param verbose       true for verbose output.
	 */
	public static BrainFUOutputs registerTimePoints(final ReadableImage[][] images,
													final boolean diffeomorphic,
													final MonitorWorker parentWorker,
													final ImageOrganiserFrame frame,
													final String statusMessage,
													final Float thresholdFrac,
													final boolean writeTransforms,
													final boolean skipRegistration,
													final boolean verbose)
		throws RegistrationException, CancelledException, InvalidArgumentException
	{
		// This stays null unless diffeomorphic registration runs.
		WritableImage diffeoDetJacImage = null; // for diffeomorphic registration of half-way T1-weighted images

		final int numContrasts = images.length;
		// Only the first contrast is checked for two time points. Every other contrast is indexed
		// at [i][0] and [i][1] on the assumption that it also has two.
		if (images[0].length != 2)
			throw new InvalidArgumentException("two time points expected, got " + images[0].length);

		// The common grid takes the largest dimensions and, below, the smallest voxel sizes of the
		// first contrast's two time points. Other contrasts are not consulted.
		int nCols = images[0][0].getNCols();
		int nRows = images[0][0].getNRows();
		int nSlices = images[0][0].getNSlices();

		// sort out the image dimensions:
		if (images[0][1].getNCols() > nCols)
			nCols = images[0][1].getNCols();
		if (images[0][1].getNRows() > nRows)
			nRows = images[0][1].getNRows();
		if (images[0][1].getNSlices() > nSlices)
			nSlices = images[0][1].getNSlices();
		try
		{

			// sort out the voxel dimensions:
			float xSize = images[0][0].getPixelXSize();
			float ySize = images[0][0].getPixelYSize();
			float zSize = images[0][0].getPixelZSize();

			// take the smallest voxel size available:
			if (images[0][1].getPixelXSize() < xSize)
				xSize = images[0][1].getPixelXSize();
			if (images[0][1].getPixelYSize() < ySize)
				ySize = images[0][1].getPixelYSize();
			if (images[0][1].getPixelZSize() < zSize)
				zSize = images[0][1].getPixelZSize();

			// sort out the new voxel size and dimensions:
			final float[] newPixSize = {zSize, ySize, xSize};
			final int[] newDims = {nSlices, nRows, nCols};

			// change all the images to the new voxel dimensions:
			for (int t = 0; t < 2; t++)
			{
				for (int i = 0; i < numContrasts; i++)
				{
					boolean doResample = false;
					// A voxel size that differs by more than 0.01% from the common size forces
					// resampling. For example, with xSize 1.0, a size of 1.0002 differs by 0.0002
					// and is resampled. A zero common size divides by zero.
					if (StrictMath.abs((images[i][t].getPixelXSize() - xSize) / xSize) > 0.0001)
						doResample = true;
					if (StrictMath.abs((images[i][t].getPixelYSize() - ySize) / ySize) > 0.0001)
						doResample = true;
					if (StrictMath.abs((images[i][t].getPixelZSize() - zSize) / zSize) > 0.0001)
						doResample = true;
					if (doResample)
					{
						if (frame != null)
							frame.showStatus("resampling time-point " + (t + 1) + ", contrast " + (i + 1) + " ...");
						if (verbose)
							System.out.print(statusMessage + ": resampling time-point " +
								(t + 1) + ", contrast " + (i + 1) + " ...");
						if (frame != null)
							parentWorker.checkCancelled("Resampling time-point " + (t + 1) + ", contrast " + (i + 1));
						try
						{
							ReadableImage im = images[i][t];
							images[i][t] = ImageUtils.reSample(images[i][t],
								newPixSize,
								InterpolationType.SINC,
								SubSampleType.LPF,
								parentWorker,
								false);
						}
						catch (InvalidImageException e)
						{
							throw new RegistrationException("could not resample:" + e.getMessage());
						}
						finally
						{
							if (verbose)
								System.out.println(" done.");
						}
					}
					// Padding is checked after resampling, because resampling can change the image
					// dimensions.
					boolean needToPad = false;
					if (images[i][t].getNCols() < nCols)
						needToPad = true;
					if (images[i][t].getNRows() < nRows)
						needToPad = true;
					if (images[i][t].getNSlices() < nSlices)
						needToPad = true;
					if (needToPad)
					{
						if (frame != null)
							frame.showStatus("padding time-point " + (t + 1) + ", contrast " + (i + 1) + " ...");
						if (verbose)
							System.out.print(statusMessage + ": padding time-point " +
								(t + 1) + ", contrast " + (i + 1) + " ...");
						try
						{
							images[i][t] = ImageUtils.pad(images[i][t],
								newDims,
								null,
								false);
						}
						catch (InvalidImageException e)
						{
							throw new RegistrationException("could not resample:" + e.getMessage());
						}
						finally
						{
							if (verbose)
								System.out.println(" done.");
						}
					}
				}
			}

			// put the registered time points at the center so we can intensity match them
			Histogram h;
			WritableImage[][] registeredImages = new WritableImage[numContrasts][2];
			AffineTransform3D[] totalTransforms;
			final double[] absThreshold = new double[2]; // as pixel value, NOT as fraction
			// brainMask stays null when Otsu's method is used. It is then passed as null to both
			// registrations and returned as null.
			WritableImage brainMask = null;
			if (thresholdFrac != null)
			{
				// we're using BrainFinder to generate the brain mask:
				brainMask = ImageUtils.getWritableImage(images[0][0]);
				BrainFinderWorker3 brainFinder = new BrainFinderWorker3(parentWorker, // the parent worker
					brainMask,                                  // input image
					5120,
					thresholdFrac);                                // for brain finder

				if (frame != null)
					frame.showStatus("extracting brain from first input image ...");
				if (verbose)
					System.out.print(statusMessage + ": extracting brain from first input image ...");
				brainFinder.execute();
				final ExitStatus exitStatus = brainFinder.get();
				if (exitStatus != ExitStatus.NORMAL)
				{
					// A user cancellation inside a worker is passed on as CancelledException so
					// that callers can tell it apart from a failure.
					if (exitStatus == ExitStatus.CANCELLED_BY_USER)
						throw new CancelledException("cancelled");
					else
						throw new RegistrationException("when extracting brain: " + brainFinder.errorMessage);
				}
				if (verbose)
					System.out.println(" done.");

				// we'll just set the absolute threshold to something low, so that we don't threshold
				//  half-way images that represent averages of the brain and non-brain:
				absThreshold[0] = 1E-10;
			}
			else
			{
				// otherwise use Otsu's method on 1st image:
				final PixelDataType pixelDataType = images[0][0].getPixelDataType();
				h = new Histogram(images[0][0].getPix(), pixelDataType);
				// The Otsu threshold is an absolute pixel value taken from the first contrast of
				// the first time point before registration.
				absThreshold[0] = h.otsuThreshold();

				if (verbose)
					System.out.println(statusMessage + ": foreground threshold=" + absThreshold[0]);
			}

			if (!skipRegistration)
			{
				if (frame != null)
					parentWorker.checkCancelled("Registering ...");

				// Only the first contrast is registered half-way, using rotations and translations
				// only. Its two half-way images and per-time-point transforms drive all the later
				// steps.
				RegisterWorker registerWorker = new RegisterWorker(images[0][0],   // moving contrast first time point
					images[0][1],   // stationary contrast first time point
					new AffineParameters("TR"),
					// translations and rotations only
					false,          // don't resample the transformed image
					true,           // match half-way
					brainMask,      // target reference image
					CostFunction.NORMALISED_CORRELATION,
					TOLERANCE,
					InterpolationType.SINC,    // for resampling transformed images
					true,           // apply transforms
					true,           // resample to target
					false,          // don't write transform at the end, doesn't matter
					null,           // no pre-transform needed
					1.0f,           // scale needed to write transform, doesn't matter
					false,          // don't midsagittal align
					null,           // no GUI frame up, doesn't matter whether it is
					parentWorker,   // for monitoring
					false);         // not verbose

				registerWorker.execute();

				// wait for the thread to finish:
				if (frame != null)
					frame.showStatus("registering ...");
				if (verbose)
					System.out.print(statusMessage + ": registering to half-way location ...");
				final ExitStatus exitStatus = registerWorker.get();
				if (exitStatus != ExitStatus.NORMAL)
				{
					if (exitStatus == ExitStatus.CANCELLED_BY_USER)
						throw new CancelledException("cancelled");
					else
						throw new RegistrationException(registerWorker.errorMessage);
				}
				registeredImages[0] = registerWorker.getHalfWayImages();
				totalTransforms = registerWorker.getHalfWayTransforms();
				if (verbose)
					System.out.println(" done.");
			}
			else
			{
				registeredImages[0] = new WritableImage[]{ImageUtils.getWritableImage(images[0][0]),
					ImageUtils.getWritableImage(images[0][1])};
				// Identity transforms keep totalTransforms indexed by time point even when no
				// registration is done.
				totalTransforms = new AffineTransform3D[]{new AffineTransform3D(), new AffineTransform3D()};
			}

			if (verbose)
				System.out.print(statusMessage + ": matching intensities ...");
			// the average of the two half-way images is the reference for intensity matching
			WritableImage halfWayMask = ImageUtils.getWritableImage(registeredImages[0][0]);
			PixelDataType pixelDataType = halfWayMask.getPixelDataType();
			Object m = halfWayMask.getPix(true);
			final float[] im1 = registeredImages[0][0].getPixelDataType().getPixelsAsFloat(registeredImages[0][0].getPix(true));
			final float[] im2 = registeredImages[0][1].getPixelDataType().getPixelsAsFloat(registeredImages[0][1].getPix(true));
			// The average needs both half-way images to have the same number of voxels.
			if (im1.length != im2.length)
				throw new InternalError("half-way registered images are not of the same size");
			for (int i = 0; i < im1.length; i++)
				pixelDataType.setValue(m, i, (im1[i] + im2[i]) / 2.0d);
			halfWayMask.putPix(m, true);
			final com.velsavia.fourier.IntensityCorrection[] intCor =
				ImageUtils.intensityMatch(halfWayMask,
					registeredImages[0],
					POLY_DEGREE,
					absThreshold[0],
					1.25d,
					false,
					null,
					false);
			if (verbose)
				System.out.println(" done.");

			double totalHistPeaks = 0;
			final double[] peakValue = new double[2];
			int t = 0;
			// i only counts the two passes. t is declared outside the loop because the next loop
			// reuses it as the time-point index.
			for (int i = 0; i < 2; i++, t++)
			{
				h = Histogram.newInstance(registeredImages[0][t]);
				// The 98% cumulative intensity is used as a robust peak for each half-way image.
				// For example, peaks of 800 and 1200 give a mean of 1000, so the scales are 1.25
				// and about 0.833.
				peakValue[t] = h.getCumulativeIntensity(0.98f, false);
				totalHistPeaks += peakValue[t];
			}
			final double meanHistPeak = totalHistPeaks / 2.0;
			// correct inter-intensity scale:
			for (t = 0; t < 2; t++)
			{
				// transform the other contrasts to the half-way location
				final float intScale = (float)(meanHistPeak / peakValue[t]); // intensity scale to get close(ish) to correct answer
				if (writeTransforms)
				{
					try
					{
						// Both time points' transforms are written with the first input image as
						// the reference and each time point's own suggested file name. A write
						// failure only produces a warning.
						AffineTransform3DParser.writeTransform(images[0][0],
							images[0][t].getSuggestedFileName(),
							totalTransforms[t],
							intScale,
							false);
					}
					catch (IOException e)
					{
						if (frame != null)
						{
							Beep.boop();
							frame.showStatus("write transform failed: " + e.getMessage());
						}
						else
							System.err.print(statusMessage + ": WARNING: write transform failed: " + e.getMessage());
					}
				}

				// Contrast 0 already has its half-way images in registeredImages[0], so only
				// contrasts 1 and up are handled here. With a single contrast this loop does
				// nothing.
				for (int i = 1; i < numContrasts; i++)
				{
					// transform all contrasts to the given target:
					if (!skipRegistration)
					{
						// Each further contrast of time point t is moved with the same half-way
						// transform found for the first contrast, passed as the pre-transform
						// together with intScale.
						RegisterWorker registerWorker = new RegisterWorker(registeredImages[0][t], // moving image
							images[i][t], // stationary image
							null,           // DOFs
							false,          // don't resample transformed image
							false,          // match half-way
							null,           // target reference image
							null,           // cost function
							0.01f,           // tolerance for convergence
							InterpolationType.SINC,    // for resampling transformed images
							false,          // apply transforms,
							false,          // resample to target
							false,          // don't write transform at the end, doesn't matter
							totalTransforms[t],     // pre-transform
							intScale,       // scale needed to write transform, doesn't matter
							false,          // don't midsagittal align
							null,           // no GUI frame up, doesn't matter whether it is
							parentWorker,   // for monitoring
							false);         // not verbose
						registerWorker.execute();
						if (frame != null)
							frame.showStatus("transforming time point " + (t + 1) + ", contrast " + (i + 1) + " ...");
						if (verbose)
							System.out.print(statusMessage + ": transforming time point " +
								(t + 1) + ", contrast " + (i + 1) + " ...");
						// wait for thread to finish:
						final ExitStatus exitStatus = registerWorker.get();
						if (exitStatus != ExitStatus.NORMAL)
						{
							if (exitStatus == ExitStatus.CANCELLED_BY_USER)
								throw new CancelledException("cancelled");
							else
								throw new RegistrationException("for input image " + (t + 1) + ", contrast " +
									(i + 1) + ": " +
									registerWorker.errorMessage);
						}
						registeredImages[i][t] = registerWorker.getRegisteredImage();
						if (verbose)
							System.out.println(" done.");
					}
					else
						registeredImages[i][t] = ImageUtils.getWritableImage(images[i][t]);
					// When intensityMatch gave no correction for a time point, its other contrasts
					// are left unscaled.
					if (intCor[t] != null)
					{
						final float[] b = intCor[t].getCorrectionFactors(0.0d);
						pixelDataType = registeredImages[i][t].getPixelDataType();
						float[] p = pixelDataType.getPixelsAsFloat(registeredImages[i][t].getPix(true));
						// This loop relies on every contrast being on the same voxel grid as the
						// first contrast after resampling and padding, so that both p and b hold
						// at least nCols * nRows * nSlices values. Any contrast that differs in
						// size breaks this indexing.
						for (int voxel = 0; voxel < nCols * nRows * nSlices; voxel++)
							p[voxel] *= b[voxel];
						// The corrected floats are coerced back to the image's own pixel type, so
						// integer images are rounded or clipped here.
						registeredImages[i][t].putPix(PixelDataType.FLOAT.coerce(p, pixelDataType, true), true);
					}
				}
			}

			if (diffeomorphic)
			{
				// register the two temporal half-way T1-weighted images diffeomorphically:
				if (verbose)
					System.out.print(statusMessage + ": diffeomorphically registering half-way T1-weighted images ...");
				// Only the first contrast is registered diffeomorphically. The time point 1
				// half-way image is warped onto the time point 2 half-way image.
				DiffeoRegisterWorker diffeoRegisterWorker = new DiffeoRegisterWorker(registeredImages[0][1],                                // target image
					new ReadableImage[]{registeredImages[0][0]},   // moving images
					false,                                         // don't resample target
					null,                                          // no starting transform
					false,                                         // don't initialize with affine
					brainMask,                                     // mask for normalised correlation
					null,                                          // no warp fields to start with
					false,                                         // don't normalise intensity
					NUM_BINS,                                      // no. cost function bins
					null,                                          // not interested in any particular SD for cost function
					POLY_DEGREE,
					SIGMA_X,                                       // smoothing filter size
					SIGMA_Y,                                       // smoothing filter size
					SIGMA_Z,                                       // smoothing filter size
                    MIN_SHIFT,                                     // minimum predicted shift of anatomical features
					MIN_STEP,                                      // minimum step size
					InterpolationType.LINEAR,                      // interpolation type
					false,
					null,
					false,
					false,
					frame,
					parentWorker,
					true,
					null,
					false,
					false,
					null,
					com.velsavia.apps.diffeoregister.CostFunction.NORMALISED_CORRELATION,
					MAX_ITERATIONS,
					false,
					false);
				diffeoRegisterWorker.execute();
				// wait for thread to finish:
				final ExitStatus exitStatus = diffeoRegisterWorker.get();
				if (exitStatus != ExitStatus.NORMAL)
				{
					if (exitStatus == ExitStatus.CANCELLED_BY_USER)
						throw new CancelledException("cancelled");
					else
						throw new RegistrationException("when diffeomorphically registering: " + diffeoRegisterWorker.errorMessage);
				}
				if (verbose)
					System.out.println(" done.");
				// The determinant image is returned only on this path. Otherwise diffeoDetJacImage
				// stays null.
				diffeoDetJacImage = diffeoRegisterWorker.getDeterminantImage();
			}

			return new BrainFUOutputs(registeredImages, brainMask, totalTransforms, diffeoDetJacImage);
		}
		catch (final ParameterNotSetException e)
		{
			// Parameter, argument, image, I/O and worker failures are all reported as
			// RegistrationException, keeping only the cause's message.
			throw new RegistrationException("could not register: " + e.getMessage());
		}
		catch (final InvalidArgumentException e)
		{
			throw new RegistrationException("could not register: " + e.getMessage());
		}
		catch (InvalidImageException | IOException | ExecutionException | AlreadyProcessedException e)
		{
			throw new RegistrationException("could not register: " + e.getMessage());
		}
		catch (final InterruptedException e)
		{
			// An interrupted wait on any worker is reported as a cancellation, not as a
			// registration failure.
			throw new CancelledException("interrupted");
		}

	} // registerTimePoints()

} // class TimePointRegistrar
