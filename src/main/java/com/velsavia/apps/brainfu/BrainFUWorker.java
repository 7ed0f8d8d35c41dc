package com.velsavia.apps.brainfu;

import com.velsavia.apps.algebra.AlgebraWorker;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.image.template.TemplateImages;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * A worker to run Brain Follow-Up.
 *
 */
public class BrainFUWorker extends MonitorWorker
{
	static final String PACKAGE_PATH = "com/velsavia/apps/brainfu";
	
	/**
	 * The input images: [contrast][timept]
	 */
	private ReadableImage[][] images;

	/**
	 * The registered image names: [contrast][timept]
	 */
	private final String[][] registeredNames;

	/**
	 * Template image.
	 */
	private WritableImage templateImage;

	/**
	 * Number of iterations in the registration.
	 */
	private final int iterations;

	/**
	 * The Brain Finder threshold, or null if no brain extraction is required.
	 */
	private final Float threshold;

	/**
	 * The base name for output images.
	 */
	private final String outputBaseName;

	/**
	 * The owner of this worker.
	 */
	private final BrainFollowUpFrame owner;

	/**
	 * Number of contrasts for each time point.
	 */
	private final int nContrasts;

	/**
	 * Number of time points for each image set.
	 */
	private final int nTimePoints;

	/**
	 * Output registered images: [contrast][timept]
	 */
	private WritableImage[][] registeredImages;

	/**
	 * Slices are in reverse order, from head to foot.
	 */
	private final boolean reverseSlices;

	/**
	 * If the difference images are to be masked with the brain mask.
	 */
	private final boolean maskDifference;

	/**
	 * If the magnitude of the difference images is to be calculated.
	 */
	private final boolean magnitudeDifference;

	/**
	 * If the target template image is to be written.
	 */
	private final boolean writeTemplate;

	/**
	 * If brain masks are to be used.
	 */
	private final boolean useMask;

	/**
	 * Print informational messages.
	 */
	private final boolean verbose;

	/**
	 * Constructor for command-line use.
	 *
	 * @param images               the input images,
	 *                             of dimensions <code>[nContrasts][nTimePoints]</code>.
	 * @param templateImage        template target to use for the first iteration,
	 *                             or null if the default is to be used. Not used for 2 time points.
	 * @param threshold            Brain Finder threshold, or null if no brain
	 *                             extraction is required.
	 * @param iterations           number of iterations of registration.
	 * @param reverseSlices        if true, this indicates that the slices are in reversed order,
	 *                             from head to foot (unusual).
	 * @param outputBaseName       base name for output images.
	 *                             Must be not null.
	 * @param maskDifference       if true, mask the output difference images with the brain mask.
	 * @param magnitudeDifference  if true, calculate the magnitude of the output difference images.
	 * @param writeTemplate        if true, the final template image is written.
	 * @param useMask              if true, use the brain mask during the registration process.
	 * @param verbose              print informational messages.
	 * @throws InvalidImageException     if there is a problem reading images.
	 * @throws InvalidArgumentException  if an argument is invalid
	 * @throws IOException               if there was an I/O error
	 */
	public BrainFUWorker(final ReadableImage[][] images,
						 final ReadableImage templateImage,
						 final Float threshold,
						 final int iterations,
						 final boolean reverseSlices,
						 final String outputBaseName,
						 final boolean maskDifference,
						 final boolean magnitudeDifference,
						 final boolean writeTemplate,
						 final boolean useMask,
						 final boolean verbose)
		throws InvalidImageException,
			   InvalidArgumentException,
			   IOException
	{
		// A null owner means no frame, so there are no progress bars and no status or error
		// display.
		this((BrainFollowUpFrame) null,
			images,
			templateImage,
			threshold,
			iterations,
			reverseSlices,
			outputBaseName,
			maskDifference,
			magnitudeDifference,
			writeTemplate,
			useMask,
			verbose);
	} // constructor()

