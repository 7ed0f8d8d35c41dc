package com.velsavia.apps.fuzzy;

import com.velsavia.apps.particle.Particle;
import com.velsavia.geom3d.VRMLWriter;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PDF;
import com.velsavia.util.ReportGenerator;
import com.velsavia.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * A command-line program to use fuzzy connected object extraction to detect and/or outline structures in an Image.
 */
public class FuzzyConnector
{
    /** The name of the licensed product. */
    private static final String productName = "JimTools";

    /** Command line argument: 3D option. */
    private static final Option threeDOption;

    /** Command line argument: ROI combine option. */
    private static final Option combineOption;

    /** Command line argument: seeds ROI file name. */
    private static final Option seedsOption;

    /** Command line argument: output ROI file name. */
    protected static final Option outputRoiFileOption;

    /** Command line argument: intensity relationship. */
    protected static final Option intensityRelationOption;

    /** Command line argument: threshold for connectivity. */
    private static final Option thresholdOption;

    /** Command line argument: fill holes option. */
    private static final Option fillHolesOption;

    /**  Command line arguments recognized by this program. */
    private static final Options options;

    /**
     * OptionBuilder keeps its settings in static state until create() is called, so each option's
     * settings must be made just before its own create() call. Moving a create() call would hand
     * its settings to the next option.
     */
    static
    {
        // command line argument: 3D option
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Propagates connections in 3-D, rather than 2-D.");
        OptionBuilder.withLongOpt("three-d");
        // The long form "three-d" and the short form "3" are the same switch. parseArguments()
        // looks it up by the short name.
        threeDOption = OptionBuilder.create("3");

        // command line argument: ROI combine option
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Combines all ROIs into a single set of seed points.");
        OptionBuilder.withLongOpt("combine");
        combineOption = OptionBuilder.create("c");

        // command line argument: seeds ROI file name
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specifies the name of the ROI file from which seeds will be taken. " +
            "If none is specified, then the ROI file name will be taken from the name of the first input image.");
        // An empty string as the type marks the argument as a plain String value.
        OptionBuilder.withType("");
        OptionBuilder.withArgName("roi-file");
        OptionBuilder.withLongOpt("seeds");
        seedsOption = OptionBuilder.create("s");

