package com.velsavia.apps.diffusion;

import com.velsavia.apps.mask.ImageThresholder;
import com.velsavia.apps.register.AffineParameters;
import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.fourier.FitException;
import com.velsavia.fourier.Optimizer;
import com.velsavia.fourier.VectorFormat;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.Twiddler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

/**
 * Corrects warps along the phase-encoded direction in diffusion-weighted images, optionally also correcting for motion.
 */
class WarpCorrectionWorker extends MonitorWorker {
	static final String outputPrefix = "wc"; // output filename prefix

	static final boolean enabled = true;

	/**
	 * Maximum pixel sub-sampling factor.
	 */
	static final int MAX_SUBSAMPLING = 100;

	/**
	 * Minimum remaining sub-sampled pixels allowed.
	 */
	static final int MIN_SAMPLED_PIXELS = 1000;

	/**
	 * Minimum sub-sampling factor.
	 */
	static final int MIN_SUBSAMPLING = 1;

	/**
	 * Maximum pixel sub-sampling factor.
	 */
	static final int MAX_SUBSAMPLING_LIMIT = 100;

	/**
	 * Minimum sub-sampling factor.
	 */
	static final int MIN_SUBSAMPLING_FACTOR = 1;

	/**
	 * Default minimum threshold at which difference images are included.
	 */
	static final float MIN_THRESHOLD = 0.0f;

    private final static PhaseEncodedDirection DEFAULT_PHASE_DIRECTION = PhaseEncodedDirection.VERTICAL; // the default phase encode direction

	private final ReadableImage[] images;
	private final boolean contiguousWeightings;
	final int nCols;
	final int nRows;
	private final short nSlices;
	private final int nWeightings;
	final float pixelXSize;
	final float pixelYSize;
	final float pixelZSize;

	private final String gradientSpecFile; // a specification file for the gradient directions
	private final GradientSpec gradientSpec; // the gradient specification
	final float[][] gradientVectors; // our gradient vectors (from the images or the specification file)

	private final int nDiffusionWeighted; // number of diffusion-weighted images

	private final PhaseEncodedDirection phaseEncodedDirection;

	private final SliceCorrection sliceCorrectionOrder; // the slice correction order

	private final boolean motionCorrection; // whether to correct for motion
	private AffineTransform3D[] motionTransforms = null;

	private final int maxIterations;
	private final int subSamplingFactor;
	private final float threshold; // minimum threshold

	private final DiffusionFrame progressMonitor; // for showing progress and producing error messages

	final boolean verbose; // whether to write verbose output

	private float[] meanUnweightedIntensity;

	private BitSet voxelMask;

    private static final int MIN_PIXELS = 1000; // enough pixels, for sub-sampling

	/**
	 * The tolerance used for termination of the warp optimisation and of the motion registrations.
	 */
	private static final float MOTION_TOLERANCE = 5.0e-4f;