	/**
	 * Constructor for use with an owning frame.
	 *
	 * @param owner                the owning frame, for error reporting and showing progress bars.
	 *                             If null, no progress bars will be shown.
	 * @param images               the input images,
	 *                             of dimensions <code>[nContrasts][nTimePoints]</code>.
	 * @param templateImage        template target to use for the first iteration,
	 *                             or null if the default is to be used. Not used for 2 time points.
	 * @param threshold            Brain Finder threshold, or null if no brain
	 *                             extraction is required.
	 * @param iterations           number of iterations of registration.
	 * @param reverseSlices        if true, this indicates that the slices are in reversed order,
	 *                             from head to foot (unusual).
	 * @param outputBaseName       base name for output images.
	 *                             Must be not null.
	 * @param maskDifference       if true, mask the output difference images with the brain mask.
	 * @param magnitudeDifference  if true, calculate the magnitude of the output difference images.
	 * @param writeTemplate        if true, the final template image is written.
	 * @param useMask              if true, use the brain mask during the registration process.
	 * @throws InvalidImageException     if there is a problem reading images.
	 * @throws InvalidArgumentException  if an argument is invalid
	 * @throws IOException               if there was an I/O error
	 */
	public BrainFUWorker(final BrainFollowUpFrame owner,
						 final ReadableImage[][] images,
						 final ReadableImage templateImage,
						 final Float threshold,
						 final int iterations,
						 final boolean reverseSlices,
						 final String outputBaseName,
						 final boolean maskDifference,
						 final boolean magnitudeDifference,
						 final boolean writeTemplate,
						 final boolean useMask)
		throws InvalidImageException,
			   InvalidArgumentException,
			   IOException
	{
		// Frame use has no verbose console output.
		this(owner,
			images,
			templateImage,
			threshold,
			iterations,
			reverseSlices,
			outputBaseName,
			maskDifference,
			magnitudeDifference,
			writeTemplate,
			useMask,
			false);
	} // constructor()

	/**
	 * Private constructor for common code.
	 *
	 * @param owner                the owning frame, for error reporting and showing progress bars.
	 *                             If null, no progress bars will be shown.
	 * @param images               the input images,
	 *                             of dimensions <code>[nContrasts][nTimePoints]</code>.
	 * @param templateImage        template target to use for the first iteration,
	 *                             or null if the default is to be used. Not used for 2 time points.
	 * @param threshold            Brain Finder threshold, or null if no brain
	 *                             extraction is required.
	 * @param iterations           number of iterations of registration.
	 * @param reverseSlices        if true, this indicates that the slices are in reversed order,
	 *                             from head to foot (unusual).
	 * @param outputBaseName       base name for output images.
	 *                             Must be not null.
	 * @param maskDifference       if true, mask the output difference images with the brain mask.
	 * @param magnitudeDifference  if true, calculate the magnitude of the output difference images.
	 * @param writeTemplate        if true, the final template image is written.
	 * @param useMask              if true, use the brain mask during the registration process.
	 * @param verbose              print informational messages.
	 * @throws InvalidImageException     if there is a problem reading images.
	 * @throws InvalidArgumentException  if an argument is invalid
	 * @throws IOException               if there was an I/O error
	 */
	private BrainFUWorker(final BrainFollowUpFrame owner,
						  final ReadableImage[][] images,
						  final ReadableImage templateImage,
						  final Float threshold,
						  final int iterations,
						  final boolean reverseSlices,
						  final String outputBaseName,
						  final boolean maskDifference,
						  final boolean magnitudeDifference,
						  final boolean writeTemplate,
						  final boolean useMask,
						  final boolean verbose)
		throws InvalidImageException,
			   InvalidArgumentException,
			   IOException
	{
		// call the superclass constructor
		super(owner, "BrainFU");

		boolean tMaskDifference = maskDifference;
		// With no threshold there is no brain mask, so masking is turned off quietly here instead
		// of being rejected.
		if (maskDifference && threshold == null)
		{
			tMaskDifference = false;  // can't mask difference images if no threshold
		}
		this.owner = owner;
		this.images = images;

		// create the  registered names: [contrast][timept]
		this.registeredNames = new String[images.length][images[0].length];
		for (int contrast = 0; contrast < images.length; contrast++)
			for (int timept = 0; timept < images[0].length; timept++)
			{
				this.registeredNames[contrast][timept] = ImageName.addPrefix(
					images[contrast][timept].getSuggestedFileName(),
					"r");
			}

		this.iterations = iterations;
		this.threshold = threshold;
		this.reverseSlices = reverseSlices;

		// check the base name
		if (outputBaseName == null || outputBaseName.length() == 0)
			throw new InvalidArgumentException("output image base name not supplied");
		// Only the parent folder of the base name is checked. A name with no parent folder is
		// written to the current directory.
		final File parentDir = new File(outputBaseName).getParentFile();
		if (parentDir != null)
		{ // no parent dir means "current directory"
			if (!parentDir.exists()) throw new InvalidArgumentException("folder for output image does not exist");
		}
		this.outputBaseName = outputBaseName;

		this.maskDifference = tMaskDifference;
		this.magnitudeDifference = magnitudeDifference;
		this.writeTemplate = writeTemplate;
		this.useMask = useMask;
		this.verbose = verbose;

		this.nContrasts = images.length;
		this.nTimePoints = images[0].length;

		// a template image is only needed for more than 2 time points
		if (this.nTimePoints > 2)
		{
			if (templateImage != null)
			{
				// make a writable copy of the template
				this.templateImage = ImageUtils.getWritableImage(templateImage);
				// The supplied template is closed once copied, so the caller must not use it
				// afterwards.
				templateImage.close();
				if (this.reverseSlices)
				{
					try
					{
						// A null worker cannot be cancelled, so a CancelledException here is
						// treated as an internal error.
						ImageUtils.reverseSlices(this.templateImage, (com.velsavia.util.MonitorWorker) null, false);
					}
					catch (CancelledException e)
					{
						throw new InternalError("unexpected cancellation");
					}
				}
			}
			else
			{
				// The default template is built with the same slice order as the inputs.
				this.templateImage = TemplateImages.getMSPD(this.reverseSlices);
			}
		}
		else
		{
			if (templateImage != null && this.verbose)
			{
				System.err.println(BrainFU.APP_NAME + ": WARNING: user-supplied target template image not used for 2 time-points.");
			}
			this.templateImage = null;
		}
	} // constructor()

