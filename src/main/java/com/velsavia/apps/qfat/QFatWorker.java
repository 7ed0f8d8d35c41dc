package com.velsavia.apps.qfat;

import com.velsavia.display.ImageViewer;
import com.velsavia.fourier.FitException;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageSaveException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PhaseImage;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InfoItem;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.io.IOException;
import java.util.TreeSet;

import javax.swing.ProgressMonitor;

/**
 * Performs the fat/water separation asynchronously.
 */
public final class QFatWorker extends MonitorWorker
{
	static final String RESOURCE_PATH = "/com/velsavia/apps/qfat"; // resource path for this package

	/**
	 * The input images.
	 */
	ReadableImage[] images;
	
	/** The main programme window (if any). */
	final QFatFrame window;
	
	/** The viewer to view results (if any). */
	final ImageViewer viewer;

	/**
	 * The ImageViewer in which this processed image is displayed (if any).
	 */
	ImageViewer imageViewer;

	/** The output images. */
	final WritableImage[] outputImages;

	// information about the acquired image data
	private int columns,    // number of columns in the input image
	    rows,       // number of rows in the input image
		slices,     // number of slices per acquisition in the input image
		totalSlices;
	private final int pixelsPerSlice; // number of rows*columns
	private final int sliceCount;     // number of slice locations
	private final int echoCount;      // number of echoes

	/**
	 * If <code>true</code>, then the images are actually magnitude and phase images.
	 */
	boolean magnitudePhase = false;

	// the dimensions of the pixels
	float pixelXSize = 1.0f,
	    pixelYSize = 1.0f,
	    pixelZSize = 1.0f;

	// images must be fitted slice-by-slice
	private final boolean sliceBySlice;

	/**
	 * Hybrid fitting, fit complex images but using uncorrected-for-T2* model.
	 */
	private final boolean hybridFitting;

	private final boolean zeroBackground; // if true, then areas identified as background not included in map; otherwise input data included

	/**
	 * A slice entry, relating a ReadableImage to a slice index.
	 */
	final SliceEntry[] sliceEntries;

	/**
	 * The fat/water solver.
	 */
	final FatWaterSolver solver;

	/** Verbose flag. */
	final boolean verbose;

	/**
	 * Constructor with no ImageViewer.
	 *
	 * @param images             the input images.
	 * @param larmorFrequency    the Larmor frequency in Hz. If null, then
	 *                           will be found from the image metadata.
	 * @param echoTimes          the echo times, in milliseconds. If null,
	 *                           will be extracted from the image metadata.
	 * @param fatSpectrum        the FatSpectrum to use.
	 * @param b0SearchRange      the range to search for B0 around the prior value, in ppm.
	 * @param b0Smoothness       the smoothness requirements for B0.
	 * @param maxGraphNodes      the maximum number of graph nodes that must be retained in memory (expressed in millions).
	 * @param minT2              the minimum T2 that might be anticipated, in milliseconds. Set to null to
	 *                           prevent smoothness constraints being imposed on T2*.
	 * @param maxT2              the maximum T2 that might be anticipated, in milliseconds. Set to null to
	 *                           prevent smoothness constraints being imposed on T2*.
	 * @param hybridFitting      Hybrid fitting, fit complex images but using uncorrected-for-T2* model.
	 * @param reverseAssignments if true, then the fat/water
	 *                           assignments are reversed.
	 * @param sliceBySlice       if true then fit each slice as a separate problem.
	 * @param zeroBackground     if true, then areas identified as background not included in map; otherwise input data included
	 * @param verbose            if true, print debugging information to the console.
	 *
	 * @throws ImageSaveException       if there is a problem saving the output images.
	 * @throws FitException             if a problem occurs during the fitting process.
	 * @throws InvalidImageException    if the input images are not valid; too few are provided, or their echo times cannot be found but were not provided as args.
	 * @throws InvalidArgumentException if the input parameters are not valid.
	 */
	public QFatWorker(final ReadableImage[] images,
					  final Double larmorFrequency,
					  final float[] echoTimes,
					  final FatSpectrum fatSpectrum,
					  final Double b0SearchRange,
					  final B0Smoothness b0Smoothness,
					  final int maxGraphNodes,
					  final Float minT2,
					  final Float maxT2,
					  final boolean hybridFitting,
					  final boolean reverseAssignments,
					  final boolean sliceBySlice,
					  final boolean zeroBackground,
					  final boolean verbose)

		throws ImageSaveException,
		InvalidImageException,
		FitException,
		InvalidArgumentException
	{
		// With no window, no progress monitor is created, and done() shows no status or errors.
		this(images,
			(QFatFrame)null,
			(ImageViewer)null,
			larmorFrequency,
			echoTimes,
			fatSpectrum,
			b0SearchRange,
			b0Smoothness,
			maxGraphNodes,
			minT2,
			maxT2,
			hybridFitting,
			reverseAssignments,
			sliceBySlice,
			zeroBackground,
			verbose);
	} // constructor without GUI

