package com.velsavia.apps.brainatrophy;

import com.velsavia.apps.algebra.AlgebraWorker;
import com.velsavia.apps.brainfu.BrainFUOutputs;
import com.velsavia.apps.brainfu.MultiImageTemplateRegistrar;
import com.velsavia.apps.brainfu.TimePointRegistrar;
import com.velsavia.apps.diffeoregister.DiffeoRegisterWorker;
import com.velsavia.apps.diffeoregister.SimilarityMeasure;
import com.velsavia.apps.register.AffineParameters;
import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.uniformity.UnicorrWorker;
import com.velsavia.disease.DiseaseType;
import com.velsavia.disease.IntensityNormaliser;
import com.velsavia.disease.LesionSegmenter;
import com.velsavia.disease.MRFEMClassifier;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.ROITransformer;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.image.template.TemplateImages;
import com.velsavia.image.template.Weighting;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * A SwingWorker class that performs brain atrophy analysis.
 */
public class BrainAtrophyWorker extends MonitorWorker
{
    /**
     * The package path to this class.
     */
    static final String packagePath = "com/velsavia/apps/brainatrophy";

    /**
     * The name of this application.
     */
    private final static String appName = "Brain Atrophy";

    /**
     * The program name used in progress messages and passed to the sub-tasks.
     */
    private final static String progName = "BrainAtrophy";

    /**
     * The suffix for the prior image names.
     */
    private final static String priorSuffix = "Prior";

    /**
     * The number of tissue classes to segment.
     */
    private final static int levels = 3;

    /**
     * The tolerance of the affine registration to the template.
     */
    private final static float registrationTolerance = 0.001f;

    /**
     * The stopping threshold in the template registrations.
     */
    private final static float registrationThreshold = 0.001f;

    /**
     * The number of histogram bins used in the diffeomorphic registration.
     */
    private final static int histogramBins = 64;

    /**
     * The number of levels of multi-resolution in the diffeomorphism registration.
     */
    private final static int multiResLevels = 4;

    /**
     * The maximum number of iterations in the diffeomorphism registration.
     */
    private final static int maxIterations = 150;

    /**
     * The diffeomorphism smoothing parameter.
     */
    private final static double diffeoSmoothing = 0.1;

    /**
     * The first diffeomorphism regularisation parameter.
     */
    private final static double diffeoRegularisationA = 0.5;

    /**
     * The second diffeomorphism regularisation parameter.
     */
    private final static double diffeoRegularisationB = 0.5;

    /**
     * The diffeomorphism step size.
     */
    private final static double diffeoStepSize = 0.1;

    /**
     * The scaling factor for voxel sizes.
     */
    private final static float unitScale = 1.0f;

    /**
     * The weighting of the lesion probability term in the seed mask.
     */
    private final static float intensityWeight = 0.15f;

    /**
     * A scaling factor for the template images.
     */
    private final static float scaleFactor = 10.0f;

    /**
     * The input T1-weighted and FLAIR images [time point].
     */
    private WritableImage[] t1Images = null; // input images
    /**
     * Stays null when only one contrast is given. Whether it is null decides throughout the class
     * whether FLAIR processing happens.
     */
    private WritableImage[] flairImages = null;

    /**
     * the names to use for the output registered images [contrast][time point].
     */
    private final String[][] outputNames;

    /**
     * The number of tissue prior images [class].
     */
    private final int priorCount;

    /**
     * The image names of the prior images.
     */
    private final String[] priorImageNames;

    /**
     * The disease type corresponding to the atlas.
     */
    private final DiseaseType atlas;

    /**
     * The file names of the Jacobian determinants images [time point].
     */
    private final String[] jacobianNames;

    /**
     * The names of the input ROI files.
     */
    private final String[] roiNames;

    /**
     * The T1 template image.
     */
    private WritableImage templateImage;

    /**
     * The bias field smoothing weight; null means no intensity normalisation.
     */
    private final Float biasSmoothing;

    /**
     * The weighting of the priors versus the data.
     */
    private final float priorWeight;

    /**
     * the base name of the output image [contrast].
     */
    private final String outputBaseName;

    /**
     * True if the lesion segmentation option was chosen.
     */
    private final boolean lesionSegmentation;

    /**
     * The threshold value to use in the lesion segmentation.
     */
    private final float classifierThreshold;

    /**
     * True if the classification step should be skipped.
     * This would only happen if this was a programming run, e.g. for debugging.
     */
    private final boolean skipClassification;

    /**
     * The GUI that will contain this SwingWorker.
     */
    private final BrainAtrophyFrame statusReporter;

    /**
     * The number of time points.
     */
    private final int timePointCount;

    /**
     * The registered T1-weighted images [time point].
     */
    private WritableImage[] registeredT1;

    /**
     * The registered FLAIR images [time point].
     */
    private WritableImage[] registeredFlair;

    /**
     * The Jacobian determinants images between consecutive time points.
     */
    private final WritableImage[] jacobianImages;

    /**
     * Flag that controls whether additional intermediate files will be saved.
     */
    private final boolean saveIntermediate;

    /**
     * True if progress messages should be written to stdout.
     */
    private final boolean verbose;

    /**
     * The poly degree to fit to the FLAIR image in FLAIR lesion segmentation.
     */
    private static final int biasOrder = 2;

    /**
     * The maximum number of iterations in the FLAIR uniformity correction.
     */
    private static final int uniformityMaxIterations = 50;

    /**
     * Public constructor.
     *
     * @param t1Images         the input images [contrast][time point]; contrast 0 is T1-weighted,
     *                         the optional contrast 1 is FLAIR.
     * @param templateImage    the (optional) T1-weighted template image to use. If null, the
     *                         distribution PD template will be used.
     * @param biasSmoothing    the smoothing weight to use for bias field smoothing; null means do
     *                         not do intensity normalisation.
     * @param priorWeight      the weighting of the priors versus the data.
     * @param lesionSegmentation  true if lesion segmentation option was selected.
     * @param classifierThreshold the threshold value to use in the lesion segmentation.
     * @param atlas            the atlas to use to separate different classes of disease.
     * @param skipClassification true if the classification should be skipped (programming option only).
     * @param outputBaseName   the base name of the images to write.
     * @param saveIntermediate if true additional intermediate images will be saved.
     * @param verbose          true for verbose output.
     * @throws InvalidArgumentException if there was a problem with the input parameters.
     * @throws IOException              if there was a problem making the atlases.
     */
    public BrainAtrophyWorker(ReadableImage[][] t1Images,
                              final ReadableImage templateImage,
                              final Float biasSmoothing,
                              final float priorWeight,
                              final boolean lesionSegmentation,
                              final float classifierThreshold,
                              final DiseaseType atlas,
                              final boolean skipClassification,
                              final String outputBaseName,
                              final boolean saveIntermediate,
                              final boolean verbose)
            throws InvalidArgumentException, IOException
    {
        // Runs without a GUI. Status messages, the progress monitor and error dialogs are all
        // skipped when statusReporter is null.
        this((BrainAtrophyFrame) null,
             t1Images,
             templateImage,
             biasSmoothing,
             priorWeight,
             lesionSegmentation,
             classifierThreshold,
             atlas,
             skipClassification,
             outputBaseName,
             saveIntermediate,
             verbose);
    } // public constructor

    /**
     * Public constructor.
     *
     * @param statusReporter   the GUI that will contain this SwingWorker.
     * @param t1Images         the input images [contrast][time point]; contrast 0 is T1-weighted,
     *                         the optional contrast 1 is FLAIR.
     * @param templateImage    the (optional) T1-weighted template image to use. If null, the
     *                         distribution PD template will be used.
     * @param biasSmoothing    the smoothing weight to use for bias field smoothing; null means do
     *                         not do intensity normalisation.
     * @param priorWeight      the weighting of the priors versus the data.
     * @param lesionSegmentation  true if lesion segmentation option was selected.
     * @param classifierThreshold the threshold value to use in the lesion segmentation.
     * @param atlas            the atlas to use to separate different classes of disease.
     * @param skipClassification if true skip the classification step. This would only ever happen if this was a programming run.
     * @param outputBaseName   the base name of the images to write.
     * @throws InvalidArgumentException if there was a problem with the input parameters.
     * @throws IOException              if there was a problem making the atlases.
     */
    public BrainAtrophyWorker(final BrainAtrophyFrame statusReporter,
                              final ReadableImage[][] t1Images,
                              final ReadableImage templateImage,
                              final Float biasSmoothing,
                              final float priorWeight,
                              final boolean lesionSegmentation,
                              final float classifierThreshold,
                              final DiseaseType atlas,
                              final boolean skipClassification,
                              final String outputBaseName)
            throws InvalidArgumentException, IOException
    {
        // GUI runs never save intermediate images and never write progress to stdout.
        this(statusReporter,
             t1Images,
             templateImage,
             biasSmoothing,
             priorWeight,
             lesionSegmentation,
             classifierThreshold,
             atlas,
             skipClassification,
             outputBaseName,
             false,
             false);
    } // public constructor