	/**
	 * Constructor.
	 *
	 * @param inputImages            the input images
	 * @param inputNWeightings       the number of weightings being input, or null if not specified
	 * @param contiguousWeightings   true if the weightings of the images are in order
	 * @param gradientSpecPath       the gradient-vector specification XML file, or null
	 * @param phaseEncDir            the phase-encoded direction
	 * @param sliceCorrectionType    the slice correction order
	 * @param doMotion               whether to estimate and correct for motion
	 * @param threshold              threshold on the mean unweighted intensity, below which pixels are excluded from the warp estimation
	 * @param maxIterations          maximum number of iterations
	 * @param subSamplingFactor      the factor by which to sub sample the image
	 * @param progressMonitor        the object to show progress, and who will show error messages
	 * @param verbose                if true, write steps of algorithm, fit parameters etc.
	 */
	@SneakyThrows
	WarpCorrectionWorker(final ReadableImage[] inputImages,
						 final Integer inputNWeightings,
                         final boolean contiguousWeightings,
						 final String gradientSpecPath,
                         final PhaseEncodedDirection phaseEncDir,
						 SliceCorrection sliceCorrectionType,
						 final boolean doMotion,
                         final float threshold,
                         final int maxIterations,
                         final int subSamplingFactor,
                         final DiffusionFrame progressMonitor,
                         final boolean verbose)
	{
		super(progressMonitor, "WarpCorrection");

		this.gradientSpecFile = gradientSpecPath;
		if (this.gradientSpecFile == null)
		{
			// Without a specification file, a single input image needs the weighting count to
			// split its slices into weightings. The message names the command-line option only
			// when there is no GUI.
			if (inputNWeightings == null && inputImages.length == 1)
			{
				// no gradient vector information
				if (progressMonitor == null)
					throw new InvalidArgumentException("the number of diffusion weightings must be specified using option -" + WarpCorrection.WEIGHTINGS_OPTION.getOpt() + ".");
				else
					throw new InvalidArgumentException("the number of diffusion weightings must be specified");
			}
			this.gradientSpec = new GradientSpec(inputImages, inputNWeightings, contiguousWeightings);
			this.gradientVectors = this.gradientSpec.getGradients();
			if (this.gradientVectors == null)
				throw new InvalidArgumentException("could not obtain the set of gradient vectors from the input image; please specify using a gradient-specification XML file");
		}
		else
		{
			try
			{
				try (FileInputStream gradientSpecStream = new FileInputStream(gradientSpecPath))
				{
					this.gradientSpec = new GradientSpec(gradientSpecStream);
					this.gradientVectors = this.gradientSpec.getGradients();
					if (this.gradientVectors == null)
						throw new InvalidArgumentException("gradient vectors are not defined in the gradient specification XML file");
				}
			}
			catch (FileNotFoundException e)
			{
				throw new InvalidArgumentException("gradient specification file (" + gradientSpecPath + ") not found");
			}
			catch (IOException e)
			{
				throw new InvalidArgumentException("couldn't read gradient vectors: " + e.getMessage());
			}
		}

		// The Integer is unboxed, so this compares the numbers. It applies to both gradient
		// sources.
		if (inputNWeightings != null && inputNWeightings != this.gradientVectors.length)
			throw new InvalidArgumentException("number of diffusion-weightings (" + inputNWeightings +
					") does not match match the number of gradient vectors in the gradient specification file (" + this.gradientVectors.length + ")");
		this.nWeightings = this.gradientVectors.length;

		this.phaseEncodedDirection = phaseEncDir;
		this.threshold = threshold;
		this.maxIterations = maxIterations;
		// Values below MIN_SUBSAMPLING_FACTOR are raised to it quietly, while values above
		// MAX_SUBSAMPLING_LIMIT are rejected.
		int actualSubSamplingFactor = subSamplingFactor;
		if (subSamplingFactor < MIN_SUBSAMPLING_FACTOR)
			actualSubSamplingFactor = MIN_SUBSAMPLING_FACTOR;
		if (subSamplingFactor > MAX_SUBSAMPLING_LIMIT)
			throw new InvalidArgumentException("bad sub-sampling factor: maximum allowed is " + MAX_SUBSAMPLING_LIMIT);
		this.subSamplingFactor = actualSubSamplingFactor;
		this.progressMonitor = progressMonitor;
		this.verbose = verbose;
		this.contiguousWeightings = contiguousWeightings;

		try
		{
			this.nCols = inputImages[0].getNCols();
			this.nRows = inputImages[0].getNRows();
			// This uses nWeightings, so it must come after nWeightings is set.
			this.nSlices = DiffusionFitterWorker.countSlices(inputImages, this.nWeightings, this.contiguousWeightings);
			// A pixel size that the image does not set defaults to 1.0.
			float s = 1.0f; // default value if not set in image
			try
			{
				s = inputImages[0].getPixelXSize();
			}
			catch (final ParameterNotSetException e) { }
			this.pixelXSize = s;
			s = 1.0f; // default value if not set in image
			try
			{
				s = inputImages[0].getPixelYSize();
			}
			catch (final ParameterNotSetException e) { }
			this.pixelYSize = s;
			s = 1.0f; // default value if not set in image
			try
			{
				s = inputImages[0].getPixelZSize();
			}
			catch (final ParameterNotSetException e) { }
			this.pixelZSize = s;
			// A single slice forces CONSTANT before the next test runs, so that test can only
			// downgrade QUADRATIC to LINEAR when there are exactly 2 slices.
			if (this.nSlices < 2 && sliceCorrectionType != SliceCorrection.CONSTANT)
			{
				sliceCorrectionType = SliceCorrection.CONSTANT;
				if (progressMonitor != null)
					progressMonitor.showStatus("WARNING: single slice; setting slice correction order to " + sliceCorrectionType.getDescription());
				else
					System.err.println(this.getProgName() + ": WARNING: single slice; setting slice correction order to " + sliceCorrectionType.getDescription());
			}
			if (this.nSlices < 3 && sliceCorrectionType == SliceCorrection.QUADRATIC)
			{
				sliceCorrectionType = SliceCorrection.LINEAR;
				if (progressMonitor != null)
					progressMonitor.showStatus("WARNING: only 2 slices; setting slice correction order to " + sliceCorrectionType.getDescription());
				else
					System.err.println(this.getProgName() + ": WARNING: only 2 slices; setting slice correction order to " + sliceCorrectionType.getDescription());
			}
			this.sliceCorrectionOrder = sliceCorrectionType;

			this.motionCorrection = doMotion;
			this.images = inputImages;
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}

		// count the diffusion-weighted images
		int nDiffusionWeighted = 0;
		for (float[] vector : this.gradientVectors)
		{
			if (isDiffusionWeighted(vector))
				nDiffusionWeighted++;
		}
		this.nDiffusionWeighted = nDiffusionWeighted;
		// Null vectors count as unweighted here, because isDiffusionWeighted returns false for
		// null.
		int nUnweighted = this.gradientVectors.length - this.nDiffusionWeighted;

		// Both checks are needed. The count of unweighted images is used later as a divisor when
		// averaging, so it must be non-zero.
		if (this.nDiffusionWeighted <= 0)
			throw new InvalidArgumentException("no diffusion-weighted images were found");

		if (nUnweighted <= 0)
			throw new InvalidArgumentException("no non-diffusion-weighted images were found");

		if (verbose)
		{
			System.out.println(this.getProgName() + ": phase-encoded direction is " + phaseEncDir + ".");
			System.out.println(this.getProgName() + ": warp correction " + this.sliceCorrectionOrder.getDescription() + ".");
			System.out.println(this.getProgName() + ": max. number of iterations=" + maxIterations + ".");
			System.out.println(this.getProgName() + ": pixel subsampling factor=" + actualSubSamplingFactor + ".");
			System.out.println(this.getProgName() + ": number of unweighted images is " + nUnweighted + ".");
		}
	}


