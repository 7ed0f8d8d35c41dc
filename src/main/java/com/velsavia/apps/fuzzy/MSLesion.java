package com.velsavia.apps.fuzzy;

import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.ReportGenerator;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * A command-line program to find multiple sclerosis lesions using fuzzy connectivity.
 */
public final class MSLesion extends FuzzyConnector
{
    /** Command line arguments: weight applied to the spatial priors of the original image. */
    static final Option weightOption;

    /** Command line argument: output ROI file name. */
    private static final Option outputRoiOption;

    /** Command line argument: intensity relationship. */
    private static final Option intensityRelationOption2;

    /**
     * FuzzyConnector's static initialiser always runs before this one, so the options cloned below
     * already exist.
     */
    static
    {
        // command line argument: weight applied to the spatial priors of the original image
        OptionBuilder.hasArg(true);
        // The default quoted here must match the 0.5 initial value of the weight field in
        // FuzzyConnector.
        OptionBuilder.withDescription("Sets the weight applied to the prior probabilities (range: 0..1). " +
                "A setting of 0 means that no weight is given; a setting of 1 means that " +
                "only the prior probabilities are used. " +
                "Default: 0.5.");
        // The Float type is declared, but FuzzyConnector.parseArguments() still converts the value
        // itself and exits on a bad number.
        OptionBuilder.withType(Float.valueOf(0f));
        OptionBuilder.withArgName("number");
        OptionBuilder.withLongOpt("weight");
        // Package-private so that FuzzyConnector.parseArguments() can look it up by short name.
        weightOption = OptionBuilder.create("w");

        // command line argument: output ROI file name
        outputRoiOption = (Option)FuzzyConnector.outputRoiFileOption.clone();
        
        // command line argument: intensity relationship
        intensityRelationOption2 = (Option)FuzzyConnector.intensityRelationOption.clone();

        outputRoiOption.setDescription("Specify the name of the output ROI file that outlines the lesions. " +
                "If none is specified, then the output ROI file name will be taken from the first input image " +
                "name with the suffix \"Features\".");

        StringBuffer buffer = new StringBuffer();
        buffer.append("Specify the intensity relationship between the lesion and non-lesion parts of the image. " +
                "Specify a comma-separated list, equal in length to the number of input images, where each item in " +
                "the list is one of: ");
        // Same help layout as the base option, with "lesion" used in place of "feature".
        for (IntensityRelation relation : IntensityRelation.values())
            buffer.append("\"").append(relation.toString()).
                    append("\" (can be abbreviated to \"").append(relation.toString().charAt(0)).
                    append("\") to indicate that the ").append("lesion").append(" is ").
                    append(relation.getDescription()).append(" the surrounding non-").append("lesion").append(" pixels. ");
        buffer.append("Example: b,d,u would indicate the in the first input image the ");
        buffer.append("lesion is bright, in the second it is dark, and in the third, its intensity is unknown, ");
        buffer.append("or may vary, relative to the background.");
        intensityRelationOption2.setDescription(buffer.toString());
    }

    /**
     * Main method: starts the program. Invokes a new MSLesion instance.
     * @param arguments Command line arguments.
     */
    static public void main(String[] arguments)
    {
        // The constructor runs the program and exits, so it never returns.
        new MSLesion(arguments);
    }

    /**
     * Creates a new MSLesion without starting the program.
     */
    MSLesion()
    {
    }

    /**
     * Constructor: starts FuzzyConnector in batch or interactive mode.
     * @param arguments command line arguments.
     */
    private MSLesion(final String[] arguments)
    {
        // The base constructor does all the work. Its calls to createWorker(), createWindow(),
        // getProgramName() and getExtraOptions() reach the overrides in this class.
        super(arguments);
    }

    /**
     * Creates and gets a new MSLesionFinderWorker object.
     *
     * @param fuzzyConnector    The FuzzyConnector instance that wraps this worker.
     * @param seedRois          the ROIs containing the seed areas.
     * @param images            the array of Images to be searched.
     * @param connectivityThreshold the connectivity threshold (range: 0..1).
     * @param weight            the weight applied to the prior probabilities (0: no weight. 1: only the prior).
     * @param threeD            true for 3-D connection, otherwise 2-D connection is used.
     * @param intensityRelations the relationship of the feature or image intensity to the background, for each image.
     * @param fillHoles         true if fill holes is to be used.
     * @param combine           true if ROIs are to be combined.
     * @param vrml              true to generate a VRML model.
     * @param reverseSlices     true if input image slices are to be output in reverse order.
     * @param outputRoiFileName the name of the output ROI file to be written containing the outlines of
     *                          the features, or null if no such ROI file is to be written.
     * @param verbose           the verbose status.
     * @param reportType        the text report type.
     * @return a new MSLesionFinderWorker.
     *
     * @throws ROIException      if there is an inconsistency with the input ROIs.
     * @throws InvalidArgumentException if there is a problem with the arguments.
     * @throws IOException      if there is a problem with opening the input ROI file.
     */
    @Override
    final MonitorWorker createWorker(final FuzzyConnector fuzzyConnector,
                               final List<ROI> seedRois,
                               final ReadableImage images[],
                               final float connectivityThreshold,
                               final float weight,
                               final boolean threeD,
                               final IntensityRelation[] intensityRelations,
                               final boolean fillHoles, // ignored
                               final boolean combine, // ignored
                               final boolean vrml,
                               final boolean reverseSlices,
                               final String outputRoiFileName,
                               final boolean verbose,
                               final ReportGenerator.ReportType reportType)
        throws ROIException, InvalidArgumentException, IOException
    {
        // The fill-holes and combine flags and the wrapping FuzzyConnector are not passed to this
        // worker.
        return new MSLesionFinderWorker(seedRois,
                                        images,
                                        connectivityThreshold,
                                        threeD,
                                        vrml,
                                        intensityRelations,
                                        null,    // short[]
                                        null,    // short[][]
                                        weight,
                                        outputRoiFileName,
                                        null,    // FuzzyConnectorFrame
                                        null,    // CanAddROIToFrame
                                        reverseSlices,
                                        verbose,
                                        reportType);
    } // createWorker()


    /**
     * Gets a new MSLesionFinderFrame object.
     */
    @Override
    final FuzzyConnectorFrame createWindow()
    {
        // Interactive mode opens the lesion finder window instead of the base window.
        return new MSLesionFinderFrame();
    }

    /**
     * Gets the name of the program that is implemented by this class.
     * @return The name of the program.
     */
    @Override
    String getProgramName()
    {
        // Errors and platform registration report this program's own name.
        return MSLesion.class.getSimpleName();
    }

    /**
     * Gets a list of extra options for this class.
     * @return a list of options.
     */
    @Override
    final List<Option> getExtraOptions()
    {
        // This list replaces the base extras, so the combine and fill-holes options are rejected
        // for this program and those flags stay false.
        List<Option> result = new LinkedList<Option>();
        result.add(CommonOptions.REVERSE_SLICES);
        result.add(weightOption);
        result.add(outputRoiOption);
        result.add(intensityRelationOption2);
        return result;
    }

    /**
     * Gets the name of the feature this program is trying to identify, e.g. "lesion".
     * @return the name of the feature being extracted.
     */
    @Override
    String getFeatureName()
    {
        // Used wherever the base code words output in terms of the extracted feature.
        return "lesion";
    }

} // MSLesion class
