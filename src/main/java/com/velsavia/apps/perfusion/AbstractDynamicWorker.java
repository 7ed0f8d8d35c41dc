package com.velsavia.apps.perfusion;

import com.velsavia.apps.register.RegistrationException;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dynamic.AbstractDynamicFrame;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.dynamic.DynamicRegisterer;
import com.velsavia.dynamic.DynamicResult;
import com.velsavia.dynamic.SliceProcessor;
import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.fourier.FitException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.ProgressMonitor;

/**
 * The AbstractDynamicWorker class is the superclass for workers that fit a dynamic contrast model to dynamic
 * image data, either pixel by pixel (writing the fitted variables to output images) or to a concentration/time
 * curve averaged over tumour ROIs.
 */
public abstract class AbstractDynamicWorker extends MonitorWorker
{
    ReadableImage[] inputImages;
    String outputBasename = null;
    String tumourRoiFile = null, referenceRoiFile = null, aifFile = null;
    boolean separateImagesPerSlice = false;
    int nSlices, nTimePoints, nSteadyStates;
    /**
     * The frame interval, in seconds.
     */
    final float timeBetweenImages;
    float contrastArrivalTime;
    /**
     * null means the analysis runs to the last frame.
     */
    Float analysisEndTime;
    /**
     * nTruncatedFrames counts frames dropped from the end. contrastArrivalIndex is the 0-based
     * index of the first post-contrast frame.
     */
    int nTruncatedFrames, contrastArrivalIndex;
    final int tissueLagFrames;
    String aifRoiFile = null, aifFileName = null, aifReferenceRoiFile = null;
    /**
     * The -1 defaults are valid only when the AIF comes from ROIs or a file.
     */
    int nCandidatePixels = -1, nAifPixels = -1;
    private final boolean showAifInfo;
    /**
     * Not final, because doInBackground may switch it off.
     */
    private boolean writeAifRoi;
    /**
     * The repetition time is held in seconds and the flip angle in radians, converted by the
     * constructor.
     */
    final float repetitionTime, flipAngle;
    float arterialRelaxivity,
            tissueRelaxivity, arterialHaematocrit,
            baselineT1;
    Double intensityThreshold;
    AbstractDynamicFrame statusListener;
    final float brainFinderParam;
    final boolean useBrainFinder;
    private final Float brainFinderBT;
    ReadableImage maskImage;
    final File maskRoiFile;
    final float smoothingFwhm;
    boolean doRegistration = false;
    boolean verbose = false, writeDetailedResults = false;
    SequenceType sequenceType;
    ModelParams modelParams;
    ReadableImage referenceImage;
    final AbstractDynamicContrastModel model;
    /**
     * Set in doInBackground, defaulting to 1.0.
     */
    private float pixelXSize, pixelYSize;
    /**
     * Set during doInBackground and read again by done().
     */
    private ArterialInputFunction aif = null;
    /**
     * Both are ROI-mode only and stay null in pixel mode.
     */
    private float[] concentrationCurve;
    AbstractDynamicContrastResult result;  // the result of an ROI analysis

    /**
     * Constructor for use when all parameters have been specified, including input images and options for masking or
     * registration.
     *
     * @param progName           the name of the calling program.
     * @param inputImages        the input images. May be null, in which case they are obtained from the status listener.
     * @param statusListener     the status listener.
     * @param outputBasename     the output basename for images to be written - this can be null
     * @param tumourRoiFile      name of the file containing ROIs used to identify tumours.
     * @param referenceRoiFile   name of the file containing the reference ROI. This is required with a tumour ROI
     *                           file for IR, SR and FLASH data.
     * @param aifFile            name of the file used to save the arterial input function.
     * @param separateImagesPerSlice  true if the different slice locations are in separate input images,
     *                                false otherwise.
     * @param nTimePoints        the number of time points in each slice.
     * @param nSteadyStates      the number of steady state images at the start.
     * @param timeBetweenImages  the time between images in the sequence (s).
     * @param contrastArrivalTime time of contrast arrival, in s.
     * @param analysisEndTime     end time of analysis, in s. May be null to specify that the last time point
     *                           should be used.
     * @param sequenceType       the type of sequence used.
     * @param modelParams        model parameters.
     * @param referenceImage     reference image. May be null.
     * @param repetitionTime     repetition time of the MR sequence, in ms.
     * @param flipAngle          flip angle of the MR sequence, in degrees.
     * @param arterialRelaxivity   relaxivity of contrast agent in blood, or the slope of signal intensity vs.
     *                             concentration for CT data.
     * @param tissueRelaxivity   relaxivity of contrast agent in tissue.
     * @param arterialHaematocrit arterial haematocrit.
     * @param baselineT1         baseline tissue T1.
     * @param intensityThreshold intensity threshold used when masking the analysis. May be null.
     * @param model              the dynamic contrast analysis model to use
     * @param tissueLagFrames     the number of frames by which the tissue input lags the AIF.
     * @param aifRoiFile         name of the ROI file used to define the AIF. May be null.
     * @param aifReferenceRoiFile name of the ROI file used to define the AIF reference. May be null.
     * @param aifFileName        name of the file used to store the arterial input function. May be null.
     * @param nCandidatePixels   number of candidate pixels for AIF selection.
     * @param nAifPixels         number of pixels to use in AIF selection.
     * @param writeAifRoi        true if the selected AIF pixels should be saved in an ROI file.
     * @param showAifInfo        true if the arterial input function information should be shown.
     * @param brainFinderParam   brain finder parameter.
     * @param useBrainFinder     if true, activate brain finder on each slice.
     * @param brainFinderBT      brain finder bT value (used if the brain finder is used for selecting the brain)
     * @param maskImage          a {@link ReadableImage} that is used to mask the analysis. May be {@code null},
     *                           in which case a mask is created.
     * @param maskRoiFile        a file that contains one or more ROIs used to define the mask for the
     *                           analysis. May be {@code null}.
     * @param doRegistration     if true, spatially register the input images.
     * @param smoothingFwhm      FWHM value for an (optional) Gaussian smoothing kernel. If this is positive then
     *                           the images are smoothed before analysis.
     * @param verbose            set verbose output.
     * @param writeDetailedResults  if true, output detailed results from an ROI analysis.
     *
     * @throws InvalidArgumentException if any of the arguments are invalid.
     */
    AbstractDynamicWorker(final String progName,
                          final ReadableImage[] inputImages,
                          final AbstractDynamicFrame statusListener,
                          final String outputBasename,
                          final String tumourRoiFile,
                          final String referenceRoiFile,
                          final String aifFile,
                          final boolean separateImagesPerSlice,
                          final int nTimePoints,
                          final int nSteadyStates,
                          final float timeBetweenImages,
                          final float contrastArrivalTime,
                          final Float analysisEndTime,
                          final SequenceType sequenceType,
                          final ModelParams modelParams,
                          final ReadableImage referenceImage,
                          final float repetitionTime,
                          final float flipAngle,
                          final float arterialRelaxivity,
                          final float tissueRelaxivity,
                          final float arterialHaematocrit,
                          final float baselineT1,
                          final Double intensityThreshold,
                          final AbstractDynamicContrastModel model,
                          final int tissueLagFrames,
                          final String aifRoiFile,
                          final String aifReferenceRoiFile,
                          final String aifFileName,
                          final int nCandidatePixels,
                          final int nAifPixels,
                          final boolean writeAifRoi,
                          final boolean showAifInfo,
                          final float brainFinderParam,
                          final boolean useBrainFinder,
                          final Float brainFinderBT,
                          final ReadableImage maskImage,
                          final File maskRoiFile,
                          final boolean doRegistration,
                          final float smoothingFwhm,
                          final boolean verbose,
                          final boolean writeDetailedResults)
            throws InvalidArgumentException
    {
        // The superclass is set up before any argument is checked.
        super(statusListener,
              progName);

        // Registration cannot be combined with AIF ROIs or tumour ROIs. Both checks run before any
        // field is set.
        if (doRegistration && aifRoiFile != null)
        {
            throw new InvalidArgumentException("definition of AIF from ROIs is not possible in conjunction with image registration");
        }

        if (doRegistration && tumourRoiFile != null)
        {
            throw new InvalidArgumentException("ROI analysis is not possible in conjunction with image registration");
        }

        this.inputImages = inputImages;
        this.referenceImage = referenceImage;
        this.statusListener = statusListener;
        this.separateImagesPerSlice = separateImagesPerSlice;
        this.nTimePoints = nTimePoints;
        this.nSteadyStates = nSteadyStates;
        this.contrastArrivalTime = contrastArrivalTime;
        this.analysisEndTime = analysisEndTime;
        this.timeBetweenImages = timeBetweenImages;
        this.sequenceType = sequenceType;
        this.modelParams = modelParams;
        // The repetition time is stored in seconds. Example: 5 ms becomes 0.005 s.
        this.repetitionTime = repetitionTime / 1000.0f; // convert to seconds
        // The flip angle is stored in radians. Example: 30 degrees becomes 0.5236.
        this.flipAngle = (float)(flipAngle * Math.PI / 180.0);
        this.arterialRelaxivity = arterialRelaxivity;
        this.tissueRelaxivity = tissueRelaxivity;
        this.arterialHaematocrit = arterialHaematocrit;
        this.baselineT1 = baselineT1;
        this.intensityThreshold = intensityThreshold;
        this.model = model;
        this.tissueLagFrames = tissueLagFrames;
        this.aifRoiFile = aifRoiFile;
        this.aifReferenceRoiFile = aifReferenceRoiFile;
        // For IR, SR and FLASH data, AIF ROIs require AIF reference ROIs.
        if (aifRoiFile != null &&
            // IR, SR and FLASH data need a reference ROI file for the AIF:
            aifReferenceRoiFile == null &&
            (sequenceType == SequenceType.IR || sequenceType == SequenceType.SR || sequenceType == SequenceType.FLASH))
        {
            throw new InvalidArgumentException("ROI file for AIF on reference image must be supplied");
        }
        this.aifFileName = aifFileName;
        // CT data needs either AIF ROIs or an AIF file; automatic AIF selection is rejected.
        if (sequenceType == SequenceType.CT && aifRoiFile == null && aifFileName == null)
        {
            throw new InvalidArgumentException("Auto-AIF may not be used with CT data");
        }
        this.nCandidatePixels = nCandidatePixels;
        this.nAifPixels = nAifPixels;
        this.writeAifRoi = writeAifRoi;
        this.showAifInfo = showAifInfo;
        this.smoothingFwhm = smoothingFwhm;
        this.brainFinderParam = brainFinderParam;
        // The brain finder is rejected for CT data.
        if (sequenceType == SequenceType.CT && useBrainFinder)
        {
            throw new InvalidArgumentException("brain finder may not be used with CT data");
        }
        this.useBrainFinder = useBrainFinder;
        this.brainFinderBT = brainFinderBT;
        this.maskImage = maskImage;
        this.maskRoiFile = maskRoiFile;
        this.doRegistration = doRegistration;
        this.verbose = verbose;
        this.writeDetailedResults = writeDetailedResults;
        this.statusListener = statusListener;

        // some checks on the arrangement ...
        if ((nSteadyStates < 0) || (nSteadyStates > (nTimePoints - 1)))
        {
            throw new InvalidArgumentException("number of steady state images (" + nSteadyStates + ") is not compatible with " + nTimePoints + " time points");
        }

        // Rounded down to a 0-based frame index. Example: 30 s at 4 s per frame gives floor(7.5) =
        // 7.
        contrastArrivalIndex = (int)Math.floor(contrastArrivalTime / timeBetweenImages);
        // At least frame 0 must come before contrast.
        if (contrastArrivalIndex < 1)
        {
            throw new InvalidArgumentException("illegal contrast arrival time: must have at least 1 image before contrast appears");
        }

        // Contrast must arrive after the steady states with at least one frame between them for
        // the baseline. Example: 2 steady states with arrival index 3 leaves frame 2 alone as
        // baseline.
        if (contrastArrivalIndex < nSteadyStates)
        {
            throw new InvalidArgumentException("the first image after contrast arrival is number " + (contrastArrivalIndex + 1) + "; this occurs before a steady state has been reached");
        }
        else if (contrastArrivalIndex == nSteadyStates)
        {
            throw new InvalidArgumentException("there must be at least one image after a steady state has been reached" + Platform.NEWLINE +
                                               "but before contrast arrival, to allow pre-contrast intensity to be computed");
        }

        // work out number of truncated frames
        if (analysisEndTime != null)  // if a non-default value set
        {
            // Frames after the analysis end are dropped. Example: 60 frames, 2 s per frame and an
            // end of 100 s give 60 - 1 - 50 = 9 truncated frames, so the last analysed frame is
            // 50.
            nTruncatedFrames = nTimePoints - 1 - Math.round(analysisEndTime / timeBetweenImages);
        }
        else
        {
            nTruncatedFrames = 0;
        }
        // An end time beyond the data is clamped so that nothing is truncated.
        if (nTruncatedFrames < 0)
        {
            nTruncatedFrames = 0;
        }

        // At least 3 post-contrast frames must remain. The ROI routines later require 4 from the
        // first post-contrast frame.
        if ((nTimePoints - nTruncatedFrames - contrastArrivalIndex) < 3)
        {
            if ((nTimePoints - nTruncatedFrames - contrastArrivalIndex) <= 0)
            {
                throw new InvalidArgumentException("not enough images between contrast arrival and end of data");
            }
            else
            {
                throw new InvalidArgumentException("perfusion cannot be calculated from only " + (nTimePoints - nTruncatedFrames - contrastArrivalIndex) +
                                                   " post-contrast images");
            }
        }

        // automatic AIF selection needs positive pixel counts
        if ((aifRoiFile == null) && (aifFileName == null))
        {
            if (nCandidatePixels < 1)
            {
                throw new InvalidArgumentException("number of candidate pixels for automatic AIF selection must be positive");
            }
            if (nAifPixels < 1)
            {
                throw new InvalidArgumentException("number of pixels for automatic AIF selection must be positive");
            }
        }

        // The basename selects pixel mode and a tumour ROI file selects ROI mode, so only one may
        // be given.
        if ((outputBasename != null) && (tumourRoiFile != null))
        {
            // only use either a tumour ROI file or an output image basename
            throw new InvalidArgumentException("you may not supply both the output image basename and a tumour ROI file");
        }
        this.outputBasename = outputBasename;
        this.tumourRoiFile = tumourRoiFile;
        this.referenceRoiFile = referenceRoiFile;
        // For IR, SR and FLASH data, tumour ROIs require reference ROIs.
        if (tumourRoiFile != null &&
            // with tumour ROIs, IR, SR and FLASH data need a reference ROI file:
            referenceRoiFile == null &&
            (sequenceType == SequenceType.IR || sequenceType == SequenceType.SR || sequenceType == SequenceType.FLASH))
        {
            throw new InvalidArgumentException("ROI file for region to be analysed on reference image must be supplied");
        }
        this.aifFile = aifFile;
    }