	@Override
	public ExitStatus doInBackground()
	{
		// One step below normal priority, so threads at normal priority are favoured over this
		// work.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

		// construct the output images (no pixel data yet)
		WritableImage[] outputImages = new WritableImage[this.images.length];
		for (int i = 0; i < this.images.length; i++)
		{
			// Output names get the "wc" prefix, and so does the updated gradient specification
			// file.
			String fileName = ImageName.addPrefix(this.images[i].getSuggestedFileName(), WarpCorrectionWorker.outputPrefix);
			try
			{
				outputImages[i] = ImageUtils.getWritableImage(this.images[i]);
				outputImages[i].setSuggestedFileName(fileName);
				outputImages[i].appendAuditInfo("Vendor", "Example_Vendor");
				outputImages[i].appendAuditInfo("Class that created this image", this.getClass().getName());
				outputImages[i].appendAuditInfo("Build version", Build.getVersion());
				String inputFileName = "<unknown>";
				if (this.images[i].getSuggestedFileName() != null)
					inputFileName = this.images[i].getSuggestedFileName();
				outputImages[i].appendAuditInfo("Input image", inputFileName);
				outputImages[i].appendAuditInfo("Contiguous weightings", Boolean.toString(this.contiguousWeightings));
				for (int index = 0; index < this.gradientVectors.length; index++)
				{
					outputImages[i].appendAuditInfo("Gradient vector " + Integer.toString(index + 1),
							this.gradientVectors[index] == null ? "<unset>" : VectorFormat.format(this.gradientVectors[index]));
				}
				outputImages[i].appendAuditInfo("Phase-encoded direction", this.phaseEncodedDirection.toString());
				outputImages[i].appendAuditInfo("Slice correction order", this.sliceCorrectionOrder.toString());
				outputImages[i].appendAuditInfo("Motion correction", Boolean.toString(this.motionCorrection));
				outputImages[i].appendAuditInfo("Threshold", Float.toString(this.threshold));
				outputImages[i].appendAuditInfo("Max. iterations", Integer.toString(this.maxIterations));
				outputImages[i].appendAuditInfo("Sub-sampling factor", Integer.toString(this.subSamplingFactor));
				outputImages[i].setSuggestedFileName(fileName);
			}
			catch (InvalidImageException e)
			{
				this.errorMessage = e.getMessage();
				return ExitStatus.IMAGE_WRITE_ERROR;
			}
			catch (IOException e)
			{
				this.errorMessage = e.getMessage();
				return ExitStatus.IMAGE_WRITE_ERROR;
			}
		}

		int slsz = this.nCols * this.nRows;
        int xsz = slsz * this.nSlices; // volume size

        // read in all the data
		float[][] data = new float[this.nWeightings][xsz];
        Twiddler twiddler = null;
		if (verbose)
        {
            System.out.print(this.getProgName() + ": reading images ");
            twiddler = new Twiddler();
        }
        for (int s = 0; s < this.nSlices; s++)
		{
			if (this.progressMonitor != null)
				this.progressMonitor.showStatus("reading slice " + Integer.toString(s + 1));

			try
			{
                for (int i = 0; i < this.nWeightings; i++)
                {
                    float[] slice = (float[]) MultiContrastAnalysisFrame.getSlicePix(s, i,
                            this.images, contiguousWeightings,
                            this.nSlices, (ReadableImage)null, "diffusion weighting",
                            true);
                    // data[weighting] holds the whole volume, slice after slice, with slice s
                    // starting at s * slsz.
                    System.arraycopy(slice, 0, data[i], s * slsz, slsz);
                    if (twiddler != null)
                        twiddler.twiddle();
                }
			}
			catch (InvalidArgumentException | InvalidImageException e)
			{
				this.errorMessage = e.getMessage();
				return ExitStatus.INVALID_IMAGE_ERROR;
			}
		}

		// close all the images
		for (int i = 0; i < images.length; i++)
		{
			try
			{
				// The inputs are not read again after this point. Close failures are ignored
				// because all pixels are already in data.
				this.images[i].close();
			}
			catch (IOException | InvalidImageException e)
			{
			}
		}

		if (twiddler != null)
			twiddler.done();

		// compute the mean-unweighted image
		this.meanUnweightedIntensity = new float[xsz];
		Histogram dwHistogram = null; // we'll put all diffusion-weighted pixel data in here
        float unweightedMax; // maximum intensity bin in the unweighted images
        float weightedMax; // maximum intensity bin in the weighted images
		try
		{
			for (int i = 0; i < this.gradientVectors.length; i++)
			{
				// Null vectors add nothing to the mean or the histogram.
				if (this.gradientVectors[i] == null)
					continue; // skip this vector

				if (this.gradientVectors[i][0] == 0.0f &&
						this.gradientVectors[i][1] == 0.0f &&
						this.gradientVectors[i][2] == 0.0f)
				{
					// unweighted image - include this in the mean-unweighted image
					for (int j = 0; j < this.meanUnweightedIntensity.length; j++)
						this.meanUnweightedIntensity[j] += data[i][j];
				}
				else
				{
					// diffusion-weighted image
					if (dwHistogram == null)
						dwHistogram = new Histogram(data[i], PixelDataType.FLOAT);
					else
						dwHistogram.addValues(data[i], 0, xsz, PixelDataType.FLOAT, (ComplexMode)null);
				}
			}

			// finish off the mean-unweighted image
			int nUnweighted = this.gradientVectors.length - this.nDiffusionWeighted;
			for (int j = 0; j < this.meanUnweightedIntensity.length; j++)
				this.meanUnweightedIntensity[j] /= nUnweighted;
            Histogram unweightedHisto = new Histogram(this.meanUnweightedIntensity, PixelDataType.FLOAT);
            // This is the intensity at the 0.99 cumulative point of the mean unweighted image, not
            // its largest value.
            unweightedMax = (float)unweightedHisto.getCumulativeIntensity(0.99f, true);
            // dwHistogram is never null here. nDiffusionWeighted > 0 was checked in the
            // constructor, and isDiffusionWeighted counts only non-null vectors, each of which
            // adds to the histogram above.
            weightedMax = (float)dwHistogram.getHistoMax(PixelDataType.FLOAT);
		}
		catch (InvalidImageException e)
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
        if (verbose)
        {
            System.out.println(this.getProgName() + ": max. intensity bin for (average) unweighted image is " + unweightedMax);
            System.out.println(this.getProgName() + ": max. intensity bin for diffusion-weighted images is " + weightedMax);
        }

        // get a mask of all signal pixels
		this.voxelMask = new BitSet(xsz);
		// A threshold of zero or less turns masking off and includes every voxel. Otherwise a
		// voxel is kept when its mean unweighted intensity is at least the threshold.
		if (this.threshold > 0.0f)
		{
			for (int pix = 0; pix < xsz; pix++)
			{
				if (this.meanUnweightedIntensity[pix] >= this.threshold)
					this.voxelMask.set(pix);
			}
		}
		else
			this.voxelMask.set(); // set all pixels to be included

        // now do a random sub-sample, if requested
        Random random = new Random(1L); // repeatable random numbers for sub-sampling
        int nSignalPixels = this.voxelMask.cardinality();
        // This is only an error when a positive threshold built the mask. With a zero or negative
        // threshold every voxel is kept, so a small volume is accepted as it is.
        if (nSignalPixels < MIN_PIXELS && this.threshold > 0.0f)
        {
            this.errorMessage = "threshold too high: not enough pixels above threshold (" + nSignalPixels + "; min. allowed=" + MIN_PIXELS + ")";
            return ExitStatus.INVALID_ARGUMENT;
        }

        if (verbose && subSamplingFactor > 1)
            System.out.print(this.getProgName() + ": sub-sampling ...");

        // Voxels are dropped at random until the count falls to xsz / subSamplingFactor, but never
        // below MIN_PIXELS. For example, with 128x128x20 = 327680 voxels all in the mask and a
        // factor of 4, clearing stops at 81920. Each pass either clears a set bit and decrements
        // the count or tries again, so the loop always ends. When the mask already holds
        // MIN_PIXELS or fewer voxels, nothing is cleared.
        while (nSignalPixels > xsz / subSamplingFactor && nSignalPixels > MIN_PIXELS)
        {
            int pix = random.nextInt(xsz);
            if (this.voxelMask.get(pix))
            {
                this.voxelMask.clear(pix);
                nSignalPixels--;
            }
        }
        if (verbose && subSamplingFactor > 1)
            System.out.println(" done.");

        // estimate the corrections, and correct the slices and motion
		if (this.progressMonitor != null)
			this.progressMonitor.showStatus("estimating warps ...");
		boolean corrected = false; // set once the corrected images are ready to write
		ExitStatus writeStatus = ExitStatus.NORMAL;

        try
		{
			float[][] corrDWs = this.correctWarps(data, unweightedMax, weightedMax, this.maxIterations);

			// write out the corrected destination images
			float[] tmpPix = new float[slsz];
            if (verbose)
            {
                System.out.print(this.getProgName() + ": writing corrected images ");
                twiddler = new Twiddler();
            }

			for (int sl = 0; sl < this.nSlices; sl++)
			{
				if (this.progressMonitor != null)
				{
					// Cancellation is checked only when there is a progress monitor.
					this.checkCancelled("Writing slice " + Integer.toString(sl + 1));
				}
                for (int i = 0; i < this.nWeightings; i++)
                {
                    System.arraycopy(corrDWs[i], sl * slsz, tmpPix, 0, slsz);

                    MultiContrastAnalysisFrame.putSlicePix(tmpPix, sl, i,
                            outputImages, contiguousWeightings,
                            this.nSlices, "diffusion weighting");
                    if (twiddler != null)
                        twiddler.twiddle();
                }
			}

            if (twiddler != null)
                twiddler.done();

            // if requested, update + write the gradient specification file
            if (this.motionTransforms != null)
            {
                // we calculated motion vectors - need to update the gradient specification accordingly

                gradientSpec.applyTransforms(this.motionTransforms);

                if (this.gradientSpecFile != null)
                {
                    String fileName = ImageName.addPrefix(this.gradientSpecFile, outputPrefix);

                    // write out an updated version of the gradient specification file
                    try
                    {
                        try (FileOutputStream outputStream = new FileOutputStream(fileName))
                        {
                            gradientSpec.write(outputStream);
                            if (this.verbose)
                                System.out.println(this.getProgName() + ": wrote " +
                                        " motion-corrected gradient specification to " + fileName + ".");
                        }
                    }
                    catch (IOException e)
                    {
                        // This is caught below and reported as INTERNAL_ERROR.
                        throw new InvalidArgumentException("could not write motion-corrected gradient specification file " + this.gradientSpecFile);
                    }
                }
                else
                {
                    // update the gradient vectors in the output images
                    gradientSpec.applyTransforms(outputImages, contiguousWeightings);
                }
            }
			corrected = true;
		}
		catch (InvalidArgumentException e)
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		catch (InvalidImageException e)
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		catch (FitException e)
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.NUMERICAL_ERROR;
		}
		catch (CancelledException e)
		{
			// false: the task is marked cancelled without interrupting the thread.
			this.cancel(false);
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (OutOfMemoryError e)
		{
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			e.printStackTrace();
			return ExitStatus.OUT_OF_MEMORY;
		}
        catch (Throwable t)
        {
            ErrorReporter.report(t);
            this.errorMessage = t.toString();
            return ExitStatus.INTERNAL_ERROR;
        }
		finally
		{
			// This runs on every exit from the try block above, including error and cancel
			// returns. The outputs are written only when the correction completed, and write
			// or close failures are then reported; otherwise close failures are ignored.
			try
			{
				for (int i = 0; i < outputImages.length; i++)
				{
					if (corrected)
						outputImages[i].write(outputImages[i].getSuggestedFileName());
					outputImages[i].close();
				}
			}
			catch (InvalidImageException e)
			{
				if (corrected)
				{
					this.errorMessage = e.getMessage();
					writeStatus = ExitStatus.IMAGE_WRITE_ERROR;
				}
			}
			catch (IOException e)
			{
				if (corrected)
				{
					this.errorMessage = e.getMessage();
					writeStatus = ExitStatus.IMAGE_WRITE_ERROR;
				}
			}
		}

		return writeStatus;
	}