	/**
	 * Constructor for use with GUI.
	 *
	 * @param images             the input images.
	 * @param window             the main programme window.
	 * @param imageViewer        used to view the output image. If <code>imageViewer == null</code>,
	 *                           then no image will be displayed on completion of the work.
	 * @param larmorFrequency    the Larmor frequency in Hz. If null, then
	 *                           will be found from the image metadata.
	 * @param echoTimes          the echo times, in milliseconds. If null,
	 *                           will be extracted from the image metadata.
	 * @param fatSpectrum        the FatSpectrum to use.
	 * @param b0SearchRange      the range to search for B0 around the prior value, in ppm.
	 * @param b0Smoothness       the smoothness requirements for B0.
	 * @param maxGraphNodes      the maximum number of graph nodes that must be retained in memory (expressed in millions).
	 * @param minT2              the minimum T2 that might be anticipated, in milliseconds. Set to null to
	 *                           prevent smoothness constraints being imposed on T2*.
	 * @param maxT2              the maximum T2 that might be anticipated, in milliseconds. Set to null to
	 *                           prevent smoothness constraints being imposed on T2*.
	 * @param hybridFitting      Hybrid fitting, fit complex images but using uncorrected-for-T2* model.
	 * @param reverseAssignments if true, then the fat/water
	 *                           assignments are reversed.
	 * @param sliceBySlice       if true then fit each slice as a separate problem.
	 * @param zeroBackground     if true, then areas identified as background not included in map; otherwise input data included
	 * @param verbose            if true, print debugging information to the console.
	 *
	 * @throws ImageSaveException       if there is a problem saving the output images.
	 * @throws FitException             if a problem occurs during the fitting process.
	 * @throws InvalidImageException    if the input images are not valid; too few are provided, or their echo times cannot be found but were not provided as args.
	 * @throws InvalidArgumentException if the input parameters are not valid.
	 */
	public QFatWorker(final ReadableImage[] images,
					  final QFatFrame window,
					  final ImageViewer imageViewer,
					  final Double larmorFrequency,
					  final float[] echoTimes,
					  final FatSpectrum fatSpectrum,
					  final Double b0SearchRange,
					  final B0Smoothness b0Smoothness,
					  final int maxGraphNodes,
					  final Float minT2,
					  final Float maxT2,
					  final boolean hybridFitting,
					  final boolean reverseAssignments,
					  final boolean sliceBySlice,
					  final boolean zeroBackground,
					  final boolean verbose)

		throws ImageSaveException,
		InvalidImageException,
		FitException,
		InvalidArgumentException
	{
		super(window, "QFat");   // progress monitor will be created after work starts running
		this.window = window;
		this.viewer = imageViewer;
		this.hybridFitting = hybridFitting;
		this.sliceBySlice = sliceBySlice;
		this.zeroBackground = zeroBackground;
		this.verbose = verbose;

		// validate the input images, and set the instance variables
		this.validateImages(images);

		this.images = images;

		// This must come after validateImages, which sets columns and rows; before that call both
		// are still 0.
		this.pixelsPerSlice = this.columns * this.rows;

		// determine the larmor frequency and the echo times if not provided
		Double B0 = larmorFrequency;
		float[] TEs = echoTimes;
		if (B0 == null)
		{
			// Only the first image's metadata is consulted for the frequency.
			B0 = this.larmorFrequencyFrom(images[0]);
		}
		if (TEs == null)
		{
			// Echo times read from metadata come back sorted with duplicates removed, so echoCount
			// counts distinct values. Supplied echo times are used as given.
			TEs = this.echoTimesFrom(images);
		}

		this.echoCount = TEs.length;
		// An empty list gets its own message before the general two-echo minimum.
		if (this.echoCount == 0)
		{
			throw new InvalidImageException("could not find echo times from the image(s)");
		}
		if (this.echoCount < 2)
		{
			throw new InvalidImageException("at least 2 unique echo times are needed; only " + this.echoCount + " found");
		}

		// set up the list of slice index and associated ReadableImage echoes
		// and echo indexes
		this.sliceEntries = this.findSliceEntries(images, TEs);

		// find how many slices are present in the input image(s)
		if (images.length == 1 && images[0].getPixelDataType().isComplex())
		{
			// Integer division: 60 entries and 3 echoes give 20 slice locations, and any remainder
			// is dropped.
			this.sliceCount = this.sliceEntries.length / this.echoCount;
		}
		else if (images[0].getPixelDataType().isComplex())
		{
			// there are multiple images, all of which are Complex
			this.sliceCount = images[0].getTotalNSlices();
		}
		else  // the input images are real, imaginary, magnitude or phase
		{
			// Entries whose mode could not be found are counted in none of these.
			int cReal = 0, cImaginary = 0, cMagnitude = 0, cPhase = 0;
			for (SliceEntry sliceEntry : this.sliceEntries)
			{
				if (sliceEntry.mode == ComplexMode.REAL)
				{
					cReal++;
				}
				else if (sliceEntry.mode == ComplexMode.IMAGINARY)
				{
					cImaginary++;
				}
				else if (sliceEntry.mode == ComplexMode.MAGNITUDE)
				{
					cMagnitude++;
				}
				else if (sliceEntry.mode == ComplexMode.PHASE)
				{
					cPhase++;
				}
			}

			if (cReal == 0 && cImaginary == 0 && cMagnitude == 0 && cPhase == 0)
			{
				throw new InvalidImageException("input image must contain both real and imaginary, or both magnitude and phase data");
			}

			// Real and imaginary counts must match and be non-zero. If both pairs qualify,
			// real/imaginary is chosen over magnitude/phase.
			if (cReal == cImaginary && cReal > 0)
			{
				// For example, 60 real entries and 3 echoes give 20 slice locations.
				this.sliceCount = cReal / this.echoCount;
				this.magnitudePhase = false;
			}
			else if (cMagnitude == cPhase && cMagnitude > 0)
			{
				this.sliceCount = cMagnitude / this.echoCount;
				this.magnitudePhase = true;
			}
			else
			{
				throw new InvalidImageException("could not determine number of slice locations; mismatched number of real/imaginary or magnitude/phase images.");
			}

		}

		// check for infeasibly short echo times
		double maxOmega = 0.0;
		for (float te : TEs)
		{
			// Only the largest echo time decides the check below. With B0 = 64e6 Hz, 64e6 * 3.5 /
			// 1e6 = 224. An echo time of 2 then gives 2π*224*2 ≈ 2815, while 0.0005 gives about
			// 0.70 and is rejected.
			final double omega = 2.0 * Math.PI * (B0 * 3.5 / 1e6) * te;
			if (omega > maxOmega)
				maxOmega = omega;
		}
		if (maxOmega < 1.0)
			throw new InvalidArgumentException("infeasibly short echo times; are they specified in milliseconds?");

		Double range = b0SearchRange;
		// This default of 6.0 ppm is also what gets written into the output images' audit
		// information.
		if (range == null)  // not provided, so set default
		{
			range = 6.0;
		}

		// instantiate the solver
		this.solver = new FatWaterSolver(B0,
			this.columns, this.rows,
			sliceBySlice ? 1 : this.sliceCount,	// slice count for the array allocations within the solver
			sliceCount,
			TEs,
			fatSpectrum,
			range,
			b0Smoothness,
			maxGraphNodes * 1000000,
			minT2,
			maxT2,
			hybridFitting,
			reverseAssignments,
			zeroBackground,
			this,
			verbose);

		// set up the output images
		this.outputImages =
			this.createOutputImages(images, B0, TEs, fatSpectrum, range, b0Smoothness, maxGraphNodes, minT2, maxT2, hybridFitting, reverseAssignments, sliceBySlice, zeroBackground);

	} // constructor for use with GUI