    @Override
    public ExitStatus doInBackground()
    {
        // run at slightly below normal priority:
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
        // Every path below returns an ExitStatus. errorMessage carries the reason to done().
        try
        {
            // open all the image files
            if (inputImages == null)
            {
                // try opening the images
                if (statusListener != null)
                {
                    statusListener.showStatus("reading input images ...");
                    try
                    {
                        // Images come from the status listener only when none were passed in.
                        this.inputImages = statusListener.getInputImages(true);
                    }
                    catch (InvalidArgumentException e)
                    {
                        this.errorMessage = "could not open input images: " + e.getMessage();
                        return ExitStatus.IMAGE_OPEN_ERROR;
                    }
                }
            }

            // Defaults to 1.0 when the header does not set a pixel size. These sizes feed only the
            // ROI statistics.
            pixelXSize = (float)1.0;
            try
            {
                pixelXSize = inputImages[0].getPixelXSize();
            }
            catch (ParameterNotSetException e)
            {
                // do nothing - initial value is correct
            }
            pixelYSize = (float)1.0;
            try
            {
                pixelYSize = inputImages[0].getPixelYSize();
            }
            catch (ParameterNotSetException e)
            {
                // do nothing - initial value is correct
            }

            // work out the number of slices
            if (inputImages.length == 1)
            {
                // One combined image holding every frame of every location. Example: 240 slices
                // with 20 time points gives 12 locations. Integer division drops any remainder
                // here.
                this.nSlices = inputImages[0].getTotalNSlices() / nTimePoints;
            }
            else if (separateImagesPerSlice)
            {
                // One image per location.
                this.nSlices = inputImages.length;
            }
            else
            {
                // One image per frame, each holding every location.
                this.nSlices = inputImages[0].getTotalNSlices();
            }
            // Zero arises when a combined image has fewer slices than nTimePoints.
            if (this.nSlices <= 0)
            {
                this.errorMessage = "invalid number of time points";
                return ExitStatus.INVALID_ARGUMENT;
            }

            // check that a reference image, if specified, has the same number of slices as defined by nSlices
            if (this.referenceImage != null)
            {
                if (this.referenceImage.getNSlices() != this.nSlices)
                {
                    this.errorMessage = "reference image does not have the required " + this.nSlices + (this.nSlices == 1 ? " slice" : " slices");
                    return ExitStatus.INVALID_IMAGE_ERROR;
                }
                if (this.referenceImage.getNCols() != inputImages[0].getNCols())
                {
                    this.errorMessage = "number of columns in reference image does not match that of the image to be analysed";
                    return ExitStatus.INVALID_IMAGE_ERROR;
                }
                if (this.referenceImage.getNRows() != inputImages[0].getNRows())
                {
                    this.errorMessage = "number of rows in reference image does not match that of the image to be analysed";
                    return ExitStatus.INVALID_IMAGE_ERROR;
                }
            }

            if (inputImages != null && inputImages.length >= 1)
            {
                // Writing the AIF ROI is switched off before calculateAif passes the flag on. The
                // warning goes to the GUI if present, otherwise to standard error.
                if (writeAifRoi && inputImages.length > 1 && separateImagesPerSlice)
                {
                    final String warning = "pixels found by Auto AIF cannot be written to an ROI file when " +
                                           "the different slice locations are in separate input images";
                    if (statusListener != null)
                    {
                        statusListener.showWarning(warning);
                    }
                    else
                    {
                        System.err.println(getProgName() + ": WARNING: " + warning + ".");
                    }
                    writeAifRoi = false;
                }
                WritableImage[] outputImages = null;

                if (outputBasename != null)
                {
                    model.getVarUnits();
                    try
                    {
                        // One image per fitted variable, plus one for the RMS error.
                        outputImages = createOutputImages(inputImages,
                                                          outputBasename,
                                                          this.nSlices);

                        // create audit information string about input files:
                        final StringBuilder inputFileAuditInfoBuffer;
                        if (inputImages[0].getSuggestedFileName() == null)
                        {
                            inputFileAuditInfoBuffer = new StringBuilder("<unknown>");
                        }
                        else
                        {
                            inputFileAuditInfoBuffer = new StringBuilder(inputImages[0].getSuggestedFileName());
                        }
                        for (int j = 1; j < inputImages.length; j++)
                        {
                            if (inputImages[j].getSuggestedFileName() == null)
                            {
                                inputFileAuditInfoBuffer.append(",<unknown>");
                            }
                            else
                            {
                                inputFileAuditInfoBuffer.append("," + inputImages[j].getSuggestedFileName());                           }
                        }

                        // These stay null when the header lacks them and are passed on as null.
                        // They do not take the 1.0 default used for ROI statistics.
                        Float dx = null, dy = null, dz = null, tr = null;

                        try
                        {
                            dx = inputImages[0].getPixelXSize();
                        }
                        catch (ParameterNotSetException e1)
                        {
                        }

                        try
                        {
                            dy = inputImages[0].getPixelYSize();
                        }
                        catch (ParameterNotSetException e1)
                        {
                        }

                        try
                        {
                            dz = inputImages[0].getPixelZSize();
                        }
                        catch (ParameterNotSetException e1)
                        {
                        }

                        try
                        {
                            tr = inputImages[0].getTimeBetweenFrames();

                            // A negative frame time is recorded as 0.
                            if (tr != null && tr < 0)  // ignore negative TR values!
                            {
                                tr = 0.0f;
                            }
                        }
                        catch (ParameterNotSetException e1)
                        {
                        }

                        for (int i = 0; i < outputImages.length; i++)
                        {
                            // set the pixel spacing appropriately:
                            outputImages[i].setPixelSpacing(new Float[]{dx, dy, dz, tr});

                            // set the slice orientation and location as in the inputImages:
                            outputImages[i].setImageOrientationPositionPatient(
                                inputImages[0].getImageOrientationPatient(),
                                inputImages[0].getImagePositionPatient(),
                                true);

                            // write some audit information
                            outputImages[i].appendAuditInfo("Vendor",
                                                            "Example_Imaging_Co");
                            outputImages[i].appendAuditInfo("Class that created this image",
                                                            "com.velsavia.apps.perfusion.AbstractDynamicWorker");
                            outputImages[i].appendAuditInfo("Build version",
                                                            Build.getVersion());
                            outputImages[i].appendAuditInfo("Input images",
                                                            inputFileAuditInfoBuffer.toString());
                            outputImages[i].appendAuditInfo("Number of Time Points",
                                                            Integer.toString(nTimePoints));
                            outputImages[i].appendAuditInfo("Time Between Images",
                                                            Float.toString(timeBetweenImages) + "s");
                            outputImages[i].appendAuditInfo("Number of Steady States",
                                                            Integer.toString(nSteadyStates));
                            outputImages[i].appendAuditInfo("Time of Contrast Arrival",
                                                            Float.toString(contrastArrivalTime) + "s");
                            if (analysisEndTime != null)
                            {
                                outputImages[i].appendAuditInfo("Time of Analysis End",
                                                                Float.toString(analysisEndTime) + "s");
                            }
                            if (sequenceType != SequenceType.CT)
                            {
                                outputImages[i].appendAuditInfo("Arterial Relaxivity",
                                                                Float.toString(arterialRelaxivity));
                                outputImages[i].appendAuditInfo("Tissue Relaxivity",
                                                                Float.toString(tissueRelaxivity));
                            }
                            else // CT
                            {
                                outputImages[i].appendAuditInfo("Slope of SI vs Conc",
                                                                Float.toString(arterialRelaxivity));
                            }
                            outputImages[i].appendAuditInfo("Arterial Haematocrit",
                                                            Float.toString(arterialHaematocrit));
                            outputImages[i].appendAuditInfo("Intensity Threshold",
                                                            intensityThreshold == null ? "none" : intensityThreshold.toString());
                            outputImages[i].appendAuditInfo("Tissue Lag Frames",
                                                            Integer.toString(tissueLagFrames));

                            if (aifRoiFile != null)
                            {
                                outputImages[i].appendAuditInfo("AIF ROI Filename",
                                                                aifRoiFile);
                            }
                            // In this chain, the auto-AIF pixel counts are recorded only when
                            // neither an AIF reference ROI file nor an AIF file was given.
                            if (aifReferenceRoiFile != null)
                            {
                                outputImages[i].appendAuditInfo("AIF reference ROI Filename",
                                                                aifReferenceRoiFile);
                            }
                            else if (aifFileName != null)
                            {
                                outputImages[i].appendAuditInfo("AIF Filename",
                                                                aifFileName);
                            }
                            else
                            {
                                outputImages[i].appendAuditInfo("Number of Candidate Pixels For Auto AIF",
                                                                Integer.toString(nCandidatePixels));
                                outputImages[i].appendAuditInfo("Number of Pixels For Auto AIF",
                                                                Integer.toString(nAifPixels));
                            }
                            outputImages[i].appendAuditInfo("Registration",
                                                            doRegistration ?
                                                                "on" : "off");
                            outputImages[i].appendAuditInfo("BrainFinder",
                                                            useBrainFinder ?
                                                                "on" : "off");
                            if (useBrainFinder)
                            {
                                outputImages[i].appendAuditInfo("bT",
                                                                Float.toString(brainFinderBT));
                            }
                            if (maskImage != null)
                            {
                                outputImages[i].appendAuditInfo("Mask Image",
                                                                maskImage.getSuggestedFileName());
                            }
                            if (maskRoiFile != null)
                            {
                                outputImages[i].appendAuditInfo("Mask ROI File",
                                                                maskRoiFile.getPath());
                            }
                            outputImages[i].appendAuditInfo("Smoothing Filter",
                                                            smoothingFwhm > (float)0.0 ?
                                                                "on" : "off");
                            if (smoothingFwhm > (float)0.0)
                            {
                                outputImages[i].appendAuditInfo("Smoothing Filter FWHM",
                                                                smoothingFwhm + " mm");
                            }
                            outputImages[i].appendAuditInfo("Dynamic_Model",
                                                            model.toString());
                        }
                        // The subclass receives the output images before analysis starts.
                        this.setOutputImages(outputImages);
                    }
                    catch (InvalidArgumentException e)
                    {
                        this.errorMessage = "could not create output image: " + e.getMessage();
                        return ExitStatus.IMAGE_CREATE_ERROR;
                    }
                }

                this.reportSettings();

                // if a mask image is not supplied, then create it
                if (this.maskImage == null)
                {
                    try
                    {
                        final DynamicMaskSelectorWorker maskSelectorWorker = new DynamicMaskSelectorWorker(this.statusListener,
                                                                                                           this.getProgName(),
                                                                                                           this.inputImages,
                                                                                                           this.useBrainFinder,
                                                                                                           this.brainFinderBT,
                                                                                                           this.maskRoiFile,
                                                                                                           this.intensityThreshold,
                                                                                                           this.nTimePoints,
                                                                                                           this.nSlices,
                                                                                                           this.separateImagesPerSlice,
                                                                                                           this.nSteadyStates,
                                                                                                           this.nTruncatedFrames,
                                                                                                           this,
                                                                                                           this.verbose);
                        // execute() followed by get() blocks this background thread until the mask
                        // worker finishes. Interruption or failure inside get() reaches the
                        // last-resort handler.
                        maskSelectorWorker.execute();
                        final ExitStatus maskSelectorExitStatus = maskSelectorWorker.get();

                        switch (maskSelectorExitStatus)
                        {
                            case NORMAL:
                                this.maskImage = maskSelectorWorker.getMaskImage();
                                break;

                            case CANCELLED_BY_USER:
                                // The mask worker's cancellation is passed on to this worker
                                // without interrupting it.
                                this.cancel(false);
                                return ExitStatus.CANCELLED_BY_USER;

                            default:  // any other exit status is not good
                                // Any other mask status is returned unchanged, with the mask
                                // worker's message.
                                this.errorMessage = "masking failed: " + maskSelectorWorker.errorMessage;
                                return maskSelectorExitStatus;
                        }
                    }
                    catch (final InvalidArgumentException e)
                    {
                        this.errorMessage = "analysis failed: " + e.getMessage();
                        return ExitStatus.INTERNAL_ERROR;
                    }
                    catch (final com.velsavia.image.InvalidImageException e)
                    {
                        this.errorMessage = "analysis failed: " + e.getMessage();
                        return ExitStatus.INTERNAL_ERROR;
                    }
                    catch (final CancellationException e)
                    {
                        this.errorMessage = "cancelled";
                        return ExitStatus.CANCELLED_BY_USER;
                    }
                }

                // Registration follows mask creation because the mask is passed to the registerer.
                // The registered images then replace inputImages and referenceImage for every
                // later step.
                if (doRegistration)
                {
                    // do image registration
                    try
                    {
                        final DynamicRegisterer registerer = new DynamicRegisterer(this,
                                                                                   this.inputImages,
                                                                                   this.referenceImage,
                                                                                   this.maskImage,
                                                                                   this.nTimePoints,
                                                                                   this.nSlices,
                                                                                   this.separateImagesPerSlice,
                                                                                   this.nSteadyStates,
                                                                                   this.nTruncatedFrames,
                                                                                   this.verbose);
                        registerer.register();

                        this.inputImages = registerer.getRegisteredImages();
                        this.referenceImage = registerer.getRegisteredReferenceImage();
                    }
                    catch (final RegistrationException registrationException)
                    {
                        this.errorMessage = registrationException.getMessage();
                        return ExitStatus.NON_SPECIFIC_ERROR;
                    }
                    catch (final CancelledException cancelledException)
                    {
                        return ExitStatus.CANCELLED_BY_USER;
                    }
                }


                // calculate the AIF ...
                if (statusListener != null)
                {
                    statusListener.showStatus("finding AIF ...");
                }
                try
                {
                    // Runs after masking and registration, so the AIF uses the mask and the
                    // registered images.
                    this.aif = calculateAif(this.maskImage);
                }
                catch (final CancelledException cancelledException)
                {
                    this.cancel(false);
                    return ExitStatus.CANCELLED_BY_USER;
                }
                catch (final InvalidArgumentException e)
                {
                    this.errorMessage = e.getMessage();
                    return ExitStatus.NON_SPECIFIC_ERROR;
                }
                catch (final InvalidImageException e)
                {
                    this.errorMessage = "while getting AIF: " + e.getMessage();
                    return ExitStatus.NON_SPECIFIC_ERROR;
                }
                catch (IOException e)
                {
                    this.errorMessage = e.getMessage();
                    return ExitStatus.IO_ERROR;
                }
                // The AIF is shown only in GUI mode, and only when requested.
                if (statusListener != null && this.showAifInfo)
                {
                    this.aif.show(statusListener, this.timeBetweenImages, this.contrastArrivalIndex);
                }

                // write the AIF to file if requested to do so:
                try
                {
                    File fileToWrite = null;

                    // The output basename takes precedence over aifFile. The AIF is then written
                    // beside the output images, using the basename with its extension replaced by
                    // ".aif".
                    if (outputBasename != null)
                    {
                        fileToWrite = new File(ImageName.removeExtension(outputBasename) + ".aif");
                    }
                    else if (aifFile != null)
                    {
                        fileToWrite = new File(aifFile);
                    }

                    if (fileToWrite != null)
                    {
                        // fails with an IOException if the path cannot be resolved
                        fileToWrite.getCanonicalPath();
                        this.aif.write(this.timeBetweenImages,
                                       this.contrastArrivalIndex * this.timeBetweenImages,
                                       fileToWrite);
                    }
                }
                catch (FileNotFoundException e)
                {
                    this.errorMessage = e.getMessage();
                    return ExitStatus.IO_ERROR;
                }
                catch (IOException e)
                {
                    this.errorMessage = "could not create AIF file: " + e.getMessage();
                    return ExitStatus.IO_ERROR;
                }

                // analyse the data
                if (statusListener != null)
                {
                    statusListener.showStatus("calculating ...");
                }
                final int nInputImages = inputImages.length;
                final int nOutputImages;
                if (outputImages != null)
                {
                    nOutputImages = outputImages.length;
                }
                else
                {
                    nOutputImages = 0;
                }
                // time point at which contrast agent should arrive in the tissue, counted from the end of the steady states:
                final int tissueContrastArrivalIndex = contrastArrivalIndex - nSteadyStates + tissueLagFrames;
                // The AIF is attached to the model once, before any fitting, in both pixel and ROI
                // mode.
                model.setInputFunction(aif, timeBetweenImages);
                // Chosen so that tissueContrastArrivalIndex + nPostContrastFrames = nTimePoints -
                // nSteadyStates - nTruncatedFrames, which is also the length of modelValues.
                // Example: 60 frames, 2 steady states, index 9 and 5 truncated frames give
                // 60 - 2 - 9 - 5 = 44.
                final int nPostContrastFrames = nTimePoints - nSteadyStates - tissueContrastArrivalIndex - nTruncatedFrames;
                // Shared by every pixel of every slice. The copy loop below overwrites it from
                // index 0 for each pixel.
                float[] modelValues = new float[tissueContrastArrivalIndex +
                                                nPostContrastFrames];

                try
                {
                    // Pixel mode exists only when an output basename was given. The constructor
                    // makes that exclusive with a tumour ROI file; otherwise the tumour ROIs are
                    // analysed as a region.
                    if (nOutputImages > 0) // i.e. we are dealing with pixels
                    {
                        // work out how many rows and cols of pixels there are
                        final int nRows = outputImages[0].getNRows();
                        final int nCols = outputImages[0].getNCols();
                        final int nPixels = nRows * nCols;

                        // Holds one slice's post-steady-state frames. Its rows are replaced for
                        // every slice.
                        float[][] imageData = new float[nTimePoints - nSteadyStates - nTruncatedFrames][];  // an array to hold the time series data
                        // Reused for every slice; each pixel's entries are overwritten whether or
                        // not it was fitted.
                        float[][] fittedPixelValues = new float[nOutputImages][nPixels]; // fitted variable values for one slice, indexed [variable][pixel]

                        final int percentDoneInt = 0;  // for progress bar (int)
                        if (this.verbose)
                        {
                            System.out.print(getProgName() + ": analysis done   " + LocaleIndependentFormats.ONE_DP_PERCENTAGE_FORMAT.format(percentDoneInt));
                        }
                        if (statusListener != null) // do in GUI mode only
                        {
                            // The progress monitor range is 0 to 999. It is created only in GUI
                            // mode.
                            this.monitor = new ProgressMonitor(statusListener,
                                                               getProgName() + " Analysis",
                                                               "Calculating ...",
                                                               percentDoneInt,
                                                               999);
                        }

                        GaussianBlurFilter filter = null;
                        if (this.smoothingFwhm > (float)0.0)
                        {
                            // Gaussian smoothing is in-plane only, with the same FWHM along x and
                            // y, and slices are filtered one at a time.
                            filter = GaussianBlurFilter.newInstance(inputImages[0], new float[]{this.smoothingFwhm, this.smoothingFwhm});
                        }

                        float[] slicePix = null;

                        for (int k = 0; k < nSlices; k++) // for each slice
                        {
                            // get the post-steady-state data for this slice
                            for (int t = this.nSteadyStates; t < (nTimePoints - nTruncatedFrames); t++) // for each post-steady state image up to the truncation:
                            {
                                // slice to be checked for abort:
                                checkCancelled();

                                try
                                {
                                    slicePix = (float[])MultiContrastAnalysisFrame.getSlicePix(k,
                                                                                               t,
                                                                                               inputImages,
                                                                                               separateImagesPerSlice,
                                                                                               nSlices,
                                                                                               maskImage,
                                                                                               "time point",
                                                                                               true);
                                }
                                catch (InvalidImageException e)
                                {
                                    this.errorMessage = "analysis failed (invalid image): " + e.getMessage();
                                    return ExitStatus.INVALID_IMAGE_ERROR;
                                }
                                catch (InvalidArgumentException e)
                                {
                                    this.errorMessage = "analysis failed: " + e.getMessage();
                                    return ExitStatus.INVALID_IMAGE_ERROR;
                                }
                                if (filter != null)
                                {
                                    // Frames are smoothed in place, as is the reference slice
                                    // below, so signal and reference are smoothed alike.
                                    filter.filterInPlace(slicePix, PixelDataType.FLOAT, nCols, nRows, 1);
                                }
                                // Index 0 holds frame nSteadyStates. Example: with 2 steady
                                // states, frame 2 goes to index 0.
                                imageData[t - nSteadyStates] = slicePix; // keep a copy of the image data for analysis
                            }

                            float[] refPix = null;
                            if (referenceImage != null)
                            {
                                try
                                {
                                    // The reference slice is read at the same location k as the
                                    // dynamic data.
                                    refPix = referenceImage.getPixelDataType().getPixelsAsFloat(referenceImage.getSlice(k));
                                }
                                catch (InvalidImageException e)
                                {
                                    this.errorMessage = "analysis failed (invalid image): " + e.getMessage();
                                    return ExitStatus.IMAGE_CREATE_ERROR;
                                }
                                if (filter != null)
                                {
                                    filter.filterInPlace(refPix, PixelDataType.FLOAT, nCols, nRows, 1);
                                }
                            }

                            // the concentration curve for each pixel
                            float[][] curves = new float[nPixels][nTimePoints - nSteadyStates - nTruncatedFrames];

                            for (int p = 0; p < nPixels; p++) // for every pixel
                            {
                                // pixel to be checked for abort:
                                checkCancelled();

                                // check whether this pixel's time series is entirely zero
                                boolean allZeros = true;
                                for (int t = this.nSteadyStates; t < (nTimePoints - nTruncatedFrames); t++)
                                {
                                    if (imageData[t - nSteadyStates][p] != 0.0f)
                                    {
                                        allZeros = false;
                                    }
                                    modelValues[t - nSteadyStates] = imageData[t - nSteadyStates][p];
                                }

                                float[] concentrationValues = null;

                                // no point in fitting a pixel whose time series is entirely zero
                                if (allZeros)
                                {
                                    // do nothing more
                                }
                                else
                                {
                                    float referenceIntensity = 0.0f;
                                    if (refPix != null)
                                    {
                                        // Without a reference image, the reference intensity
                                        // passed on is 0.
                                        referenceIntensity = refPix[p];
                                    }
                                    // convert the time series to a concentration curve
                                    try
                                    {
                                        // The lagged tissue arrival index serves as the count of
                                        // baseline frames.
                                        concentrationValues = getTissueCurve(modelValues,
                                                                             tissueContrastArrivalIndex,
                                                                             nPostContrastFrames,
                                                                             referenceIntensity);
                                    }
                                    catch (InvalidArgumentException e)
                                    {
                                        // A pixel whose conversion fails gets a null curve and is
                                        // left unfitted; the rest of the slice carries on.
                                        concentrationValues = null;
                                    }
                                }
                                // This replaces the preallocated row. A null entry marks a pixel
                                // that is not to be fitted.
                                curves[p] = concentrationValues;
                            } // next pixel

                             // run the slice analysis here
                            final SliceProcessor sliceProcessor = new SliceProcessor(model,
                                                                                     curves,
                                                                                     nCols,
                                                                                     k,
                                                                                     this.nSlices,
                                                                                     this.verbose,
                                                                                     this,
                                                                                     null);
                            // One result per pixel. A null result means the pixel was not fitted.
                            final DynamicResult[] sliceResults = sliceProcessor.process();
                            for (int p = 0; p < nPixels; p++)
                            {
                                final DynamicResult pixelResult = sliceResults[p];
                                if (pixelResult != null)
                                {
                                    float[] modelParameters = pixelResult.getFittedVarValues();

                                    for (int m = 0; m < modelParameters.length; m++)
                                    {
                                        fittedPixelValues[m][p] = modelParameters[m];
                                    }
                                    // The RMS error goes into the image after the last variable
                                    // image, matching the layout built by createOutputImages.
                                    fittedPixelValues[modelParameters.length][p] = pixelResult.getRMSError();
                                }
                                else
                                {
                                    // Unfitted pixels get 0 in every output image, RMS error
                                    // included, so nothing carries over from the previous slice in
                                    // the reused array.
                                    for (int m = 0; m < fittedPixelValues.length; m++)
                                    {
                                        fittedPixelValues[m][p] = (float)0.0;
                                    }
                                }
                            }


                            // this slice complete, so write the fitted variable values for this slice:
                            try
                            {
                                // Each slice is stored as soon as it is complete. After a
                                // cancellation, the earlier slices are therefore already filled
                                // when the finally block writes the images.
                                for (int c = 0; c < nOutputImages; c++)
                                {
                                    outputImages[c].putSlice(fittedPixelValues[c], k);
                                }
                            }
                            catch (InvalidImageException e)
                            {
                                this.errorMessage = "problem writing pixels to output image: " + e.getMessage();
                                return ExitStatus.IMAGE_WRITE_ERROR;
                            }

                        } // next slice

                        // analysis complete
                        if (this.verbose)
                        {
                            System.out.println("");
                        }


                    }
                    else   // no output images (so we are dealing with ROI data)
                    {
                        // read in the tissue concentration curve from the tumour ROIs and fit the model to it
                        try
                        {
                            // The tumour curve uses the same routine as an ROI-defined AIF, but
                            // with tissue relaxivity and baseline T1. Truncated frames are
                            // excluded here. t is an absolute frame index equal to
                            // contrastArrivalIndex + tissueLagFrames. Example: arrival at frame 10
                            // with a lag of 1 gives t = 11.
                            this.concentrationCurve = readArterialConcentrationCurve(tumourRoiFile, inputImages,
                                                                                     this.pixelXSize, this.pixelYSize,
                                                                                     separateImagesPerSlice,
                                                                                     nSlices,
                                                                                     nTimePoints,
                                                                                     nSteadyStates,
                                                                                     nTruncatedFrames,
                                                                                     nSteadyStates + tissueContrastArrivalIndex, // this is "t"
                                                                                     sequenceType,
                                                                                     modelParams,
                                                                                     repetitionTime,
                                                                                     flipAngle,
                                                                                     tissueRelaxivity,
                                                                                     baselineT1,
                                                                                     referenceImage,
                                                                                     referenceRoiFile);
                            // The ROI result is kept for writing after the images have been
                            // closed.
                            this.result = model.fit(this.concentrationCurve, 0, 0, 0, null, this);
                        }
                        catch (InvalidArgumentException e)
                        {
                            this.errorMessage = e.getMessage();
                            return ExitStatus.NON_SPECIFIC_ERROR;
                        }
                        catch (ArithmeticException e)
                        {
                            this.errorMessage = e.getMessage();
                            return ExitStatus.NUMERICAL_ERROR;
                        }
                    }
                }
                catch (final IOException e)
                {
                    this.errorMessage = "could not read ROIs: " + e.getMessage();
                    return ExitStatus.ROI_ERROR;
                }
                catch (final CancelledException e)
                {
                    // Cancellation during pixel fitting leaves later slices unwritten.
                    this.errorMessage = "cancelled: output images are incomplete";
                    return ExitStatus.CANCELLED_BY_USER;
                }
                catch (final OutOfMemoryError e)
                {
                    this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
                    return ExitStatus.OUT_OF_MEMORY;
                }
                finally
                {
                    // Runs on every exit from the analysis, including cancellation and errors.
                    // Input images are closed, and output images are written and closed even when
                    // incomplete. A failure here only sets errorMessage: the status already chosen
                    // is returned unchanged, and done() then shows the message and skips writing
                    // results.
                    for (int i = 0; i < nInputImages; i++)
                    {
                        try
                        {
                            inputImages[i].close();
                        }
                        catch (InvalidImageException ignored)
                        {
                        }
                        catch (IOException ignored)
                        {
                        }
                    }
                    try
                    {
                        // Each image is written to the suggested file name given in
                        // createOutputImages.
                        for (int c = 0; c < nOutputImages; c++)
                        {
                            outputImages[c].write(outputImages[c].getSuggestedFileName());
                            outputImages[c].close();
                        }
                    }
                    catch (InvalidImageException e)
                    {
                        this.errorMessage = "problem closing output image: " + e.getMessage();
                    }
                    catch (IOException e)
                    {
                        this.errorMessage = "problem closing output image: " + e.getMessage();
                    }
                }

                // without a status listener, write out the results of an ROI analysis here
                if (this.statusListener == null && this.result != null)
                {
                    try
                    {
                        this.result.writeResults(this.statusListener,
                                                 this,
                                                 this.concentrationCurve,
                                                 this.aif,
                                                 this.writeDetailedResults);
                    }
                    catch (IOException e)
                    {
                        this.errorMessage = "problem writing results: " + e.getMessage();
                        return ExitStatus.IO_ERROR;
                    }
                }
            } // images are not null
            else
            {
                this.errorMessage = "could not open input images";
                return ExitStatus.INVALID_ARGUMENT;
            }

            // run completed normally:
            return ExitStatus.NORMAL;
        }
        catch (Throwable e)
        {
            // Last-resort handler: anything not handled above, including checked exceptions such
            // as a ParseException from calculateAif, is reported and turned into INTERNAL_ERROR.
            ErrorReporter.report(e);
            this.errorMessage = e.toString();
            return ExitStatus.INTERNAL_ERROR;
        }
    } // end of doInBackground() method