	@Override
	public void done()
	{
		if (this.progressMonitor != null)
		{
			this.progressMonitor.showStatus("warp correction done");
			this.progressMonitor.readyCursors();
		}
		super.done();

		// Error messages are shown only through the progress monitor. This happens after the done
		// status, so the error text is the last status left showing.
		if (this.errorMessage != null)
		{
			if (this.progressMonitor != null)
			{
				this.progressMonitor.showStatus(this.errorMessage);
				this.progressMonitor.showError(this.errorMessage);
			}
		}
	} // done()


	/**
	 * Estimate and correct the warps in the diffusion-weighted images.
	 *
	 * @param unwarped        the input images, with all weightings
	 * @param maxBinUnweighted the maximum bin value for the intensities in the unweighted image
	 * @param maxBinWeighted   the maximum bin value for the intensities in the weighted images
	 * @param maxIterations   the maximum number of iterations in the non-linear estimation
	 * @return the warp-corrected images, with all weightings
	 * @throws FitException     if a numerical processing error arises
	 * @throws CancelledException if cancelled by the user
	 */
	private float[][] correctWarps(float[][] unwarped,
								   float maxBinUnweighted,
								   float maxBinWeighted,
								   int maxIterations)
			throws FitException,
			CancelledException,
			InvalidArgumentException
	{
		// estimate the warping, and correct the input image
		float[][] warpCorrectedImages = this.estimateWarps(unwarped,
				maxBinUnweighted,
				maxBinWeighted,
				maxIterations);

		// Motion is estimated on the warp-corrected images, after estimateWarps has returned. So
		// motionTransforms is still null while the warps are fitted and resampled.
		if (this.motionCorrection)
		{
			// estimate the motion of the warp-corrected images
			this.motionTransforms = this.estimateMotion(warpCorrectedImages,
					this.nCols,
					this.nRows,
					this.pixelXSize,
					this.pixelYSize);

			// apply the motion transforms to the images
			for (int i = 0; i < this.gradientVectors.length; i++)
			{
				// motionTransforms holds one transform per weighting, in the same order as
				// gradientVectors.
				warpCorrectedImages[i] = this.applyMotion(warpCorrectedImages[i],
						this.nCols,
						this.nRows,
						this.nSlices,
						this.motionTransforms[i]);
			}
		}

		return warpCorrectedImages;
	} // correctWarps()