	// ------------------------------------------------------------------------

	/**
	 * Run follow-up in the background.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Runs below normal thread priority.
		Thread.currentThread().setPriority(4);

		try
		{
			// get the images to register, if not already supplied
			if (this.images == null && owner != null)
			{
				owner.showStatus("reading input images ...");
				try
				{
					this.images = owner.getInputImages();
				}
				catch (UnsetImageException e)
				{
					this.errorMessage = e.getMessage();
					return ExitStatus.IMAGE_OPEN_ERROR;
				}
			}

			// check there are some images to register
			if (this.images == null || this.images.length < 1)
			{
				this.errorMessage = "no images to register";
				return ExitStatus.INVALID_ARGUMENT;
			}

			// show progress while registering
			if (owner != null)
				indeterminateMonitor = new IndeterminateProgressMonitor(this.
					owner, "Registering ...", "Brain Follow-Up");

			BrainFUOutputs outputs = null;
			if (this.nTimePoints == 2)
			{
				outputs = com.velsavia.apps.brainfu.TimePointRegistrar.registerTimePoints(this.images,
					false,
					this,      // monitor worker
					owner,     // the owning frame
					BrainFU.APP_NAME,
					this.threshold,  // the Brain Finder threshold fraction, or null
					this.useMask,
					false,
					verbose);  // print informational messages
			}
			else
			{
				// The registration returns its own final template. That template replaces the
				// starting one, and it is the one later written when -W is given.
				outputs = MultiImageTemplateRegistrar.
					registerToTemplate(this.images,
					false,
					this.templateImage,
					this,     // monitor worker
					owner,    // the owning frame
					BrainFU.APP_NAME,
					this.iterations,
					this.threshold,  // the Brain Finder threshold fraction, or null
					this.useMask,
					false,
					verbose); // print informational messages
				this.templateImage = outputs.outputTemplate;
			}

			// now get the registered images
			this.registeredImages = outputs.warpedImages;

			// calculate difference images
			final int nDifferenceImages = BrainFUWorker.numberOfPairs(this.nTimePoints);
			final String[][] differenceNames = new String[this.nContrasts][nDifferenceImages];
			// Later time points form the outer loop, so each registered image is written exactly
			// once, before the differences that use it.
			for (int laterTimePt = 0; laterTimePt < this.nTimePoints; laterTimePt++) // step through time-points
			{
				for (int contrast = 0; contrast < this.nContrasts; contrast++) // contrasts within time points
				{
					// write out image
					registeredImages[contrast][laterTimePt].write(this.registeredNames[contrast][laterTimePt]);

					// Only earlier < later is visited, so each pair is differenced once, always as
					// later minus earlier.
					for (int earlierTimePt = 0; earlierTimePt < laterTimePt; earlierTimePt++)  // earlier time-points
					{
						// calculate the difference image
						final WritableImage earlierImage = registeredImages[contrast][earlierTimePt].
						getCopy();
						final WritableImage laterImage = registeredImages[contrast][laterTimePt].getCopy();
						final int differenceIndex = BrainFUWorker.pairIndex(earlierTimePt,
							laterTimePt,
							this.nTimePoints);

						// create the output image name
						differenceNames[contrast][differenceIndex] = ImageName.addSuffix(this.outputBaseName,
								"D" + Integer.toString(laterTimePt + 1) +
								"_" + Integer.toString(earlierTimePt + 1));
						if (this.nContrasts > 1)
						{
							differenceNames[contrast][differenceIndex] = ImageName.addSuffix(differenceNames[contrast][differenceIndex],
									"C" + Integer.toString(contrast + 1));
						}

						// calculate difference image
						String differenceEquation = "I2-I1";
						if (this.magnitudeDifference)
						{
							differenceEquation = "abs(I2-I1)";
						}

						final AlgebraWorker algebraWorker = new AlgebraWorker(
							differenceEquation,
							(Double) null,
							(Double) null,
							(Double) null,
							new ReadableImage[]{earlierImage, laterImage},
							new String[]{"I1", "I2"},
							false,
							(Float) null,
							(this.maskDifference ? outputs.templateImage : null),
							(File) null,
							differenceNames[contrast][differenceIndex],
							false,
							false);

						if (owner != null) owner.showStatus("creating difference image ...");
						if (this.verbose) System.out.print(BrainFU.APP_NAME + ": creating difference image ...");
						algebraWorker.execute();
						final ExitStatus algebraExitStatus = algebraWorker.get();
						// Any non-normal status ends the whole run. No further pairs are computed.
						if (algebraExitStatus != ExitStatus.NORMAL)
						{
							if (algebraExitStatus == ExitStatus.CANCELLED_BY_USER)
							{
								this.errorMessage = "cancelled";
								return algebraExitStatus;
							}
							else
							{
								this.errorMessage = "when calculating difference image: " +
									algebraWorker.errorMessage;
								return algebraExitStatus;
							}
						}
						if (this.verbose) System.out.println(" done.");
					} // loop through earlier time points
				} // loop through contrasts
			} // loop through later time points

			// write the template, if necessary
			if (this.templateImage != null)
			{
				if (this.writeTemplate)
				{
					this.templateImage.write(ImageName.addSuffix(this.outputBaseName,
							"Template"));
				}
				this.templateImage.close();
				this.templateImage = null;
			}
			for (int laterTimePt = 0; laterTimePt < this.nTimePoints; laterTimePt++) // step through time-points
			{
				for (int contrast = 0; contrast < this.nContrasts; contrast++) // contrasts within time points
				{
					// close image
					registeredImages[contrast][laterTimePt].close();
					registeredImages[contrast][laterTimePt] = null;
				}
			}

			// put the results image name in the right place in the owning UI
			if (owner != null) owner.setResultNames(this.registeredNames,
					differenceNames);

			return ExitStatus.NORMAL;
		}  // try
		catch (CancellationException e)
		{
			// Both cancellation exception types give the same status and message.
			this.errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (com.velsavia.util.CancelledException e)
		{
			this.errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (Throwable t)
		{
			// Any other failure is reported and turned into INTERNAL_ERROR rather than being
			// thrown from the worker.
			ErrorReporter.report(t);
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
	} // doInBackground()

	// ------------------------------------------------------------------------

	/**
	 * Report that the process is complete.
	 */
	@Override
	public void done()
	{

		// remove reference from owner
		if (owner != null)
		{
			// The owner drops this worker before super.done() runs and before any error is shown.
			owner.removeActionWorker(this);
			owner.showStatus("brain follow-up analysis done");
		}

		super.done();

		if (this.errorMessage != null && owner != null)
		{
			owner.showStatus(this.errorMessage);
			// A cancellation is shown only in the status line, never as an error dialog.
			if (!isCancelled()) owner.showError(errorMessage);
		}
	} // done()