    /**
     * This method is called in the event dispatch thread once the doInBackground method has terminated.
     *
     * This way the GUI thread can be notified of the worker's exit status and any error message.
     * The exitStatus and errorMessage parameters have already been set by the doInBackground() method.
     */
    @Override
    public void done()
    {
        // The listener is detached before super.done() runs.
        if (this.statusListener != null)
        {
            statusListener.removeActionWorker(this);
            statusListener.showStatus("analysis done");
        }

        super.done();

        // Any error message, including one set while closing output images, stops results from
        // being written.
        if (this.errorMessage != null)
        {
            if (this.statusListener != null)
            {
                statusListener.showStatus(this.errorMessage);
                statusListener.showError(this.errorMessage);
            }
        }
        else // okay, so write out results
        {
            // In GUI mode, ROI results are written here on the event dispatch thread.
            if (this.statusListener != null && this.result != null)
            {
                try
                {
                    this.result.writeResults(this.statusListener,
                                             this,
                                             this.concentrationCurve,
                                             this.aif,
                                             this.writeDetailedResults);
                }
                catch (IOException e)
                {
                    statusListener.showStatus(e.getMessage());
                    statusListener.showError("problem writing results: " + e.getMessage());
                }
            }
        }
    }  // end of done() method

    /**
     * Set the output images.
     *
     * @param outputImages the array of output images.
     */
    abstract void setOutputImages(final WritableImage[] outputImages);