	// inherited from SwingWorker
	public ExitStatus doInBackground()
	{
		ExitStatus status;

		// put this thread at a lower priority, to let GUI stay active
		Thread.currentThread().setPriority(4);

		int progressCount = 0;

		if (this.window != null)  // we are running under the GUI
		{
			int noTicks;
			if (this.sliceBySlice)
			{
				// This matches the 5 added to progressCount for each slice plus the two threshold
				// checks, e.g. 10 slices give 52 ticks.
				noTicks = this.sliceCount * 5 + 2;
			}
			else
			{
				noTicks = 6;
			}

			this.monitor = new ProgressMonitor(this.window, "Fat/water separation", "Reading images ...", 0, noTicks);
			this.window.showStatus("reading images ...");
		}

		try
		{
			// read the image data
			final DoubleComplex[][] complexs =
				this.readImageData(this.images,
					this.columns,
					this.rows,
					this.sliceCount,
					this.echoCount,
					this.sliceEntries,
					this.magnitudePhase,
					this.verbose);

			// note that we do not need the input images any more, so free up the resource
			for (ReadableImage image : this.images)
			{
				try
				{
					// The input images are not used after reading. A failure to close one is
					// ignored so that it cannot stop the fit.
					image.close();   // free up resources used by this image
				}
				catch (IOException ioe)	// make best effort
				{
				}
			}

			// work out the threshold used for classifying pixels as background
			if (this.window != null)  // we need to update the progress monitor
			{
				// progressCount is advanced only under the GUI, so the starting count handed to
				// the solver depends on whether a window exists.
				this.checkCancelled("Thresholding ...", progressCount++);
			}
			double threshold = 0.0;
			if (this.zeroBackground)
			{
				// work out maximum signal strength, to estimate threshold
				final int voxels = this.pixelsPerSlice * this.sliceCount;
				double[] data = new double[voxels];
				for (int thisVoxel = 0; thisVoxel < voxels; thisVoxel++)
				{
					for (int thisEcho = 0; thisEcho < this.echoCount; thisEcho++)
					{
						// Each voxel keeps its largest modulus over all echoes. Voxels whose
						// moduli are all zero stay at 0.
						if (complexs[thisEcho][thisVoxel].getMod() > data[thisVoxel])
						{
							data[thisVoxel] = complexs[thisEcho][thisVoxel].getMod();
						}
					}
				}
				final Histogram histogram = new Histogram(data, PixelDataType.DOUBLE);
				// The threshold is one twentieth of the histogram value at the 0.98 cumulative
				// point of the per-voxel maxima, e.g. 2000 gives 100. Without zeroBackground it
				// stays 0.0.
				threshold = histogram.getCumulativeIntensity(0.98f, true) / 20.0;
				if (this.verbose)
				{
					System.out.println("QFat: threshold="
						+ LocaleIndependentFormats.TWO_DP_FORMAT.format(threshold));
				}

				if (this.window != null)  // we need to update the progress monitor
				{
					this.checkCancelled("Threshold=" + threshold, progressCount++);
				}
			}

			// fit the data
			final int imageNo = this.outputImages.length;
			if (this.sliceBySlice)	// fit one slice at a time
			{
				// One buffer is refilled for every slice. Its elements refer to the same
				// DoubleComplex objects as complexs, with no copy.
				final DoubleComplex[][] slicedata = new DoubleComplex[this.echoCount][this.pixelsPerSlice]; // just one slice
				for (int thisSlice = 0; thisSlice < this.sliceCount; thisSlice++)
				{
					if (this.verbose)
					{
						System.out.println("QFat: processing slice " + (thisSlice+1) + ".");
					}

					// extract the data for a single slice
					for (int thisPixel = 0; thisPixel < this.pixelsPerSlice; thisPixel++)
					{
						for (int thisEcho = 0; thisEcho < this.echoCount; thisEcho++)
						{
							// Pixel p of slice s sits at s * pixelsPerSlice + p in the volume
							// arrays, e.g. with 256x256 slices, slice 2 pixel 10 is at 131082.
							slicedata[thisEcho][thisPixel] =
								complexs[thisEcho][thisSlice * this.pixelsPerSlice + thisPixel];
						}
					}

					// perform the fit using the solver
					final float[][] imageData =
						this.solver.solve(slicedata, this.pixelXSize, this.pixelYSize, this.pixelZSize, threshold, progressCount);

					progressCount += 5;

					for (int thisImage = 0; thisImage < imageNo; thisImage++)
					{
						// Slice-by-slice results are written one slice at a time at the same
						// slice index. Whole-volume results go out in a single putPix call
						// below.
						this.outputImages[thisImage].putSlice(imageData[thisImage], thisSlice);
					} // loop over images

				}	// loop over slices
			}
			else	// fit all slices together
			{
				final float[][] imageData = this.solver.solve(complexs, this.pixelXSize, this.pixelYSize, this.pixelZSize, threshold, 0);
				progressCount += 5;

				for (int i = 0; i < imageNo; i++)
				{
					this.outputImages[i].putPix(imageData[i], true);
				} // loop over images
			} // fit all slices together

			// close the output images
			for (int i = 0; i < imageNo; i++)
			{
				try
				{
					// The results are already written, so a failure to close is ignored.
					this.outputImages[i].close();
				}
				catch (IOException ioe)	// shouldn't happen
				{
				}
			} // loop over images
		}
		catch (InvalidArgumentException iae)
		{
			this.errorMessage = iae.getMessage();
			status = ExitStatus.INVALID_ARGUMENT;
			return status;
		}
		catch (InvalidImageException iie)
		{
			this.errorMessage = iie.getMessage();
			status = ExitStatus.INVALID_IMAGE_ERROR;
			return status;
		}
		catch (FitException fe)
		{
			this.errorMessage = fe.getMessage();
			status = ExitStatus.NUMERICAL_ERROR;
			return status;
		}
		catch (CancelledException ce)
		{
			// No errorMessage is set on cancel, so done() reports no error.
			status = ExitStatus.CANCELLED_BY_USER;
			return status;
		}

		status = ExitStatus.NORMAL;
		return status;

	} // doInBackground() method