	/**
	 * Perform the fit of the warping to the input images
	 * and return the warp-corrected images.
	 *
	 * @param unwarped        the input images, with all weightings
	 * @param maxBinUnweighted the maximum bin value for the intensities in the unweighted image
	 * @param maxBinWeighted   the maximum bin value for the intensities in the weighted images
	 * @param maxIterations   the maximum number of iterations in the non-linear fit
	 * @return the warp-corrected images, with all weightings
	 * @throws FitException     if a numerical processing error arises
	 * @throws CancelledException if cancelled by the user
	 */
	private float[][] estimateWarps(float[][] unwarped,
									float maxBinUnweighted,
									float maxBinWeighted,
									int maxIterations)
			throws FitException,
			CancelledException,
			InvalidArgumentException
	{
		// we perform an optimisation for the warp-correction parameters
		int nParams = this.sliceCorrectionOrder.getParameterCount() * 9;
		float[] p = new float[nParams]; // the parameters to be estimated
		float[] v = new float[nParams]; // parameter scale factors
		Arrays.fill(v, 1.0e-3f); // default parameter scale
		// set the scale factors of the first three parameters in each set of 9 to 1.0
		for (int ps = 0; ps < this.sliceCorrectionOrder.getParameterCount(); ps++)
		{
			v[ps * 9] = 1.0f;
			v[ps * 9 + 1] = 1.0f;
			v[ps * 9 + 2] = 1.0f;
		}

		if (this.verbose)
			System.out.println(this.getProgName() + ": estimating warps ...");
		if (this.progressMonitor != null)
			this.indeterminateMonitor = new IndeterminateProgressMonitor(this.progressMonitor, "Estimating warps", "Warp correction");

        WarpCostFunction costFunction = new WarpCostFunction(this, unwarped,
                this.meanUnweightedIntensity, maxBinUnweighted, maxBinWeighted,
                this.nCols, this.nRows, this.nSlices, this.nDiffusionWeighted,
                this.voxelMask, this.phaseEncodedDirection, this.sliceCorrectionOrder,
                this.progressMonitor, this.motionTransforms);
        // The search starts from all-zero parameters, and the same tolerance ends both this fit
        // and the motion registrations.
        Optimizer testOptOptimizer = new Optimizer(costFunction,
                p, v, MOTION_TOLERANCE,
                maxIterations, this, false);
        p = testOptOptimizer.optimize();

		if (this.verbose)
			System.out.println(this.getProgName() + ": number of evaluations=" + costFunction.evaluations + ".");

		// resample each image according to the estimated warps
		WarpResampler resampler = new WarpResampler(this.nCols,
				this.nRows,
				this.nSlices,
				this.pixelXSize,
				this.pixelYSize,
				this.pixelZSize,
				this.phaseEncodedDirection,
				this.sliceCorrectionOrder,
				this.motionTransforms);
		int volSize = this.nCols * this.nRows * this.nSlices;
		float[][] dests = new float[this.gradientVectors.length][volSize];

		// create all the destination images
		for (int i = 0; i < this.gradientVectors.length; i++)
		{
			float[] vec = this.gradientVectors[i]; // convenience
			// Every weighting, unweighted images included, is resampled with the one fitted
			// parameter set. The gradient vector and index are passed as well.
			resampler.resample(unwarped[i], this.nCols, this.nRows, vec, i, p, dests[i]);
		}

		if (this.indeterminateMonitor != null)
			this.indeterminateMonitor.close();

		return dests;
	} // estimateWarps()