    /**
     * Create the output images to correspond to the input images. The number of images created depends upon
     * the dynamic contrast analysis model: one output image is created for every fitted variable,
     * plus a final output image where every pixel value corresponds to the RMS residual of the model fit.
     *
     * @param inputImages      the input images.
     * @param outputBasename   basename for the output images.
     * @param totalNSlices     number of slices in the input images.
     *
     * @return the output images, created ready for writing, or null if outputBasename is null.
     *
     * @throws InvalidArgumentException if the images could not be created.
     */
    WritableImage[] createOutputImages(final ReadableImage[] inputImages,
                                       final String outputBasename,
                                       final int totalNSlices)
            throws InvalidArgumentException
    {
        try
        {
            if (outputBasename != null)
            {
                // get the width and height of the input data:
                final int nCols = inputImages[0].getNCols(),
                        nRows = inputImages[0].getNRows();
                final int nSlices = totalNSlices;
                final String[] varNames = this.model.getVarNames();  // get names of the fitted model variables
                // The final slot holds the RMS error image.
                WritableImage[] outputImages = new WritableImage[varNames.length + 1]; // include room for RMS error

                // The loop bound is inclusive, so the RMS error image is created as well.
                for (int index = 0; index <= varNames.length; index++) // 0 up to the number of variables (include room for RMSerror):
                {
                    // create the image, based on the type of one of the inputImages
                    if (inputImages[0] instanceof com.velsavia.multisliceimage.UNC.UNCImage)
                    {
                        int nDims = 3;
                        // UNC dimensions are ordered slices, rows, columns.
                        int[] dims = new int[]{nSlices, nRows, nCols};
                        outputImages[index] = new UNCImage(UNCPixFormat.REAL, nDims, dims);
                    }
                    else if (inputImages[0] instanceof Analyze75Image)
                    {
                        // Dimensions are cast to short, so this branch handles sizes only up to
                        // 32767.
                        outputImages[index] = new Analyze75Image((short)nCols,
                                                                 (short)nRows,
                                                                 (short)nSlices,
                                                                 (short)1, // timeslices
                                                                 ANZPixFormat.FLOAT);
                    }
                    else if (inputImages[0] instanceof NIFTIImage)
                    {
                        outputImages[index] = new NIFTIImage((short)nCols,
                                                             (short)nRows,
                                                             (short)nSlices,
                                                             (short)1, // timeslices
                                                             ANZPixFormat.FLOAT);
                    }
                    else if (inputImages[0] instanceof DCMImage)
                    {
                        // A single-frame float image based on the first input.
                        outputImages[index] = new DCMImage(inputImages[0],
                                                           nCols,
                                                           nRows,
                                                           nSlices,
                                                           1,
                                                           PixelDataType.FLOAT);
                    }
                    else
                    {
                        throw new InvalidArgumentException("cannot handle " + inputImages[0].getClass().getSimpleName() + " images");
                    }

                    // Extra header information is copied from the first input when that input
                    // stores it.
                    if (inputImages[0] instanceof InfoStorer)
                    {
                        // if the first input image contains extra information about the image,
                        // attempt to copy this into the output image
                        ((InfoStorer)outputImages[index]).setInfoList(((InfoStorer)(inputImages[0])).getInfoList());
                    }

                    // give the image a meaningful suggested filename
                    String outputFileName = null;
                    if (index < varNames.length)
                    {
                        // Each image is named by adding its variable name to the basename, and the
                        // last one by adding "RMSE".
                        outputFileName = ImageName.addSuffix(outputBasename, varNames[index]);
                    }
                    else // RMS error image
                    {
                        outputFileName = ImageName.addSuffix(outputBasename, "RMSE");
                    }
                    outputImages[index].setSuggestedFileName(outputFileName);
                }

                return outputImages;
            }
            else
            {
                // null when there is no basename; doInBackground calls this only with a non-null
                // basename.
                return null;
            }
        }
        catch (InvalidImageException e)
        {
            throw new InvalidArgumentException(e.getMessage(), e);
        }
        catch (IOException|CancelledException e)
        {
            throw new InvalidArgumentException("when creating output image: " + e.getMessage(), e);
        }
    } // end of createOutputImages method