	// ------------------------------------------------------------------------

	/**
	 * Calculates the number of pairwise combinations from a number.
	 * <p> The result is the number of combinations of two elements from 'nElements'.
	 *
	 * @param nElements the  number of elements.
	 * @return the number of combinations of 2 elements from 'nElements'.
	 * @throws IllegalArgumentException if there are not at least 2 time-points.
	 */
	static int numberOfPairs(int nElements)
	{
		// Returns n(n-1)/2 as the sum (n-1) + (n-2) + ... + 1. Example: 4 gives 3+2+1 = 6.
		if (nElements < 2)
		{
			throw new IllegalArgumentException("must have at least 2 time points");
		}
		int nPairs = 0;
		while (nElements > 1)
		{
			nPairs += nElements - 1;
			nElements--;
		}
		return nPairs;
	} // numberOfPairs()

	// ------------------------------------------------------------------------

	/**
	 * Get the index of the pair in the difference image array.
	 *
	 * @param i1          first element index, zero-offset.
	 * @param i2          second element index, zero-offset.
	 * @param nTimePoints the number of time points.
	 * @return an index into the difference image array.
	 */
	static int pairIndex(final int i1, final int i2,
						 final int nTimePoints)
	{
		// Pairs are ordered by their gap i2 - i1: all gap-1 pairs first, then gap-2, and so on,
		// each group in order of i1. With 4 time points: (0,1)=0, (1,2)=1, (2,3)=2, (0,2)=3,
		// (1,3)=4, (0,3)=5. i1 < i2 is expected, which keeps the result in 0..numberOfPairs-1.
		final int n = i2 - i1;
		int pairIndex = 0;
		int k = nTimePoints - 1;
		int m = n;
		// Each gap g below n skips the nTimePoints - g pairs that have that gap.
		while (m > 1)
		{
			pairIndex += k;
			k--;
			m--;
		}
		pairIndex += i1;
		return pairIndex;
	} // pairIndex()

} // class BrainFUWorker
