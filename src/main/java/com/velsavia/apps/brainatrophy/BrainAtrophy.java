package com.velsavia.apps.brainatrophy;

import com.velsavia.apps.brain.BrainFinder;
import com.velsavia.apps.brainfu.BrainFU;
import com.velsavia.disease.DiseaseType;
import com.velsavia.disease.EMClassify;
import com.velsavia.disease.LesionSegmenter;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PDF;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The <code>BrainAtrophy</code> is a utility that registers and estimates brain tissue volume changes
 * from T1-weighted (and optionally FLAIR) images.
 *
 */
public class BrainAtrophy
{
    /** The name of this application. */
    public static final String programName = "BrainAtrophy";

    /**
     * The licence name for this application.
     */
    private static final String licenseName = "JimTools";

    /** The basename option. */
    final static Option outputBasenameOption = (Option) CommonOptions.BASENAME.clone();

    /** The template image option. */
    public final static Option templateOption;
    /**
     * OptionBuilder holds its settings in static state until create() is called, so the calls for
     * one option must run together and end with create(). Interleaving them with another builder
     * sequence would mix up the two options' settings.
     */
    static
    {
        // template image option
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specifies the template image to be used as the target for the first " +
                "iteration.");
        OptionBuilder.withLongOpt("template");
        OptionBuilder.withArgName("image-name");
        OptionBuilder.withType("");
        templateOption = OptionBuilder.create("m");
    }

    /** The number of time points option. */
    final static Option timePointsOption = (Option) BrainFU.nTimesOption.clone();

    /** brain finder threshold option. */
    final static Option brainFinderThresholdOption = (Option) BrainFinder.B_THRESHOLD_OPTION.clone();

    /** MRF strength option. */
    final static Option mrfStrengthOption = (Option) EMClassify.MRF_STRENGTH_OPTION.clone();

    /** The lesion segmentation option. */
    final static public Option lesionSegmentationOption;
    static
    {
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Specifies that lesions should be segmented, using the lesion markings " +
                "supplied in ROI files (one for each registered FLAIR image).");
        OptionBuilder.withLongOpt("lesion-segmentation");
        lesionSegmentationOption = OptionBuilder.create("l");
    }

    /** The lesion threshold option. */
    final static Option lesionThresholdOption = (Option) LesionSegmenter.LESION_THRESHOLD_OPTION.clone();

    /** tissue classification option. */
    final static Option tissueClassOption = (Option) DiseaseType.diseaseOption.clone();

    /** The no classify option. */
    final static public Option noClassifyOption;
    static
    {
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Specifies that tissue classification should not be done after registration " +
                "(i.e., for Stage 1 where lesions are to be segmented).");
        OptionBuilder.withLongOpt("no-classify");
        noClassifyOption = OptionBuilder.create("n");
    }

    /** the command-line options for this app. */
    private final static Options options = new Options();

    /*
     * Adds all the options to the options list options.
     */
    static
    {
        options.addOption(CommonOptions.HELP);
        options.addOption(CommonOptions.VERSION);
        options.addOption(CommonOptions.VERBOSE);
        options.addOption(PDF.PDF_OPTION);

        options.addOption(templateOption);
        // These options are clones, so changing the description here leaves the shared option
        // objects in BrainFinder and CommonOptions untouched.
        brainFinderThresholdOption.setDescription("Sets the threshold fraction for Brain Finder to <frac>. Default " +
                "is not to perform brain extraction.");
        options.addOption(brainFinderThresholdOption);
        options.addOption(timePointsOption);
        // Only the description of the clone is changed. It is registered further down, after the
        // no-classify option.
        outputBasenameOption.setDescription("Set the base name for the output images.");
        options.addOption(mrfStrengthOption);
        options.addOption(lesionSegmentationOption);
        options.addOption(lesionThresholdOption);
        options.addOption(tissueClassOption);
        options.addOption(noClassifyOption);
        options.addOption(outputBasenameOption);

        // Lesion segmentation and no-classify are mutually exclusive. If both are given, the
        // parser throws a ParseException, which is reported with the usage text and the
        // UNRECOGNIZED_ARGUMENT status.
        OptionGroup group = new OptionGroup();
        group.addOption(lesionSegmentationOption);
        group.addOption(noClassifyOption);
        options.addOptionGroup(group);
    }

    /**
     * Entry point for the application.
     *
     * @param arguments command-line arguments.
     */
    public static void main(String[] arguments)
    {
        // the constructor does everything
        new BrainAtrophy(arguments);
    } // main(String[])

    /**
     * The input images to be processed.  A 2D array.  The first
     * dimension is the contrast type (e.g. T1, then FLAIR), and
     * the second is the time point.
     */
    private ReadableImage[][] images = null;

    /**
     * The chosen template image (to begin with - it gets
     * updated in each iteration).
     */
    private ReadableImage templateImage = null;
    /**
     * The base name for the output images.
     */
    private String outputBasename = null;
    /**
     * The chosen threshold fraction for Brain Finder (not segmentation!).
     *
     * @see com.velsavia.apps.brain.BrainFinder
     */
    private Float brainFinderThreshold = null;
    /**
     * The strength for the MRF. Between 0 and 10.
     */
    private float mrfStrength = 5.0f;
    /**
     * The number of time points.
     */
    private Integer timePoints = null;
    /**
     * Whether to write a PDF description of the process and results.
     */
    private boolean pdfOutput = false;
    /**
     * Whether to segment lesions.
     */
    private boolean lesionSegmentation = false;
    /**
     * The chosen lesion threshold for the lesion segmentation.
     */
    private float lesionThreshold = 0.42f;
    /**
     * The brain tissue to be classified in final classification.
     */
    private DiseaseType classification = DiseaseType.DEFAULT;
    /**
     * Whether to skip classification after registration.
     */
    private boolean noClassify = false;
    /**
     * Whether to print progress messages.
     */
    private boolean verbose = false;

    /**
     * Constructor - invoked by <code>main()</code>.
     * <p>
     * Creates a <code>BrainAtrophyFrame</code> or a
     * <code>BrainAtrophyWorker</code>,
     * depending on whether the command-line version is to be used.
     *
     * @param arguments command-line arguments.
     */
    private BrainAtrophy(final String[] arguments)
    {
        // Platform initialisation comes before the licence check and Platform.setApplication.
        Platform.initialise();

        /* Check the licence. */
        final License license = License.acquire(licenseName, Build.getMajorVersion());
        // Without a licence the program exits before any option parsing or GUI creation.
        if (license == null)
            System.exit(ExitStatus.NO_LICENSE.getStatus());
        Platform.setApplication(programName, license);

        // This runs after the static blocks have registered every option and before any arguments
        // are parsed.
        CommonOptions.checkForDuplicateOptions(options);

        if (Platform.isCommandLine()) // command-line version
        {
            // Every invalid input exits the process inside parseArguments. On return, images and
            // outputBasename are always set.
            this.parseArguments(arguments, options);    // this gets options from the command line
            BrainAtrophyWorker worker = null;

            try
            {
                worker = new BrainAtrophyWorker(this.images,
                        this.templateImage,
                        this.brainFinderThreshold,
                        this.mrfStrength,
                        this.lesionSegmentation,
                        this.lesionThreshold,
                        this.classification,
                        this.noClassify,
                        this.outputBasename,
                        this.pdfOutput,
                        this.verbose);
            } catch (InvalidArgumentException iae)
            {
                // Each kind of construction failure maps to its own exit status: INVALID_ARGUMENT,
                // IMAGE_OPEN_ERROR or IO_ERROR.
                System.err.println(programName + ": ERROR: " + iae.getMessage() + ".");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            } catch (InvalidImageException iie)
            {
                System.err.println(programName + ": ERROR: " + iie.getMessage() + ".");
                System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
            } catch (IOException ioe)
            {
                System.err.println(programName + ": ERROR: " + ioe.getMessage() + ".");
                System.exit(ExitStatus.IO_ERROR.getStatus());
            }

            // Every catch above calls System.exit, so worker is never null here. get() below
            // blocks until the worker finishes.
            worker.execute();

            try
            {
                final ExitStatus status = worker.get();
                // errorMessage is checked only after get() returns, so the worker's message is
                // printed before exiting with the status the worker returned.
                if (worker.errorMessage != null)
                    System.err.println(programName + ": ERROR: " + worker.errorMessage + ".");
                System.exit(status.getStatus());
            }
            catch (InterruptedException ie)
            {
                // Interruption and cancellation both exit with the CANCELLED_BY_USER status.
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            }
            catch (CancellationException ce)
            {
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            }
            catch (ExecutionException ee)
            {
                System.err.println(programName + ": ERROR: " +
                        ee.getMessage() + ".");
                // Execution failures also print the stack trace, because the message alone may not
                // show where the worker failed.
                ee.printStackTrace();
                System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
            }
        }
        else // GUI version
        {
            // Set dir, from where the GUI will open files - if directory doesn't exist, don't set it.
            final File preferredStartupDirectory = Util.getPreferredStartupDirectory();
            // user.dir is changed only when the preferred directory exists and is a directory.
            // Otherwise the JVM's default is kept.
            if (preferredStartupDirectory != null && preferredStartupDirectory.exists() && preferredStartupDirectory.isDirectory())
                System.setProperty("user.dir", preferredStartupDirectory.getPath());

            final BrainAtrophyFrame frame = new BrainAtrophyFrame();
            frame.setVisible(true);

            // The GUI version keeps this thread alive by polling quitMe every 100 ms. Interrupts
            // are swallowed, so only quitMe ends the loop.
            while(!frame.quitMe)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ie)
                {
                    // do nothing
                }
            } // busy loop
        } // GUI version

        // Only the GUI path reaches this line. Every command-line branch has already exited with
        // its own status.
        System.exit(ExitStatus.NORMAL.getStatus());
    } // BrainAtrophy()

    /**
     * Parse the command-line arguments.
     *
     * @param arguments the command-line arguments.
     * @param options   the command-line options to parse.
     */
    void parseArguments(final String[] arguments,
                        final Options options)
    {
        final CommandLineParser parser = new GnuParser();
        String[] args = null;

        try
        {
            final CommandLine line = parser.parse(options, arguments);

            // get help option - display help
            if (line.hasOption(CommonOptions.HELP.getOpt()))
            {
                this.printUsage(options);
                System.exit(ExitStatus.HELP_REQUESTED.getStatus());
            }

            // get version option - display version
            if (line.hasOption(CommonOptions.VERSION.getOpt()))
            {
                Build.printVersion();
                System.exit(ExitStatus.NORMAL.getStatus());
            }

            // get verbose option
            if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
                this.verbose = true;

            // get PDF option
            if (line.hasOption(PDF.PDF_OPTION.getOpt()))
                this.pdfOutput = true;

            // get the output basename option
            if (line.hasOption(outputBasenameOption.getOpt()))
                this.outputBasename = line.getOptionValue(outputBasenameOption.getOpt());
            else
            {
                // The basename is required. It is checked before any image is opened, so a missing
                // basename exits without touching the inputs.
                System.err.println(programName + ": ERROR: required option -" +
                        outputBasenameOption.getOpt() + ", to specify output images basename, is missing.");
                System.exit(ExitStatus.MISSING_ARGUMENT.getStatus());
            }

            // get template image option
            if (line.hasOption(templateOption.getOpt()))
            {
                try
                {
                    this.templateImage = ImageUtils.getReadableImage(line.getOptionValue(templateOption.getOpt()));
                }
                catch (InvalidImageException ioe)
                {
                    System.err.println(programName + ": ERROR: couldn't open template " +
                            "image: " + ioe.getMessage() + ".");
                    System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
                }
            } // if -m option was set

            // get Brain Finder threshold option
            if (line.hasOption(BrainFinder.B_THRESHOLD_OPTION.getOpt()))
            {
                try
                {
                    this.brainFinderThreshold = Float.valueOf(line.getOptionValue(BrainFinder.B_THRESHOLD_OPTION.getOpt()));
                    // The fraction must be strictly between 0 and 1. For example, 0.5 is accepted,
                    // while 0 and 1.0 are rejected. If the option is absent, brainFinderThreshold
                    // stays null.
                    if (this.brainFinderThreshold.floatValue() >= 1.0 ||
                            this.brainFinderThreshold.floatValue() <= 0.0)
                    {
                        System.err.println(programName + ": ERROR: invalid threshold fraction (must be between 0 and 1 exclusive).");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }

                }
                catch (NumberFormatException e)
                {
                    System.err.println(programName + ": ERROR: bad threshold fraction: " +
                            line.getOptionValue(BrainFinder.B_THRESHOLD_OPTION.getOpt()) + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // get number of time points option
            if (line.hasOption(timePointsOption.getOpt()))
            {
                try
                {
                    this.timePoints = Integer.parseInt(line.getOptionValue(timePointsOption.getOpt()));
                }
                catch (NumberFormatException e)
                {
                    System.err.println(programName + ": ERROR: bad number of time points: " +
                            line.getOptionValue(timePointsOption.getOpt()) + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // get MRF strength option
            if (line.hasOption(mrfStrengthOption.getOpt()))
            {
                try
                {
                    this.mrfStrength = Float.parseFloat(line.getOptionValue(mrfStrengthOption.getOpt()));
                    // Range errors are thrown as NumberFormatException so they share the handler
                    // below. For example, 12 reports "bad MRF strength: must not be greater than
                    // 10.0". Both 0 and 10 are accepted.
                    if (this.mrfStrength < 0.0f) {
                        throw new NumberFormatException("must be non-negative");
                    }
                    if (this.mrfStrength > 10.0f) {
                        throw new NumberFormatException("must not be greater than 10.0");
                    }

                }
                catch (NumberFormatException e)
                {
                    System.out.println(programName + ": ERROR: bad MRF strength: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            } // if MRF strength option was set

            // get lesion segmentation option
            if (line.hasOption(lesionSegmentationOption.getOpt()))
                this.lesionSegmentation = true;

            // get lesion threshold option
            if (line.hasOption(lesionThresholdOption.getOpt()))
            {
                try
                {
                    this.lesionThreshold = Float.parseFloat(line.getOptionValue(lesionThresholdOption.getOpt()));
                    // The accepted range is 0 to 0.999 inclusive. Out-of-range values go through
                    // the same handler as unparsable text.
                    if (this.lesionThreshold < 0.0f) {
                        throw new NumberFormatException("must be non-negative");
                    }
                    if (this.lesionThreshold > 0.999f) {
                        throw new NumberFormatException("must not be bigger than than 0.999");
                    }

                }
                catch (NumberFormatException e)
                {
                    System.out.println(programName + ": ERROR: bad lesion threshold: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            } // if lesion threshold option was set

            // get tissue classification option
            if (line.hasOption(tissueClassOption.getOpt()))
            {
                try
                {
                    this.classification = DiseaseType.fromString(line.getOptionValue(tissueClassOption.getOpt()));
                }
                catch (InvalidArgumentException iae)
                {
                    System.out.println(programName + ": ERROR: " + iae.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            } // if tissue classification option was set

            // get no-classify option
            if (line.hasOption(noClassifyOption.getOpt()))
                this.noClassify = true;

            // get the rest of the arguments
            args = line.getArgs();

            // check that there are enough (i.e. at least 1)
            // arguments
            if (args == null || args.length < 1)
            {
                System.err.println(programName + ": ERROR: not enough arguments: there must " +
                        "be at least 1 input image.");
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }

            // If no time-point count is given, every image is treated as its own time point of a
            // single contrast.
            if (this.timePoints == null)
                this.timePoints = Integer.valueOf(args.length);
            // This must run before the division below. A time-point count of zero would divide by
            // zero, and a negative count would yield a negative number of contrasts.
            if (this.timePoints.intValue() < 1) {
                System.err.println(programName + ": ERROR: the number of time points must be at least 1 for atrophy assessment.");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }

            //
            // now work out how many contrasts there are
            // - there must be a whole number of contrasts
            //
            final int nContrasts = args.length/this.timePoints.intValue();
            // Input images must split into whole contrasts. For example, 6 images with 3 time
            // points gives 2 contrasts. 5 images with 2 time points gives 2 contrasts, but 2*2 !=
            // 5, so it is rejected. More time points than images gives 0 contrasts, and 0 != the
            // image count, so that is rejected too.
            if (nContrasts * this.timePoints.intValue() != args.length) {
                System.err.println(programName + ": ERROR: number of " +
                        "input images (" + args.length + ") is not compatible with " + this.timePoints +
                        " time points and " + nContrasts + " contrasts."
                );
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }

            this.images = new ReadableImage[nContrasts][this.timePoints.intValue()];
            int argCount = 0;
            // Arguments are read contrast-major: first every time point of contrast 0 (T1), then
            // every time point of contrast 1 (FLAIR). This matches the order shown in printUsage.
            for (int contrastNumber = 0; contrastNumber < nContrasts; contrastNumber++)
                for (int timePointNumber = 0; timePointNumber < this.timePoints.intValue(); timePointNumber++) {
                    try
                    {
                        // argCount advances only after a successful open. On failure, argCount + 1
                        // gives the 1-based position of the failing argument.
                        this.images[contrastNumber][timePointNumber] = ImageUtils.getReadableImage(args[argCount]);
                        argCount++;
                    }
                    catch (InvalidImageException ioe)
                    {
                        System.err.println(programName + ": ERROR: couldn't open input image " + (argCount + 1) + ": " +
                                ioe.getMessage() + ".");
                        System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
                    }
                } // for


        } // try to get command line arguments
        catch (UnrecognizedOptionException uoe) {
            // unrecognized option - print error, print usage and exit
            System.err.println(uoe.getMessage());
            this.printUsage(options);
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        } // catch an unrecognised argument exception
        catch (ParseException e)
        {
            // any other parse error - print error, print usage and exit
            System.err.println(e.getMessage());
            this.printUsage(options);
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }

    } // parseArguments()

    /**
     * Print usage information.
     *
     * @param options the command line options.
     */
    void printUsage(final Options options)
    {
        // The usage text lists T1 images first, then optional FLAIR images, in the contrast-major
        // order that parseArguments reads them.
        CommonOptions.printUsage(programName,
                options,
                "T1TimePoint1 T1TimePoint2 ...T1TimePointN [FLAIRTimePoint1 FLAIRTimePoint2 ...FLAIRTimePointN]");
    }

} // class BrainAtrophy