	// inherited from MonitorWorker
	public void done()
	{
		if (this.window != null)
		{
			// remove this from the list of action workers
			this.window.removeActionWorker(this);
			// This status is shown even after a failure; an error message then replaces it below.
			this.window.showStatus("fat/water separation complete");
		}

		super.done();
		// report any error that occurred in doInBackground
		if (this.errorMessage != null)
		{
			if (this.window != null)
			{
				this.window.showStatus(this.errorMessage);
				this.window.showError(this.errorMessage);
			}
		}
	} // done() method

	/**
	 * Validates the input images, and sets the instance variables derived from them.
	 *
	 * @throws InvalidArgumentException if the images are not valid.
	 */
	private void validateImages(ReadableImage[] images)
		throws InvalidArgumentException
	{
		PixelDataType pdt = null;

		for (int thisImage = 0, imageNo = images.length;
			 thisImage < imageNo;
			 thisImage++)
		{
			// check the image data type
			final PixelDataType thisPDT = images[thisImage].getPixelDataType();

			if (thisImage == 0)
			{
				pdt = thisPDT;
			}
			else
			{
				// All images must share one pixel data type, so later code may test only images[0]
				// for complex data.
				if (pdt != thisPDT)
					throw new InvalidArgumentException("images with mixed pixel data types cannot be processed");
			}

			final int cols = images[thisImage].getNCols();
			final int rows = images[thisImage].getNRows();
			final int slices = images[thisImage].getNSlices();
			final int totalSlices = images[thisImage].getTotalNSlices();

			// The first image fixes the dimensions, and every later image must match them.
			if (thisImage > 0)
			{
				if (cols != this.columns)
					throw new InvalidArgumentException("number of columns in input image " +
						images[thisImage].getSuggestedFileName() +
						" does not match the number in the first image");
			}
			else
			{
				this.columns = cols;
			}

			if (thisImage > 0)
			{
				if (rows != this.rows)
					throw new InvalidArgumentException("number of rows in input image " +
						images[thisImage].getSuggestedFileName() +
						" does not match the number in the first image");
			}
			else
			{
				this.rows = rows;
			}

			if (thisImage > 0)
			{
				if (slices != this.slices)
					throw new InvalidArgumentException("number of slices in input image " +
						images[thisImage].getSuggestedFileName() +
						" does not match the number in the first image");
			}
			else
			{
				this.slices = slices;
			}

			if (thisImage > 0)
			{
				if (totalSlices != this.totalSlices)
					throw new InvalidArgumentException("number of slices in input image " +
						images[thisImage].getSuggestedFileName() +
						" does not match the number in the first image");
			}
			else
			{
				this.totalSlices = totalSlices;
			}

			// Pixel sizes come from the first image only. Any size that is not set keeps its
			// default of 1.0.
			if (thisImage == 0)  // set the voxel dimensions
			{
				try
				{
					this.pixelXSize = images[thisImage].getPixelXSize();
				}
				catch (ParameterNotSetException pnse)
				{
				}
				try
				{
					this.pixelYSize = images[thisImage].getPixelYSize();
				}
				catch (ParameterNotSetException pnse)
				{
				}
				try
				{
					this.pixelZSize = images[thisImage].getPixelZSize();
				}
				catch (ParameterNotSetException pnse)
				{
				}
			}
		}
	} // validateImages()