	/**
	 * Estimates the motion of each image relative to the average of the registered unweighted images.
	 *
	 * @param warpCorrImages warp-corrected images
	 * @param nCols          the number of columns in the images
	 * @param nRows          the number of rows in the images
	 * @param pixelXSize     the pixel x size (mm)
	 * @param pixelYSize     the pixel y size (mm)
	 * @return the motion transform for each weighting
	 */
	@SneakyThrows
	private AffineTransform3D[] estimateMotion(final float[][] warpCorrImages,
											   final int nCols,
											   final int nRows,
											   final float pixelXSize,
											   final float pixelYSize)
	{
		// create an average of the non-diffusion-weighted images
		// as the reference for the registration
		final ReadableImage avNDWImage = registerUnweighted(warpCorrImages,
				nCols,
				nRows,
				pixelXSize,
				pixelYSize);

		if (this.verbose)
			System.out.println(this.getProgName() + ": estimating motion.");

		if (this.progressMonitor != null)
			this.indeterminateMonitor = new IndeterminateProgressMonitor(this.progressMonitor, "Estimating motion", "Warp correction");

		try
		{
			RegisterWorker worker;
			final Float[] pixelDimensions = {pixelXSize, pixelYSize, this.pixelZSize};

			// histogram the reference image and estimate a threshold to remove the background
			double non_dw_threshold = new Histogram(avNDWImage.getPix(), PixelDataType.FLOAT).otsuThreshold() / 2.0;

			WritableImage mask = ImageThresholder.threshold(avNDWImage, non_dw_threshold);
			if (this.verbose)
			{
				System.out.println(this.getProgName() + ": non-DW threshold=" + non_dw_threshold + ".");
				if (this.nSlices == 1)
					System.out.printf("%6s%8s%8s%8s%n", "Image", "Tx", "Ty", "Rz");
				else
					System.out.printf("%6s%8s%8s%8s%8s%8s%8s%n", "Image", "Tx", "Ty", "Tz", "Rx", "Ry", "Rz");
			} // if this.verbose

			AffineTransform3D[] avMotionAffine = new AffineTransform3D[this.gradientVectors.length];
			for (int l = 0; l < this.gradientVectors.length; l++) // for each image
			{
				if (this.progressMonitor != null)
				{
					this.checkCancelled("Estimating motion " + (l + 1) + "/" + this.gradientVectors.length);
					this.progressMonitor.showStatus("registering weighting " + (l + 1));
				}

				// create the floating image
				NIFTIImage floatingImage = new NIFTIImage((short) nCols, (short) nRows, this.nSlices, (short) 1, ANZPixFormat.FLOAT);
				floatingImage.setPixelSpacing(pixelDimensions);
				floatingImage.putPix(warpCorrImages[l], true);
				CostFunction metric = CostFunction.MUTUAL_INFO;
				// Diffusion-weighted images are matched to the unweighted reference by mutual
				// information, since their contrast differs from it. Unweighted images use the RMS
				// difference.
				if (!isDiffusionWeighted(this.gradientVectors[l]))
					metric = CostFunction.RMS_DIFF;

				worker = new RegisterWorker(avNDWImage, floatingImage,
						new AffineParameters("TR"),
						false, // don't show warped image
						false, // don't show registered image
						mask, // fixed image mask
						metric, // cost function
						MOTION_TOLERANCE, // tolerance
						InterpolationType.LINEAR,
						true, // do a 3D registration
						false, // don't allow for time shift
						false, // don't register for netflow
						(AffineTransform3D) null, // don't apply and initial pre-alignment
						1.0f, // not needed if pre-alignment is null
						false, // don't read in the initial parameters from the bottom row of the pre-alignment affine,
						(ImageOrganiserFrame) null, // no image organiser frame
						this, // we are a monitor worker
						false); // we are not running standalone
				worker.execute();
				try
				{
					// will block until the registration is complete:
					this.checkCancelled();
					// get() blocks until the registration finishes. Interruption or a failure
					// inside the worker is reported as a cancellation.
					ExitStatus status = worker.get();
					switch (status)
					{
						// default appears first but still runs only when no other case matches. It
						// ends in break, so it never falls into the error cases below.
						default:
							avMotionAffine[l] = worker.getTransform();
							if (this.verbose)
							{
								Vector3d translation = new Vector3d();
								Matrix3d rotation = new Matrix3d();
								avMotionAffine[l].get(rotation, translation);
								Vector3d d = new Vector3d(0.0, 1.0, 0.0);
								rotation.transform(d); // see where the Y axis gets taken by the rotation
								// Verbose output only. Each angle comes from where a unit axis
								// lands under the rotation. For example, a 90 degree turn about Z
								// takes X to (0,1,0), giving atan2(1, 0) = 90 degrees for rz.
								double rx = Math.atan2(d.z, d.y) * 180.0 / Math.PI; // angle (in degrees) about X axis = angle between z value and Y axis
								d = new Vector3d(0.0, 0.0, 1.0);
								rotation.transform(d); // see where the Z axis gets taken by the rotation
								double ry = Math.atan2(d.x, d.z) * 180.0 / Math.PI; // angle (in degrees) about Y axis = angle between x value and Z axis
								d = new Vector3d(1.0, 0.0, 0.0);
								rotation.transform(d); // see where the X axis gets taken by the rotation
								double rz = Math.atan2(d.y, d.x) * 180.0 / Math.PI; // angle (in degrees) about Z axis = angle between y value and X axis
								if (this.nSlices == 1)
									System.out.printf("%6d %+7.4f %+7.4f %+7.4f%n",
											l + 1, translation.x, translation.y, rz);
								else
									System.out.printf("%6d %+7.4f %+7.4f %+7.4f %+7.4f %+7.4f %+7.4f%n",
											l + 1, translation.x, translation.y, translation.z, rx, ry, rz);

							}
							break;

						case CANCELLED_BY_USER:
							throw new CancelledException("cancelled");

						case INVALID_ARGUMENT:
						case INVALID_IMAGE_ERROR:
						case IO_ERROR:
						case INTERNAL_ERROR:
							throw new InvalidArgumentException(worker.errorMessage);

						case NUMERICAL_ERROR:
						case NON_SPECIFIC_ERROR:
							throw new FitException(worker.errorMessage);

						case OUT_OF_MEMORY:
							throw new OutOfMemoryError("out of memory");
					} // switch on exit status
				}
				catch (CancellationException | InterruptedException | ExecutionException e)
				{
					throw new CancelledException("cancelled");
				}
			} // for (l)

			if (this.verbose)
				System.out.println(this.getProgName() + ": motion estimation done.");

			return avMotionAffine;
		}
		catch (InvalidImageException | IOException e)
		{
			throw new InvalidArgumentException(e.getMessage());
		}
		finally
		{
			if (this.indeterminateMonitor != null)
				this.indeterminateMonitor.close();
		}
	} // estimateMotion()