    /**
     * Report on the settings if we are in verbose mode.
     */
    void reportSettings()
    {
        if (this.verbose)
        {
            System.out.println(getProgName() + ": number of time points=" + this.nTimePoints + ".");
            System.out.println(getProgName() + ": number of steady-state images=" + this.nSteadyStates + ".");
            // The image number is 1-based. Example: index 7 at 2 s per frame prints t=14 s, image
            // number 8.
            System.out.println(getProgName() + ": contrast arrival occurs at t=" + (this.contrastArrivalIndex * this.timeBetweenImages) + " s (image number " +
                               (this.contrastArrivalIndex + 1) + ").");
            if (this.nTruncatedFrames > 0)
            {
                System.out.println(getProgName() + ": " + this.nTruncatedFrames + " frames were truncated.");
            }
            if (this.tissueLagFrames > 0)
            {
                System.out.println(getProgName() + ": actual tissue input lags AIF by " + this.tissueLagFrames + " time points.");
            }
        }
    }

    /**
     * Calculates the arterial input function. This may be read from a file, computed from AIF ROIs, or
     * found automatically.
     *
     * @param maskImage the mask image associated with the input images.
     *
     * @return the arterial input function.
     *
     * @throws CancelledException       if the user cancelled the operation.
     * @throws InvalidArgumentException if one of the arguments supplied is invalid.
     * @throws InvalidImageException    if the contents of the input images prevent the AIF from being calculated.
     * @throws IOException              if there was an I/O problem, e.g. the AIF file does not exist.
     * @throws ParseException           if there was a problem reading the AIF file.
     */
    final ArterialInputFunction calculateAif(final ReadableImage maskImage)
        throws InvalidImageException,
               CancelledException,
               InvalidArgumentException,
               IOException,
               ParseException
    {
        // The AIF source is chosen by precedence: an AIF file first, then AIF ROIs, then automatic
        // selection.
        if (this.aifFileName != null)  // load AIF data from file
        {
            return loadAif(this.aifFileName, this.contrastArrivalIndex * this.timeBetweenImages);
        }
        else // file currently not set
        {
            final ArterialInputFunction result;
            final int contrastArrivalIndex = this.contrastArrivalIndex;

            if (this.aifRoiFile != null) // AIF region supplied
            {
                // nTruncatedFrames is passed as 0, so the AIF always spans every frame to the end
                // of the data, even when the tissue analysis is truncated. t is the arterial
                // arrival, with no tissue lag.
                final float[] arterialConcentrationValues =
                    AbstractDynamicWorker.readArterialConcentrationCurve(this.aifRoiFile,
                                                                         this.inputImages,
                                                                         this.pixelXSize,
                                                                         this.pixelYSize,
                                                                         this.separateImagesPerSlice,
                                                                         this.nSlices,
                                                                         this.nTimePoints,
                                                                         this.nSteadyStates,
                                                                         0,  // nTruncatedFrames
                                                                         contrastArrivalIndex,
                                                                         this.sequenceType,
                                                                         this.modelParams,
                                                                         this.repetitionTime,
                                                                         this.flipAngle,
                                                                         this.arterialRelaxivity,
                                                                         this.baselineT1,
                                                                         this.referenceImage,
                                                                         this.aifReferenceRoiFile);
                result = ArterialInputFunction.create(this.timeBetweenImages,
                                                      arterialConcentrationValues);
            }
            else // find the AIF automatically
            {
                // Automatic selection respects the truncated frames and the mask.
                result = AifEstimator.estimate(this.inputImages,
                                               this.outputBasename,
                                               this.separateImagesPerSlice,
                                               this.nSlices,
                                               this.timeBetweenImages,
                                               this.nTimePoints,
                                               this.nSteadyStates,
                                               this.nTruncatedFrames,
                                               contrastArrivalIndex,
                                               this.sequenceType,
                                               this.modelParams,
                                               this.repetitionTime,
                                               this.flipAngle,
                                               this.arterialRelaxivity,
                                               this.baselineT1,
                                               this.nCandidatePixels,
                                               this.nAifPixels,
                                               this.writeAifRoi,
                                               this.intensityThreshold,
                                               this.referenceImage,
                                               maskImage,
                                               this.getProgName(),
                                               this.verbose,
                                               this.statusListener,
                                               this);
            }
            // The whole-blood curve becomes the plasma curve, divided by (1 - haematocrit) as in
            // Ktrans. An AIF file holds the curve as written here, so it is not converted again.
            final double[] blood = result.getValues(this.timeBetweenImages);
            final float[] plasma = new float[blood.length];
            for (int i = 0; i < plasma.length; i++)
            {
                plasma[i] = (float)(blood[i] / (1.0 - this.arterialHaematocrit));
            }
            return ArterialInputFunction.create(this.timeBetweenImages, plasma);
        }
    }