    /**
     * Private constructor.
     *
     * @param statusReporter    the GUI that will contain this SwingWorker.
     * @param t1Images         the input images [contrast][time point]; contrast 0 is T1-weighted,
     *                         the optional contrast 1 is FLAIR.
     * @param templateImage    the (optional) T1-weighted template image to use. If null, the
     *                         distribution PD template will be used.
     * @param biasSmoothing    the smoothing weight to use for bias field smoothing; null means do
     *                         not do intensity normalisation.
     * @param priorWeight      the weighting of the priors versus the data.
     * @param lesionSegmentation  true if lesion segmentation option was selected.
     * @param classifierThreshold the threshold value to use in the lesion segmentation.
     * @param atlas            the atlas to use to separate different classes of disease.
     * @param skipClassification if true skip the classification step. This would only ever happen if this was a programming run.
     * @param outputBaseName   the base name of the images to write.
     * @param saveIntermediate if true additional intermediate images will be saved.
     * @param verbose          if true a more informative description of progress will be written to stdout.
     * @throws InvalidArgumentException if there was a problem with the input parameters.
     * @throws IOException              if there was a problem making the atlases.
     */
    private BrainAtrophyWorker(final BrainAtrophyFrame statusReporter,
                               final ReadableImage[][] t1Images,
                               final ReadableImage templateImage,
                               final Float biasSmoothing,
                               final float priorWeight,
                               final boolean lesionSegmentation,
                               final float classifierThreshold,
                               final DiseaseType atlas,
                               final boolean skipClassification,
                               final String outputBaseName,
                               final boolean saveIntermediate,
                               final boolean verbose)
            throws InvalidArgumentException, IOException
    {
        super(statusReporter, progName);

        this.statusReporter = statusReporter;

        // Only the outer array is checked here; contrast 0 must be present, since its length sets
        // the number of time points.
        if (t1Images == null)
            throw new InvalidArgumentException("no input images");

        // check for too many contrasts
        if (t1Images.length > 2)
            throw new InvalidArgumentException("too many image contrasts (2 maximum)");

        // set up the T1 intensity image arrays:
        this.t1Images = new WritableImage[t1Images[0].length];
        // Index t is the time point, and every contrast-0 entry must be non-null. The length of
        // this row fixes the time point count.
        for (int t = 0; t < t1Images[0].length; t++)
        {
            if (t1Images[0][t] == null)
                throw new InvalidArgumentException("input T1-weighted image " + (t + 1) + " is not specified");

            // auto-crop the input images
            String suggestedFileName = t1Images[0][t].getSuggestedFileName();
            try
            {
                // autoCrop returns a new image, so the suggested file name is copied onto it. If
                // cropping throws, the stack trace is printed, the entry stays null and
                // construction goes on.
                this.t1Images[t] = ImageUtils.autoCrop(t1Images[0][t]);
                this.t1Images[t].setSuggestedFileName(suggestedFileName);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

            // close input images as soon as possible:
            t1Images[0][t].close();
        }

        if (t1Images.length > 1)
        {
            // we have some FLAIR images
            this.flairImages = new WritableImage[t1Images[0].length];
            for (int t = 0; t < t1Images[1].length; t++)
            {
                if (t1Images[1][t] == null)
                    throw new InvalidArgumentException("input FLAIR image " + (t + 1) + " is not specified");

                // FLAIR images are not cropped. They are copied as writable images and keep their
                // file names.
                this.flairImages[t] = ImageUtils.getWritableImage(t1Images[1][t]);
                this.flairImages[t].setSuggestedFileName(t1Images[1][t].getSuggestedFileName());
            }
        }

        // count the number of time points
        this.timePointCount = this.t1Images.length;

        // Names are built from the original input arrays as [contrast][time point], with "r"
        // prefixed to each base name; "t1_1", for example, gives "rt1_1".
        this.outputNames = prefixedFileNames(t1Images);

        // count the number of prior classes
        if (this.flairImages != null)
        {
            // we have FLAIR images to add as intensity priors
            this.priorCount = levels + 2;
        }
        else
            this.priorCount = levels + 1; // we only have T1 intensity priors

        // set up the prior image filename array
        this.priorImageNames = new String[priorCount];
        // Index order GM, WM, CSF, LV, Lesion must match the template switch in doInBackground. It
        // must also match the tissuePriors indices handed to the classifier and to buildBrainMask.
        // priorCount is 4 without FLAIR and 5 with it, so the default case is never reached.
        for (int t = 0; t < priorCount; t++)
        {
            String tissueName;
            switch (t)
            {
                case 0:
                    tissueName = "GM";
                    break;
                case 1:
                    tissueName = "WM";
                    break;
                case 2:
                    tissueName = "CSF";
                    break;
                case 3:
                    tissueName = "LV";
                    break;
                case 4:
                    tissueName = "Lesion";
                    break;
                default:
                    throw new InternalError("unexpected switch in case: " + t);
            }

            // For example, base name "out" gets the suffix "GMPrior" for index 0. A later
            // lesion-segmentation run reads the priors back from exactly these names.
            this.priorImageNames[t] = ImageName.addSuffix(outputBaseName, tissueName + priorSuffix);
        }

        // set up the Jacobian images name array:
        if (this.timePointCount > 1)
        {
            // There is one determinant image per consecutive pair, index t covering time point t+1
            // to t+2. With three time points, t=0 gets the suffix "_Det2_1" and t=1 gets
            // "_Det3_2".
            this.jacobianNames = new String[this.timePointCount - 1];
            for (int t = 0; t < this.timePointCount - 1; t++)
                this.jacobianNames[t] = ImageName.addSuffix(outputBaseName,
                                                            "_Det" + Integer.toString(t + 2) + "_" + Integer.toString(t + 1));
        }
        else
            this.jacobianNames = null;

        // set up the ROI file names:
        if (this.flairImages != null)
        {
            // Each name is the registered FLAIR output name with ".roi" added. Lesion segmentation
            // requires these files to exist already, and a registration run writes transformed
            // FLAIR ROIs to them only if they are absent.
            this.roiNames = new String[this.timePointCount];
            for (int t = 0; t < this.timePointCount; t++)
                this.roiNames[t] = ImageName.addExtension(this.outputNames[1][t], ".roi");
        }
        else
            this.roiNames = null;

        // set the bias field smoothing value
        if (this.timePointCount == 1 && this.flairImages == null)
            this.biasSmoothing = null; // no intensity normalisation is possible for one T1 image on its own
        else
            this.biasSmoothing = biasSmoothing;

        // set info for lesion segmentation:
        this.lesionSegmentation = lesionSegmentation;
        this.classifierThreshold = classifierThreshold;
        this.atlas = atlas;

        // Must come before the ROI check below, which indexes roiNames; roiNames is null without
        // FLAIR.
        if (lesionSegmentation && this.flairImages == null)
            throw new InvalidArgumentException("lesion segmentation requires FLAIR input images");

        // Checking here makes a missing ROI file fail construction before any processing starts.
        if (lesionSegmentation)
        {
            for (int t = 0; t < this.timePointCount; t++)
            {
                File roiFile = new File(this.roiNames[t]);
                if (!roiFile.exists())
                    throw new InvalidArgumentException("ROI file " + roiFile +
                                                           " is required for lesion segmentation, but does not exist");
            }
        }

        // set the prior weight
        this.priorWeight = priorWeight;

        if (outputBaseName == null || outputBaseName.length() == 0)
            throw new InvalidArgumentException("output image base name not supplied");

        File baseFile = new File(outputBaseName);
        File baseDir = baseFile.getParentFile();
        // getParentFile returns null for a bare file name, which means the working directory and
        // is accepted.
        if (baseDir != null && !baseDir.exists()) // ignore current working dir (null)
            throw new InvalidArgumentException("folder for output image does not exist");

        this.skipClassification = skipClassification;
        this.outputBaseName = outputBaseName;
        this.saveIntermediate = saveIntermediate;
        this.verbose = verbose;

        // initialise the template image
        if (this.timePointCount > 2)
        {
            // A template is only needed for the group registration of three or more time points;
            // otherwise templateImage stays null until then.
            if (templateImage == null)
                this.templateImage = TemplateImages.getTemplate(Weighting.PD);
            else // we were given a template image
            {
                this.templateImage = ImageUtils.getWritableImage(templateImage);
                templateImage.close();
            }
        }
        else
            this.templateImage = null;

        // initialise the registered images arrays
        this.registeredT1 = new WritableImage[timePointCount];
        if (flairImages != null)
            this.registeredFlair = new WritableImage[timePointCount];
        // The length is timePointCount - 1, which is zero for a single time point.
        this.jacobianImages = new WritableImage[timePointCount - 1];
    } // private constructor

    /**
     * The actual work of the BrainAtrophyWorker gets done here.
     *
     * @return an ExitStatus object describing the completion state of the SwingWorker.
     */
    @Override
    public ExitStatus doInBackground()
    {
        // Runs one step below normal priority, so that normal-priority threads such as the GUI's
        // are favoured by the scheduler.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

        ReadableImage[] tissuePriors;

        // The monitor exists only with a GUI. It is closed in the finally block on every exit
        // path.
        if (this.statusReporter != null)
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.statusReporter,
                                                                         "Reading input images ...",
                                                                         appName);

        try
        {
            // The constructor rejects a null array, but an empty contrast-0 row still reaches
            // here.
            if (this.t1Images == null || this.t1Images.length < 1)
            {
                this.errorMessage = "no input T1-weighted images";
                return ExitStatus.INVALID_ARGUMENT;
            }

            // get the cropped suggested file names of the main input images
            String[] croppedSuggestedFileNames = new String[this.timePointCount];
            for (int t = 0; t < this.timePointCount; t++)
                croppedSuggestedFileNames[t] = this.t1Images[t].getSuggestedFileName();

            tissuePriors = new ReadableImage[this.priorCount];

            // The registration branch writes every file the lesion branch later reads: registered
            // T1 and FLAIR images under outputNames, priors under priorImageNames and Jacobians
            // under jacobianNames. A lesion-segmentation run therefore depends on an earlier
            // registration run with the same inputs and base name.
            if (!this.lesionSegmentation) // we haven't been asked to do lesion segmentation
            {
                // here we carry out registration. Otherwise. if we are doing lesion segmentation, we
                // assume that the images are already registered.
                BrainFUOutputs outputs;

                // brain extract or do template registration of T1-weighted images
                // depending on how many time points there are:
                if (this.timePointCount == 1)
                {
                    // The strategy depends on the number of time points. One image is only
                    // brain-extracted, two are registered to each other, and three or more are
                    // registered to a group template.
                    outputs = BrainExtractor.extractBrain(new ReadableImage[][]{this.t1Images},
                                                     this,
                                                     this.statusReporter,
                                                     progName,
                                                     this.biasSmoothing,
                                                     this.verbose);
                }
                else if (this.timePointCount == 2)
                {
                    outputs = TimePointRegistrar.registerTimePoints(new ReadableImage[][]{this.t1Images},
                                                                    true,
                                                                    this,
                                                                    this.statusReporter,
                                                                    progName,
                                                                    this.biasSmoothing,
                                                                    false,
                                                                    false, // no FLAIR
                                                                    this.verbose);
                }
                else
                {
                    outputs = MultiImageTemplateRegistrar.registerToTemplate(new ReadableImage[][]{this.t1Images},
                                                                             true,
                                                                             this.templateImage,
                                                                             this,
                                                                             this.statusReporter,
                                                                             progName,
                                                                             3,
                                                                             this.biasSmoothing,
                                                                             false,
                                                                             false,
                                                                             this.verbose);
                    // The template produced by the group registration replaces the starting one.
                    // It is reused below when the FLAIR images are registered with three or more
                    // time points.
                    this.templateImage = outputs.outputTemplate;
                }
                // The cropped inputs are not used after registration; only the registered outputs
                // are.
                for (int t = 0; t < this.timePointCount; t++)
                {
                    this.t1Images[t].close();
                }

                // gather the jacobian images and save them
                if (this.timePointCount > 1)
                {
                    for (int t = 0; t < this.timePointCount - 1; t++)
                    {
                        // Entry t covers time points t+1 -> t+2. It is written straight away so
                        // that a later lesion run can read it back.
                        this.jacobianImages[t] = outputs.outputTemplates[t];
                        this.jacobianImages[t].write(this.jacobianNames[t]);
                        if (this.verbose)
                            System.out.println(progName +
                                                   ": Jacobian determinants image for time points " +
                                                   (t + 1) +
                                                   "->" +
                                                   (t + 2) +
                                                   " written to " +
                                                   this.jacobianNames[t]);
                    }
                }

                // Only one contrast was passed in, so row 0 holds the registered T1 image for each
                // time point.
                this.registeredT1 = outputs.warpedImages[0];
                // May be null; the FLAIR masking step below checks for that.
                ReadableImage registeredTemplate = outputs.templateImage; // will just be used for masking FLAIR.

                // write out the registered images
                WritableImage meanT1Image = ImageUtils.getWritableImage(this.registeredT1[0],
                                                                        this.registeredT1[0].getClass(),
                                                                        this.registeredT1[0].getNSlices(),
                                                                        PixelDataType.FLOAT);
                // The first time point's float array becomes the running sum, and later time
                // points are added to it element by element. Every registered image must therefore
                // have at least the first one's pixel count.
                float[] pixs = null;
                for (int t = 0; t < this.timePointCount; t++)
                {
                    // add to the mean image result
                    float[] registeredPix = this.registeredT1[t].getPixelDataType().getPixelsAsFloat(this.registeredT1[t].getPix(true));
                    if (pixs == null)
                        pixs = registeredPix;
                    else
                    {
                        for (int i = 0; i < pixs.length; i++)
                            pixs[i] += registeredPix[i];
                    }

                    this.registeredT1[t].setSuggestedFileName(this.outputNames[0][t]);
                    this.registeredT1[t].write(this.outputNames[0][t]);
                    if (this.verbose)
                    {
                        if (this.timePointCount > 1)
                            System.out.println(progName +
                                                   ": registered T1-weighted image saved to " +
                                                   this.outputNames[0][t] +
                                                   ".");
                        else
                            System.out.println(progName +
                                                   ": cropped T1-weighted image saved to " +
                                                   this.outputNames[0][t] +
                                                   ".");
                    }
                }

                // make the mean registered image
                for (int j = 0; j < pixs.length; j++)
                    pixs[j] /= this.timePointCount;
                // For example, three time points with values 90, 100 and 110 at a pixel give 100
                // in the mean image, stored as float.
                meanT1Image.putPix(pixs, true);

                // rigid register the FLAIR images to the T1-weighted ones:
                if (this.flairImages != null)
                {
                    // All FLAIR registrations are started before any is awaited, so they can run
                    // concurrently. Their results are then collected in time point order.
                    RegisterWorker[] registerWorkers = new RegisterWorker[this.timePointCount];
                    for (int t = 0; t < this.timePointCount; t++)
                    {
                        // Registers FLAIR time point t with registered T1 time point t. Mutual
                        // information is used as the cost because the two contrasts have different
                        // intensities.
                        registerWorkers[t] = new RegisterWorker(this.registeredT1[t],
                                                                flairImages[t],
                                                                new AffineParameters("TR"),
                                                                false,
                                                                true,
                                                                null,
                                                                CostFunction.MUTUAL_INFO,
                                                                registrationThreshold,
                                                                InterpolationType.LINEAR, true, false,
                                                                false,
                                                                null, // initial transform
                                                                1.0f, // unit scale
                                                                false,
                                                                null, // no status reporter
                                                                this,
                                                                false);
                        registerWorkers[t].execute();
                    }

                    for (int t = 0; t < this.timePointCount; t++)
                    {
                        if (this.statusReporter != null)
                        {
                            this.checkCancelled("Waiting for FLAIR image " + (t + 1) + " registration");
                            this.statusReporter.showStatus("registering FLAIR image" +
                                                               (this.timePointCount > 1 ? " at time point " + (t + 1) : ""));
                        }
                        if (this.verbose)
                            System.out.print(progName + ": waiting for FLAIR image" +
                                                 (this.timePointCount > 1 ? " at time point " + (t + 1) : "") +
                                                 " to be registered to T1 ...");

                        // get() blocks until this time point is done. The first failing time point
                        // ends the whole run, and later workers are not awaited.
                        ExitStatus exitStatus = registerWorkers[t].get();

                        if (exitStatus != ExitStatus.NORMAL)
                        {
                            if (exitStatus == ExitStatus.CANCELLED_BY_USER)
                            {
                                this.errorMessage = "cancelled";
                                return exitStatus;
                            }
                            this.errorMessage = "for input image " + (t + 1) + ": " + registerWorkers[t].errorMessage;
                            return exitStatus;
                        }
                        if (this.verbose)
                            System.out.println(" done.");

                        // copy the image to the t-th entry of the registeredFlair array
                        this.registeredFlair[t] = registerWorkers[t].getRegisteredImage();
                        // Named after outputNames[1][t], the name a lesion-segmentation run reads
                        // back.
                        this.registeredFlair[t].setSuggestedFileName(this.outputNames[1][t]);
                        this.registeredFlair[t].write(this.outputNames[1][t]);
                        if (this.verbose)
                            System.out.println(progName + ": registered FLAIR image saved to " + this.outputNames[1][t] + ".");

                        // check if we have an ROI file for the flair image. If we do, transform it and save it
                        AffineTransform3D flairToT1Transform = registerWorkers[t].getTransform();
                        // Source ROIs are looked for beside the input FLAIR image, under the same
                        // name with ".roi". If none exist, that is not an error.
                        String roiName = ImageName.addExtension(this.flairImages[t].getSuggestedFileName(), ".roi");
                        File roiFile = new File(roiName);
                        if (roiFile.exists() && roiFile.canRead())
                        {
                            // check we are not about to overwrite an existing file
                            File outputROIFile = new File(this.roiNames[t]);
                            // An existing output ROI file is never overwritten. The transform is
                            // skipped instead, with a warning printed only in verbose mode.
                            if (outputROIFile.exists())
                            {
                                if (this.verbose)
                                    System.out.println(progName +
                                                           ": WARNING: ROIs from " +
                                                           roiName +
                                                           " will not be transformed," +
                                                           " because " +
                                                           this.roiNames[t] +
                                                           " already exists.");
                            }
                            else
                            {
                                // we have an ROI file, and not going to overwrite an existing file.
                                List<ROI> flairROIs = ROI.getROIs(new FileInputStream(roiFile));

                                // setup the ROI transformer to transform the ROIs into the T1 space
                                try (ROITransformer roiTransformer = new ROITransformer(flairImages[t],
                                                                                        flairToT1Transform,
                                                                                        this.registeredT1[t],
                                                                                        this))
                                {
                                    // Maps the ROIs from FLAIR space into registered T1 space,
                                    // using the transform found by this time point's registration.
                                    List<ROI> transformedFlairROIs = roiTransformer.transform(flairROIs);

                                    // write the transformed ROIs out
                                    try (FileWriter fw = new FileWriter(this.roiNames[t]))
                                    {
                                        ROI.write(transformedFlairROIs, // the ROIs
                                                  fw, // the output stream
                                                  appName,
                                                  null, // dummy pixel data
                                                  256, // completely arbitrary
                                                  256,
                                                  1.0f,
                                                  1.0f,
                                                  null,
                                                  null);

                                        if (this.verbose)
                                            System.out.println(progName +
                                                                   ": transformed FLAIR ROIs written to " +
                                                                   this.roiNames[t] +
                                                                   ".");
                                    }
                                }
                            }
                        }
                    } // next time point

                    // mask the FLAIR images with the same mask as the T1 images
                    if (this.timePointCount > 1)
                    {
                        // Any pixel that is zero in the registered template is set to zero in
                        // every registered FLAIR image; all other pixels are unchanged.
                        if (registeredTemplate != null)
                        {
                            float[] maskPix = registeredTemplate.getPixelDataType().getPixelsAsFloat(registeredTemplate.getPix(true));
                            for (WritableImage writableImage : this.registeredFlair)
                            {
                                PixelDataType flairPixType = writableImage.getPixelDataType();
                                float[] flairPix = flairPixType.getPixelsAsFloat(writableImage.getPix(true));
                                for (int pix = 0; pix < flairPix.length; pix++)
                                {
                                    if (maskPix[pix] == 0.0f)
                                        flairPix[pix] = 0.0f;
                                }
                                // Pixels are converted back to the FLAIR image's own data type
                                // before they are stored.
                                writableImage.putPix(PixelDataType.FLOAT.coerce(flairPix, flairPixType, true), true);
                            }
                        }

                        // bias correct them against our starting FLAIR template if there are several
                        if (this.statusReporter != null)
                        {
                            this.checkCancelled("Bias correcting FLAIR images");
                            this.statusReporter.showStatus("bias-correcting FLAIR images");
                        }

                        BrainFUOutputs registrarOutputs;

                        // The FLAIR images are already masked, so no brain mask and no intensity
                        // normalisation are requested here.
                        if (this.timePointCount == 2)
                        {
                            registrarOutputs = TimePointRegistrar.registerTimePoints(new ReadableImage[][]{this.registeredFlair},
                                                                                     false, // no brain mask
                                                                                     this,
                                                                                     this.statusReporter,
                                                                                     progName,
                                                                                     null,
                                                                                     false,
                                                                                     true, // FLAIR images
                                                                                     this.verbose);
                        }
                        else
                        {
                            // > 2 time points
                            registrarOutputs = MultiImageTemplateRegistrar.registerToTemplate(new ReadableImage[][]{this.registeredFlair},
                                                                                              false,
                                                                                              this.templateImage,
                                                                                              this,
                                                                                              this.statusReporter,
                                                                                              progName,
                                                                                              0,
                                                                                              null, // no intensity norm
                                                                                              false,
                                                                                              true, // FLAIR images
                                                                                              this.verbose);
                        }
                        // The warped FLAIR row replaces the registered FLAIR images, and the
                        // difference images below are made from it.
                        this.registeredFlair = registrarOutputs.warpedImages[0];

                        // write out the FLAIR difference images
                        for (int t = 0; t < this.timePointCount - 1; t++)
                        {
                            // For t=0 the suffix is "D2_1". Each pixel gets abs(later - earlier),
                            // with I1 the image at time point t+1 and I2 the one at t+2.
                            String diffName = ImageName.addSuffix(this.outputBaseName,
                                                                  "D" + Integer.toString(t + 2) + "_" + Integer.toString(t + 1));
                            AlgebraWorker algebraWorker = new AlgebraWorker("abs(I2-I1)",
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            new ReadableImage[]{
                                                                                    ImageUtils.getWritableImage(this.registeredFlair[t]),
                                                                                    ImageUtils.getWritableImage(this.registeredFlair[t + 1])
                                                                            },
                                                                            new String[]{"I1", "I2"},
                                                                            false,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            diffName,
                                                                            false,
                                                                            false);
                            if (this.statusReporter != null)
                            {
                                this.checkCancelled("Creating difference image");
                                this.statusReporter.showStatus("creating difference image ...");
                            }
                            if (this.verbose)
                                System.out.print(progName + ": creating difference image ...");

                            algebraWorker.execute();
                            // get() blocks until this difference image is done, so difference
                            // images are produced one at a time.
                            ExitStatus exitStatus = algebraWorker.get();

                            if (exitStatus != ExitStatus.NORMAL)
                            {
                                if (exitStatus == ExitStatus.CANCELLED_BY_USER)
                                {
                                    this.errorMessage = "cancelled";
                                    return exitStatus;
                                }
                                this.errorMessage = "when calculating difference image: " + algebraWorker.errorMessage;
                                return exitStatus;
                            }

                            if (this.verbose)
                            {
                                System.out.println(" done.");
                                System.out.println(progName + ": difference image written to " + diffName);
                            }
                        }
                    }
                } // we have FLAIR images

                // Still null when it is passed to the template diffeomorphic registration.
                WritableImage registeredTemplateImage = null;

                // register the T1-weighted template to the T1-weighted image
                ReadableImage templateT1 = TemplateImages.getTemplate(Weighting.T1);
                AffineTransform3D t1AffineTransform;
                if (this.verbose)
                    System.out.print(progName +
                                         ": affine registering T1-weighted template to " +
                                         (this.timePointCount > 1 ? "average " : "") +
                                         "T1-weighted image ...");
                if (this.statusReporter != null)
                {
                    this.checkCancelled("Affine registering template");
                    this.statusReporter.showStatus("affine registering template");
                }
                // Registers the T1 template to the mean of the registered T1 images. The transform
                // found here is the starting point for every diffeomorphic registration below.
                RegisterWorker registerWorker = new RegisterWorker(meanT1Image,
                                                                   templateT1,
                                                                   new AffineParameters("A"),
                                                                   false,
                                                                   true,
                                                                   null,
                                                                   CostFunction.MUTUAL_INFO,
                                                                   registrationThreshold,
                                                                   InterpolationType.LINEAR,
                                                                   true,
                                                                   false,
                                                                   false,
                                                                   null, // no initial transform
                                                                   1.0f, // unit scale
                                                                   false,
                                                                   this.statusReporter,
                                                                   this,
                                                                   false);
                registerWorker.execute();
                ExitStatus exitStatus = registerWorker.get();

                if (exitStatus != ExitStatus.NORMAL)
                {
                    if (exitStatus == ExitStatus.CANCELLED_BY_USER)
                    {
                        this.errorMessage = "cancelled";
                        return exitStatus;
                    }
                    this.errorMessage = "for T1-weighted template image: " + registerWorker.errorMessage;
                    return exitStatus;
                }
                if (this.verbose)
                    System.out.println(" done.");
                t1AffineTransform = registerWorker.getTransform();
                // Only the transform is kept from the affine registration.
                registerWorker = null;

                // diffeomorphically register the T1-weighted template to the mean T1-weighted image
                // and warp the prior images. Do them one at a time, and immediately write them out.
                ReadableImage mask = null; // picked up from the template registration, used for the priors
                if (this.statusReporter != null)
                {
                    this.checkCancelled("Diffeo registering template");
                    this.statusReporter.showStatus("diffeo registering template");
                }
                DiffeoRegisterWorker diffeoRegisterWorker;

                diffeoRegisterWorker = null;
                if (this.verbose)
                    System.out.print(progName +
                                         ": diffeomorphically registering T1 template to " +
                                         (this.timePointCount > 1 ? "average " : "") +
                                         "T1-weighted image ...");
                // Starts from the affine transform found above and skips its own affine step. The
                // similarity measure is normalised correlation.
                diffeoRegisterWorker = new DiffeoRegisterWorker(meanT1Image,
                                                                new ReadableImage[]{templateT1},
                                                                false, // single image pair only
                                                                t1AffineTransform,
                                                                false, // do not perform affine registration
                                                                null, // no target mask
                                                                null,
                                                                true, // output result image
                                                                64, // number of histogram bins
                                                                null, // no matching parameter
                                                                multiResLevels,
                                                                diffeoSmoothing,
                                                                diffeoRegularisationA, // regularisation params
                                                                diffeoRegularisationB,
                                                                diffeoStepSize, // step size
                                                                registrationThreshold,
                                                                InterpolationType.LINEAR,
                                                                false,
                                                                registeredTemplateImage,
                                                                false,
                                                                false,
                                                                statusReporter,
                                                                this,
                                                                false,
                                                                null,
                                                                false,
                                                                false,
                                                                null,
                                                                SimilarityMeasure.NORMALISED_CORRELATION,
                                                                maxIterations,
                                                                false,
                                                                false);
                diffeoRegisterWorker.execute();
                exitStatus = diffeoRegisterWorker.get();

                if (exitStatus != ExitStatus.NORMAL)
                {
                    if (exitStatus == ExitStatus.CANCELLED_BY_USER)
                        this.errorMessage = "cancelled";
                    else
                        this.errorMessage = "for T1-weighted template image: " + diffeoRegisterWorker.errorMessage;
                    return ExitStatus.INTERNAL_ERROR;
                }

                if (this.verbose)
                    System.out.println(" done.");
                // The vector fields from the template registration are passed to every prior warp
                // below, in the argument slot that was null for the template registration.
                mask = diffeoRegisterWorker.getVectorFields();

                // warp the tissue prior images
                WritableImage registeredTissueImage = null;
                // Same order as priorImageNames. With no FLAIR input, priorCount is 4 and the loop
                // stops before the Lesion template.
                for (int i = 0; i < this.priorCount; i++)
                {
                    ReadableImage templateTissue;
                    String tissueName;
                    switch (i)
                    {
                        case 0:
                            templateTissue = TemplateImages.getGreyMatterTemplate();
                            tissueName = "GM";
                            break;
                        case 1:
                            templateTissue = TemplateImages.getWhiteMatterTemplate();
                            tissueName = "WM";
                            break;
                        case 2:
                            templateTissue = TemplateImages.getCsfTemplate();
                            tissueName = "CSF";
                            break;
                        case 3:
                            templateTissue = TemplateImages.getLvTemplate();
                            tissueName = "LV";
                            break;
                        case 4:
                            templateTissue = TemplateImages.getLesionTemplate();
                            tissueName = "Lesion";
                            break;
                        default:
                            throw new InternalError("unexpected switch in case: " + i);
                    }

                    // A template of a different image class is first converted to the writable
                    // class of the mean image, and the original is closed at once.
                    if (templateTissue.getClass() != meanT1Image.getClass())
                    {
                        // different image classes
                        WritableImage writableTissue =
                                ImageUtils.getWritableImage(templateTissue,
                                                            ImageUtils.getWritableImageClass(meanT1Image.getClass()));
                        templateTissue.close();
                        templateTissue = writableTissue;
                    }

                    if (this.statusReporter != null)
                    {
                        this.checkCancelled("Diffeo registering " + tissueName);
                        this.statusReporter.showStatus("diffeo registering " + tissueName);
                    }
                    diffeoRegisterWorker = null;
                    if (this.verbose)
                        System.out.print(progName +
                                             ": diffeomorphically deforming " +
                                             tissueName +
                                             " probability image ...");
                    diffeoRegisterWorker = new DiffeoRegisterWorker(meanT1Image,
                                                                    new ReadableImage[]{templateTissue},
                                                                    false, // single image pair only
                                                                    t1AffineTransform,
                                                                    false, // no affine registration
                                                                    null, // no target mask
                                                                    null,
                                                                    false, // no result image
                                                                    64, // number of histogram bins
                                                                    null, // no matching parameter
                                                                    multiResLevels,
                                                                    diffeoSmoothing,
                                                                    diffeoRegularisationA, // regularisation params
                                                                    diffeoRegularisationB,
                                                                    diffeoStepSize, // step size
                                                                    null,
                                                                    InterpolationType.LINEAR,
                                                                    false,
                                                                    mask,
                                                                    false,
                                                                    false,
                                                                    this.statusReporter,
                                                                    this,
                                                                    false,
                                                                    null,
                                                                    false,
                                                                    false,
                                                                    null,
                                                                    null,
                                                                    maxIterations,
                                                                    false,
                                                                    false);
                    diffeoRegisterWorker.execute();
                    exitStatus = diffeoRegisterWorker.get();

                    if (exitStatus != ExitStatus.NORMAL)
                    {
                        if (exitStatus == ExitStatus.CANCELLED_BY_USER)
                        {
                            this.errorMessage = "cancelled";
                            return exitStatus;
                        }

                        this.errorMessage = "for T1-weighted template image: " +
                                diffeoRegisterWorker.errorMessage;
                        return exitStatus;
                    }
                    if (this.verbose)
                        System.out.println(" done.");

                    registeredTissueImage = diffeoRegisterWorker.getRegisteredImage();
                    diffeoRegisterWorker = null;

                    // Each warped prior is written immediately and kept open in tissuePriors until
                    // the final cleanup at the end of doInBackground.
                    registeredTissueImage.write(this.priorImageNames[i]);
                    tissuePriors[i] = registeredTissueImage;
                    if (this.verbose)
                        System.out.println(progName +
                                               ": registered probability image written to " +
                                               this.priorImageNames[i]);

                    // If the template was converted above, this closes the converted copy.
                    templateTissue.close();
                }
                // The mean image and the T1 template are not needed once all the priors are
                // warped.
                meanT1Image.close();
                registeredTissueImage = null;
                meanT1Image = null;
                templateT1.close();
                templateT1 = null;
            }
            else // we have been asked to segment the lesions. We assume that the data is registered
            {
                // read in the data
                try
                {
                    // Reads back what the registration branch wrote under the same names. Any
                    // unreadable file ends the run with IMAGE_OPEN_ERROR and a message naming that
                    // file.
                    for (int t = 0; t < this.timePointCount; t++)
                    {
                        try
                        {
                            this.registeredT1[t] =
                                    ImageUtils.getWritableImage(this.outputNames[0][t]);
                        }
                        catch (InvalidImageException e)
                        {
                            throw new AlreadyProcessedException("could not read registered T1-weighted image for time point " +
                                                                    (t + 1) +
                                                                    " (" +
                                                                    this.outputNames[0][t] +
                                                                    ")");
                        }
                        try
                        {
                            // registeredFlair is allocated here, because lesion segmentation is
                            // rejected in the constructor when there are no FLAIR images.
                            this.registeredFlair[t] =
                                    ImageUtils.getWritableImage(this.outputNames[1][t]);
                        }
                        catch (InvalidImageException e)
                        {
                            throw new AlreadyProcessedException("could not read registered FLAIR image for time point " +
                                                                    (t + 1) +
                                                                    " (" +
                                                                    this.outputNames[1][t] +
                                                                    ")");
                        }
                    }
                    for (int t = 0; t < this.priorCount; t++)
                    {
                        try
                        {
                            tissuePriors[t] = ImageUtils.getWritableImage(this.priorImageNames[t]);
                        }
                        catch (InvalidImageException e)
                        {
                            throw new AlreadyProcessedException("could not read registered tissue prior image " +
                                                                    this.priorImageNames[t]);
                        }
                    }
                    // No iterations for a single time point, so the null jacobianNames is never
                    // indexed.
                    for (int t = 0; t < this.timePointCount - 1; t++)
                    {
                        try
                        {
                            this.jacobianImages[t] =
                                    ImageUtils.getWritableImage(this.jacobianNames[t]);
                        }
                        catch (InvalidImageException e)
                        {
                            throw new AlreadyProcessedException("could not read Jacobian determinant image for time points " +
                                                                    (t + 1) +
                                                                    "->" +
                                                                    (t + 2) +
                                                                    " (" +
                                                                    this.jacobianNames[t] +
                                                                    ")");
                        }
                    }
                }
                catch (AlreadyProcessedException e)
                {
                    // AlreadyProcessedException only carries the message from the reads above to
                    // this handler.
                    this.errorMessage = e.getMessage();
                    return ExitStatus.IMAGE_OPEN_ERROR;
                }

                if (this.verbose)
                {
                    for (int t = 0; t < this.timePointCount; t++)
                    {
                        System.out.println(progName +
                                               ": registered T1-weighted image" +
                                               (this.timePointCount > 1 ? " at time point " + (t + 1) : "") +
                                               " read from " +
                                               this.outputNames[0][t] +
                                               ".");
                        if (this.flairImages != null)
                            System.out.println(progName +
                                                   ": registered FLAIR image" +
                                                   (this.timePointCount > 1 ? " at time point " + (t + 1) : "") +
                                                   " read from " +
                                                   this.outputNames[1][t] +
                                                   ".");
                    }

                    for (int t = 0; t < this.priorCount; t++)
                    {
                        System.out.println(progName + ": registered prior image read from " + this.priorImageNames[t]);
                    }

                    for (int t = 0; t < this.timePointCount - 1; t++)
                    {
                        System.out.println(progName +
                                               ": Jacobian determinants image for time points " +
                                               (t + 1) +
                                               "->" +
                                               (t + 2) +
                                               " read from " +
                                               this.jacobianNames[t]);
                    }
                }

            }

            // get image size and check they conform to the first T1 image
            int nCols = this.registeredT1[0].getNCols();
            // Every registered T1 and FLAIR image must match the first registered T1 in columns,
            // rows and slices, or the run ends with INVALID_ARGUMENT.
            int nRows = this.registeredT1[0].getNRows();
            int nSlices = this.registeredT1[0].getNSlices();
            for (int t = 0; t < this.timePointCount; t++)
            {
                // set the suggested image name
                this.registeredT1[t].setSuggestedFileName(this.outputNames[0][t]);
                if (this.registeredT1[t].getNCols() != nCols ||
                        this.registeredT1[t].getNRows() != nRows ||
                        this.registeredT1[t].getNSlices() != nSlices)
                    throw new InvalidArgumentException("mismatched number of image pixels in registered input images");

                if (this.registeredFlair != null)
                {
                    // set the suggested image name
                    this.registeredFlair[t].setSuggestedFileName(this.outputNames[1][t]);
                    if (this.registeredFlair[t].getNCols() != nCols ||
                            this.registeredFlair[t].getNRows() != nRows ||
                            this.registeredFlair[t].getNSlices() != nSlices)
                        throw new InvalidArgumentException("mismatched number of image pixels in registered input images");
                }
            }

            // When classification is skipped, only the size check above and the final cleanup
            // follow registration.
            if (!this.skipClassification)
            {

                // segment the T1-weighted image using E-M, followed by MRF smoothing. This gives
                // us the updated posterior probability images, which is what we want
                if (this.statusReporter != null)
                {
                    this.checkCancelled("Classifying ...");
                    this.statusReporter.showStatus("E-M classification");
                }
                // In lesion mode the first classification uses T1 only; FLAIR and the lesion ROIs
                // enter the re-classification below. Otherwise the registered FLAIR images are
                // used straight away, and they are null without FLAIR input.
                ReadableImage[] nullFlair = null;
                // The Lesion prior at index 4 is not passed to the classifier; it only feeds the
                // seed mask. On this pass, intermediates are saved only when not in lesion mode.
                MRFEMClassifier mrfEMClassifier =
                        new MRFEMClassifier(this.statusReporter,
                                            progName,
                                            this.registeredT1,
                                            this.lesionSegmentation ? nullFlair : this.registeredFlair,
                                            tissuePriors[0],
                                            tissuePriors[1],
                                            tissuePriors[2],
                                            tissuePriors[3],
                                            this.jacobianImages,
                                            this.priorWeight,
                                            (ROI[][]) null, // no ROIs for lesion segmentation yet
                                            this.classifierThreshold,
                                            this.saveIntermediate && !this.lesionSegmentation,
                                            true,
                                            this,
                                            !this.lesionSegmentation,
                                            this.outputBaseName,
                                            appName,
                                            this.verbose);

                mrfEMClassifier.execute();
                ExitStatus classifyStatus = mrfEMClassifier.get();

                if (classifyStatus != ExitStatus.NORMAL)
                {
                    if (classifyStatus == ExitStatus.CANCELLED_BY_USER)
                    {
                        this.errorMessage = "cancelled";
                        return classifyStatus;
                    }

                    this.errorMessage = "could not classify: " + mrfEMClassifier.errorMessage;
                    return classifyStatus;
                }

                if (this.lesionSegmentation) // will now attempt to do the lesion classification
                {
                    // The brain mask from the first classification restricts bias correction,
                    // intensity normalisation and lesion editing.
                    BitSet brainMask = mrfEMClassifier.getBrainMask();

                    // bias correct FLAIR images to mitigate the effect of residual field
                    WritableImage[] correctedFlairImages = new WritableImage[this.timePointCount];

                    // bias correct each FLAIR image (sequentially)
                    for (int t = 0; t < this.timePointCount; t++)
                    {
                        if (this.verbose)
                            System.out.println(progName +
                                                   ": FLAIR image bias correction" +
                                                   (this.timePointCount > 1 ? " at time point " + (t + 1) : "") +
                                                   ".");
                        // correctUniformity closes the image it is given and returns a new one, so
                        // the array entry is replaced.
                        this.registeredFlair[t] = correctUniformity(this.registeredFlair[t],
                                                                    brainMask);
                    }

                    // Now do an initial rescaling to mitigate an changes in overall scaling factor
                    if (this.timePointCount > 1)
                    {
                        // Normalisation is set up from all time points together inside the brain
                        // mask, and then each image is normalised on its own. A single image is
                        // copied unchanged.
                        IntensityNormaliser fiNormaliser = new IntensityNormaliser(this.registeredFlair,
                                                                                   brainMask);
                        for (int t = 0; t < this.timePointCount; t++)
                            correctedFlairImages[t] = fiNormaliser.normalise(this.registeredFlair[t]);
                    }
                    else // only one FLAIR image
                        correctedFlairImages[0] =
                                ImageUtils.getWritableImage(this.registeredFlair[0]);

                    // Once the normalised copies exist, the bias-corrected FLAIR images are
                    // closed. From here on only correctedFlairImages is used.
                    for (int t = 0; t < this.timePointCount; t++)
                    {
                        this.registeredFlair[t].close();
                        this.registeredFlair[t] = null;
                    }
                    this.registeredFlair = null;

                    // name the corrected images and close the input FLAIR images:
                    for (int t = 0; t < this.timePointCount; t++)
                    {
                        correctedFlairImages[t].setSuggestedFileName(this.outputNames[1][t]);
                        // The original FLAIR inputs are not needed after this point.
                        this.flairImages[t].close();
                    }

                    ROI[][] lesionROIArrays = new ROI[this.timePointCount][]; // will hold a set of ROIs for each time point

                    // set up some default pixel sizes in case the FLAIR image does not specify them
                    float pixelXSize = 1.0f, pixelYSize = 1.0f, pixelZSize = 1.0f;
                    // Pixel sizes come from the first time point's corrected FLAIR image only. Any
                    // size that is not set stays at 1.0.
                    try
                    {
                        pixelXSize = correctedFlairImages[0].getPixelXSize();
                    }
                    catch (ParameterNotSetException e)
                    {
                        // Do nothing: assume the default pixel size set above.
                    }
                    try
                    {
                        pixelYSize = correctedFlairImages[0].getPixelYSize();
                    }
                    catch (ParameterNotSetException e)
                    {
                        // Do nothing: assume the default pixel size set above.
                    }
                    try
                    {
                        pixelZSize = correctedFlairImages[0].getPixelZSize();
                    }
                    catch (ParameterNotSetException e)
                    {
                        // Do nothing: assume the default pixel size set above.
                    }

                    // get the seedMask image
                    short[] seedMask = buildBrainMask(tissuePriors[0],
                                                      tissuePriors[1],
                                                      tissuePriors[2],
                                                      tissuePriors[4],
                                                      pixelXSize,
                                                      pixelYSize,
                                                      pixelXSize);

                    // Each time point is edited separately, with its own ROI file, posterior
                    // images and corrected FLAIR image.
                    for (int t = 0; t < this.timePointCount; t++)
                    {
                        if (this.timePointCount > 1)
                        {
                            if (this.verbose)
                                System.out.println(progName +
                                                       ": identifying lesions" +
                                                       (this.timePointCount > 1 ? " at time point " + (t + 1) : "") +
                                                       ".");
                            if (this.statusReporter != null)
                            {
                                this.checkCancelled("Identifying lesions" +
                                                        (this.timePointCount > 1 ? " at time point " + (t + 1) : "") +
                                                        " ...");
                                this.statusReporter.showStatus("identifying lesions");
                            }
                        }
                        else
                        {
                            if (this.verbose)
                                System.out.println(progName + ": identifying lesions.");
                            if (this.statusReporter != null)
                                this.checkCancelled("Identifying lesions ...");
                        }

                        // get the lesion ROIs from the ROI file
                        List<ROI> lesionROIs = ROI.getROIs(new FileInputStream(this.roiNames[t]));
                        if (this.verbose)
                            System.out.println(progName + ": lesion markers read from " + this.roiNames[t] + ".");

                        WritableImage greyFileMask = null;
                        WritableImage whiteFileMask = null;
                        WritableImage csfFileMask = null;
                        ReadableImage t1Reg;

                        // read the individual T1-weighted image posterior probability masks
                        ReadableImage greyFile, whiteFile, csfFile;
                        try
                        {
                            // The posterior images must already exist beside the registered T1
                            // image, named with the suffixes "_pGM", "_pWM" and "_pCSF". If one is
                            // missing, the run ends with IMAGE_OPEN_ERROR.
                            greyFile = ImageUtils.getReadableImage(ImageName.addSuffix(this.outputNames[0][t], "_pGM"));
                            whiteFile = ImageUtils.getReadableImage(ImageName.addSuffix(this.outputNames[0][t], "_pWM"));
                            csfFile = ImageUtils.getReadableImage(ImageName.addSuffix(this.outputNames[0][t], "_pCSF"));
                        }
                        catch (InvalidImageException e)
                        {
                            this.errorMessage = "could not read posterior probability image: " +
                                    e.getMessage();
                            return ExitStatus.IMAGE_OPEN_ERROR;
                        }

                        // read the bias-corrected image
                        try
                        {
                            // The bias-corrected registered T1 image is found by adding the prefix
                            // "bc" to the registered T1 name.
                            t1Reg = ImageUtils.getReadableImage(ImageName.addPrefix(this.outputNames[0][t], "bc"));
                        }
                        catch (InvalidImageException e)
                        {
                            this.errorMessage = "could not read bias-corrected registered image: " +
                                    e.getMessage();
                            return ExitStatus.IMAGE_OPEN_ERROR;
                        }

                        lesionROIArrays[t] = LesionSegmenter.editROIs(t1Reg,
                                                                      correctedFlairImages[t],
                                                                      brainMask, // only segment the brain
                                                                      this.classifierThreshold,
                                                                      tissuePriors[0],
                                                                      tissuePriors[1],
                                                                      tissuePriors[2],
                                                                      greyFile,
                                                                      whiteFile,
                                                                      csfFile,
                                                                      seedMask,
                                                                      this.atlas,
                                                                      lesionROIs,
                                                                      this,
                                                                      progName,
                                                                      this.verbose).toArray(new ROI[0]);

                        // write out the ROIs
                        String roiName = this.outputNames[1][t];
                        // Used only when there is no FLAIR output name; the file then goes to the
                        // working directory.
                        String roiFileName = "Lesions.roi";
                        if (roiName != null)
                            roiFileName = ImageName.addExtension(ImageName.addSuffix(roiName, "Lesions"), "roi");

                        try (FileWriter fw = new FileWriter(roiFileName))
                        {
                            List<ROI> roisToWrite = new ArrayList<ROI>(lesionROIArrays[t].length);
                            for (ROI roi : lesionROIArrays[t])
                                roisToWrite.add(roi);
                            // The FLAIR pixel data is written along with the ROIs. The matrix size
                            // comes from the registered T1 image, which the size check above ties
                            // to the FLAIR.
                            ROI.write(roisToWrite, // the ROIs
                                      fw, // the output stream
                                      progName,
                                      correctedFlairImages[t].getPix(true),
                                      nCols,
                                      nRows,
                                      pixelXSize,
                                      pixelYSize,
                                      correctedFlairImages[t].getPixelDataType(),
                                      null);
                        }
                        if (this.verbose)
                            System.out.println(progName + ": lesion ROIs written to " + roiFileName);
                    } // next t

                    this.checkCancelled("Re-classifying ...");
                    if (this.statusReporter != null)
                        this.statusReporter.showStatus("re-classifying");

                    if (this.verbose)
                        System.out.println(progName + ": re-classifying after lesion segmentation.");
                    if (this.statusReporter != null)
                        this.statusReporter.showStatus("re-classifying ...");

                    // re-classify with the ROI file specifying the lesion locations
                    mrfEMClassifier = new MRFEMClassifier(this.statusReporter,
                                                          progName,
                                                          this.registeredT1,
                                                          correctedFlairImages, // with lesion ROIs
                                                          tissuePriors[0],
                                                          tissuePriors[1],
                                                          tissuePriors[2],
                                                          tissuePriors[3],
                                                          this.jacobianImages,
                                                          this.priorWeight,
                                                          lesionROIArrays,
                                                          this.classifierThreshold,
                                                          this.saveIntermediate,
                                                          true,
                                                          this,
                                                          true,
                                                          this.outputBaseName,
                                                          appName,
                                                          this.verbose);

                    // This second pass gets the corrected FLAIR images and the per-time-point
                    // lesion ROIs. Unlike the first pass in lesion mode, it saves intermediates
                    // when asked to.
                    mrfEMClassifier.execute();
                    classifyStatus = mrfEMClassifier.get();

                    if (classifyStatus != ExitStatus.NORMAL)
                    {
                        if (classifyStatus == ExitStatus.CANCELLED_BY_USER)
                        {
                            this.errorMessage = "cancelled";
                            return ExitStatus.CANCELLED_BY_USER;
                        }

                        this.errorMessage = "could not classify: " + mrfEMClassifier.errorMessage;
                        return classifyStatus;
                    }

                    // The corrected FLAIR images are closed only after the re-classification has
                    // used them.
                    for (int t = 0; t < this.timePointCount; t++)
                        correctedFlairImages[t].close();
                } // if doLesionSegmentation
            } // if !skipClassification

            for (int t = 0; t < this.timePointCount; t++)
                this.registeredT1[t].close();
            for (int i = 0; i < this.priorCount; i++)
                tissuePriors[i].close();

            return ExitStatus.NORMAL;

        }
        catch (CancellationException e)
        {
            // CancellationException comes from get() on a cancelled sub-worker, and
            // CancelledException from the cancel checks and correctUniformity. Both are reported
            // as CANCELLED_BY_USER.
            this.errorMessage = "cancelled";
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (CancelledException e)
        {
            this.errorMessage = "cancelled";
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (InvalidArgumentException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.INVALID_ARGUMENT;
        }
        catch (InvalidImageException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
        }
        catch (IOException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.IO_ERROR;
        }
        catch (Throwable e)
        {
            // Anything else, including the InternalError thrown when uniformity correction fails,
            // is reported and returned as INTERNAL_ERROR with the exception text as the message.
            ErrorReporter.report(e);
            this.errorMessage = e.toString();
            return ExitStatus.INTERNAL_ERROR;
        }
        finally
        {
            // Runs on every exit, including the early returns.
            if (this.indeterminateMonitor != null)
                this.indeterminateMonitor.close();
        }
    } // doInBackground()

    /**
     * Called after the {@code doInBackground()} method.
     */
    @Override
    public void done()
    {
        if (this.statusReporter != null)
        {
            // The worker is detached from the frame before super.done() runs.
            this.statusReporter.removeActionWorker(this);
            this.statusReporter.showStatus("brain atrophy analysis done");
        }

        super.done();

        // Errors are shown only for runs that were not cancelled, and only when there is a GUI.
        if (!this.isCancelled())
        {
            if (this.errorMessage != null && this.statusReporter != null)
            {
                this.statusReporter.showStatus(this.errorMessage);
                this.statusReporter.showError(this.errorMessage);
            }
        }
    } // done()

    /**
     * Makes a seedMask by tapering off the brain probability mask from the inferior to the superior slices.
     *
     * @param gmMask                 the grey matter probability image.
     * @param wmMask                 the white matter probability image.
     * @param csfMask               the CSF probability image.
     * @param probLesionMask        the lesion probability image.
     * @param xSize                 the pixel size in the x-direction in millimetres.
     * @param ySize                 the pixel size in the y-direction in millimetres.
     * @param zSize                 the slice size in the z-direction in millimetres.
     * @return the seedMask.
     * @throws InvalidArgumentException if there was a problem with the input parameters.
     */
    private short[] buildBrainMask(final ReadableImage gmMask,
                                   final ReadableImage wmMask,
                                   final ReadableImage csfMask,
                                   final ReadableImage probLesionMask,
                                   final float xSize,
                                   final float ySize,
                                   final float zSize)
            throws InvalidArgumentException
    {
        // Make the mask image with ramping off of the most superior and most inferior slices.

        final int nCols = gmMask.getNCols(),
                nRows = gmMask.getNRows(),
                nSlices = gmMask.getNSlices(),
                nPix = nCols * nRows;

        final double thresholdFraction = 0.5; // fraction of the probability threshold used to
        // identify the apparent most inferior slice.

        // get the tissue priors, and the lesion probability map
        byte[] gmPix = (byte[]) gmMask.getPix(true);
        byte[] wmPix = (byte[]) wmMask.getPix(true);
        byte[] csfPix = (byte[]) csfMask.getPix(true);
        short[] probLesionPix = (short[]) probLesionMask.getPix(true);

        // identify the most inferior slice
        int inferiorIndex = -1;
        // The scan stops at the first slice, counting up from index 0, that holds such a pixel;
        // the inner loop still finishes that slice.
        for (int s = 0; s < nSlices && inferiorIndex == -1; s++)
        {
            // Lets a cancel request interrupt the slice search, which reads every pixel of the
            // volume in the worst case.
            this.checkCancelled(); // for responsive cancel during brain mask creation
            int offset = s * nPix;
            for (int pix = 0; pix < nPix; pix++)
            {
                // Masking with 0xff reads each byte as 0..255, so the summed probability of the
                // three tissues ranges from 0 to 765.
                int mask = (gmPix[offset + pix] & 0xff) +
                        (wmPix[offset + pix] & 0xff) +
                        (csfPix[offset + pix] & 0xff);
                // (int) (255 * 0.5) is 127, so a slice counts as brain once any pixel's summed
                // tissue probability exceeds 127 of 255.
                if (mask > (int) (255 * thresholdFraction))
                    inferiorIndex = s;
            }
        }
        if (inferiorIndex == -1)
            throw new InvalidArgumentException("could not find the most inferior brain slice");

        // identify the most superior slice
        int superiorIndex = -1;
        // Scans down from the last slice using the same test, so superiorIndex is never below
        // inferiorIndex.
        for (int s = nSlices - 1; s >= 0 && superiorIndex == -1; s--)
        {
            this.checkCancelled(); // for responsive cancel during brain mask creation
            int offset = s * nPix;
            for (int pix = 0; pix < nPix; pix++)
            {
                int mask = (gmPix[offset + pix] & 0xff) +
                        (wmPix[offset + pix] & 0xff) +
                        (csfPix[offset + pix] & 0xff);
                if (mask > (int) (255 * thresholdFraction))
                    superiorIndex = s;
            }
        }
        if (superiorIndex == -1)
            throw new InvalidArgumentException("could not find the most superior brain slice");

        // figure out slice-dependent weights for a ramp off the
        // inferior and superior slices:
        final int span = superiorIndex - inferiorIndex;
        // The flat region runs from 5/13 to 21/26 of the span above the inferior slice, with a
        // quarter-ellipse ramp on each side of it. For example, inferior slice 10 and superior
        // slice 62 give a span of 52, zMinNoRamp 30 and zMaxNoRamp 52. Slice 20 then gets sqrt(1 -
        // 100/400) ≈ 0.87, slices 30 to 52 get 1, slice 57 gets sqrt(1 - 25/100) ≈ 0.87, and
        // slices 10, 62 and everything outside them get 0.
        final float zMinNoRamp = (float) inferiorIndex + 5.0f / 13.0f * (float) span,
                zMaxNoRamp = (float) inferiorIndex + 21.0f / 26.0f * (float) span;
        float[] sliceWeights = new float[nSlices];
        // When the two limit slices coincide (span 0), both ramp limits equal inferiorIndex. No
        // ramp branch is then reached, so no division by a zero ramp length occurs, and every
        // weight and so the whole seed mask is 0.
        for (int z = 0; z < nSlices; z++)
        {
            if (z < inferiorIndex)
                sliceWeights[z] = 0.0f;
            else if (z < zMinNoRamp)
                sliceWeights[z] = (float) (Math.sqrt(1.0 - (z - zMinNoRamp) * (z - zMinNoRamp)
                        / (zMinNoRamp - inferiorIndex) / (zMinNoRamp - inferiorIndex)));
            else if (z < zMaxNoRamp)
                sliceWeights[z] = 1.0f;
            else if (z < superiorIndex)
                sliceWeights[z] = (float) Math.sqrt(1.0 - (z - zMaxNoRamp) * (z - zMaxNoRamp)
                        / (superiorIndex - zMaxNoRamp) / (superiorIndex - zMaxNoRamp));
            else
                sliceWeights[z] = 0.0f;
        }

        // make the seedMask and normalise it at the same time
        short[] seedMaskPix = new short[nCols * nRows * nSlices];
        for (int z = 0; z < nSlices; z++)
        {
            for (int pix = 0; pix < nPix; pix++)
            {
                int i = z * nPix + pix; // within slice z
                // only where the combined tissue probability exceeds one half
                int mask = (gmPix[i] & 0xff) +
                        (wmPix[i] & 0xff) +
                        (csfPix[i] & 0xff);
                if (mask > 128)
                {
                    // Worked example: slice weight 1, GM byte 51 (0.2) and lesion value 16384
                    // (0.5) give 0.5 × 0.8 × 1.075 = 0.43. A higher grey matter probability lowers
                    // the seed weight, while lesion probability raises it by at most
                    // intensityWeight, i.e. 15%.
                    double weight = 0.5 * sliceWeights[z] * (1.0 - (float) (gmPix[i] & 0xff) * 1.0f / 255.0f)
                            * (1.0 + intensityWeight * probLesionPix[i] / 32768.0f);
                    if (weight > 1.0)
                        weight = 1.0;
                    if (weight < 0.0)
                        weight = 0.0;
                    // Scaled to 0..32767, so the example weight 0.43 is stored as 14089. Pixels
                    // outside the tissue mask keep the array's initial 0.
                    seedMaskPix[i] = (short) (weight * (double) (Short.MAX_VALUE));
                }
            }
        }

        return seedMaskPix;
    } // buildBrainMask()

    /**
     * Returns the whole path names of the output filenames for the input
     * images. This is the same as the input path names, but with an "r" prepended to the
     * basename.
     *
     * @param images        the input images [contrast][time point].
     * @return the whole path names of the input images, but with an "r" prepended to the
     * basename. One per input image.
     */
    private String[][] prefixedFileNames(ReadableImage[][] images)
    {
        // This local holds the number of contrasts, i.e. the outer index. limit is the time point
        // count taken from contrast 0, so every contrast row must have at least that many images.
        int timePointCount = images.length;
        int limit = images[0].length;

        // get the suggested file names (of the images)
        String[][] suggestedFileNames = new String[timePointCount][limit];
        for (int i = 0; i < timePointCount; i++)
        {
            // For example, "t1_1" becomes "rt1_1"; the result is indexed [contrast][time point].
            for (int j = 0; j < limit; j++)
                suggestedFileNames[i][j] = ImageName.addPrefix(images[i][j].getSuggestedFileName(), "r");
        }

        return suggestedFileNames;
    } // prefixedFileNames()

    /**
     * Corrects the inhomogeneities in the image by dividing it by the estimated bias field.
     *
     * @param image         the image to correct.
     * @param maskPix        the bit mask to use.
     * @return a new writable image with the correction applied.
     * @throws InvalidImageException    if the input image cannot be read.
     * @throws CancelledException       if the task is cancelled.
     * @throws InvalidArgumentException if there was a problem with the parameters.
     * @throws IOException              if there was an IO exception while manipulating the input images.
     */
    private WritableImage correctUniformity(final ReadableImage image,
                                            final BitSet maskPix)
            throws InvalidImageException, CancelledException, InvalidArgumentException, IOException
    {
        // The mask is a binary NIfTI image with the input's geometry. It is closed when this
        // method returns.
        try (final WritableImage maskIm = ImageUtils.getWritableImage(image, // template image
                                                                      NIFTIImage.class, // image class
                                                                      image.getNSlices(), // number of slices
                                                                      PixelDataType.BINARY)) // pixel data type
        {
            maskIm.putPix(maskPix, true);

            // kick off the bias correction worker
            UnicorrWorker ucWorker = new UnicorrWorker(progName,
                                                       image,
                                                       this.statusReporter,
                                                       this,
                                                       biasOrder, // order of the poly
                                                       null,
                                                       maskIm,
                                                       null,
                                                       uniformityMaxIterations,
                                                       this.verbose);
            ucWorker.execute();
            try
            {
                ExitStatus exitStatus = ucWorker.get();
                // NORMAL goes on to the correction. A cancel becomes CancelledException, and any
                // other status becomes an InternalError, which doInBackground reports as
                // INTERNAL_ERROR.
                switch (exitStatus)
                {
                    case NORMAL:
                    {
                        break;
                    }
                    case CANCELLED_BY_USER:
                    {
                        throw new CancelledException();
                    }
                    default:
                    {
                        throw new InternalError("uniformity correction failed: " + ucWorker.errorMessage);
                    }
                }
            }
            catch (InterruptedException | CancellationException e)
            {
                // An interrupted wait is treated the same as a cancel.
                throw new CancelledException();
            }
            catch (ExecutionException e)
            {
                throw new InternalError("uniformity correction failed: " + e.getMessage(), e);
            }

            // create a corrected image
            try (ReadableImage biasIm = ucWorker.getBiasField())
            {
                // The output copy is made before the input image is closed below.
                WritableImage corrIm = ImageUtils.getWritableImage(image);

                // get the pixels from the original image
                Object origPix = image.getPix(true);
                PixelDataType origPdt = image.getPixelDataType();

                // close the input image while we are not using it
                image.close();

                // divide the original pixels by the bias field pixels
                float[] biasPix = (float[]) biasIm.getPix(true);
                // The bias field must have float pixels and the same pixel count as the image.
                // Each pixel is divided by its bias value and written back in the image's own data
                // type; 200 over a bias of 1.25, for example, gives 160.
                int nPix = origPdt.getNPixels(origPix);
                for (int pix = 0; pix < nPix; pix++)
                    origPdt.setValue(origPix, pix, origPdt.getDoubleValue(origPix, pix) / biasPix[pix]);

                corrIm.putPix(origPix, true);

                // The input image has been closed, so callers must use only the returned image.
                return corrIm;
            }
            catch (InvalidImageException e)
            {
                // The exception is rewrapped with context and keeps the original as its cause.
                throw new InvalidImageException("uniformity correction failed: " + e.getMessage(),
                                                e);
            }
        }
    } // correctUniformity()

} // class BrainAtrophyWorker