	/**
	 * Creates the output images.
	 *
	 * @param images             the input images.
	 * @param larmorFrequency    the Larmor frequency in Hz.
	 * @param echoTimes          the array of echo times, in milliseconds.
	 * @param fatSpectrum        the FatSpectrum used for fitting.
	 * @param b0SearchRange      the search range used for B0, in ppm.
	 * @param b0Smoothness       the smoothness requirement for B0.
	 * @param maxGraphNodes      the maximum number of graph nodes to retain, expressed in millions.
	 * @param minT2              the minimum T2* expected, in milliseconds.
	 * @param maxT2              the maximum T2* expected, in milliseconds.
	 * @param hybridFitting      Hybrid fitting, fit complex images but using uncorrected-for-T2* model.
	 * @param reverseAssignments if true, then assignments are reversed.
	 * @param sliceBySlice       if true, then fit using each slice independently.
	 * @param zeroBackground     if true, then areas identified as background not included in map; otherwise input data included
	 *
	 * @return an array of output images, in the order specified by {@link FatWaterSolver#getOutputSuffixes()}.
	 *
	 * @throws ImageSaveException    if an image could not be created.
	 * @throws InvalidImageException if one of the input images cannot be read.
	 */
	private WritableImage[] createOutputImages(final ReadableImage[] images,
											   final Double larmorFrequency,
											   final float[] echoTimes,
											   final FatSpectrum fatSpectrum,
											   final Double b0SearchRange,
											   final B0Smoothness b0Smoothness,
											   final int maxGraphNodes,
											   final Float minT2,
											   final Float maxT2,
											   final boolean hybridFitting,
											   final boolean reverseAssignments,
											   final boolean sliceBySlice,
											   final boolean zeroBackground)
		throws ImageSaveException,
		InvalidImageException
	{
		// get the suffixes for the output images
		final String[] outputSuffixes = FatWaterSolver.getOutputSuffixes();
		final int imageNo = outputSuffixes.length;

		// generate the output images and write them to disk
		final WritableImage[] outputImages = new WritableImage[imageNo];
		for (int thisImage = 0; thisImage < imageNo; thisImage++)
		{
			// set images filenames from the prefix and suffix
			final String imageName =
				ImageName.addSuffix(images[0].getSuggestedFileName(), "_" + outputSuffixes[thisImage]);
			try
			{
				// Each output image takes the first input's geometry but has sliceCount slices and
				// FLOAT pixels.
				outputImages[thisImage] =
					ImageUtils.getWritableImage(images[0],
						ImageUtils.getWritableImageClass(images[0].getClass()),
						this.sliceCount,
						PixelDataType.FLOAT);

				// add useful information to the image header
				// add information about QFat
				outputImages[thisImage].appendAuditInfo("Vendor", "Example_Vendor");
				outputImages[thisImage].appendAuditInfo("Build version", Build.getVersion());
				outputImages[thisImage].appendAuditInfo("Class that created this image", QFat.class.getSimpleName());
				outputImages[thisImage].appendAuditInfo("Larmor frequency (Hz)", Double.toString(larmorFrequency));
				final StringBuilder echoTimesList = new StringBuilder();
				int echoCount = 0;
				for (float echoTime : echoTimes)
				{
					echoTimesList.append(Float.toString(echoTime));
					// Commas go between values only, giving e.g. "2.3,4.6,6.9".
					if (echoCount != (echoTimes.length - 1))
					{
						echoTimesList.append(",");
					}
					echoCount++;
				}
				outputImages[thisImage].appendAuditInfo("Echo times", echoTimesList.toString());
				outputImages[thisImage].appendAuditInfo("B0 search range", Double.toString(b0SearchRange) + " ppm");
				outputImages[thisImage].appendAuditInfo("Min T2", minT2 == null ? "none" : Float.toString(minT2));
				outputImages[thisImage].appendAuditInfo("Max T2", maxT2 == null ? "none" : Double.toString(maxT2));
				outputImages[thisImage].appendAuditInfo("Fat spectrum", fatSpectrum.toString());
				outputImages[thisImage].appendAuditInfo("B0 smoothness", b0Smoothness.toString());
				outputImages[thisImage].appendAuditInfo("Max. graph nodes", Integer.toString(maxGraphNodes * 1000000));
				outputImages[thisImage].appendAuditInfo("Slice-by-slice fitting", sliceBySlice ? "yes" : "no");
				outputImages[thisImage].appendAuditInfo("Hybrid complex/magnitude fitting", hybridFitting ? "yes" : "no");
				outputImages[thisImage].appendAuditInfo("Reverse assignments", reverseAssignments ? "yes" : "no");
				outputImages[thisImage].appendAuditInfo("Zero background", zeroBackground ? "yes" : "no");
				final StringBuilder filenames;
				// A missing file name is listed as <unknown>, so the list keeps one entry per
				// input.
				if (images[0].getSuggestedFileName() == null)
				{
					filenames = new StringBuilder("<unknown>");
				}
				else
				{
					filenames = new StringBuilder(images[0].getSuggestedFileName());
				}
				for (int i = 1; i < images.length; i++)
				{
					if (images[i].getSuggestedFileName() == null)
					{
						filenames.append(",<unknown>");
					}
					else
					{
						filenames.append("," + images[i].getSuggestedFileName());
					}
				}
				outputImages[thisImage].appendAuditInfo("Input images", filenames.toString());
				// The header is written to disk before any fitting. The file is then closed and
				// reopened as writable so that the results can be put into it later.
				outputImages[thisImage].write(imageName);
				outputImages[thisImage].close();

				// reopen the written image so that the results can be put into it
				outputImages[thisImage] = ImageUtils.getWritableImage(imageName);
			}
			catch (IOException ioe)
			{
				throw new ImageSaveException("could not create output image " + imageName + ": " + ioe.getMessage());
			}
		} // for thisImage

		return outputImages;

	} // createOutputImages()