    /**
     * Calculates the arterial or concentration curve from a given set of ROIs read from file
     *
     * @param roiFileName       name of ROI file.
     * @param inputImages              the input images (may be dynamic or 3-D).
     * @param pixelXSize               the size of the pixel in the X dimension (mm).
     * @param pixelYSize               the size of the pixel in the Y dimension (mm).
     * @param separateImagesPerSlice   set if the slice locations are in separate images.
     * @param nSlices                  number of slice locations.
     * @param nTimePoints              total number of timepoints.
     * @param nSteadyStates            the number of steady state images.
     * @param nTruncatedFrames         number of frames to truncate at end of analysis.
     * @param t                        index of the first post-contrast time point.
     * @param sequenceType             sequence type.
     * @param modelParams              model parameters.
     * @param repetitionTime           MRI repetition time (s).
     * @param flipAngle                MRI flip angle (rad).
     * @param relaxivity               contrast agent relaxivity (mM<sup>-1</sup>s<sup>-1</sup>)
     *                                 or slope of increase in signal for 1 mM concentration.
     * @param baselineT1               baseline T<sub>1</sub> value.
     * @param referenceImage           a reference image to normalise the intensity. May be null.
     * @param referenceRoiFileName     if a reference image is supplied, an ROI file must be supplied
     *                                 to identify where in the reference image the reference intensity
     *                                 should be measured.
     *
     * @return conc./time curve as an array of floats.
     */
    private static float[] readArterialConcentrationCurve(final String roiFileName,
                                                          final ReadableImage[] inputImages,
                                                          final float pixelXSize,
                                                          final float pixelYSize,
                                                          final boolean separateImagesPerSlice,
                                                          final int nSlices,
                                                          final int nTimePoints,
                                                          final int nSteadyStates,
                                                          final int nTruncatedFrames,
                                                          final int t,
                                                          final SequenceType sequenceType,
                                                          final ModelParams modelParams,
                                                          final float repetitionTime,
                                                          final float flipAngle,
                                                          final float relaxivity,
                                                          final float baselineT1,
                                                          final ReadableImage referenceImage,
                                                          final String referenceRoiFileName)
            throws InvalidArgumentException, IOException
    {
        // t is the absolute index of the first post-contrast frame. At least one baseline frame
        // must lie between the steady states and t, and at least four frames must remain from t
        // onward. Example: with 60 frames and none truncated, t may be at most 56, leaving frames
        // 56 to 59.
        if ((t - nSteadyStates) <= 0)
        {
            throw new InvalidArgumentException("contrast calculated to arrive before steady-state reached");
        }
        else if (t > nTimePoints - nTruncatedFrames - 4)
        {
            throw new InvalidArgumentException("contrast calculated to arrive too late for proper analysis");
        }

        if (roiFileName == null)
        {
            throw new InvalidArgumentException("no ROI file name supplied");
        }

        List<ROI> arterialROIs;

        try (FileInputStream inputStream = new FileInputStream(roiFileName))
        {
            arterialROIs = ROI.getROIs(inputStream);
        }
        if (arterialROIs == null || arterialROIs.isEmpty())
        {
            throw new InvalidArgumentException("ROI file contains no ROIs");
        }

        // remove any deleted ROIs
        int roiIndex = 0;
        // Deleted ROIs are removed in place. The index advances only when nothing was removed,
        // because a removal shifts the next ROI into the current slot.
        while (roiIndex < arterialROIs.size())
        {
            if (arterialROIs.get(roiIndex).isDeleted())
            {
                arterialROIs.remove(roiIndex);
                // loop again with same index value as we have just removed an element:
            }
            else // ROI was not deleted
            {
                roiIndex++; // move onto next element
            }
        }
        // A file whose ROIs are all marked deleted gets the same message as an empty file.
        if (arterialROIs.size() < 1)
        {
            throw new InvalidArgumentException("ROI file contains no ROIs");
        }

        // check whether all ROIs are defined on the same slice
        Integer firstSliceNo = null, firstSliceLocNo = null;
        boolean sameSlice = true;
        for (ROI arterialROI : arterialROIs)
        {
            final Integer thisSliceNo = arterialROI.getSlice();
            // In one combined image, ROI slice numbers are mapped through getSliceIndex before
            // they are compared.
            if (inputImages.length == 1)
            {
                Integer sliceIndex = AbstractDynamicWorker.getSliceIndex(thisSliceNo,
                                                                         nSlices,
                                                                         nTimePoints,
                                                                         separateImagesPerSlice);

                if (firstSliceNo == null)
                {
                    firstSliceNo = sliceIndex;
                }
                if (!sliceIndex.equals(firstSliceNo))
                {
                    sameSlice = false;
                }
            }
            else // different slice numbers could actually be located within the same slice
            {
                if (firstSliceLocNo == null)
                {
                    firstSliceLocNo = thisSliceNo;
                }

                // With several images, only the one-image-per-location layout compares raw slice
                // numbers. With one image per frame, sameSlice is never cleared here.
                if (separateImagesPerSlice)
                {
                    if (!thisSliceNo.equals(firstSliceLocNo))
                    {
                        sameSlice = false;
                    }
                }
            }
        }

        // read in the time series from the ROIs
        final float[] concValues = sameSlice ?
                                   // all ROIs are on the same slice location
                                   getArterialCurveFromRois(arterialROIs,
                                                            inputImages,
                                                            pixelXSize,
                                                            pixelYSize,
                                                            separateImagesPerSlice,
                                                            nSlices,
                                                            nTimePoints,
                                                            nSteadyStates,
                                                            nTruncatedFrames,
                                                            t,
                                                            sequenceType,
                                                            modelParams,
                                                            repetitionTime,
                                                            flipAngle,
                                                            relaxivity,
                                                            baselineT1,
                                                            referenceImage,
                                                            referenceRoiFileName) :
                                   // the ROIs are spread over several slice locations
                                   getConcentrationCurveFromRois(arterialROIs,
                                                                 inputImages,
                                                                 pixelXSize,
                                                                 pixelYSize,
                                                                 separateImagesPerSlice,
                                                                 nSlices,
                                                                 nTimePoints,
                                                                 nSteadyStates,
                                                                 nTruncatedFrames,
                                                                 t,
                                                                 sequenceType,
                                                                 modelParams,
                                                                 repetitionTime,
                                                                 flipAngle,
                                                                 relaxivity,
                                                                 baselineT1,
                                                                 referenceImage,
                                                                 referenceRoiFileName);

        // The curve holds post-contrast values only, one per frame from t to the last untruncated
        // frame.
        return concValues;
    }

    /**
     * Extract the concentration curve from ROIs that are all defined on the same slice location.
     *
     * @param arterialROIs       List of the ROIs selected by the user.
     * @param inputImages              the input images (may be dynamic or 3-D).
     * @param pixelXSize               the size of the pixel in the X dimension (mm).
     * @param pixelYSize               the size of the pixel in the Y dimension (mm).
     * @param separateImagesPerSlice   set if the slice locations are in separate images.
     * @param nSlices                  total number of slices.
     * @param nTimePoints              total number of timepoints in each slice.
     * @param nSteadyStates            the number of steady state images.
     * @param nTruncatedFrames         number of frames to truncate at end of analysis.
     * @param t                        index of the first post-contrast time point.
     * @param sequenceType             sequence type.
     * @param modelParams              model parameters.
     * @param repetitionTime           MRI repetition time (s).
     * @param flipAngle                MRI flip angle (rad).
     * @param relaxivity               contrast agent relaxivity (mM<sup>-1</sup>s<sup>-1</sup>)
     *                                 or slope of increase in signal for 1 mM concentration.
     * @param baselineT1               baseline T<sub>1</sub> value.
     * @param referenceImage           a reference image to normalise the intensity. May be null.
     * @param referenceRoiFileName     if a reference image is supplied, an ROI file must be supplied
     *                                 to identify where in the reference image the reference intensity
     *                                 should be measured.
     *
     * @return the concentration/time curve.
     *
     * @throws InvalidArgumentException if one or more of the ROIs are drawn to enclose zero area.
     */
    private static float[] getArterialCurveFromRois(final List<ROI> arterialROIs,
                                                    final ReadableImage[] inputImages,
                                                    final float pixelXSize,
                                                    final float pixelYSize,
                                                    final boolean separateImagesPerSlice,
                                                    final int nSlices,
                                                    final int nTimePoints,
                                                    final int nSteadyStates,
                                                    final int nTruncatedFrames,
                                                    final int t,
                                                    final SequenceType sequenceType,
                                                    final ModelParams modelParams,
                                                    final float repetitionTime,
                                                    final float flipAngle,
                                                    final float relaxivity,
                                                    final float baselineT1,
                                                    final ReadableImage referenceImage,
                                                    final String referenceRoiFileName)
            throws InvalidArgumentException
    {
        try
        {
            final int nCols, nRows;
            nCols = inputImages[0].getNCols();
            nRows = inputImages[0].getNRows();
            // Frames nSteadyStates to t - 1 form the baseline, and frames t to the last
            // untruncated frame are post-contrast. Steady-state frames are read but kept in
            // neither array. Example: 60 frames, 2 steady states, t = 10 and 5 truncated frames
            // give 8 baseline and 45 post-contrast values.
            final double[] baselineSignals = new double[t - nSteadyStates];
            final double[] postContrastSignals = new double[nTimePoints - t - nTruncatedFrames];
            double contrastSignal = 0.0;
            double preContrastSignal = 0.0;
    
            // run through each image and get the ROI mean for every slice that each of the ROIs is defined on
            for (int i = 0; i < nTimePoints - nTruncatedFrames; i++)
            {
                double roiMeanSum = 0.0;
                double roiAreaSum = 0.0;
    
                // go through each of the ROIs and get statistics
                for (final ROI roi : arterialROIs)
                {
                    // Each ROI is read from its own location, worked out anew for every frame.
                    final int roiSliceIndex = getRoiSliceIndex(roi,
                                                               inputImages,
                                                               nSlices,
                                                               nTimePoints,
                                                               separateImagesPerSlice);
                    final Object slicePix = MultiContrastAnalysisFrame.getSlicePix(roiSliceIndex,
                                                                                   i,
                                                                                   inputImages,
                                                                                   separateImagesPerSlice,
                                                                                   nSlices,
                                                                                   null,
                                                                                   "time point",
                                                                                   false);
                    final PixelDataType pixelDataType = MultiContrastAnalysisFrame.getSliceDataType(roiSliceIndex,
                                                                                                    i,
                                                                                                    inputImages,
                                                                                                    separateImagesPerSlice,
                                                                                                    nSlices,
                                                                                                    false);
    
                    final ROIStats arterialROIStats = roi.getStats(slicePix,
                                                                   pixelDataType,
                                                                   nCols,
                                                                   nRows,
                                                                   0,
                                                                   pixelXSize,
                                                                   pixelYSize,
                                                                   null);
                    if (arterialROIStats != null && arterialROIStats.area != 0.0)
                    {
                        // The mean is area-weighted over all ROIs. Example: means 100 and 200 over
                        // areas 20 and 10 give (2000 + 2000) / 30 = 133.3.
                        roiMeanSum += arterialROIStats.mean * arterialROIStats.area;
                        roiAreaSum += arterialROIStats.area;
                    }
                    else
                    {
                        // A missing or zero-area statistic abandons the whole curve; the ROI is
                        // not skipped.
                        throw new InvalidArgumentException("ROI for has zero area; please only use ROIs that enclose an area");
                    }
                }
    
                // add this total to the concentration curve
                final double timePointMean = roiMeanSum / roiAreaSum;
                if (i >= t)
                {
                    postContrastSignals[i - t] = timePointMean;
                }
                else if (i >= nSteadyStates)
                {
                    baselineSignals[i - nSteadyStates] = timePointMean;
                }
            }
    
            // get the baseline signal value
            double baseline = 0.0;
            for (int i = 0; i < baselineSignals.length; i++)
            {
                baseline += baselineSignals[i];
            }
            // Never a division by zero: the check on t guarantees at least one baseline value.
            baseline /= (double)baselineSignals.length;
    
            // now get the reference intensity from the reference ROI file
            double referenceIntensity = 0.0;
            // Without a reference image, the reference intensity stays 0.0 and no reference ROI
            // file is read.
            if (referenceImage != null)
            {
                referenceIntensity = getReferenceIntensity(referenceImage,
                                                           referenceRoiFileName,
                                                           nCols, nRows,
                                                           pixelXSize, pixelYSize);
            }
    
            // calculate the corresponding contrast agent concentrations:
            final float[] arterialConcentrationValues = new float[postContrastSignals.length];
            for (int i = 0; i < postContrastSignals.length; i++)
            {
                try
                {
                    // A FitException zeroes only this point. An InvalidArgumentException abandons
                    // the whole curve.
                    arterialConcentrationValues[i] = sequenceType.getConcentration(postContrastSignals[i],
                                                                                   baseline,
                                                                                   modelParams,
                                                                                   referenceIntensity,
                                                                                   relaxivity,
                                                                                   baselineT1,
                                                                                   repetitionTime,
                                                                                   flipAngle);
                }
                catch (InvalidArgumentException e)
                {
                    throw new InvalidArgumentException("couldn't find arterial input function: " + e.getMessage(), e);
                }
                catch (FitException e)
                {
                    // set to zero - we can't do anything better:
                    arterialConcentrationValues[i] = (float)0.0;
                }
            }
    
            return arterialConcentrationValues;
        }
        catch (InvalidImageException e)
        {
            throw new InvalidArgumentException("while getting conc/time curve: " + e.getMessage(), e);
        }
    } // end of getArterialCurveFromRois() method

