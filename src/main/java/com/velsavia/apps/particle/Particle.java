/*
 * Runs particle analysis from the command line. main initialises the platform, acquires and
 * registers a licence, and exits with the status that run returns. run parses the options into a
 * SegmentationParams, opens the input image and runs a ParticleWorker on the calling thread. The
 * worker may write an output image and a ROI file. Every failure is turned into an exit status
 * with a message on standard error, not an exception.
 */
package com.velsavia.apps.particle;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Particle, the command-line particle analysis: masks an image to the particles whose voxels satisfy a
 * threshold expression, and writes their outlines to a ROI file.
 */
public class Particle
{
	/** The program name. */
	public static final String programName = "Particle";

	/**
	 * Used only to acquire the licence in main.
	 */
	private static final String productName = "JimTools";

	/** Option to fill the holes of the particles. */
	public static final Option b = new Option("b", "fill-holes", false, "Fill the holes of the particles.");

	private static final Option expressionOption = new Option("e", "expression", true,
		"The threshold expression that the voxels of a particle satisfy, for example \"GT 100\". Default: \"GT 0\".");

	private static final Option threeDOption = new Option("3", "3d", false, "Join particles across slices.");

	private static final Option minSizeOption = new Option("min", "min-size", true,
		"Drop particles smaller than this number of voxels.");

	private static final Option maxSizeOption = new Option("max", "max-size", true,
		"Drop particles larger than this number of voxels.");

	private static final Option roiOption = new Option("R", "roi-file", true, "Write the particle outlines to this ROI file.");

	private static final Options options = new Options();

	static
	{
		// All options go into one set, so the usage text lists them together and the parser
		// accepts only these.
		for (Option o : new Option[] {CommonOptions.HELP, CommonOptions.VERSION, CommonOptions.VERBOSE, b,
			expressionOption, threeDOption, minSizeOption, maxSizeOption, roiOption})
			options.addOption(o);
	}

	/**
	 * Runs the program: Particle [options] inputImage [outputImage].
	 *
	 * @param args the arguments.
	 */
	public static void main(final String[] args)
	{
		Platform.initialise();
		// With no licence the program exits before any arguments are read.
		License license = License.acquire(productName, Build.getMajorVersion());
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.registerProgram(programName, license);
		System.exit(run(args).getStatus());
	}

	/**
	 * Runs the analysis, once the licence is checked.
	 *
	 * @param args the arguments.
	 * @return the exit status.
	 */
	static ExitStatus run(final String[] args)
	{
		try
		{
			CommandLine line = new GnuParser().parse(options, args);
			// The usage is printed for help, and also when version is absent and there is not one
			// input name or two names. With version given, any number of names goes on to print
			// the version.
			if (line.hasOption(CommonOptions.HELP.getOpt()) || (!line.hasOption(CommonOptions.VERSION.getOpt())
				&& (line.getArgs().length < 1 || line.getArgs().length > 2)))
			{
				CommonOptions.printUsage(programName, options, "inputImage [outputImage]");
				// An explicit help request gets its own status. Any other reason for printing the
				// usage counts as an invalid argument.
				return line.hasOption(CommonOptions.HELP.getOpt()) ? ExitStatus.HELP_REQUESTED : ExitStatus.INVALID_ARGUMENT;
			}
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				return ExitStatus.NORMAL;
			}
			ReadableImage image = ImageUtils.getReadableImage(new File(line.getArgs()[0]));
			SegmentationParams params = new SegmentationParams();
			// Without -e, every voxel with a value greater than zero counts as part of a particle.
			params.criterion = ThresholdExpression.parse(line.getOptionValue(expressionOption.getOpt(), "GT 0"));
			params.nCols = image.getNCols();
			params.nRows = image.getNRows();
			params.nSlices = image.getNSlices();
			params.threeD = line.hasOption(threeDOption.getOpt());
			params.fillHoles = line.hasOption(b.getOpt());
			// Unlike the window, the command line takes at most one size limit.
			if (line.hasOption(minSizeOption.getOpt()) && line.hasOption(maxSizeOption.getOpt()))
				throw new InvalidArgumentException("give a minimum or a maximum size, not both");
			params.applyMinSize = line.hasOption(minSizeOption.getOpt());
			params.applyMaxSize = line.hasOption(maxSizeOption.getOpt());
			if (params.applyMinSize || params.applyMaxSize)
				params.sizeLimit = Integer.parseInt(line.getOptionValue(params.applyMinSize ? "min" : "max"));
			String roiName = line.getOptionValue(roiOption.getOpt());
			// The optional second name is the output image. Without -R no ROI file is given to the
			// worker.
			ParticleWorker worker = new ParticleWorker(params, image, line.getArgs().length > 1 ? line.getArgs()[1] : null,
				roiName == null ? null : new File(roiName), line.hasOption(CommonOptions.VERBOSE.getOpt()));
			// doInBackground is called directly, not through execute, so the analysis runs on this
			// thread and blocks until it is done.
			ExitStatus status = worker.doInBackground();
			// The worker reports a failure through errorMessage as well as through the status it
			// returns.
			if (worker.errorMessage != null)
				System.err.println(programName + ": ERROR: " + worker.errorMessage + ".");
			return status;
		}
		catch (org.apache.commons.cli.ParseException | ParseException | InvalidArgumentException | NumberFormatException e)
		{
			System.err.println(programName + ": ERROR: " + e.getMessage() + ".");
			return ExitStatus.INVALID_ARGUMENT;
		}
		catch (InvalidImageException | IOException e)
		{
			System.err.println(programName + ": ERROR: " + e.getMessage() + ".");
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
	}
}