	/**
	 * Tries to find the Larmor frequency from the image metadata.
	 *
	 * @param image the input image.
	 *
	 * @return the Larmor frequency, in Hz.
	 *
	 * @throws InvalidImageException if the information cannot be retrieved from the image metadata, in which
	 *                               case the user must provide the information.
	 */
	private double larmorFrequencyFrom(final ReadableImage image)
		throws InvalidImageException
	{

		if (image instanceof InfoStorer)
		{
			final InfoList infoList = ((InfoStorer)image).getInfoList();
			for (InfoItem infoItem : infoList)
			{
				final String name = infoItem.getName();
				// The item name is matched as a substring. The value is in MHz, hence the
				// conversion to Hz. An unparsable value is skipped and the search continues.
				if (name.indexOf("<0x0018, 0x0084> Decimal String, ACQ Imaging Frequency") >= 0)
				{
					final String valueString = infoItem.getValue();
					try
					{
						final double larmorFrequency = Double.parseDouble(valueString);
						return larmorFrequency * 1e6;	// to Hz
					}
					catch (NumberFormatException nfe)
					{
					}
				}
			}
		}

		// This is reached when the image is not an InfoStorer or no item gave a usable value.
		throw new InvalidImageException("Larmor frequency could not be found from image; please specify B0 field strength in Tesla with option -" +
			QFat.FIELD_STRENGTH_OPTION.getOpt() + "");
	} // larmorFrequencyFrom()