	/**
	 * Calculates an image that is an average of the non-diffusion-weighted images, after registering them
	 * to their unregistered average.
	 *
	 * @param warpCorrImages the images
	 * @param nCols          number of columns in the images
	 * @param nRows          number of rows in the images
	 * @param pixelXSize     size of the pixels in the x-direction (mm)
	 * @param pixelYSize     size of the pixels in the y-direction (mm)
	 * @return an image that is an average of the non-diffusion-weighted images
	 * @throws CancelledException if the user selects cancel
	 */
	@SneakyThrows
	private ReadableImage registerUnweighted(final float[][] warpCorrImages,
											 final int nCols,
											 final int nRows,
											 final float pixelXSize,
											 final float pixelYSize)
	{
		if (this.verbose)
			System.out.println(this.getProgName() + ": registering unweighted images ...");

		if (this.progressMonitor != null)
			this.indeterminateMonitor = new IndeterminateProgressMonitor(this.progressMonitor, "Estimating motion", "Warp correction");

		try
		{
			// first calculate an NDW image by averaging
			final int nNDWImages = this.gradientVectors.length - this.nDiffusionWeighted;
			WritableImage avNDWImage = new NIFTIImage((short) nCols, (short) nRows, this.nSlices, (short) 1, ANZPixFormat.FLOAT);
			final Float[] pixelDimensions = {pixelXSize, pixelYSize, this.pixelZSize};

			// the fixed image for registrations
			int srcSize = nCols * nRows * this.nSlices;
			avNDWImage.setPixelSpacing(pixelDimensions);
			float[] avPix = new float[srcSize];

			// sum up all the non-diffusion-weighted image
			int imageIndex = 0;
			for (float[] gradientVector : this.gradientVectors)
			{
				if (!isDiffusionWeighted(gradientVector))
				{
					for (int j = 0; j < srcSize; j++)
						avPix[j] += warpCorrImages[imageIndex][j];
				}
				imageIndex++;
			}
			// normalise the pixels
			for (int j = 0; j < srcSize; j++)
				avPix[j] /= nNDWImages;
			avNDWImage.putPix(avPix, true);
			double non_dw_threshold = new Histogram(avPix, PixelDataType.FLOAT).otsuThreshold() / 2.0;
			WritableImage mask = ImageThresholder.threshold(avNDWImage, non_dw_threshold);
			if (this.verbose)
				System.out.println(this.getProgName() + ": non-DW threshold=" + non_dw_threshold + ".");

			if (this.verbose)
			{
				if (this.nSlices == 1)
					System.out.printf("%6s%8s%8s%8s%n", "Image", "Tx", "Ty", "Rz");
				else
					System.out.printf("%6s%8s%8s%8s%8s%8s%8s%n", "Image", "Tx", "Ty", "Tz", "Rx", "Ry", "Rz");
			} // if this.verbose

			// We now register each non-diffusion-weighted image with the reference image.
			// Create the average image, which will be pixel-by-pixel average
			// of the non-diffusion-weighted images, after alignment
			for (int i = 0; i < srcSize; i++)
				avPix[i] = 0.0f;

			// There is one slot per unweighted image, filled in weighting order. In the verbose
			// output, workerIndex + 1 counts unweighted images only, not weightings.
			RegisterWorker[] workers = new RegisterWorker[nNDWImages];
			int workerIndex = 0;
			for (int i = 0; i < this.gradientVectors.length; i++)
			{
				if (!isDiffusionWeighted(this.gradientVectors[i]))
				{
					WritableImage floatingImage = new NIFTIImage((short) nCols, (short) nRows, this.nSlices, (short) 1, ANZPixFormat.FLOAT);
					floatingImage.setPixelSpacing(pixelDimensions);

					float[] tmpPix = warpCorrImages[i];
					floatingImage.putPix(tmpPix, true);

					workers[workerIndex] = new RegisterWorker(avNDWImage, floatingImage,
							new AffineParameters("TR"),
							false, // don't show warped image
							false, // don't show registered image
							mask, // fixed image mask
							CostFunction.RMS_DIFF, // cost function
							MOTION_TOLERANCE, // tolerance
							InterpolationType.LINEAR,
							true, // do a 3D registration
							false, // don't allow for time shift
							false, // don't register for netflow
							(AffineTransform3D) null, // don't apply and initial pre-alignment
							1.0f, // not needed if pre-alignment is null
							false, // don't read in the initial parameters from the bottom row of the pre-alignment affine,
							(ImageOrganiserFrame) null, // no image organiser frame
							this, // we are a monitor worker
							false); // we are not running standalone
					// Every worker is started before any is waited on, so the unweighted
					// registrations can run at the same time. Their results are collected in order
					// below.
					workers[workerIndex].execute();
					workerIndex++;
				}
			} // for all vectors

			for (workerIndex = 0; workerIndex < workers.length; workerIndex++)
			{
				try
				{
					if (this.progressMonitor != null)
					{
						this.progressMonitor.showStatus("registering unweighted image " + (workerIndex + 1));
					}
					this.checkCancelled();
					ExitStatus status = workers[workerIndex].get();

					switch (status)
					{
						// Only NORMAL is named here. A status not listed drops through the switch
						// without an exception, and the registered image is then read.
						case NORMAL:
							break;

						case CANCELLED_BY_USER:
							throw new CancelledException("cancelled");

						case INVALID_ARGUMENT:
						case INVALID_IMAGE_ERROR:
						case IO_ERROR:
						case INTERNAL_ERROR:
							throw new InvalidArgumentException(workers[workerIndex].errorMessage);

						case NUMERICAL_ERROR:
						case NON_SPECIFIC_ERROR:
							throw new FitException(workers[workerIndex].errorMessage);

						case OUT_OF_MEMORY:
							throw new OutOfMemoryError("out of memory");
					} // switch on exit status
				}
				catch (CancellationException | InterruptedException | ExecutionException e)
				{
					throw new CancelledException("cancelled");
				}
				float[] corr = (float[]) workers[workerIndex].getRegisteredImage().getPix(true);
				for (int i = 0; i < srcSize; i++)
					avPix[i] += corr[i];
				if (this.verbose)
				{
					Vector3d translation = new Vector3d();
					Matrix3d rotation = new Matrix3d();
					workers[workerIndex].getTransform().get(rotation, translation);
					Vector3d d = new Vector3d(0.0, 1.0, 0.0);
					rotation.transform(d); // see where the Y axis gets taken by the rotation
					double rx = Math.atan2(d.z, d.y) * 180.0 / Math.PI; // angle (in degrees) about X axis = angle between z value and Y axis
					d = new Vector3d(0.0, 0.0, 1.0);
					rotation.transform(d); // see where the Z axis gets taken by the rotation
					double ry = Math.atan2(d.x, d.z) * 180.0 / Math.PI; // angle (in degrees) about Y axis = angle between x value and Z axis
					d = new Vector3d(1.0, 0.0, 0.0);
					rotation.transform(d); // see where the X axis gets taken by the rotation
					double rz = Math.atan2(d.y, d.x) * 180.0 / Math.PI; // angle (in degrees) about Z axis = angle between y value and X axis
					if (this.nSlices == 1)
						System.out.printf("%6d %+7.4f %+7.4f %+7.4f%n",
								workerIndex + 1, translation.x, translation.y, rz);
					else
						System.out.printf("%6d %+7.4f %+7.4f %+7.4f %+7.4f %+7.4f %+7.4f%n",
								workerIndex + 1, translation.x, translation.y, translation.z, rx, ry, rz);

				}
			}

			for (int j = 0; j < srcSize; j++)
				avPix[j] /= nNDWImages;
			// This must stay after the loop above. avNDWImage is the fixed image for every worker,
			// and all of them have returned from get() by now. It replaces the unregistered
			// average with the average of the registered unweighted images.
			avNDWImage.putPix(avPix, true);


			if (this.verbose)
				System.out.println(this.getProgName() + ": registration of unweighted images done.");

			return avNDWImage;
		}
		catch (IOException | InvalidImageException e)
		{
			throw new InvalidArgumentException(e.getMessage());
		}
		finally
		{
			if (this.indeterminateMonitor != null)
				this.indeterminateMonitor.close();
		}
	} // registerUnweighted()


