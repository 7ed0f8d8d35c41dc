/*
 * Parses the command line, opens each named input image and hands the images, with the parsed
 * settings, to a WarpCorrectionWorker that runs to completion on the calling thread. main sets up
 * the platform and acquires a licence before calling run, then exits with the status that run
 * returns. run turns every failure into an ExitStatus instead of throwing. The options are
 * registered once in a static block, so the set is complete before any parse.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * WarpCorrection, the command-line correction of the eddy-current warps (and, optionally, the motion) of a
 * diffusion series. The corrected images are written beside the inputs, their names prefixed "wc".
 */
public class WarpCorrection
{
	/** The program name. */
	public static final String programName = "WarpCorrection";

	private static final String productName = "JimTools";

	/** Option giving the number of diffusion weightings in a single input image. */
	static final Option WEIGHTINGS_OPTION = new Option("w", "weightings", true,
		"The number of diffusion weightings in the input image (needed for a single image without a gradient specification).");

	private static final Option gradientOption = new Option("g", "gradients", true,
		"The gradient specification XML file (otherwise the gradients are read from the image headers).");

	private static final Option phaseOption = new Option("p", "phase-direction", true,
		"The phase-encoded direction: horizontal or vertical (default vertical).");

	private static final Option sliceOption = new Option("s", "slice-correction", true,
		"How the warps vary across slices: constant, linear or quadratic (default constant).");

	private static final Option motionOption = new Option("M", "motion", false, "Also correct motion.");

	private static final Option subSampleOption = new Option("S", "sub-sample", true,
		"The pixel sub-sampling factor of the warp estimation (default 1).");

	/**
	 * Filled once by the static block below; run parses every command line against it.
	 */
	private static final Options options = new Options();

	static
	{
		for (Option o : new Option[] {CommonOptions.HELP, CommonOptions.VERSION, CommonOptions.VERBOSE,
			CommonOptions.THRESHOLD, CommonOptions.MAX_ITER, CommonOptions.CONTIGUOUS, WEIGHTINGS_OPTION,
			gradientOption, phaseOption, sliceOption, motionOption, subSampleOption})
			options.addOption(o);
	}

	/**
	 * Runs the program: WarpCorrection [options] inputImage ...
	 *
	 * @param args the arguments.
	 */
	public static void main(final String[] args)
	{
		Platform.initialise();
		License license = License.acquire(productName, Build.getMajorVersion());
		// A null licence ends the program before setProgram and run are reached.
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.setProgram(programName, license);
		System.exit(run(args).getStatus());
	}

	/**
	 * Corrects the series, once the licence is checked.
	 *
	 * @param args the arguments.
	 * @return the exit status.
	 */
	static ExitStatus run(final String[] args)
	{
		try
		{
			CommandLine line = new GnuParser().parse(options, args);
			// Having no input image is handled like a help request: the usage is printed either
			// way, and only the returned status tells the two apart. Because this test comes
			// first, asking for the version with no input image prints the usage and returns
			// NOT_ENOUGH_ARGUMENTS.
			if (line.hasOption(CommonOptions.HELP.getOpt()) || line.getArgs().length < 1)
			{
				CommonOptions.printUsage(programName, options, "inputImage ...");
				return line.hasOption(CommonOptions.HELP.getOpt()) ? ExitStatus.HELP_REQUESTED : ExitStatus.NOT_ENOUGH_ARGUMENTS;
			}
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				return ExitStatus.NORMAL;
			}
			// All images are opened before the worker is built, so one unreadable file ends the
			// run with INVALID_IMAGE_ERROR before any correction starts.
			ReadableImage[] images = new ReadableImage[line.getArgs().length];
			for (int i = 0; i < images.length; i++)
				images[i] = ImageUtils.getReadableImage(new java.io.File(line.getArgs()[i]));
			// A missing weightings option stays null. A non-numeric one throws
			// NumberFormatException, which the last catch reports as INVALID_ARGUMENT.
			String weightings = line.getOptionValue(WEIGHTINGS_OPTION.getOpt());
			// The phase and slice names are upper-cased before valueOf, so "horizontal" selects
			// HORIZONTAL and an unknown word throws IllegalArgumentException. When absent, the
			// threshold, iteration count and sub-sampling default to 0, 500 and 1.
			WarpCorrectionWorker worker = new WarpCorrectionWorker(images,
				weightings == null ? null : Integer.valueOf(weightings), line.hasOption(CommonOptions.CONTIGUOUS.getOpt()),
				line.getOptionValue(gradientOption.getOpt()),
				PhaseEncodedDirection.valueOf(line.getOptionValue(phaseOption.getOpt(), "vertical").toUpperCase()),
				SliceCorrection.valueOf(line.getOptionValue(sliceOption.getOpt(), "constant").toUpperCase()),
				line.hasOption(motionOption.getOpt()),
				Float.parseFloat(line.getOptionValue(CommonOptions.THRESHOLD.getOpt(), "0")),
				Integer.parseInt(line.getOptionValue(CommonOptions.MAX_ITER.getOpt(), "500")),
				Integer.parseInt(line.getOptionValue(subSampleOption.getOpt(), "1")), null,
				line.hasOption(CommonOptions.VERBOSE.getOpt()));
			// doInBackground is called directly, so it runs on this thread and returns only when
			// the correction has ended.
			ExitStatus status = worker.doInBackground();
			// A failure reported through errorMessage is printed, but the worker's own status is
			// still the one returned.
			if (worker.errorMessage != null)
				System.err.println(programName + ": ERROR: " + worker.errorMessage + ".");
			return status;
		}
		catch (InvalidImageException e)
		{
			System.err.println(programName + ": ERROR: " + e.getMessage() + ".");
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (Exception e)
		{
			// a bad option (ParseException, IllegalArgumentException) or setting (InvalidArgumentException,
			// thrown by the worker's constructor)
			System.err.println(programName + ": ERROR: " + e.getMessage() + ".");
			return ExitStatus.INVALID_ARGUMENT;
		}
	}
}