        // command line argument: output ROI file name
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specifies the name of the output ROI file that outlines the features. " +
                "If none is specified, then the output ROI file name will be taken from the first input image name with the suffix " +
                "\"Features\".");
        OptionBuilder.withType("");
        OptionBuilder.withArgName("roi-file");
        OptionBuilder.withLongOpt("output-roi-file");
        // MSLesion clones this option and gives the clone a new description, so the short name "R"
        // must stay valid for both programs.
        outputRoiFileOption = OptionBuilder.create("R");

        // command line argument: intensity relationship
        intensityRelationOption = (Option)IntensityRelation.OPTION.clone();
        StringBuffer buffer = new StringBuffer();
        buffer.append("Specify the intensity relationship between the feature and non-feature parts of the image. " +
                "Specify a comma-separated list, equal in length to the number of input images, where each item in " +
                "the list is one of: ");
        // Each relation can be given by its full name or its first character, so the help text
        // lists both forms.
        for (IntensityRelation relation : IntensityRelation.values())
            buffer.append("\"").append(relation.toString()).
                    append("\" (can be abbreviated to \"").append(relation.toString().charAt(0)).
                    append("\") to indicate that the ").append("feature").append(" is ").
                    append(relation.getDescription()).append(" the surrounding non-").append("feature").append(" pixels. ");
        buffer.append("Example: b,d,u would indicate the in the first input image the ");
        buffer.append("feature is bright, in the second it is dark, and in the third, its intensity is unknown, ");
        buffer.append("or may vary, relative to the background.");
        intensityRelationOption.setDescription(buffer.toString());

        // command line argument: connectivity threshold
        thresholdOption = (Option)CommonOptions.THRESHOLD.clone();

        // command line argument: fill holes option
        fillHolesOption = (Option)Particle.b.clone();

        // This set holds only the options common to every program built on this class. Per-program
        // options come from getExtraOptions() and are merged in at parse time.
        options = new Options();
        options.addOption(CommonOptions.HELP);
        options.addOption(CommonOptions.VERSION);
        options.addOption(CommonOptions.VERBOSE);

        // The combine, fill-holes, output-ROI and intensity-relation options are not added here.
        // They are only recognised when getExtraOptions() supplies them.
        options.addOption(threeDOption);

        // command line argument: input ROI file name
        options.addOption(seedsOption);

        // command line argument: threshold
        thresholdOption.setDescription("Set the threshold level of connectivity. Default: " +
                                                defaultThreshold() + ".");
        options.addOption(thresholdOption);

        // command line options for PDF output
        options.addOption(PDF.PDF_OPTION);

        // command line options for VRML output
        options.addOption(VRMLWriter.VRML_OPTION);
        // This option is not in the common set. The description is still set here, before any
        // parse, so usage output shows it.
        fillHolesOption.setDescription("Fill in holes in features.");
    }

    /**
     * Main method: starts the program. Invokes a new FuzzyConnector instance.
     * @param arguments Command line arguments.
     */
    static public void main(String[] arguments)
    {
        // The constructor runs the whole program and ends with System.exit(), so it never returns.
        new FuzzyConnector(arguments);
    }



    /** The connectivity threshold. */
    private float connectivityThreshold = defaultThreshold();

    /** True if ROIs are to be combined. */
    private boolean combine = false;

    /** True if 3D connectivity is to be used. */
    private boolean threeD = false;

    /** True if holes are to be filled. */
    private boolean fillHoles = false;

    /** True if VRML output is to be generated. */
    private boolean vrml = false;

    /** True if input image slices are to be output in reverse order. */
    private boolean reverseSlices = false;

    /** The weight applied to the spatial prior of the original image. */
    private float weight = 0.5f;

    /** True to be verbose. */
    private boolean verbose = false;

    /** Type of textual report to be generated. */
    private ReportGenerator.ReportType reportType = null;

    /** The input images. */
    ReadableImage[] inputImages = null;

    /** The relationship of the feature or image intensity to the background, for each image. */
    private IntensityRelation[] intensityRelations = null;

    /** The seed ROIs. */
    List<ROI> seedRois = null;

    /** The name of the ROI file containing the seeds. */
    private String seedsFileName = null;

    /** The name of the output ROI file containing outlines of features. */
    private String outputRoiFileName = null;

    /**
     * Creates a new FuzzyConnector without starting the program.
     */
    public FuzzyConnector()
    {
    }

    /**
     * Gets a new FuzzyConnectorFrame object.
     */
    FuzzyConnectorFrame createWindow()
    {
        // Subclasses override this to supply their own window.
        return new FuzzyConnectorFrame();
    }

    /**
     * Gets a list of extra options for this class.
     * @return a list of Options.
     */
    List<Option> getExtraOptions()
    {
        // Subclasses replace this whole list. Options left out of an override are rejected by the
        // parser for that program.
        List<Option> result = new LinkedList<Option>();
        result.add(combineOption);
        result.add(fillHolesOption);
        result.add(outputRoiFileOption);
        result.add(intensityRelationOption);
        return result;
    }

    /**
     * Gets the name of the program that is implemented by this class.
     * @return The name of the program.
     */
    String getProgramName()
    {
        // Used in every error message and when registering with the platform, so subclasses
        // override it to report their own name.
        return FuzzyConnector.class.getSimpleName();
    }

    /**
     * Creates and gets a new FuzzyConnectWorker object.
     *
     * @param fuzzyConnector    The FuzzyConnector instance that wraps this worker.
     * @param seedRois          the ROIs containing the seed areas.
     * @param images            the array of input Images.
     * @param connectivityThreshold  the threshold connectivity level (range: 0..1). A threshold of 1 means that the
     *                          connectivity must be perfect, with a threshold of zero admitting any degree of connectivity.
     * @param weight            the weight applied to the prior probabilities (0: no weight. 1: only the prior).
     * @param threeD            true if 3-D connectivity is to be used. If false, 2-D connectivity is used.
     * @param intensityRelations the relationship of the feature or image intensity to the background, for each image.
     * @param fillHoles         true if holes in connected blobs are to be filled.
     * @param combine           true if ROIs are to be combined.
     * @param vrml              true if a VRML model is to be generated.
     * @param reverseSlices     true if input image slices are to be output in reverse order.
     * @param outputRoiFileName the name of the output ROI file to be written containing the outlines of
     *                          the features, or null if no such ROI file is to be written.
     * @param verbose           the verbose status.
     * @param reportType        the text report type.
     * @return a new FuzzyConnectorWorker.
     *
     * @throws ROIException      if there is an inconsistency with the input ROIs.
     * @throws InvalidArgumentException if there is a problem with the arguments.
     * @throws IOException      if there is a problem with opening the input ROI file.
     */
    MonitorWorker createWorker(final FuzzyConnector fuzzyConnector,
                               final List<ROI> seedRois,
                               final ReadableImage images[],
                               final float connectivityThreshold,
                               final float weight,
                               final boolean threeD,
                               final IntensityRelation[] intensityRelations,
                               final boolean fillHoles,
                               final boolean combine,
                               final boolean vrml,
                               final boolean reverseSlices,
                               final String outputRoiFileName,
                               final boolean verbose,
                               final ReportGenerator.ReportType reportType)
        throws ROIException, InvalidArgumentException, IOException
    {
        // No frame is passed because this path is used only in batch mode.
        return new FuzzyConnectWorker(fuzzyConnector,
                                      seedRois,
                                      images,
                                      connectivityThreshold,
                                      threeD,
                                      intensityRelations,
                                      fillHoles,
                                      combine,
                                      vrml,
                                      null,  // short[]
                                      null,  // short[][]
                                      weight,
                                      outputRoiFileName,
                                      null,  // FuzzyConnectorFrame
                                      null,  // CanAddROIToFrame
                                      verbose,
                                      true,
                                      reportType);
    }


    /**
     * Constructor.
     * Starts FuzzyConnector in batch or interactive mode.
     * @param arguments command line arguments.
     */
    protected FuzzyConnector(final String[] arguments)
    {
        // set up the license manager client and check the Jim Tools license
        Platform.initialise();
        // The program exits with NO_LICENSE before anything else runs when no license can be
        // acquired.
        License license = License.acquire(productName, Build.getMajorVersion());
        if (license == null)
            System.exit(ExitStatus.NO_LICENSE.getStatus());

        // getProgramName() is overridden, and this call runs during construction. Overrides must
        // not depend on subclass instance fields, because those are not yet initialised here.
        Platform.registerProgram(getProgramName(), license);

        // check for duplicated Options
        CommonOptions.checkForDuplicateOptions(options);

        // In batch mode every path below ends in System.exit(), so the final NORMAL exit is
        // reached only after the interactive window quits.
        if (Platform.isBatchMode())
        {
            // This exits the JVM on help, version or any bad argument, so the worker below only
            // ever sees fully parsed settings.
            this.parseArguments(arguments);

            try
            {
                MonitorWorker worker = this.createWorker(this,
                                                         this.seedRois,
                                                         this.inputImages,
                                                         this.connectivityThreshold,
                                                         this.weight,
                                                         this.threeD,
                                                         this.intensityRelations,
                                                         this.fillHoles,
                                                         this.combine,
                                                         this.vrml,
                                                         this.reverseSlices,
                                                         this.outputRoiFileName,
                                                         this.verbose,
                                                         this.reportType);
                // The worker runs on its own thread. get() below blocks this thread until it
                // finishes.
                worker.execute();
                try
                {
                    // wait until the worker dies
                    ExitStatus exitStatus = worker.get();

                    // A worker can finish with a status and still set an error message; the
                    // message is printed before exiting with that status.
                    if (worker.errorMessage != null)
                        System.err.println(this.getProgramName() + ": ERROR: " + worker.errorMessage + ".");
                    System.exit(exitStatus.getStatus());
                }
                catch (InterruptedException ex)
                {
                    // An interrupted wait is treated the same as a user cancel.
                    System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
                }
                catch (CancellationException ex)
                {
                    System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
                }
                catch (ExecutionException ex)
                {
                    // ExecutionException wraps an exception thrown inside the worker. It is
                    // reported as an internal error rather than an argument or I/O error.
                    System.err.println(this.getProgramName() + ": ERROR: " + ex.getMessage() + ".");
                    ex.printStackTrace();
                    System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
                }
            }
            catch (ROIException ex)
            {
                // ROI problems count as invalid arguments, because the seeds ROI file is supplied
                // by the user.
                System.err.println(this.getProgramName() + ": ERROR: " + ex.getMessage() + ".");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            catch (InvalidArgumentException ex)
            {
                System.err.println(this.getProgramName() + ": ERROR: " + ex.getMessage() + ".");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            catch (IOException ex)
            {
                System.err.println(this.getProgramName() + ": ERROR: " + ex.getMessage() + ".");
                System.exit(ExitStatus.IO_ERROR.getStatus());
            }
        }
        else
        {
             // set the current directory to the user's preferred start-up
             // directory
             File preferredStartupDirectory = Util.getPreferredStartupDirectory();
             // user.dir is changed only when the preferred directory exists and is a directory.
             // Otherwise the launch directory is kept.
             if (preferredStartupDirectory != null)
                 if (preferredStartupDirectory.exists() && preferredStartupDirectory.isDirectory())
                     System.setProperty("user.dir", preferredStartupDirectory.getPath());

             // create window and show it
             final FuzzyConnectorFrame mainFrame = this.createWindow();

             // spawn the frame
             mainFrame.setVisible(true);

             // wait until the quitMe flag is set
             while (!mainFrame.quitMe)
             {
                 // The frame is polled every 100 ms. Interrupts are ignored, so only the quitMe
                 // flag ends the loop.
                 try
                 {
                     Thread.sleep(100L);
                 }
                 catch (InterruptedException ex)
                 {
                 }
             }
         }

        // Reached only from the interactive branch.
        System.exit(ExitStatus.NORMAL.getStatus());
    }


    /**
     * Parse command line arguments.
     * @param arguments command line arguments and options.
     */
    private void parseArguments(final String[] arguments)
    {
        // combine all the Options...
        Options allOptions = new Options();
        // getOptions() returns an untyped collection, hence the cast.
        for (Object option: options.getOptions())
            allOptions.addOption((Option)option);
        // Extra options are added after the common ones.
        for (Option option: this.getExtraOptions())
            allOptions.addOption(option);

        // parse the command line arguments
        CommandLineParser parser = new GnuParser();
        try
        {
            // GnuParser is used for option parsing.
            CommandLine line = parser.parse(allOptions, arguments);
            // Help and version are handled before any other option, so they work even when the
            // other arguments are incomplete.
            if (line.hasOption(CommonOptions.HELP.getOpt()))
            {
                this.printUsage(allOptions);
                System.exit(ExitStatus.HELP_REQUESTED.getStatus());
            }
            if (line.hasOption(CommonOptions.VERSION.getOpt()))
            {
                Build.printVersion();
                System.exit(ExitStatus.NORMAL.getStatus());
            }
            if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
                this.verbose = true;

            if (line.hasOption(thresholdOption.getOpt()))
            {
                try
                {
                    // Only the number format is checked here.
                    this.connectivityThreshold = Float.valueOf(line.getOptionValue(thresholdOption.getOpt())).floatValue();
                }
                catch (NumberFormatException ex)
                {
                    System.err.println(this.getProgramName() + ": bad connectivity threshold (must be an number between 0 and 1).");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            if (line.hasOption(threeDOption.getOpt()))
                this.threeD = true;

            if (line.hasOption(fillHolesOption.getOpt()))
                this.fillHoles = true;

            if (line.hasOption(combineOption.getOpt()))
                this.combine = true;

            // weightOption is registered only by MSLesion. For other programs it is not parsed, so
            // hasOption() is false and the weight stays at 0.5.
            if (line.hasOption(MSLesion.weightOption.getOpt()))
            {
                try
                {
                    this.weight = Float.valueOf(line.getOptionValue(MSLesion.weightOption.getOpt())).floatValue();
                }
                catch (NumberFormatException ex)
                {
                    System.err.println(this.getProgramName() + ": bad weight (w2) value (must be an number between 0 and 1).");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            if (line.hasOption(seedsOption.getOpt()))
                this.seedsFileName = line.getOptionValue(seedsOption.getOpt());

            if (line.hasOption(outputRoiFileOption.getOpt()))
                this.outputRoiFileName = line.getOptionValue(outputRoiFileOption.getOpt());

            // see if we want a textual report
            if (line.hasOption(PDF.PDF_OPTION.getOpt()))
                this.reportType = ReportGenerator.ReportType.PDF;

            // see if we want a VRML output
            if (line.hasOption(VRMLWriter.VRML_OPTION.getOpt()))
                this.vrml = true;

            // REVERSE_SLICES is likewise supplied only through MSLesion's extra options.
            if (line.hasOption(CommonOptions.REVERSE_SLICES.getOpt()))
                this.reverseSlices = true;

            // Subclasses register a clone of this option with the same short name, so this lookup
            // finds their copy too.
            if (line.hasOption(intensityRelationOption.getOpt()))
            {
                try
                {
                    this.intensityRelations = IntensityRelation.parseRelations(line.getOptionValue(intensityRelationOption.getOpt()));
                }
                catch (ParseException ex)
                {
                   System.err.println(this.getProgramName() + ": ERROR: bad intensity relationship: " + ex.getMessage());
                   System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // extract the images
            String[] args = line.getArgs();
            // At least one image is required, because args[0] is used below to derive the default
            // ROI file names.
            if ((args == null) || (args.length < 1))
            {
                System.err.println(this.getProgramName() + ": please specify at least one input image.");
                this.printUsage(allOptions);
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }
            // make sure that the input images can be opened
            int index = 0;
            // Any image that fails to open exits the program. When the loop ends, every slot is
            // filled and in command-line order.
            this.inputImages = new ReadableImage[args.length];
            for (String imageName: args)
            {
                try
                {
                    this.inputImages[index] = ImageUtils.getReadableImage(imageName);
                }
                catch (InvalidImageException ex)
                {
                    System.err.println(this.getProgramName() + ": ERROR: could not open input image " + imageName + ": " + ex.getMessage() + ".");
                    System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
                }
                index++;
            }

            // get the ROIs from the .roi file
            if (this.seedsFileName == null)
                this.seedsFileName = ImageName.addExtension(args[0], "roi");

            try
            {
                 // try-with-resources closes the stream whether or not reading the ROIs succeeds.
                 try (FileInputStream in = new FileInputStream(this.seedsFileName))
                 {
                     this.seedRois = ROI.getROIs(in);
                 }
            }
            catch (FileNotFoundException ex)
            {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass. The generic handler below adds the file name to its message.
                System.err.println(this.getProgramName() + ": ERROR: could not get seeds ROIs: " + ex.getMessage() + ".");
                System.exit(ExitStatus.IO_ERROR.getStatus());
            }
            catch (IOException ex)
            {
                System.err.println(this.getProgramName() + ": ERROR: could not get seeds ROIs: " +
                                       this.seedsFileName + "(" + ex.getMessage() + ").");
                System.exit(ExitStatus.IO_ERROR.getStatus());
            }

            // The output name is derived from the first image only, whatever the number of inputs.
            if (this.outputRoiFileName == null)
                this.outputRoiFileName = ImageName.addExtension(ImageName.addSuffix(args[0], "Features"), "roi"); 

        }
        catch (UnrecognizedOptionException ex)
        {
            // UnrecognizedOptionException is a subclass of the commons-cli ParseException, so it
            // must be caught first. The full class name below avoids a clash with the imported
            // java.text.ParseException.
            System.err.println(ex.getMessage());
            this.printUsage(allOptions);
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
        catch (org.apache.commons.cli.ParseException ex)
        {
            System.err.println(ex.getMessage());
            this.printUsage(allOptions);
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
    } // parseArguments()

    /**
     * prints out package usage information.
     * @param options the command line options available.
     */
    private void printUsage(Options options)
    {
        // The trailing text is the usage synopsis for the positional image arguments.
        CommonOptions.printUsage(this.getProgramName(),
                                 options,
                                 "image1 [image2 image3 ...]");
    } // printUsage()

    /**
     * Gets the default threshold for this program.
     * @return the default threshold.
     */
    static float defaultThreshold()
    {
        // This value is used both as the field's initial threshold and in the help text.
        return 0.5f;
    }

    /**
     * Gets the name of the feature this program is trying to identify, e.g. "lesion".
     * @return the name of the feature being extracted.
     */
    String getFeatureName()
    {
        // Subclasses override this to name the structure they extract.
        return "feature";
    }
}