	/**
	 * Returns true if the vector is for a diffusion-weighted image.
	 *
	 * @param vector the gradient vector
	 * @return true if the vector is for a diffusion-weighted image.
	 */
	static boolean isDiffusionWeighted(float[] vector)
	{
		// A non-null vector must have at least three components. Any non-zero component makes it
		// diffusion-weighted.
		return (vector != null && (vector[0] != 0.0f || vector[1] != 0.0f || vector[2] != 0.0f));
	} // isDiffusionWeighted()


	/**
	 * Applies a motion correction transform to an image.
	 *
	 * @param srcImage an array of slices, each with nCol x nRow pixels, and nSlices in number
	 * @return the motion-corrected image as an array of slices, each with nCol x nRow pixels, and nSlices in number
	 */
	float[] applyMotion(final float[] srcImage,
						final int nCols,
						final int nRows,
						final int nSlices,
						final AffineTransform3D transform)
			throws InvalidArgumentException
	{
		try
		{
			/*
			The motion transform tells us how to go from the original image coordinates to the motion-corrected ones.
			In other words, in motion-corrected space the pixel at position (cx, cy, cz)
			is the same as the pixel in original space at position (ox, oy, oz) where
			(ox, oy, oz) = M^(-1).(cx, cy, cz), where M is the affine motion transform.
			*/
			AffineTransform3D inverseTransform = new AffineTransform3D(transform);
			inverseTransform.invert();

			// create the interpolator for the source data
			float[] srcXYZcoords = inverseTransform.transform(nCols, nRows, nSlices, // dimensions
					pixelXSize, pixelYSize, pixelZSize, // pixel sizes
					null);
			VolumeInterpolator interpolator = VolumeInterpolator.getInstance(srcImage, // pixels
					PixelDataType.FLOAT, // pixel data type
					nCols, nRows, nSlices, // dimensions
					pixelXSize, pixelYSize, pixelZSize, // pixel sizes
					BoundaryCondition.FIXED, // boundary condition
					0.0f, // the boundary value
					InterpolationType.LINEAR); // the interpolation type
			return interpolator.interpolate(srcXYZcoords, null);
		}
		catch (InstantiationException e)
		{
			throw new InvalidArgumentException(e.getMessage());
		}
		catch (Throwable t)
		{
			throw new InvalidArgumentException(t.getMessage());
		}
	} // applyMotion()

	/**
	 * Test driver: a block of ones over slices 5-14 and rows and columns 32-95 is warped with a
	 * single nine-parameter CONSTANT set, then written to "temp".
	 */
	public static void main(String[] args)
	{
		int nx = 128;
		int ny = 128;
		int nz = 20;
		float[] src = new float[nx * ny * nz];
		float[] dst = new float[nx * ny * nz];

		// just draw a block
		for (int i = 5; i < 15; i++)
		{
			int ipos = i * ny * nx;
			for (int y = 32; y < 96; y++)
			{
				int jpos = ipos + y * nx;
				for (int x = 32; x < 96; x++)
					src[jpos + x] = 1.0f;
			}
		}
		float[] vec = {0.0f, 1.0f, 0.0f};
		// CONSTANT uses one nine-parameter set. Only two entries are non-zero here.
		float[] p = { 0f, 0f, 0f, 0f, 0f, 0f, 0.00f, -0.55f, 0.0f };
		WarpResampler resampler = null;

		resampler = new WarpResampler(nx, ny, nz,
							   1.0f, 1.0f, 1.0f,
			                    PhaseEncodedDirection.HORIZONTAL,
								SliceCorrection.CONSTANT,
								null);

		try
		{
			resampler.resample(src, nx, ny, vec, 0, p, dst);
			try (UNCImage d = new UNCImage(UNCPixFormat.REAL, 3, new int[]{nz, nx, ny}))
			{
				d.putPix(dst, true);
				// Any existing "temp" is deleted before writing.
				new File("temp").delete();
				d.write("temp");
			}
			catch (InvalidImageException e)
			{
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}

		} catch (InvalidArgumentException e)
		{
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (CancelledException e)
		{
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
	} // main()

} // class WarpCorrectionWorker