	/**
	 * Tries to find the echo times from the input images.
	 *
	 * @param images an array of input ReadableImages. If only one image is provided, then it must be a complex image.
	 *
	 * @return the sorted unique echo times found in the images.
	 *
	 * @throws InvalidImageException if the echo time of any slice cannot be found.
	 */
	private float[] echoTimesFrom(final ReadableImage[] images)
		throws InvalidImageException
	{
		// collate the echo times
		final TreeSet<Float> echoTimesSet = new TreeSet<>();
		Float echoTime;
		int thisImageIndex = 0;

		for (ReadableImage image : images)
		{
			final int slices = image.getTotalNSlices();
			for (int thisSlice = 0; thisSlice < slices; thisSlice++)
			{
				// Every slice of every image must have an echo time; a single missing one stops
				// the whole search.
				echoTime = images[thisImageIndex].getScanTE(thisSlice);
				if (echoTime == null)
				{
					throw new InvalidImageException("echo times could not be found from input image " + (thisImageIndex + 1) + "; please specify echo times with option -"
						+ QFat.ECHO_TIMES_OPTION.getOpt());
				}
				echoTimesSet.add(echoTime);
			}
			thisImageIndex++;
		}

		final int lth = echoTimesSet.size();
		final Float[] echoTimesArray = echoTimesSet.toArray(new Float[0]);

		// convert to float[]
		final float[] result = new float[echoTimesArray.length];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = echoTimesArray[i];
		}
		return result;
	} // echoTimesFrom(images)

	/**
	 * Goes through all slices of all input images, determines what kind of data they contain and collates
	 * them into a list of slice and image indexes.
	 *
	 * @param images  the input images.
	 * @param echoTimes the echoTimes, in milliseconds. If null, they must be available from the image metadata.
	 *
	 * @return an array of SliceEntry objects.
	 *
	 * @throws InvalidImageException if the images are not consistent with their being a number of echoes of
	 *                               slice-for-slice data.
	 */
	private SliceEntry[] findSliceEntries(final ReadableImage[] images, final float[] echoTimes)
		throws InvalidImageException
	{
		final SliceEntry[] result;
		final int thisImages = images.length;
		if (thisImages == 1 && images[0].getPixelDataType().isComplex())
		{
			final int totalSlices = images[0].getTotalNSlices();
			// With 60 slices and 3 echo times, slicesPerEcho is 20. Each entry refers to image 0
			// and slice i, so the entries keep the image's own slice order.
			final int slicesPerEcho = totalSlices / echoTimes.length;
			result = new SliceEntry[totalSlices];
			int thisEcho = 0, thisSlice = 0;
			for (int i = 0; i < totalSlices; i++)
			{
				if (thisSlice == slicesPerEcho)	// step to next echo
				{
					thisEcho++;
					thisSlice = 0;
				}
				result[i] = new SliceEntry(0, i, null, echoTimes[thisEcho]);
			}
		}
		else   // multiple Complex images, or the input images are real, imaginary, magnitude or phase
		{
			// The TreeSet orders the entries, and drops any that compare equal, by SliceEntry's
			// own ordering. readImageData depends on that order.
			final TreeSet<SliceEntry> collatedSet = new TreeSet<>();
			for (int thisImageIndex = 0; thisImageIndex < thisImages; thisImageIndex++)
			{
				final ReadableImage image = images[thisImageIndex];
				final int slices = image.getTotalNSlices();
				if (image instanceof InfoStorer)
				{
					final InfoStorer infoStorer = (InfoStorer)image;
					// An image-wide mode is applied to all slices. Per-slice information is read
					// only when it is absent.
					ComplexMode cm = this.complexModeFrom(infoStorer.getInfoList());

					for (int sliceIndex = 0; sliceIndex < slices; sliceIndex++)
					{
						ComplexMode sliceMode = cm;
						if (sliceMode == null)	// image may have slice-specific info
						{
							sliceMode = this.complexModeFrom(infoStorer.getSliceInfoList(sliceIndex));
						}
						// An echo time in the slice metadata takes precedence over supplied echo
						// times.
						final Float echoTime = image.getScanTE(sliceIndex);
						if (echoTime != null)
						{
							collatedSet.add(new SliceEntry(
								thisImageIndex, sliceIndex, sliceMode, echoTime));
						}
						else if (echoTimes != null)
						{
							// Without per-slice echo times, images are mapped to echoes in equal
							// consecutive groups. With 4 images of 10 slices and 2 echo times, the
							// divisor is 10*4/2 = 20, so images 0 and 1 get echo 0 (0/20, 10/20)
							// and images 2 and 3 get echo 1 (20/20, 30/20). Integer division
							// rounds each quotient down.
							int echoIndex = thisImageIndex * slices / (slices * thisImages / echoTimes.length);
							collatedSet.add(new SliceEntry(
								thisImageIndex, sliceIndex, sliceMode, echoTimes[echoIndex]));
						}
						else
						{
							throw new InvalidImageException("echo time could not be found from image; please specify echo times with option -" +
								QFat.ECHO_TIMES_OPTION.getOpt() + ".");
						}
					}
				}
				else
				{
					// In this branch, only images that store information can be used, since the
					// mode and echo time come from it.
					throw new InvalidImageException(images[thisImageIndex].getSuggestedFileName() + " is not Complex" +
						" and is not a format that stores the image information needed by this " +
						"programme");
				}
			}
			result = collatedSet.toArray(new SliceEntry[0]);
		}

		return result;
	} // findSliceEntries(ReadableImage[] images)

	/**
	 * Read in the imaging data.
	 *
	 * @param images         the array of input images, one for each echo.
	 * @param columns        the number of columns in the input images.
	 * @param rows           the number of rows in the input images.
	 * @param sliceCount     the number of slices/slice locations.
	 * @param echoCount      the number of echo times.
	 * @param sliceEntries   the slice entries associated with the input images.
	 * @param magnitudePhase if true then the images are magnitude/phase.
	 * @param verbose        if true, then print debugging information to the console.
	 *
	 * @return the image data. The first index is the echo index. The second index is the pixel index over all slices.
	 *
	 * @throws InvalidImageException    if a mutually consistent set of images could not be found in the input images.
	 * @throws InvalidArgumentException if the input parameters are not valid.
	 */
	private DoubleComplex[][] readImageData(final ReadableImage[] images,
											final int columns, final int rows,
											final int sliceCount,
											final int echoCount,
											final SliceEntry[] sliceEntries,
											final boolean magnitudePhase,
											final boolean verbose)
		throws InvalidImageException,
		InvalidArgumentException
	{
		// read in the data
		final DoubleComplex[][] result = new DoubleComplex[echoCount][this.pixelsPerSlice * sliceCount];
		Twiddler twiddler = null;
		if (verbose)
		{
			System.out.print("QFat: reading image data ");
			twiddler = new Twiddler();
		}

		// Testing only the first image is enough, because validateImages rejects mixed pixel data
		// types.
		if (images[0].getPixelDataType().isComplex())
		{
			final PixelDataType pdt = images[0].getPixelDataType();
			if (images.length == 1)	// just one image supplied, presumably in slice=z, echo=t order
			{
				for (int thisSlice = 0; thisSlice < sliceCount; thisSlice++)
				{
					for (int thisEcho = 0; thisEcho < echoCount; thisEcho++)
					{
						if (twiddler != null)
						{
							twiddler.twiddle();
						}
						// A single complex image is read as one block per echo. The entry for a
						// slice location and echo sits at sliceCount * echo + slice, e.g. with 20
						// locations, echo 2 and location 5 use entry 45.
						final int z = sliceEntries[sliceCount * thisEcho + thisSlice].slice;
						if (pdt == PixelDataType.COMPLEX)
						{
							final float[] data = (float[])images[0].getSlice(z);
							for (int thisPixel = 0; thisPixel < this.pixelsPerSlice; thisPixel++)
							{
								// Complex slices hold interleaved pairs: pixel p has its real part
								// at 2p and its imaginary part at 2p + 1.
								result[thisEcho][thisSlice * this.pixelsPerSlice + thisPixel] =
									new DoubleComplex(data[2 * thisPixel], data[2 * thisPixel + 1]);
							} // loop over pixels
						}
						else  // it must be a DOUBLE_COMPLEX image
						{
							final double[] data = (double[])images[0].getSlice(z);
							for (int thisPixel = 0; thisPixel < this.pixelsPerSlice; thisPixel++)
							{
								result[thisEcho][thisSlice * this.pixelsPerSlice + thisPixel] =
									new DoubleComplex(data[2 * thisPixel], data[2 * thisPixel + 1]);
							} // loop over pixels
						}
					} // loop over echoes
				} // loop over slices
			}
			else                       // multiple echoes
			{
				for (int thisEcho = 0; thisEcho < echoCount; thisEcho++)
				{
					for (int thisSlice = 0; thisSlice < sliceCount; thisSlice++)
					{
						if (twiddler != null)
						{
							twiddler.twiddle();
						}
						if (pdt == PixelDataType.COMPLEX)
						{
							// With several complex images, image thisEcho holds that echo and its
							// slices are read in plain order. sliceEntries is not consulted here.
							final float[] data = (float[])images[thisEcho].getSlice(thisSlice);
							for (int thisPixel = 0; thisPixel < this.pixelsPerSlice; thisPixel++)
							{
								result[thisEcho][thisSlice * this.pixelsPerSlice + thisPixel] =
									new DoubleComplex(data[2 * thisPixel], data[2 * thisPixel + 1]);
							} // loop over pixels
						}
						else  // it must be a DOUBLE_COMPLEX image
						{
							final double[] data = (double[])images[thisEcho].getSlice(thisSlice);
							for (int thisPixel = 0; thisPixel < this.pixelsPerSlice; thisPixel++)
							{
								result[thisEcho][thisSlice * this.pixelsPerSlice + thisPixel] =
									new DoubleComplex(data[2 * thisPixel], data[2 * thisPixel + 1]);
							} // loop over pixels
						}
					} // loop over slices
				} // loop over echoes
			}
		}
		else   // the input images are real, imaginary, magnitude or phase
		{
			for (int thisSlice = 0; thisSlice < sliceCount; thisSlice++)
			{
				for (int thisEcho = 0; thisEcho < echoCount; thisEcho++)
				{
					if (twiddler != null)
					{
						twiddler.twiddle();
					}
					// get references to the correct real/imaginary or magnitude/phase data
					final int refRealEcho = thisSlice + sliceCount * thisEcho;           // first of real/imaginary and magnitude/phase pair of images
					final int refImaginaryEcho = refRealEcho + sliceCount * echoCount;   // 2nd    "    "    "

					final int refRealSlice = sliceEntries[refRealEcho].slice;
					final int refImaginarySlice = sliceEntries[refImaginaryEcho].slice;

					// The entry's echo field is used here as an index into images.
					final int refRealImage = sliceEntries[refRealEcho].echo;
					final int refImaginaryImage = sliceEntries[refImaginaryEcho].echo;

					final PixelDataType realPDT = images[refRealImage].getPixelDataType();
					final PixelDataType imaginaryPDT = images[refImaginaryImage].getPixelDataType();

					float[] phase;

					if (magnitudePhase)
					{
						// Magnitude and phase are turned into real and imaginary parts as
						// mag*cos(phase) and mag*sin(phase).
						final double[] mag = (double[])realPDT.coerce(
							images[refRealImage].getSlice(refRealSlice), PixelDataType.DOUBLE, false);
						phase = PhaseImage.getPhase(
							images[refImaginaryImage].getSlice(refImaginarySlice), imaginaryPDT);

						for (int thisPixel = 0; thisPixel < this.pixelsPerSlice; thisPixel++)
						{
							result[thisEcho][thisSlice * this.pixelsPerSlice + thisPixel] =
								new DoubleComplex(mag[thisPixel] * StrictMath.cos(phase[thisPixel]),
									mag[thisPixel] * StrictMath.sin(phase[thisPixel]));
						} // loop over pixels
					}
					else  // real/imaginary
					{
						final double[] re = (double[])realPDT.coerce(
							images[refRealImage].getSlice(refRealSlice), PixelDataType.DOUBLE, false);
						final double[] im = (double[])imaginaryPDT.coerce(
							images[refImaginaryImage].getSlice(refImaginarySlice), PixelDataType.DOUBLE, false);

						for (int thisPixel = 0; thisPixel < this.pixelsPerSlice; thisPixel++)
						{
							result[thisEcho][thisSlice * this.pixelsPerSlice + thisPixel] =
								new DoubleComplex(re[thisPixel], im[thisPixel]);
						} // loop over pixels
					}
				} // loop over echoes
			} // loop over slices
		}
		if (twiddler != null)
		{
			twiddler.done("done.");
		}
		return result;
	} // readImageData()

	/**
	 * Returns the complex mode of a slice, from the information in the input InfoList.
	 *
	 * @param infoList the InfoList from which to extract the complex mode.
	 *
	 * @return the complex mode, or <code>null</code> if it cannot be found.
	 */
	private ComplexMode complexModeFrom(final InfoList infoList)
	{
		// The first Image Type item that yields a mode decides. Items with none of the tokens are
		// passed over, and null means no mode was found.
		for (InfoItem infoItem : infoList)
		{
			final String name = infoItem.getName();
			if (name.indexOf("<0x0008, 0x0008> Code String, ID Image Type") >= 0)
			{
				final String valueString = infoItem.getValue();
				// The test is "> 0", so the token must follow at least one other
				// backslash-separated component of the Image Type value; a value that begins with
				// the token does not match. The first token found, in the order M, P, R, I, wins.
				if (valueString.indexOf("\\M\\") > 0)
				{
					return ComplexMode.MAGNITUDE;
				}
				else if (valueString.indexOf("\\P\\") > 0)
				{
					return ComplexMode.PHASE;
				}
				else if (valueString.indexOf("\\R\\") > 0)
				{
					return ComplexMode.REAL;
				}
				else if (valueString.indexOf("\\I\\") > 0)
				{
					return ComplexMode.IMAGINARY;
				}
			}
		}
		return null;
	} // complexModeFrom()

} // class QFatWorker