    /**
     * Extracts the concentration curve from ROIs that may be spread over several slice locations.
     *
     * @param rois                     List of the available ROIs.
     * @param inputImages              the input images (may be dynamic or 3-D).
     * @param pixelXSize               the size of the pixel in the X dimension (mm).
     * @param pixelYSize               the size of the pixel in the Y dimension (mm).
     * @param separateImagesPerSlice   set if the slice locations are in separate images.
     * @param nSlices                  total number of slices.
     * @param nTimePoints              total number of timepoints in each slice.
     * @param nSteadyStates            number of steady state volumes before arrival of contrast agent.
     * @param nTruncatedFrames         number of frames to truncate at end of analysis.
     * @param t                        index of the first post-contrast time point.
     * @param sequenceType             sequence type.
     * @param modelParams              model parameters.
     * @param repetitionTime           MRI repetition time (s).
     * @param flipAngle                MRI flip angle (rad).
     * @param relaxivity               contrast agent relaxivity (mM<sup>-1</sup>s<sup>-1</sup>)
     *                                 or slope of increase in signal for 1 mM concentration.
     * @param baselineT1               baseline T<sub>1</sub> value.
     * @param referenceImage           a reference image to normalise the intensity. May be null.
     * @param referenceRoiFileName     if a reference image is supplied, an ROI file must be supplied
     *                                 to identify where in the reference image the reference intensity
     *                                 should be measured.
     *
     * @return the concentration/time curve.
     *
     * @throws InvalidArgumentException if one or more of the ROIs are drawn to enclose zero area.
     */
    private static float[] getConcentrationCurveFromRois(final List<ROI> rois,
                                                         final ReadableImage[] inputImages,
                                                         final float pixelXSize,
                                                         final float pixelYSize,
                                                         final boolean separateImagesPerSlice,
                                                         final int nSlices,
                                                         final int nTimePoints,
                                                         final int nSteadyStates,
                                                         final int nTruncatedFrames,
                                                         final int t,
                                                         final SequenceType sequenceType,
                                                         final ModelParams modelParams,
                                                         final float repetitionTime,
                                                         final float flipAngle,
                                                         final float relaxivity,
                                                         final float baselineT1,
                                                         final ReadableImage referenceImage,
                                                         final String referenceRoiFileName)
            throws InvalidArgumentException
    {
        try
        {
            final int nCols, nRows;
            nCols = inputImages[0].getNCols();
            nRows = inputImages[0].getNRows();
            final double[] baselineSignals = new double[t - nSteadyStates];
            final double[] postContrastSignals = new double[nTimePoints - t - nTruncatedFrames];

            // for each time point
            for (int i = 0; i < (nTimePoints - nTruncatedFrames); i++)
            {
                double roiMeanSum = 0.0;
                double roiAreaSum = 0.0;

                // go through each slice to get ROI statistics for that slice
                for (int j = 0; j < nSlices; j++)
                {
                    final int sliceNumber;

                    if (inputImages.length == 1)
                    {
                        if (separateImagesPerSlice)
                        {
                            // Slice-major layout in one combined image. Example: 20 time points,
                            // location 2, frame 5 gives 2 * 20 + 5 = 45.
                            sliceNumber = j * nTimePoints + i;
                        }
                        else
                        {
                            // Time-major layout in one combined image. Example: 12 locations,
                            // frame 5, location 2 gives 5 * 12 + 2 = 62.
                            sliceNumber = i * nSlices + j;
                        }
                    }
                    else  // more than 1 input image
                    {
                        if (separateImagesPerSlice)
                        {
                            // One image per location: an ROI's slice number inside its image is
                            // the frame index, so it is matched against i.
                            sliceNumber = i;
                        }
                        else
                        {
                            // One image per frame: an ROI's slice number is the location index, so
                            // it is matched against j.
                            sliceNumber = j;
                        }
                    }

                    // examine only those ROIs that are defined on the slice we're interested in
                    final List<ROI> roiSubSet = new LinkedList<>();
                    for (final ROI roi : rois)
                    {
                        if (roi.getSlice() == sliceNumber) // if ROI defined on this slice
                        {
                            roiSubSet.add(roi);
                        }
                    }
                    if (roiSubSet.size() > 0)  // if there is at least one ROI defined on this slice
                    {
                        final Object slicePix = MultiContrastAnalysisFrame.getSlicePix(j,
                                                                                       i,
                                                                                       inputImages,
                                                                                       separateImagesPerSlice,
                                                                                       nSlices,
                                                                                       null,
                                                                                       "time point",
                                                                                       false);
                        final PixelDataType pixelDataType = MultiContrastAnalysisFrame.getSliceDataType(j,
                                                                                                        i,
                                                                                                        inputImages,
                                                                                                        separateImagesPerSlice,
                                                                                                        nSlices,
                                                                                                        false);
                        final ROIStats firstROIStats;

                        // if there are 2 or more ROIs on the slice, get the statistics of their union:
                        if (roiSubSet.size() > 1)
                        {
                            firstROIStats = ROI.getStats(roiSubSet,
                                                         slicePix,
                                                         pixelDataType,
                                                         nCols,
                                                         nRows,
                                                         0,
                                                         pixelXSize,
                                                         pixelYSize,
                                                         CombineMode.UNION,
                                                         MaskAction.NONE,
                                                         MaskMode.HALF,
                                                         0.0,
                                                         null);
                        }
                        else  // there is only one ROI defined for this slice
                        {
                            firstROIStats = roiSubSet.get(0).getStats(slicePix,
                                                                      pixelDataType,
                                                                      nCols,
                                                                      nRows,
                                                                      0,
                                                                      pixelXSize,
                                                                      pixelYSize,
                                                                      null);
                        }

                        if (firstROIStats != null && firstROIStats.area != 0.0)
                        {
                            // Slices are area-weighted in the same way: a slice with twice the ROI
                            // area carries twice the weight in this frame's mean.
                            roiMeanSum += firstROIStats.mean * firstROIStats.area;
                            roiAreaSum += firstROIStats.area;
                        }
                        else
                        {
                            throw new InvalidArgumentException("ROI has zero area; please only use ROIs that enclose an area");
                        }
                    }
                }
                // Each ROI contributes only to the one frame whose slice number it matches. Every
                // frame read here, steady-state frames included, therefore needs at least one ROI,
                // or the whole curve is rejected. Example: with 12 locations stored time-major, an
                // ROI on slice 62 serves only frame 5 at location 2.
                if (roiAreaSum != 0.0)
                {
                    final double timePointMean = roiMeanSum / roiAreaSum;
                    if (i >= t)
                    {
                        postContrastSignals[i - t] = timePointMean;
                    }
                    else if (i >= nSteadyStates)
                    {
                        baselineSignals[i - nSteadyStates] = timePointMean;
                    }
                    // if i < nSteadyStates, then ignore this frame
                }
                else
                {
                    throw new InvalidArgumentException("no ROIs defined for time point " + (i + 1));
                }
            } // next time point

            // get the baseline signal value
            double baseline = 0.0;
            for (int i = 0; i < baselineSignals.length; i++)
            {
                baseline += baselineSignals[i];
            }
            // At least one baseline value exists, for the same reason as in the single-location
            // routine.
            baseline /= (double)baselineSignals.length;

            // now get the reference intensity from the reference ROI file
            double referenceIntensity = 0.0;
            if (referenceImage != null)
            {
                referenceIntensity = getReferenceIntensity(referenceImage,
                                                           referenceRoiFileName,
                                                           nCols, nRows,
                                                           pixelXSize, pixelYSize);
            }

            // calculate the corresponding contrast agent concentrations:
            final float[] concentrationValues = new float[postContrastSignals.length];
            for (int i = 0; i < postContrastSignals.length; i++)
            {
                try
                {
                    // As for the AIF, a FitException zeroes only this point, and an
                    // InvalidArgumentException abandons the curve.
                    concentrationValues[i] = sequenceType.getConcentration(postContrastSignals[i],
                                                                           baseline,
                                                                           modelParams,
                                                                           referenceIntensity,
                                                                           relaxivity,
                                                                           baselineT1,
                                                                           repetitionTime,
                                                                           flipAngle);
                }
                catch (InvalidArgumentException e)
                {
                    throw new InvalidArgumentException("couldn't find concentration function: " + e.getMessage(), e);
                }
                catch (FitException e)
                {
                    // set to zero - we can't do anything better:
                    concentrationValues[i] = (float)0.0;
                }
            }

            return concentrationValues;
        }
        catch (InvalidImageException e)
        {
            throw new InvalidArgumentException("invalid image " + e.getMessage(), e);
        }
    } // end of getConcentrationCurveFromRois() method

