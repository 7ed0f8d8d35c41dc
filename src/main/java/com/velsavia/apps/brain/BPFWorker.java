package com.velsavia.apps.brain;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.apps.uniformity.UnicorrWorker;
import com.velsavia.display.DisplayableImage;
import com.velsavia.display.ImageViewer;
import com.velsavia.expression.Expression;
import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.ParseException2;
import com.velsavia.expression.Parameter;
import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.fourier.ConvergenceException;
import com.velsavia.fourier.PatientDb;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZException;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.plot.Bounds;
import com.velsavia.plot.CursorListener;
import com.velsavia.plot.PlotPanel;
import com.velsavia.plot.ReadoutType;
import com.velsavia.plot.XYPlot;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;

import java.awt.BasicStroke;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.ProgressMonitor;

/**
 * A SwingWorker class for calculating BPF, and producing plots.
 */
public class BPFWorker
  extends MonitorWorker
{
	/**
	 * Fits a Gaussian mixture to the intensity histogram of an ROI-masked brain image. From it the
	 * worker sets a CSF/brain threshold, and when fitGreyWhite is set a grey/white threshold too.
	 * It then computes tissue volumes and BPF. The image is first bias-corrected with this order
	 * and iteration count, unless the threshold was given by hand.
	 */
	private static final int unicorrIterations = 50;
	private static final int unicorrOrder = 2;

	/**
	 * Divides the histogram peak height and median to give the initial CSF height and the peak
	 * widths, and is also passed to the fitter.
	 */
	private static final float fitScale = 10;
	private static final String histogramTitle = "Intensity histogram, fit & threshold";

	private ImageViewer displayer = null;
	private BrainFinderFrame owner = null;
	private final String imageName;
	private final PixelDataType pixelType;
	private Object pixelData;
	boolean fitGreyWhite = false;

	// if initialGuesses non-null, it gives the CSF, grey, white matter guesses
	private final float[] initialGuesses;

	// if manualThreshold is non-null, it gives the value to set the CSF/Brain threshold to
	private Float manualThreshold = null;

	private WritableImage csfImage, brainOnlyImage, whiteMatterImage;
	private final Float thresholdFraction;
	private boolean verbose = false;
	private boolean automated = false;
	private boolean generateReport;
	private int nRows, nCols, nSlices;
	private float pixelWidth, pixelHeight, pixelDepth;
	private final boolean saveImages;

	private final List<ROI> rois;

	// the text-format report
	private final List<String> reportLines = new LinkedList<>();

	private float csfIntensity = 0.0f;
	private float brainIntensity = 0.0f;
	private float whiteIntensity = 0.0f;
	/**
	 * Set only when grey and white are fitted as separate peaks.
	 */
	private Float gmWmThreshold = null;
	private boolean userThreshold;
	private float csfVolume, greyVolume, whiteVolume, brainVolume;
	private PlotPanel histogramPanel;

	/**
	 * Constructor for running from the command line.
	 *
	 * @param progName           the program name.
	 * @param inputImage         image from which CSF and brain should be extracted.
	 * @param imageFile          the ROI file.
	 * @param manualThreshold    if non-null, gives a manual setting of the CSF/brain threshold.
	 * @param fitGreyWhite       true if we should fit separate greymatter and whitematter peaks, false if
	 *                           we should fit a single brain peak;
	 *                           only valid if <code>threshold</code> is null.
	 * @param initialGuesses     if non-null, gives the CSF and brain iniital guesses to the fit procedure in
	 *                           the order CSF then brain, if greyWhite is false.
	 *                           The order is CSF then grey then white matter if greyWhite is true.
	 *                           If null, a rough guess will be made.
	 * @param thresholdFraction  if non-null, gives the fraction (0-1) between CSF and Brain peaks at which
	 *                           to place the threshold.
	 * @param saveImages         if true, the CSF and brain images will be saved.
	 * @param verbose            if true, print running messages to standard output.
	 * @param automated          if true, the results are labelled as automated.
	 * @param generateReport     if true, a report will be generated.
	 * @throws InvalidArgumentException if
	 *                                  <ul>
	 *                                    <li>the threshold and threshold fraction are both set</li>
	 *                                    <li>the threshold and initialGuesses are both set</li>
	 *                                    <li>greyWhite is false and initialGuesses is non-null and it does not have length 2</li>
	 *                                    <li>greyWhite is true and initialGuesses is non-null and it does not have length 3</li>
	 *                                    <li>thresholdFraction is supplied and is not between 0 and 1 inclusive</li>
	 *                                    <li>a problem occurs whilst updating the audit information</li>
	 *                                  </ul>
	 */
	BPFWorker(final String progName,
			  final ReadableImage inputImage,
			  final File imageFile,
			  final Float manualThreshold,
			  final boolean fitGreyWhite,
			  final float[] initialGuesses,
			  final Float thresholdFraction,
			  final boolean saveImages,
			  final boolean verbose,
			  final boolean automated,
			  final boolean generateReport)
	throws InvalidArgumentException
	{
		this(progName, (BrainFinderFrame)null, inputImage, imageFile, manualThreshold, fitGreyWhite, initialGuesses,
			 thresholdFraction, saveImages, verbose, automated, generateReport);
	} // constructor

	/**
	 * Constructor for reading from image and ROI file.
	 *
	 * @param progName the program name.
	 * @param owner    the parent component of this worker.
	 * @param image    image from which CSF and brain should be extracted.
	 * @param roiFile  the ROI file.
	 * @throws InvalidArgumentException if a problem occurs whilst updating the audit information.
	 */
	BPFWorker(final String progName,
			  final BrainFinderFrame owner,
			  final ReadableImage image,
			  final File roiFile)
	throws InvalidArgumentException
	{
		// owner is dereferenced here, so it must be non-null. GUI runs are never verbose or
		// automated, and the report is produced in done().
		this(progName, owner, image, roiFile, owner.getManualThreshold(), owner.isGreyWhiteSelected(),
			 owner.getInitialGuesses(), owner.getBpfThreshold(), owner.isCreateImagesSelected(), false, false, false);
	} // constructor

	/**
	 * Constructor.
	 *
	 * @param progName    the program name.
	 * @param owner       the parent component of this worker.
	 * @param displayable the displayed image from which CSF and brain should be extracted.
	 * @param imageViewer the image displayer holding the ROIs.
	 * @throws InvalidArgumentException if
	 *                                  <ul>
	 *                                    <li>the threshold and threshold fraction are both set</li>
	 *                                    <li>the threshold and initialGuesses are both set</li>
	 *                                    <li>greyWhite is false and initialGuesses is non-null and it does not have length 2</li>
	 *                                    <li>greyWhite is true and initialGuesses is non-null and it does not have length 3</li>
	 *                                    <li>thresholdFraction is supplied and is not between 0 and 1 inclusive</li>
	 *                                    <li>a problem occurs whilst updating the audit information</li>
	 *                                    <li>the image displayer cannot display ROIs</li>
	 *                                    <li>the image is invalid</li>
	 *                                    <li>the image does not have valid pixel sizes</li>
	 *                                    <li>the image pixels are not scalar</li>
	 *                                    <li>problems occur whilst loading the slices</li>
	 *                                    <li>the image has no ROIs</li>
	 *                                    <li>problems occur whilst querying the image displayer's ROIs</li>
	 *                                  </ul>
	 */
	BPFWorker(final String progName,
			  final BrainFinderFrame owner,
			  final DisplayableImage displayable,
			  final ImageViewer imageViewer)
	throws InvalidArgumentException
	{
		super(owner, progName);
		this.owner = owner;
		this.displayer = imageViewer;

		this.imageName = this.displayer.getTitle();
		this.fitGreyWhite = owner.isGreyWhiteSelected();
		this.initialGuesses = owner.getInitialGuesses();
		this.manualThreshold = owner.getManualThreshold();
		this.thresholdFraction = owner.getBpfThreshold();

		// These checks repeat those of the file-based constructor, because this path takes its
		// settings straight from the frame.
		if (this.manualThreshold != null && this.thresholdFraction != null)
			throw new InvalidArgumentException("you may not set both a manual threshold and a BPF threshold");
		if (this.manualThreshold != null && this.initialGuesses != null)
			throw new InvalidArgumentException("you may not specify both the threshold and the initial guesses");
		if (!this.fitGreyWhite && this.initialGuesses != null && this.initialGuesses.length != 2)
			throw new InvalidArgumentException("supply two initial guesses for the CSF & brain peaks");
		if (this.fitGreyWhite && this.initialGuesses != null && this.initialGuesses.length != 3)
			throw new InvalidArgumentException("supply three initial guesses when fitting grey and white matter as two separate peaks: CSF/grey/white");
		if (this.thresholdFraction != null && (this.thresholdFraction < 0.0f || this.thresholdFraction > 1.0f))
			throw new InvalidArgumentException("CSF/Brain threshold fraction threshold must be between 0 and 1 inclusive");

		// ROIs can only be taken from a displayer that holds them.
		if (displayer instanceof CanAddROIToFrame)
		{
			try
			{
				if (!((CanAddROIToFrame)displayer).hasCurrentROIs())
					throw new InvalidArgumentException("image has no ROIs");
				else
					this.rois = ((CanAddROIToFrame)displayer).getROIs();
			}
			catch (ROIException e)
			{
				throw new InvalidArgumentException(e.getMessage(), e);
			}

			// check that the image is not invalid
			try
			{
				this.nCols = displayable.getNCols();
				this.nRows = displayable.getNRows();
				this.nSlices = displayable.getNSlices();
				final String name = this.imageName;
				this.saveImages = owner.isCreateImagesSelected();
				// fitGreyWhite and saveImages must be set before this call, because they decide
				// which images and file names are created.
				this.createOutputImages(displayable, name, this.saveImages);

				try
				{
					this.pixelWidth = displayable.getPixelXSize();
				}
				catch (ParameterNotSetException e)
				{
					throw new InvalidArgumentException("pixel width is unset");
				}

				try
				{
					this.pixelHeight = displayable.getPixelYSize();
				}
				catch (ParameterNotSetException e)
				{
					throw new InvalidArgumentException("pixel height is unset");
				}

				try
				{
					this.pixelDepth = displayable.getPixelZSize();
				}
				catch (ParameterNotSetException e)
				{
					throw new InvalidArgumentException("slice thickness is unset");
				}

				this.pixelType = displayable.getPixelDataType();
				if (pixelType.getArrayElementsPerPixel() != 1)
					throw new InvalidArgumentException("BPF does not work with " + this.pixelType + " images");

				// Masking and bias correction overwrite pixelData in place, so it must hold pixels
				// separate from the displayed image.
				this.pixelData = this.pixelType.copyPixels(displayable.getPix());
			}
			catch (InvalidImageException e)
			{
				throw new InvalidArgumentException(e.getMessage(), e);
			}
		}
		else
			throw new InvalidArgumentException("image displayer cannot display ROIs");
	} // constructor

	/**
	 * Main constructor.
	 * This constructor is called by the other constructors that use an image and a ROI file,
	 * either from the command line or from the GUI.
	 *
	 * @param progName          the program name.
	 * @param owner             the parent component of this worker.
	 *                          This may be null if called from the command line.
	 * @param inputImage        image from which CSF and brain should be extracted.
	 * @param imageFile         the ROI file.
	 * @param manualThreshold   if non-null, gives a manual setting of the CSF/brain threshold.
	 * @param fitGreyWhite      true if we should fit separate greymatter and whitematter peaks, false if
	 *                          we should fit a single brain peak;
	 *                          only valid if <code>threshold</code> is null.
	 * @param initialGuesses    if non-null, gives the CSF and brain iniital guesses to the fit procedure in
	 *                          the order CSF then brain, if greyWhite is false.
	 *                          The order is CSF then grey then white matter if greyWhite is true.
	 *                          If null, a rough guess will be made.
	 * @param thresholdFraction if non-null, gives the fraction (0-1) between CSF and Brain peaks at which
	 *                          to place the threshold.
	 * @param saveImages        if true, the CSF and brain images will be saved.
	 * @param verbose           if true, print running messages to standard output (only relevent when on command line).
	 * @param automated         if true, the results are labelled as automated.
	 * @param generateReport    if true, a report will be generated.
	 * @throws InvalidArgumentException if
	 *                                  <ul>
	 *                                    <li>the threshold and threshold fraction are both set</li>
	 *                                    <li>the threshold and initialGuesses are both set</li>
	 *                                    <li>greyWhite is false and initialGuesses is non-null and it does not have length 2</li>
	 *                                    <li>greyWhite is true and initialGuesses is non-null and it does not have length 3</li>
	 *                                    <li>thresholdFraction is supplied and is not between 0 and 1 inclusive</li>
	 *                                    <li>a problem occurs whilst updating the audit information</li>
	 *                                    <li>the image is invalid (not 3D)</li>
	 *                                    <li>the image does not have valid pixel sizes</li>
	 *                                    <li>the image pixels are not scalar</li>
	 *                                    <li>the ROI file does not exist</li>
	 *                                    <li>the ROI file does not contain any ROIs</li>
	 *                                    <li>problems occur whilt reading the ROI file</li>
	 *                                  </ul>
	 */
	private BPFWorker(final String progName,
					  final BrainFinderFrame owner,
					  final ReadableImage inputImage,
					  final File imageFile,
					  final Float manualThreshold,
					  final boolean fitGreyWhite,
					  final float[] initialGuesses,
					  final Float thresholdFraction,
					  final boolean saveImages,
					  final boolean verbose,
					  final boolean automated,
					  final boolean generateReport)
	throws InvalidArgumentException
	{
		super(owner, progName); // for the command line, the owner will be null
		this.owner = owner;
		this.imageName = inputImage.getSuggestedFileName();
		this.fitGreyWhite = fitGreyWhite;
		this.initialGuesses = initialGuesses;
		this.manualThreshold = manualThreshold;
		this.thresholdFraction = thresholdFraction;
		this.verbose = verbose;
		this.automated = automated;
		this.generateReport = generateReport;
		this.saveImages = saveImages;

		if (this.manualThreshold != null && thresholdFraction != null)
			throw new InvalidArgumentException("you may not set both a manual threshold and a BPF threshold");
		if (this.manualThreshold != null && initialGuesses != null)
			throw new InvalidArgumentException("you may not specify both the threshold and the initial guesses");
		if (!fitGreyWhite && initialGuesses != null && initialGuesses.length != 2)
			throw new InvalidArgumentException("supply two initial guesses for the CSF & brain peaks");
		if (fitGreyWhite && initialGuesses != null && initialGuesses.length != 3)
			throw new InvalidArgumentException("supply three initial guesses when fitting grey and white matter as two separate peaks: CSF/grey/white");
		if (thresholdFraction != null && (thresholdFraction < 0.0f || thresholdFraction > 1.0f))
			throw new InvalidArgumentException("CSF/Brain threshold fraction threshold must be between 0 and 1 inclusive");

		// check that the input image is not invalid
		try
		{
			// Only single-volume 3-D images are accepted.
			if (inputImage.getNDim() != 3)
				throw new InvalidArgumentException("doesn't work with with " + inputImage.getNDim() + "-dimensional images");

			this.nCols = inputImage.getNCols();
			this.nRows = inputImage.getNRows();
			this.nSlices = inputImage.getNSlices();
			this.pixelType = inputImage.getPixelDataType();
			if (this.pixelType.getArrayElementsPerPixel() != 1)
				throw new InvalidArgumentException("BPF does not work with " + this.pixelType + " images");

			// get pixel sizes
			this.pixelWidth = inputImage.getPixelXSize();
			this.pixelHeight = inputImage.getPixelYSize();
			this.pixelDepth = inputImage.getPixelZSize();

			final String imageName = inputImage.getSuggestedFileName();
			// fitGreyWhite is already assigned above. createOutputImages reads it to decide
			// whether a white-matter image is needed.
			this.createOutputImages(inputImage, imageName, this.saveImages);
			// Needs its own pixels for the same reason: they are masked and corrected in place.
			this.pixelData = inputImage.getPix(true); // make a full copy

			// read the ROIs
			if (!imageFile.exists())
				throw new InvalidArgumentException("ROI file " + imageFile.toString() + " does not exist");
			try
			{
				try (InputStream roiIs = new FileInputStream(imageFile))
				{
					this.rois = ROI.getROIs(roiIs);
					// A null result from getROIs is treated as a file with no ROIs.
					if (this.rois == null)
						throw new InvalidArgumentException("ROI file contains no ROIs");
				}
			}
			catch (FileNotFoundException e)
			{
				throw new InvalidArgumentException("ROI file " + imageFile.toString() + " does not exist", e);
			}
			catch (IOException e)
			{
				throw new InvalidArgumentException("couldn't load ROIs: " + e.getMessage(), e);
			}
		}
		catch (ParameterNotSetException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
	} // constructor

	/**
	 * Masks the image with the ROIs, fits the intensity histogram and calculates the volumes.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Runs below normal priority so the masking and fitting do not compete with the Event
		// Dispatch Thread.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

		try
		{
			if (this.displayer != null)
				this.displayer.busyCursors();

			Histogram histogram = null;

			final int sliceLength = nCols * nRows;
			if (verbose)
				System.out.print(getProgName() + ": masking slice");
			if (owner != null)
				this.monitor = new ProgressMonitor(owner, "Selecting CSF/brain ...", "", 0, this.nSlices - 1);

			try
			{
				for (int i = 0; i < nSlices; i++)
				{
					if (verbose)
						System.out.print(" " + (i + 1));
					List<ROI> selectedROIs = new LinkedList<ROI>();
					for (ROI roi : this.rois)
						if (roi.getSlice() == i && !roi.isDeleted())
							selectedROIs.add(roi);

					int sliceOffset = sliceLength * i;
					// A slice with no live ROI is zeroed completely. That keeps it out of the
					// histogram, the fit and every volume.
					if (selectedROIs.size() == 0) // if there are no selected ROIs in this slice
					{
						for (int j = 0; j < sliceLength; j++)
							this.pixelType.setValue(this.pixelData, j + sliceOffset, 0.0);
					}
					else // mask outside of all ROIs in the slice
						ROI.getStats(selectedROIs, this.pixelData, this.pixelType, nCols, nRows, sliceOffset,
									 pixelWidth, pixelHeight, CombineMode.XOR, MaskAction.MASK_OUTSIDE,
									 MaskMode.HALF, 0.0, (ComplexMode)null);

					try
					{
						this.checkCancelled("Done " + (i + 1) + " slices", i);
					}
					catch (CancelledException e)
					{
						return ExitStatus.CANCELLED_BY_USER;
					}
				}
			}
			finally
			{
				if (verbose)
					System.out.println(".");
			}

			// now we have produced an array containing ROIs only
			this.userThreshold = this.manualThreshold != null;

			if (!userThreshold)
			{
				// create the baseline image
				try (NIFTIImage baselineImage = new NIFTIImage((short)nCols, (short)nRows, (short)nSlices, (short)1,
															   ANZPixFormat.getInstance(this.pixelType)))
				{
					baselineImage.setPixelXSize(this.pixelWidth);
					baselineImage.setPixelYSize(this.pixelHeight);
					baselineImage.setPixelZSize(this.pixelDepth);
					baselineImage.putPix(this.pixelData, true);

					// bias field correct the baseline image
					if (verbose)
						System.out.println(this.getProgName() + ": correcting uniformity.");

					UnicorrWorker unicorrWorker = null;
					try
					{
						unicorrWorker = new UnicorrWorker(this.getProgName(), baselineImage, this.owner, this,
														  unicorrOrder, (Double)null, (ReadableImage)null, (File)null,
														  unicorrIterations, this.verbose);
					}
					catch (InvalidArgumentException e)
					{
						errorMessage = e.getMessage();
						return ExitStatus.NON_SPECIFIC_ERROR;
					}

					unicorrWorker.execute();

					// wait for unicorr to finish
					try
					{
						final ExitStatus unicorrStatus = unicorrWorker.get();
						switch (unicorrStatus)
						{
							case NORMAL:
								break;

							case CANCELLED_BY_USER:
								// Uniformity correction was cancelled, so this worker is marked
								// cancelled as well.
								cancel(false);
								return unicorrStatus;

							default:
								errorMessage = "uniformity correction of brain failed";
								return unicorrStatus;
						}
					}
					catch (InterruptedException e)
					{
						// Being interrupted while waiting is treated as a user cancellation.
						cancel(false);
						return ExitStatus.CANCELLED_BY_USER;
					}
					catch (CancellationException e)
					{
						cancel(false);
						return ExitStatus.CANCELLED_BY_USER;
					}
					catch (ExecutionException e)
					{
						return ExitStatus.NON_SPECIFIC_ERROR;
					}

					try (final ReadableImage bpfCorrectionImage = unicorrWorker.getBiasField())
					{
						// The bias field pixels are read as float[], so this relies on the field
						// image being FLOAT.
						final float[] bp = (float[])bpfCorrectionImage.getPix(true);

						// now we have the bias field image

						final int nPixels = this.pixelType.getNPixels(this.pixelData);
						for (int p = 0; p < nPixels; p++)
						{
							final double pixelValue = this.pixelType.getDoubleValue(this.pixelData, p);
							// Removes the smooth bias field by dividing pixel by pixel. For
							// example, 200 / 1.25 = 160. bp must have the same layout and length
							// as pixelData. Masked zeros stay zero wherever bp is non-zero.
							final double newPixelValue = pixelValue / bp[p];
							this.pixelType.setValue(this.pixelData, p, newPixelValue);
						}
					}
					catch (InvalidImageException e)
					{
						this.errorMessage = e.getMessage();
						return ExitStatus.INTERNAL_ERROR;
					}

					// now we have a bias field corrected image
				}
				catch (ANZException e)
				{
					errorMessage = e.getMessage();
					return ExitStatus.IMAGE_WRITE_ERROR;
				}
				catch (InvalidImageException e)
				{
					errorMessage = e.getMessage();
					return ExitStatus.IMAGE_WRITE_ERROR;
				}
			}

			// make histogram
			histogram = null;
			try
			{
				histogram = new Histogram(this.pixelData, this.pixelType);
			}
			catch (InvalidImageException e)
			{
				errorMessage = e.getMessage();
				return ExitStatus.INTERNAL_ERROR;
			}
			if (verbose)
				System.out.println(getProgName() + ": global mean intensity=" + histogram.getMean(true));

			// Bin and count arrays hold one entry fewer than the histogram has bins, so getCount
			// is read for k up to getNBins() - 2.
			final float binData[] = new float[histogram.getNBins() - 1];
			final float countData[] = new float[histogram.getNBins() - 1];

			ExpressionParser parser;
			List<Parameter> params;
			Parameter xParameter = null;
			Expression fittedCurve = null;

			if (!userThreshold)
			{
				// set up the fitter parameters
				parser = new ExpressionParser();
				params = new LinkedList<Parameter>();
				final Parameter x = new Parameter("x", 0.0); // parameters
				xParameter = x;

				params.add(x);
				final Parameter alphaGrey = new Parameter("alphaGrey", 0.0);
				final Parameter sigmaGrey = new Parameter("sigmaGrey", 0.0);
				final Parameter muGrey = new Parameter("muGrey", 0.0);
				params.add(alphaGrey);
				params.add(sigmaGrey);
				params.add(muGrey);
				final Parameter alphaCSF = new Parameter("alphaCSF", 0.0);
				final Parameter sigmaCSF = new Parameter("sigmaCSF", 0.0);
				final Parameter muCSF = new Parameter("muCSF", 0.0);
				params.add(alphaCSF);
				params.add(sigmaCSF);
				params.add(muCSF);
				Parameter alphaWhite = null, sigmaWhite = null, muWhite = null;
				if (this.fitGreyWhite)
				{
					alphaWhite = new Parameter("alphaWhite", 0.0);
					sigmaWhite = new Parameter("sigmaWhite", 0.0);
					muWhite = new Parameter("muWhite", 0.0);
					params.add(alphaWhite);
					params.add(sigmaWhite);
					params.add(muWhite);
				}
				parser.addParameters(params);
				// Each tissue is a Gaussian alpha·exp(-((x-mu)/sigma)²). With this form sigma is
				// √2 times the standard deviation, not the standard deviation itself.
				final String csfExpStr = "(alphaCSF   * exp(-pow((x-muCSF  )/sigmaCSF,   2)))";
				final String greyExpStr = "(alphaGrey  * exp(-pow((x-muGrey )/sigmaGrey,  2)))";
				final String whiteExpStr = "(alphaWhite * exp(-pow((x-muWhite)/sigmaWhite, 2)))";
				String eStr = csfExpStr + "+" + greyExpStr;

				if (this.fitGreyWhite)
					eStr = eStr + "+" + whiteExpStr;

				// parse the expression
				try
				{
					fittedCurve = parser.parse(eStr);
				}
				catch (ParseException2 e)
				{
					e.printStackTrace();
					errorMessage = e.getMessage();
					return ExitStatus.INTERNAL_ERROR;
				}

				// allParams holds only the fitted parameters, not x, in the order grey, CSF, then
				// white. This gives 6 entries for one brain peak and 9 for grey plus white, and
				// dyData takes its length from it.
				final int nParams = this.fitGreyWhite ? 6 + 3 : 6;
				final Parameter allParams[] = new Parameter[nParams];
				int paramCounter = 0;
				allParams[paramCounter++] = alphaGrey;
				allParams[paramCounter++] = sigmaGrey;
				allParams[paramCounter++] = muGrey;
				allParams[paramCounter++] = alphaCSF;
				allParams[paramCounter++] = sigmaCSF;
				allParams[paramCounter++] = muCSF;
				if (this.fitGreyWhite)
				{
					allParams[paramCounter++] = alphaWhite;
					allParams[paramCounter++] = sigmaWhite;
					allParams[paramCounter++] = muWhite;
				}

				// set up the initial parameter values
				// get the median, heightWhite and position
				final double median = histogram.getMedian(true); // get the histo median
				final double heightWhite = histogram.getPeakHeight(true); // get the height of the peak of the histogram
				final double position = histogram.getPeakPosition(true); // get the position of the peak of the histogram
				final float scaledXData[] = new float[binData.length];
				final double histoMin = histogram.getHistoMin();
				final double binWidth = histogram.getBinWidth();

				// set sensible values
				for (int k = 0; k < binData.length; k++)
				{
					binData[k] = (float)(histoMin + k * binWidth);
					// Pixels outside the ROIs were set to zero, so the first bin holds all of
					// them. Counting it would put a spike at the low end that swamps the CSF peak.
					if (k == 0) // if it's the bin containing zeros
						countData[k] = 0.0f;
					else
						countData[k] = (float)histogram.getCount(k);
					scaledXData[k] = (float)position / 1000.0f;
				}
				// Starting point for the fit. The CSF peak is one tenth the height of the
				// histogram maximum, and every width starts at median / 10. With no guesses, a
				// peak at 600 puts CSF at 200 and grey at 600.
				alphaCSF.setValue(heightWhite / fitScale);
				sigmaCSF.setValue(median / fitScale);
				if (initialGuesses != null)
					muCSF.setValue(initialGuesses[0]);
				else
					muCSF.setValue(position / 3.0);
				alphaGrey.setValue(heightWhite);
				sigmaGrey.setValue(median / fitScale);
				if (initialGuesses != null)
					muGrey.setValue(initialGuesses[1]);
				else
					muGrey.setValue(position);

				if (this.fitGreyWhite)
				{
					alphaWhite.setValue(heightWhite);
					sigmaWhite.setValue(median / fitScale);
					muWhite.setValue(position);
					if (initialGuesses != null)
						muWhite.setValue(initialGuesses[2]);
					else
						muGrey.setValue(position * 2.0 / 3.0);
				}

				// set a small error value for each fitted parameter
				final float[] dyData = new float[allParams.length];
				for (int k = 0; k < dyData.length; k++)
					dyData[k] = 1e-9f;

				// smooth the countData
				final float filterWidth = histogram.getNBins() / 256.0f;
				final GaussianBlurFilter filter = GaussianBlurFilter.newInstance(new float[] {1.0f, 1.0f},
																				 new float[] {filterWidth, filterWidth});
				filter.filterInPlaceFloat(countData, countData.length, 1, 1, (MonitorWorker)null, false);

				final PatientDb fitter = new PatientDb(binData, countData, scaledXData, dyData,
															 fittedCurve, allParams, xParameter, fitScale);

				try
				{
					fitter.fit(10000, this);
				}
				catch (ConvergenceException e)
				{
					errorMessage = "fitting to histogram failed to converge";
					return ExitStatus.NUMERICAL_ERROR;
				}

				this.csfIntensity = (float)muCSF.getValue();
				this.brainIntensity = (float)muGrey.getValue();
				// The fit does not keep the peaks in order, so the fitted centres are sorted here.
				// Only the centres move; alpha and sigma stay with their parameters, so the
				// plotted curve is unchanged. These three swaps leave csfIntensity <=
				// brainIntensity <= whiteIntensity.
				if (this.csfIntensity > this.brainIntensity)
				{
					float tmp = csfIntensity;
					csfIntensity = brainIntensity; // make sure grey matter intensity is > CSF intensity
					brainIntensity = tmp;
				}
				if (this.fitGreyWhite)
				{
					this.whiteIntensity = (float)muWhite.getValue();

					if (csfIntensity > whiteIntensity)
					{
						float tmp = csfIntensity;
						csfIntensity = whiteIntensity; // make sure white matter intensity is > CSF intensity
						whiteIntensity = tmp;
					}
					if (brainIntensity > whiteIntensity)
					{
						float tmp = brainIntensity;
						brainIntensity = whiteIntensity; // make sure white matter intensit is > grey matter intensity
						whiteIntensity = tmp;
					}
				}

				// work out the threshold
				this.manualThreshold = this.csfIntensity + (this.brainIntensity - this.csfIntensity) * thresholdFraction;
				if (this.fitGreyWhite)
					this.gmWmThreshold = (this.brainIntensity + this.whiteIntensity) / 2.0f;
			} // if (!userThreshold)

			// Written after the fit, so the audit records the threshold actually used, fitted or
			// manual.
			this.csfImage.appendAuditInfo("Fit grey / white peaks separately", Boolean.toString(this.fitGreyWhite));
			if (this.manualThreshold != null)
				this.csfImage.appendAuditInfo("CSF/Brain threshold", manualThreshold.toString());
			if (thresholdFraction != null)
				this.csfImage.appendAuditInfo("CSF/Brain threshold fraction", thresholdFraction.toString());
			this.brainOnlyImage.appendAuditInfo("Fit grey / white peaks separately", Boolean.toString(this.fitGreyWhite));
			if (this.manualThreshold != null)
				this.brainOnlyImage.appendAuditInfo("CSF/Brain threshold", manualThreshold.toString());
			if (thresholdFraction != null)
				this.brainOnlyImage.appendAuditInfo("CSF/Brain threshold fraction", thresholdFraction.toString());
			if (this.fitGreyWhite)
			{
				this.whiteMatterImage.appendAuditInfo("Fit grey / white peaks separately", Boolean.toString(this.fitGreyWhite));
				if (this.manualThreshold != null)
					this.whiteMatterImage.appendAuditInfo("CSF/Brain threshold", manualThreshold.toString());
				if (thresholdFraction != null)
					this.whiteMatterImage.appendAuditInfo("CSF/Brain threshold fraction", thresholdFraction.toString());
			}

			// threshold pixels
			final float realThreshold = this.manualThreshold;
			float realGmWmThreshold = 0.0f;
			if (this.fitGreyWhite)
				realGmWmThreshold = this.gmWmThreshold;
			int csfPixels = 0;
			int brainPixels = 0;
			int whitePixels = 0;

			// One slice of buffers is reused. Each pixel is cleared before classification so
			// values from the previous slice do not carry over.
			final float[] csfFloat = new float[sliceLength], brainFloat = new float[sliceLength],
				whiteFloat = this.fitGreyWhite ? new float[sliceLength] : null;

			int i = 0;
			for (int slice = 0; slice < nSlices; slice++)
			{
				for (int pixel = 0; pixel < sliceLength; pixel++)
				{
					csfFloat[pixel] = 0.0f;
					brainFloat[pixel] = 0.0f;
					if (this.fitGreyWhite)
						whiteFloat[pixel] = 0.0f;

					final double intensity = this.pixelType.getDoubleValue(this.pixelData, i++);
					// Zero marks a pixel masked out by the ROIs. Such pixels fall into no class
					// and count towards no volume.
					if (intensity != 0.0)
					{
						// A pixel exactly at the threshold is counted as CSF. On the grey/white
						// split, a pixel exactly at gmWmThreshold is counted as grey.
						if (intensity <= realThreshold)
						{
							csfPixels++;
							csfFloat[pixel] = (float)intensity;
						}
						else // above the threshold leve
						{
							if (this.fitGreyWhite)
							{
								if (intensity <= realGmWmThreshold)
								{
									brainPixels++;
									brainFloat[pixel] = (float)intensity;
								}
								else // white matter
								{
									whitePixels++;
									whiteFloat[pixel] = (float)intensity;
								}
							}
							else
							{
								brainPixels++;
								brainFloat[pixel] = (float)intensity;
							}
						}
					}
				}
				// write CSF and brain float pixels
				try
				{
					// Each class is coerced back to the input pixel type before it is stored.
					csfImage.putSlice(PixelDataType.FLOAT.coerce(csfFloat, this.pixelType, true), slice);
					brainOnlyImage.putSlice(PixelDataType.FLOAT.coerce(brainFloat, this.pixelType, true), slice);
					if (this.fitGreyWhite)
						this.whiteMatterImage.putSlice(PixelDataType.FLOAT.coerce(whiteFloat, this.pixelType, true), slice);
				}
				catch (InvalidImageException e)
				{
					if (owner != null)
						owner.showStatus(e.getMessage());
					else
						System.err.println(this.getProgName() + ": ERROR: problem writing slice: " + e.getMessage() + ".");
				}
			}

			CursorListener histogramDisplayer = null;

			if (this.owner != null)
			{
				if (this.owner.imageDisplayer != null)
					histogramDisplayer = new CursorListener(histogramTitle, this.owner,
																		 this.owner.imageDisplayer.getSliceIndex());
				else
					histogramDisplayer = new CursorListener(histogramTitle,
																		 this.owner, (Integer)null);
			}

			if (histogramDisplayer != null)
			{
				this.histogramPanel = histogramDisplayer.graphPanel;
				histogramDisplayer.setReadout(ReadoutType.XY, "Intensity=",
																"Count=", null, null);
			}
			else
				this.histogramPanel = new PlotPanel();

			// plot the fit

			final float[] fitData = new float[binData.length];
			// Plot bounds cover both the histogram counts and the fitted curve.
			float minVal = countData[0];
			float maxVal = countData[0];
			for (i = 0; i < binData.length; i++)
			{
				if (countData[i] < minVal)
					minVal = countData[i];
				if (countData[i] > maxVal)
					maxVal = countData[i];
			}

			// xParameter is non-null only when a fit ran, so manual thresholds plot the histogram
			// alone.
			if (xParameter != null)
			{
				for (i = 0; i < binData.length; i++)
				{
					xParameter.setValue(binData[i]);
					fitData[i] = (float)fittedCurve.evaluate();
					if (fitData[i] < minVal)
						minVal = fitData[i];
					if (fitData[i] > maxVal)
						maxVal = fitData[i];
				}
				final XYPlot lineGraph = new XYPlot(binData, fitData,
														  LocaleIndependentFormats.SIX_DP_FORMAT,
														  LocaleIndependentFormats.SIX_DP_FORMAT);
				lineGraph.setLineVisible(true);
				lineGraph.setSymbolVisible(false);
				histogramPanel.addSeries(lineGraph, PixelDataType.FLOAT, (ComplexMode)null);
				histogramPanel.setFixedRange(new Bounds(binData[0], binData[binData.length - 1], minVal, maxVal));
			}

			// plot the data
			final XYPlot pointGraph = new XYPlot(binData, countData,
														   LocaleIndependentFormats.SIX_DP_FORMAT,
														   LocaleIndependentFormats.SIX_DP_FORMAT);
			pointGraph.setLineVisible(true);
			pointGraph.setSymbolVisible(false);

			this.histogramPanel.addSeries(pointGraph);

			// The dashed marker shows the CSF/brain threshold on the histogram.
			this.histogramPanel.setMarker(manualThreshold);
			final BasicStroke nicestroke = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND,
													  1.0f, new float[] {10, 5}, 0.0f);

			this.histogramPanel.setMarkerStroke(nicestroke);
			this.histogramPanel.setXLabel("intensity");
			this.histogramPanel.setYLabel("count");

			if (this.owner != null)
				histogramDisplayer.setVisible(true);

			String prefixStr = "";
			if (this.automated)
				prefixStr = "(automated) ";

			// A volume is the pixel count times the voxel volume in cubic millimetres. For
			// example, 1,000,000 voxels of 1 × 1 × 1.5 mm give 1.5e6 mm³, reported as 1500 ml
			// after dividing by 1e3.
			this.csfVolume = csfPixels * this.pixelWidth * this.pixelHeight * this.pixelDepth;
			this.greyVolume = brainPixels * this.pixelWidth * this.pixelHeight * this.pixelDepth;
			this.whiteVolume = whitePixels * this.pixelWidth * this.pixelHeight * this.pixelDepth;
			// Without a separate white peak whitePixels stays 0, so brain volume equals the single
			// brain class.
			this.brainVolume = this.greyVolume + this.whiteVolume;

			// text version of report generated here
			reportLines.add("For image: " + (new File(this.imageName)).getName());
			if (!userThreshold)
			{
				reportLines.add("CSF intensity=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(csfIntensity));
				if (this.fitGreyWhite)
				{
					reportLines.add("Grey matter intensity=" +
										LocaleIndependentFormats.TWO_DP_FORMAT.format(brainIntensity));
					reportLines.add("White matter intensity=" +
										LocaleIndependentFormats.TWO_DP_FORMAT.format(whiteIntensity));
				}
				else
					reportLines.add("Brain intensity=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(brainIntensity));
			}
			reportLines.add(prefixStr + (userThreshold ? "User-defined" : "Automatic") +
								" CSF/brain threshold=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(manualThreshold.floatValue()));
			if (!userThreshold)
			{
				if (this.fitGreyWhite)
				{
					reportLines.add(prefixStr + (userThreshold ? "User-defined" : "Automatic") +
										" GM/WM threshold=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(gmWmThreshold.floatValue()));
				}
			}
			reportLines.add(prefixStr +
								"CSF volume=" + LocaleIndependentFormats.NO_DP_FORMAT.format(csfVolume / 1e3f) + " ml");
			if (this.fitGreyWhite)
			{
				reportLines.add(prefixStr +
									"GM volume=" + LocaleIndependentFormats.NO_DP_FORMAT.format(greyVolume / 1e3f) + " ml");
				reportLines.add(prefixStr +
									"WM volume=" + LocaleIndependentFormats.NO_DP_FORMAT.format(whiteVolume / 1e3f) + " ml");
			}
			reportLines.add(prefixStr +
								"Brain volume=" + LocaleIndependentFormats.NO_DP_FORMAT.format(brainVolume / 1e3f) + " ml");
			reportLines.add(prefixStr + "Brain+CSF volume=" +
								LocaleIndependentFormats.NO_DP_FORMAT.format((brainVolume + csfVolume) / 1e3f) + " ml");
			// BPF = brain / (brain + CSF). For example, 1200 ml and 300 ml give 0.8000. If both
			// are zero this is 0/0 and gives NaN.
			reportLines.add(prefixStr + "BPF=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(brainVolume / (brainVolume + csfVolume)));

			if (this.owner == null)
			{
				for (String line : reportLines)
					System.out.println(this.getProgName() + ": " + line);

				if (this.generateReport)
				{
					try
					{
						// write out the PDF
						writeReport(new PdfReportGenerator("Brain Finder", new File(ImageName.addExtension(this.imageName, ".pdf"))),
									csfIntensity, brainIntensity, whiteIntensity,
									manualThreshold, gmWmThreshold, userThreshold, thresholdFraction, csfVolume, greyVolume, whiteVolume,
									true, this.automated, this.histogramPanel, this.csfImage);
					}
					catch (IOException | DocumentException e)
					{
						System.err.println(this.getProgName() + ": could not create report: " + e.getMessage());
					}
				}
			} // if (this.owner == null)
		}
		catch (IOException e)
		{
			errorMessage = e.getMessage();
			return ExitStatus.IO_ERROR;
		}
		catch (OutOfMemoryError e)
		{
			errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (CancelledException e)
		{
			errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (Throwable e)
		{
			ErrorReporter.report(e);
			errorMessage = e.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			// This runs on error and cancellation too, so whatever has been filled in so far is
			// written when saveImages is set.
			if (this.csfImage != null)
			{
				try
				{
					if (this.saveImages)
						this.csfImage.write(this.csfImage.getSuggestedFileName());
				}
				catch (InvalidImageException | IOException ignored)
				{
				}
			}
			if (this.brainOnlyImage != null)
			{
				try
				{
					if (this.saveImages)
						this.brainOnlyImage.write(this.brainOnlyImage.getSuggestedFileName());
				}
				catch (InvalidImageException | IOException ignored)
				{
				}
			}
			if (this.whiteMatterImage != null)
			{
				try
				{
					if (this.saveImages)
						this.whiteMatterImage.write(this.whiteMatterImage.getSuggestedFileName());
				}
				catch (InvalidImageException | IOException ignored)
				{
				}
			}
			// Drops the reference to the working copy of the pixels once classification is
			// finished or abandoned.
			this.pixelData = null;
		}

		return ExitStatus.NORMAL;
	} // doInBackground()


	/**
	 * Update GUI after completion.
	 * This method is run on the Event Dispatch Thread.
	 */
	@Override
	public void done()
	{
		try
		{
			if (owner != null)
			{
				// Detaches this worker from the frame before the result or error is shown.
				owner.removeActionWorker(this);
				owner.showStatus("BPF done");
				if (this.displayer != null)
					owner.setReady();
			}
			super.done();
			if (this.errorMessage != null)
			{
				if (this.owner != null)
				{
					owner.showStatus(this.errorMessage);
					owner.showError(this.errorMessage);
				}
			}
			else if (this.owner != null)
			{
				try
				{
					final ReportGenerator report =
						ReportGenerator.getInstance(owner, reportLines, "Brain Finder", this.imageName);
					if (report == null)
						owner.showStatus("report generation cancelled");
					else
					{
						owner.showStatus("writing report ...");
						// without a displayer the image came from a file, as on the command line
						final boolean sliceSelected = this.displayer == null || this.displayer.isSliceSelected();

						writeReport(report,
									csfIntensity,
									brainIntensity,
									whiteIntensity,
									manualThreshold,
									gmWmThreshold,
									userThreshold,
									thresholdFraction,
									csfVolume,
									greyVolume,
									whiteVolume,
									sliceSelected,
									this.automated,
									histogramPanel,
									csfImage);
						owner.showStatus("report created");
					}
				}
				catch (IOException | DocumentException e)
				{
					owner.showStatus("could not create report");
					owner.showError("could not create report: " + e.getMessage());
				}
			}
		}
		finally
		{
			// The images are closed only after the report is written, because writeReport reads
			// them.
			if (this.brainOnlyImage != null)
			{
				try
				{
					brainOnlyImage.close();
				}
				catch (InvalidImageException | IOException ignored)
				{
				}
			}
			if (this.whiteMatterImage != null)
			{
				try
				{
					whiteMatterImage.close();
				}
				catch (InvalidImageException | IOException ignored)
				{
				}
			}
			if (this.csfImage != null)
			{
				try
				{
					csfImage.close();
				}
				catch (InvalidImageException | IOException ignored)
				{
				}
			}
		}
	} // done()

	/**
	 * Write the report, after a BPF calculation is done.
	 */
	void writeReport(final ReportGenerator report,
					 final Float csfIntensity,
					 final Float brainIntensity,
					 final Float whiteIntensity,
					 final Float threshold,
					 final Float gmWmThreshold,
					 final boolean userThreshold,
					 final Float thresholdFraction,
					 final float csfVolume,
					 final float greyVolume,
					 final float whiteVolume,
					 final boolean sliceSelected,
					 final boolean automated,
					 final PlotPanel histogramPanel,
					 final ReadableImage csfImage) throws DocumentException
	{
		final Font font = new Font();
		font.setStyle(Font.BOLD);

		// Shown when the displayed slice is not selected, marking the numbers that follow as
		// invalid.
		if (!sliceSelected)
			report.addParagraph(new Chunk("N.B. The following data are invalid because the image does not valid valid pixel size information!", font));

		String prefixStr = "";
		if (automated)
			prefixStr = "(automated) ";

		report.addImageInfo(this.csfImage, this.imageName);
		report.addParagraph(
			"Pixel width=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelWidth) + " mm");
		report.addParagraph(
			"Pixel height=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelHeight) + " mm");
		report.addParagraph(
			"Pixel depth=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelDepth) + " mm");
		if (!userThreshold)
		{
			report.addParagraph(
				"CSF/Brain threshold fraction=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(thresholdFraction));
			report.addParagraph(
				"CSF intensity=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(csfIntensity));
			if (!fitGreyWhite)
				report.addParagraph(
					"Brain intensity=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(brainIntensity));
			else
			{
				report.addParagraph(
					"Grey matter intensity=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(brainIntensity));
				report.addParagraph(
					"White matter intensity=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(whiteIntensity));
			}
		}
		report.addParagraph(prefixStr + (userThreshold ? "User-defined" : "Automatic") +
								" CSF/brain threshold=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(threshold.floatValue()));
		report.addParagraph(prefixStr + "CSF volume=" +
								LocaleIndependentFormats.NO_DP_FORMAT.format(csfVolume / 1e3f) + " ml");
		if (fitGreyWhite)
		{
			report.addParagraph(prefixStr + "GM volume=" +
									LocaleIndependentFormats.NO_DP_FORMAT.format(greyVolume / 1e3f) + " ml");
			report.addParagraph(prefixStr + "WM volume=" +
									LocaleIndependentFormats.NO_DP_FORMAT.format(whiteVolume / 1e3f) + " ml");
		}
		report.addParagraph(prefixStr + "Brain volume=" +
								LocaleIndependentFormats.NO_DP_FORMAT.format((greyVolume + whiteVolume) / 1e3f) + " ml");
		report.addParagraph(prefixStr + "Brain+CSF volume=" +
								LocaleIndependentFormats.NO_DP_FORMAT.format((greyVolume + whiteVolume + csfVolume) / 1e3f) + " ml");
		report.addParagraph(prefixStr + "BPF=" +
								LocaleIndependentFormats.FOUR_DP_FORMAT.format((greyVolume + whiteVolume) / (greyVolume + whiteVolume + csfVolume)));
		final float csfFactor;

		// Text reports carry no graph or images.
		if (report.getReportType() != ReportGenerator.ReportType.TEXT)
		{
			report.addGraph(histogramPanel, histogramTitle, "fitted data", "histogram data");
			if (this.csfImage.getPixelDataType().isIntegerType())
				csfFactor = 1.0f;
			else
				csfFactor = threshold / 100.0f; // for float images, scale the step colour mapping by the threshold
			report.addImage(this.csfImage, ColourMapping.STEP, 0.0, csfFactor, ComplexMode.MAGNITUDE, "CSF Only Image");
			if (!fitGreyWhite)
				report.addImage(this.brainOnlyImage, ColourMapping.STEP, 0.0, threshold.floatValue(), ComplexMode.MAGNITUDE, "Brain Only Image");
			else
			{
				report.addImage(this.brainOnlyImage, ColourMapping.STEP, 0.0, threshold.floatValue(), ComplexMode.MAGNITUDE, "Grey Matter Only Image");
				report.addImage(this.whiteMatterImage, ColourMapping.STEP, 0.0, threshold.floatValue(), ComplexMode.MAGNITUDE, "White Matter Only Image");
			}
		}

		report.generateReport();
	} // writeReport()

	/**
	 * Create the output images.
	 *
	 * @param image     the input image.
	 * @param imageName the image name.
	 * @param saveImages true if the images should be saved, false otherwise.
	 * @throws InvalidArgumentException if
	 *                                  <ul>
	 *                                    <li>problems occur whilst updating the audit information!</li>
	 *                                    <li>problems occur whilst creating the filenames</li>
	 *                                    <li>problems occur whilst creating the images</li>
	 *                                  </ul>
	 */
	private void createOutputImages(final ReadableImage image,
									final String imageName,
									final boolean saveImages)
	throws InvalidArgumentException
	{
		// work out filenames to write CSF & brain-only images to
		String csfOnlyName;
		String brainOnlyName;
		String whiteOnlyName = null;
		File csfOnlyFile, brainOnlyFile, whiteOnlyFile = null;
		if (saveImages)
		{
			// Saved images are named after the input, with suffixes CSF, GM/WM or Brain.
			csfOnlyFile = new File(imageName);
			csfOnlyName = ImageName.addSuffix(csfOnlyFile, "CSF");
			if (fitGreyWhite)
			{
				brainOnlyFile = new File(imageName);
				brainOnlyName = ImageName.addSuffix(brainOnlyFile, "GM");
				whiteOnlyFile = new File(imageName);
				whiteOnlyName = ImageName.addSuffix(whiteOnlyFile, "WM");
			}
			else
			{
				brainOnlyFile = new File(imageName);
				brainOnlyName = ImageName.addSuffix(brainOnlyFile, "Brain");
			}
		}
		else
		{
			// create temporary images
			try
			{
				// createTempFile reserves a unique path, and the file is deleted at once so only
				// the name is kept. The images are written under these names only when saveImages
				// is true.
				csfOnlyFile = File.createTempFile("JimBrainFinder", "CSF");
				csfOnlyName = csfOnlyFile.getAbsolutePath();
				csfOnlyFile.delete();
				if (fitGreyWhite)
				{
					brainOnlyFile = File.createTempFile("JimBrainFinder", "GM");
					brainOnlyName = brainOnlyFile.getAbsolutePath();
					brainOnlyFile.delete();
					whiteOnlyFile = File.createTempFile("JimBrainFinder", "WM");
					whiteOnlyName = whiteOnlyFile.getAbsolutePath();
					whiteOnlyFile.delete();
				}
				else
				{
					brainOnlyFile = File.createTempFile("JimBrainFinder", "Brain");
					brainOnlyName = brainOnlyFile.getAbsolutePath();
					brainOnlyFile.delete();
				}
			}
			catch (IOException e)
			{
				throw new InvalidArgumentException("couldn't create CSF/brain images: " + e.getMessage(), e);
			}
		}

		// make CSF and brain images
		try
		{
			this.csfImage = ImageUtils.getWritableImage(image);
			this.brainOnlyImage = ImageUtils.getWritableImage(image);
			if (this.fitGreyWhite)
				this.whiteMatterImage = ImageUtils.getWritableImage(image);
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException("couldn't create CSF/brain images: " + e.getMessage(), e);
		}
		csfImage.setSuggestedFileName(csfOnlyName);
		brainOnlyImage.setSuggestedFileName(brainOnlyName);
		if (this.fitGreyWhite)
			this.whiteMatterImage.setSuggestedFileName(whiteOnlyName);

		try
		{
			this.csfImage.appendAuditInfo("Vendor", "Example_Vendor_Inc");
			this.csfImage.appendAuditInfo("Class that created this image", this.getClass().getName());
			this.csfImage.appendAuditInfo("Build version", Build.getVersion());
			this.csfImage.appendAuditInfo("Image description", "CSF-only image");
			this.brainOnlyImage.appendAuditInfo("Vendor", "Example_Vendor_Inc");
			this.brainOnlyImage.appendAuditInfo("Program creating this image", this.getClass().getName());
			this.brainOnlyImage.appendAuditInfo("Build version", Build.getVersion());
			if (this.fitGreyWhite)
				this.brainOnlyImage.appendAuditInfo("Image description", "grey matter-only image");
			else
				this.brainOnlyImage.appendAuditInfo("Image description", "brain-only image");
			if (this.fitGreyWhite)
			{
				this.whiteMatterImage.appendAuditInfo("Vendor", "Example_Vendor_Inc");
				this.whiteMatterImage.appendAuditInfo("Program creating this image", this.getClass().getName());
				this.whiteMatterImage.appendAuditInfo("Build version", Build.getVersion());
				this.whiteMatterImage.appendAuditInfo("Image description", "white matter-only image");
			}
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("couldn't create CSF/brain images: " + e.getMessage(), e);
		}
	} // createOutputImages()
} // BPFWorker class