    /**
     * Gets the reference intensity by examining ROIs in the supplied reference ROI file.
     *
     * @param referenceImage       the reference image to be examined.
     * @param referenceRoiFileName name of the file containing the ROIs to use.
     * @param nCols                the number of columns in each slice of the reference image.
     * @param nRows                the number of rows in each slice of the reference image.
     * @param pixelXSize           the size of the pixel in the X dimension (mm).
     * @param pixelYSize           the size of the pixel in the Y dimension (mm).
     *
     * @return the reference intensity.
     *
     * @throws InvalidArgumentException if the ROIs could not be read, or enclosed zero area.
     */
    private static double getReferenceIntensity(final ReadableImage referenceImage,
                                                final String referenceRoiFileName,
                                                final int nCols, final int nRows,
                                                final float pixelXSize, final float pixelYSize)
            throws InvalidArgumentException
    {
        if (referenceRoiFileName != null)
        {
            // try-with-resources closes the stream on every path, including the early throw for an
            // empty file.
            try (FileInputStream inputStream = new FileInputStream(referenceRoiFileName))
            {
                List<ROI> rois = ROI.getROIs(inputStream);
                if (rois == null || rois.size() == 0)
                {
                    throw new InvalidArgumentException("reference ROI file contains no ROIs");
                }
                final Iterator<ROI> roiIterator = rois.iterator();
                while (roiIterator.hasNext())
                {
                    // Removal goes through the iterator; removing inside a for-each loop would
                    // throw ConcurrentModificationException.
                    if (roiIterator.next().isDeleted())
                    {
                        roiIterator.remove();
                    }
                }

                double roiMeanSum = 0.0,
                       roiAreaSum = 0.0,
                       roiMean = 0.0,
                       roiArea = 0.0;
                ROIStats arterialROIStats = null;
                Object slicePix;
                final int totalNSlices = referenceImage.getTotalNSlices();

                // go through each of the ROIs
                for (final ROI roi : rois)
                {
                    final int sliceNumber = roi.getSlice();
                    // Reference ROI slice numbers index the reference image's slices directly,
                    // with no time-point mapping.
                    if (sliceNumber >= totalNSlices)
                    {
                        throw new InvalidArgumentException("ROI in reference ROI file defined on a slice outside the range of reference image");
                    }
                    slicePix = referenceImage.getSlice(sliceNumber);
                    final PixelDataType dataType = referenceImage.getPixelDataType();
                    arterialROIStats = roi.getStats(slicePix,
                                                    dataType,
                                                    nCols,
                                                    nRows,
                                                    0,
                                                    pixelXSize,
                                                    pixelYSize,
                                                    null);
                    if (arterialROIStats != null && arterialROIStats.area != 0.0)
                    {
                        roiMean = arterialROIStats.mean;
                        roiArea = arterialROIStats.area;
                        roiMeanSum += roiMean * roiArea;
                        roiAreaSum += roiArea;
                    }
                    else
                    {
                        throw new InvalidArgumentException("ROI for reference image has zero area; please only use ROIs that enclose an area");
                    }
                }

                // The reference intensity is the area-weighted mean over all remaining reference
                // ROIs.
                return roiMeanSum / roiAreaSum;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give the file-not-found message.
                throw new InvalidArgumentException("reference ROI file \"" +
                                                   referenceRoiFileName + "\": file not found");
            }
            catch (IOException e)
            {
                throw new InvalidArgumentException("couldn't get reference intensity: " + e.getMessage(), e);
            }

        }
        else // referenceRoiFileName is null
        {
            // A reference image without a reference ROI file is rejected here, when the intensity
            // is needed.
            throw new InvalidArgumentException("name of corresponding reference ROI file not supplied");
        }
    }

    /**
     * Takes an ROI, and the total number of slice locations and time points, and figures out which slice the ROI was
     * drawn on.
     *
     * @param roi                    the ROI in question.
     * @param inputImages            the input images.
     * @param nDifferentSlices       number of different slices.
     * @param nDifferentTimePoints   number of different time points
     * @param separateImagesPerSlice true if the slice locations are in separate images.
     *
     * @return the index of the slice on which the ROI was defined.
     *
     * @throws InvalidArgumentException if an invalid combination is supplied.
     */
    static int getRoiSliceIndex(final ROI roi,
                                final ReadableImage[] inputImages,
                                final int nDifferentSlices,
                                final int nDifferentTimePoints,
                                final boolean separateImagesPerSlice)
        throws InvalidArgumentException
    {
        int result;
        final int sliceNumber = roi.getSlice();

        if (inputImages.length == 1)  // we have one image for all time points and slice locations
        {
            // A combined image must hold exactly nDifferentTimePoints frames per location.
            // Example: 240 slices with 20 time points passes; 250 slices is rejected.
            if ((inputImages[0].getTotalNSlices() % nDifferentTimePoints) != 0)
            {
                throw new InvalidArgumentException("number of slices in input image is not a multiple of the number of time points");
            }

            if (separateImagesPerSlice)
            {
                // Inverse of the slice-major layout. Example: slice 45 with 20 time points gives
                // location 45 / 20 = 2.
                result = sliceNumber / nDifferentTimePoints;
            }
            else
            {
                // Inverse of the time-major layout. Example: slice 62 with 12 locations gives
                // location 62 % 12 = 2.
                result = sliceNumber % nDifferentSlices;
            }
        }
        else // we have an input image for each time point or slice location
        {
            if (separateImagesPerSlice)
            {
                // With one image per location, the location is found by matching the source image
                // recorded in the ROI against each input image's suggested file name. The match
                // must be an exact string match.
                String sourceString = roi.getImageSource();
                if (sourceString == null || sourceString.length() == 0)
                {
                    throw new InvalidArgumentException("couldn't get contrast agent conc.; " +
                                                       "image on which ROIs were defined " +
                                                       "cannot be found in ROI file");
                }
                result = -1;
                for (int i = 0; i < inputImages.length; i++)
                {
                    if (inputImages[i].getSuggestedFileName().equals(sourceString))
                    {
                        result = i;
                        break;
                    }
                }
                if (result < 0)
                {
                    throw new InvalidArgumentException("couldn't get contrast agent conc.; " +
                                                       "image on which ROIs were defined " +
                                                       "cannot be found");
                }
            }
            else
            {
                // One image per frame: the ROI's slice number already is the location index.
                result = sliceNumber;
            }
        }
        // Applies to all three layouts, so an ROI beyond the last location is rejected before any
        // pixels are read.
        if (result >= nDifferentSlices)
        {
            throw new InvalidArgumentException("couldn't get contrast agent conc.; " +
                                               "ROI is defined on a slice outside the slice range");
        }

        return result;
    }

    /**
     * Takes the slice number of an ROI in a single input image, and the total number of slice locations and time
     * points, and figures out which slice index the ROI was defined on.
     *
     * @param roiSliceIndex          the slice number being inspected.
     * @param nDifferentSlices       number of different slice locations
     * @param nDifferentTimePoints   the number of different time points
     * @param separateImagesPerSlice true if the slice locations are in separate images.
     *
     * @return the slice index on which the ROI was defined.
     */
    static int getSliceIndex(final int roiSliceIndex,
                             final int nDifferentSlices,
                             final int nDifferentTimePoints,
                             final boolean separateImagesPerSlice)
    {
        int result;

        if (separateImagesPerSlice)
        {
            // Example: slice 45 with 20 time points gives 45 % 20 = 5.
            result = roiSliceIndex % nDifferentTimePoints;
        }
        else
        {
            // Example: slice 62 with 12 locations gives 62 / 12 = 5.
            result = roiSliceIndex / nDifferentSlices;
        }

        return result;
    }

    /**
     * Load the AIF from a file.
     *
     * @param fileName    the filename to load from.
     * @param arrivalTime the time of the image at which contrast arrives (s), from which the AIF is taken.
     *
     * @return the loaded AIF.
     *
     * @throws IOException if the file does not exist or there was a problem reading the AIF.
     * @throws ParseException if there was a problem reading the numerical values in the file.
     */
    private static ArterialInputFunction loadAif(final String fileName, final float arrivalTime)
        throws IOException, ParseException
    {
        final File aifFile = new File(fileName);
        // A missing file is reported with its name. Other read problems come from
        // ArterialInputFunction.read.
        if (aifFile.exists())
        {
            return ArterialInputFunction.read(aifFile, arrivalTime);
        }
        else
        {
            throw new IOException("AIF file " + fileName + " does not exist");
        }
    }

    /**
     * Convert a time series representing a tissue signal into a time series representing the concentration of contrast
     * agent in the tissue, assuming baseline is given by the mean of the first nPreContrast points.
     *
     * @param tissueSignal the time series representing a tissue signal intensity.
     * @param nPreContrast number of pre-contrast frames.
     * @param nPostContrast number of post-contrast frames.
     * @param referenceIntensity   the reference intensity.
     *
     * @return the tissue concentration values for the post-contrast frames.
     *
     * @throws InvalidArgumentException if a problem occurs converting signal to concentration.
     */
    private float[] getTissueCurve(final float[] tissueSignal,
                                   final int nPreContrast,
                                   final int nPostContrast,
                                   final float referenceIntensity)
        throws InvalidArgumentException
    {
        // get the mean pre-contrast signal
        float t0Signal = (float)0.0;
        for (int j = 0; j < nPreContrast; j++)
        {
            t0Signal += tissueSignal[j];
        }
        // The baseline is the mean of the first nPreContrast values. nPreContrast is
        // tissueContrastArrivalIndex, so every frame before the lagged tissue arrival is baseline.
        // Example: 100, 102 and 98 give 100.
        t0Signal /= nPreContrast;

        final float[] tissueConcentrationCurve = new float[nPostContrast];
        for (int j = 0; j < nPostContrast; j++)
        {
            try
            {
                // Post-contrast value j is at j + nPreContrast in the series.
                tissueConcentrationCurve[j] = this.sequenceType.getConcentration(tissueSignal[j + nPreContrast],
                                                                                 t0Signal,
                                                                                 this.modelParams,
                                                                                 referenceIntensity,
                                                                                 this.tissueRelaxivity,
                                                                                 this.baselineT1,
                                                                                 this.repetitionTime,
                                                                                 this.flipAngle);
            }
            catch (FitException e)
            {
                // set to zero - we can't do anything better:
                tissueConcentrationCurve[j] = (float)0.0;
            }
        }

        return tissueConcentrationCurve;
    }
}
