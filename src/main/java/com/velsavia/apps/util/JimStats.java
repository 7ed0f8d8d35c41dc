/*
 * Reads one image and prints the intensity statistics that the command-line flags ask for: minimum
 * and maximum, robust range, mean, standard deviation, voxel count and volume, centre of gravity,
 * percentiles and a binned histogram. The static blocks build the option set, parseArgs turns the
 * parsed command line into instance fields, and run reads the pixel buffer once, optionally
 * rewriting it in place for absolute values and NaN/Inf removal. A first pass over the pixels that
 * lie strictly between the thresholds gathers min, max, sums and weighted coordinates. A second
 * pass runs only when a standard deviation is requested, because it needs the means from the first
 * pass. Each error path calls System.exit, and so does the normal end.
 */
package com.velsavia.apps.util;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.plot.TableSeparator;
import com.velsavia.util.CommonOptions;

import java.io.IOException;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Work out various statistics for a 3D image.
 */
public class JimStats
{
	/**
	 * The name of this program.
	 */
	private static final String PROGRAM_NAME = "JimStats";

	/**
	 * Upper bound for the --histo bin count; parseArgs exits with INVALID_ARGUMENT for any larger
	 * value.
	 */
	private final static int MAX_HISTO_BINS = 10000;

	// command-line options used by this program
	private static final Option  ABS_OPTION,
								  NAN_OPTION,
								  LOWER_THRESH_OPTION,
								  UPPER_THRESH_OPTION,
								  ROBUST_OPTION,
								  MIN_MAX_OPTION,
								  MEAN_OPTION,
								  NON_ZERO_MEAN_OPTION,
								  SD_OPTION,
								  NON_ZERO_SD_OPTION,
								  VOL_OPTION,
								  NON_ZERO_VOL_OPTION,
								  HISTO_OPTION,
								  HISTO_MIN_OPTION,
								  HISTO_MAX_OPTION,
								  COG_MM_OPTION,
								  COG_VOX_OPTION,
								  PERCENTILE_OPTION,
								  NON_ZERO_PERCENTILE_OPTION;

	/**
	 * OptionBuilder keeps its settings in static state until create() builds an option and clears
	 * them, so each group of calls must stay together and end in its own create(). Settings left
	 * without a create() would carry into the next option built.
	 */
	static
	{
		// initialise the command-line options
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Convert all pixel intensities to absolute value before computing the statistics.");
		OptionBuilder.withLongOpt("abs");
		ABS_OPTION = OptionBuilder.create("a");
		
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Convert all NaN or Inf pixel intensities to zeros before computing the statistics.");
		OptionBuilder.withLongOpt("nan");
		NAN_OPTION = OptionBuilder.create("n");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the lower intensity threshold to <thresh>. All" +
										" pixel intensities at or below the threshold are disregarded.");
		OptionBuilder.withArgName("thresh");
		OptionBuilder.withLongOpt("lthresh");
		LOWER_THRESH_OPTION = OptionBuilder.create("l");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the upper intensity threshold to <thresh>. All pixel intensities " +
										"at or above the threshold are disregarded.");
		OptionBuilder.withArgName("thresh");
		OptionBuilder.withLongOpt("uthresh");
		UPPER_THRESH_OPTION = OptionBuilder.create("u");
		
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Output the centre of gravity of the pixel intensity in mm coordinates.");
		OptionBuilder.withLongOpt("cog-mm");
		COG_MM_OPTION = OptionBuilder.create("c");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Output the centre of gravity of the pixel intensity in voxel coordinates.");
		OptionBuilder.withLongOpt("cog-vox");
		COG_VOX_OPTION = OptionBuilder.create("C");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Output the robust minimum and maximum pixel intensities.");
		OptionBuilder.withLongOpt("robust");
		ROBUST_OPTION = OptionBuilder.create("r");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Output the minimum and maximum pixel intensities.");
		OptionBuilder.withLongOpt("min-max");
		MIN_MAX_OPTION = OptionBuilder.create("R");
		
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Output the mean pixel intensity.");
		OptionBuilder.withLongOpt("mean");
		MEAN_OPTION = OptionBuilder.create("m");
		
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Output the mean pixel intensity for all voxels that have non-zero intensity.");
		OptionBuilder.withLongOpt("non-zero-mean");
		NON_ZERO_MEAN_OPTION = OptionBuilder.create("M");
		
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Output the standard deviation of pixel intensity.");
		OptionBuilder.withLongOpt("sd");
		SD_OPTION = OptionBuilder.create("s");
		
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Output the standard deviation of pixel intensity for all voxels that have non-zero intensity.");
		OptionBuilder.withLongOpt("non-zero-sd");
		NON_ZERO_SD_OPTION = OptionBuilder.create("S");
		
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Output the total number and total volume of all voxels.");
		OptionBuilder.withLongOpt("vol");
		VOL_OPTION = OptionBuilder.create("v");
		
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Output the total number and total volume of all voxels that have non-zero intensity.");
		OptionBuilder.withLongOpt("non-zero-vol");
		NON_ZERO_VOL_OPTION = OptionBuilder.create("V");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Output a histogram of intensities with the specified number of bins <nbins>.");
		OptionBuilder.withArgName("nbins");
		OptionBuilder.withLongOpt("histo");
		// The short name h belongs to the histogram bin count, not to help, so it must not clash
		// with the letters used by CommonOptions.HELP or VERSION; run checks OPTIONS for
		// duplicates before parsing.
		HISTO_OPTION = OptionBuilder.create("h");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the minumum intensity histogram bin value to <min>.");
		OptionBuilder.withArgName("min");
		OptionBuilder.withLongOpt("histo-min");
		HISTO_MIN_OPTION = OptionBuilder.create("N");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the maximum intensity histogram bin value to <max>.");
		OptionBuilder.withArgName("max");
		OptionBuilder.withLongOpt("histo-max");
		HISTO_MAX_OPTION = OptionBuilder.create("X");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Output the <n>th percentile in the intensity histogram. <n> must be between in the range [0..100]");
		OptionBuilder.withArgName("n");
		OptionBuilder.withLongOpt("percentile");
		PERCENTILE_OPTION = OptionBuilder.create("p");
		
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Output the <n>th percentile in the intensity histogram for all voxels that have non-zero intensity. <n> must be between in the range [0..100]");
		OptionBuilder.withArgName("n");
		OptionBuilder.withLongOpt("non-zero-percentile");
		NON_ZERO_PERCENTILE_OPTION = OptionBuilder.create("P");
		
	}
	private static final Options OPTIONS = new Options();
	/**
	 * This block must stay after the one above, because static initialisers run in textual order;
	 * placed earlier, it would add option fields that are still null.
	 */
	static
	{
		// set up the options to the program
		OPTIONS.addOption(CommonOptions.HELP);
		OPTIONS.addOption(CommonOptions.VERSION);
		OPTIONS.addOption(LOWER_THRESH_OPTION);
		OPTIONS.addOption(UPPER_THRESH_OPTION);
		OPTIONS.addOption(ABS_OPTION);
		OPTIONS.addOption(NAN_OPTION);
		OPTIONS.addOption(ROBUST_OPTION);
		OPTIONS.addOption(MIN_MAX_OPTION);
		OPTIONS.addOption(MEAN_OPTION);
		OPTIONS.addOption(NON_ZERO_MEAN_OPTION);
		OPTIONS.addOption(SD_OPTION);
		OPTIONS.addOption(NON_ZERO_SD_OPTION);
		OPTIONS.addOption(VOL_OPTION);
		OPTIONS.addOption(NON_ZERO_VOL_OPTION);
		OPTIONS.addOption(COG_MM_OPTION);
		OPTIONS.addOption(COG_VOX_OPTION);
		OPTIONS.addOption(HISTO_OPTION);
		OPTIONS.addOption(HISTO_MIN_OPTION);
		OPTIONS.addOption(HISTO_MAX_OPTION);
		OPTIONS.addOption(PERCENTILE_OPTION);
		OPTIONS.addOption(NON_ZERO_PERCENTILE_OPTION);
	}

	/**
	 * The main() method of the JimStats program.
	 *
	 * @param argv The command-line arguments with which the program was invoked.
	 */
	public static void main(String[] argv)
	{
		// All the work, including the final System.exit, happens inside the constructor, and the
		// created object is not kept.
		new JimStats(argv);
	}

	private String imageName = null;    // name of the image.
	private boolean absFlag = false;	// whether absolute value of intensities must be used
	private boolean nanFlag = false;	// whether NaN or Inf values must be converted to zero
	/**
	 * Infinite defaults mean no threshold, but run tests with strict comparisons, so pixels equal
	 * to +Inf or -Inf are still dropped even with no threshold set.
	 */
	private double lowerThreshold = Double.NEGATIVE_INFINITY,	// set minimum value threshold, default is none
				   upperThreshold = Double.POSITIVE_INFINITY;   // set maximum value threshold, default is none
	private boolean printMinMax = false,	// whether minimum and maximum values should be printed.
					printRobustMinMax = false,  // whether robust minimum and maximum values should be printed.
					printMean = false,	// whether mean value should be printed
					printNonZeroMean = false,	// whether mean value of non-zero voxels should be printed
					printSd = false,	// whether standard deviation should be printed
					printNonZeroSd = false,	// whether standard deviation of non-zero voxels should be printed
					printVolume = false,	// whether number and volume of voxels should be printed
					printNonZeroVolume = false,	// whether number and volume of non-zero voxels should be printed
					printCogMm = false,  // whether coordinates of centre of gravity should be printed in real coodinates
					printCogVox = false;  // whether coordinates of centre of gravity should be printed in voxel coodinates
	/**
	 * Once --histo is given, parseArgs only leaves values from 1 to MAX_HISTO_BINS here; it exits
	 * on anything else.
	 */
	private int histoBins = -1;	// number of histogram bins (-1==not set)
	/**
	 * A null value makes run fall back to the minimum or maximum intensity found among the
	 * thresholded pixels for that end of the histogram range.
	 */
	private Double histoMin = null, 
			histoMax= null;
	/**
	 * Percentiles on the 0 to 100 scale, where null means not requested; run divides by 100 before
	 * querying the histogram.
	 */
	private Float percentile = null, nonZeroPercentile = null;


	/**
	 * Parses the command-line arguments.
	 *
	 * @param argv The command-line arguments to parse.
	 */
	private void parseArgs(String argv[])
	{
		CommandLineParser clParser = new GnuParser();				
		try
		{
			// GnuParser reports bad input as ParseException; UnrecognizedOptionException is a
			// subclass, which is why its catch clause must come first below.
			CommandLine line = clParser.parse(OPTIONS, argv);

			// check whether the user just asked for help, in which case output the help and quit
			if ( line.hasOption(CommonOptions.HELP.getOpt()) )
			{
				// Help and version are handled before any other option value is validated, so
				// either one ends the program even when the other values are malformed.
				CommonOptions.printUsage(JimStats.PROGRAM_NAME, JimStats.OPTIONS, "image");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			// check whether the user just asked for version information, in which case output it and quit
			if ( line.hasOption(CommonOptions.VERSION.getOpt()) )
			{
				com.velsavia.util.Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			if ( line.hasOption(JimStats.LOWER_THRESH_OPTION.getOpt()) )
			{
				String optionValue = line.getOptionValue(JimStats.LOWER_THRESH_OPTION.getOpt());
				try
				{
					this.lowerThreshold = Double.parseDouble(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid minimum threshold " + optionValue + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if ( line.hasOption(JimStats.ABS_OPTION.getOpt()) )
			{
				this.absFlag = true;
			}

			if ( line.hasOption(JimStats.NAN_OPTION.getOpt()) )
			{
				this.nanFlag = true;
			}

			if ( line.hasOption(JimStats.UPPER_THRESH_OPTION.getOpt()) )
			{
				String optionValue = line.getOptionValue(JimStats.UPPER_THRESH_OPTION.getOpt());
				try
				{
					this.upperThreshold = Double.parseDouble(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid maximum threshold " + optionValue + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			
			// Checked only after both thresholds are read. Equal values are rejected as well,
			// because the strict test in run would then keep no pixel. Example: --lthresh 5
			// --uthresh 5 exits here with INVALID_ARGUMENT.
			if ( this.lowerThreshold >= this.upperThreshold )
			{
				System.err.println(PROGRAM_NAME + ": invalid minimum/maximum threshold values: minimum (" + this.lowerThreshold +
								   ") must be less than maximum (" + this.upperThreshold + ").");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			if (line.hasOption(COG_MM_OPTION.getOpt()))
			{
				this.printCogMm = true;
			}

			if (line.hasOption(COG_VOX_OPTION.getOpt()))
			{
				this.printCogVox = true;
			}

			if (line.hasOption(JimStats.MIN_MAX_OPTION.getOpt()))
			{
				this.printMinMax = true;
			}

			if (line.hasOption(JimStats.ROBUST_OPTION.getOpt()))
			{
				this.printRobustMinMax = true;
			}

			if (line.hasOption(JimStats.MEAN_OPTION.getOpt()))
			{
				this.printMean = true;
			}

			if (line.hasOption(JimStats.NON_ZERO_MEAN_OPTION.getOpt()))
			{
				this.printNonZeroMean = true;
			}

			if (line.hasOption(JimStats.SD_OPTION.getOpt()))
			{
				this.printSd = true;
			}

			if (line.hasOption(JimStats.NON_ZERO_SD_OPTION.getOpt()))
			{
				this.printNonZeroSd = true;
			}

			if (line.hasOption(JimStats.VOL_OPTION.getOpt()))
			{
				this.printVolume = true;
			}

			if (line.hasOption(JimStats.NON_ZERO_VOL_OPTION.getOpt()))
			{
				this.printNonZeroVolume = true;
			}

			if ( line.hasOption(JimStats.HISTO_OPTION.getOpt()) )
			{
				String optionValue = line.getOptionValue(JimStats.HISTO_OPTION.getOpt());
				try
				{
					this.histoBins = Integer.parseInt(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid number of histogram bins: " + optionValue + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}

				// Integer.parseInt accepts values such as 0 or -3, so the range 1..MAX_HISTO_BINS
				// is checked separately after parsing.
				if ( this.histoBins < 1 )
				{
					System.err.println(PROGRAM_NAME + ": invalid number of histogram bins: " + optionValue +
									   " (must be greater than zero).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				
				if (this.histoBins > MAX_HISTO_BINS )
				{
					System.err.println(PROGRAM_NAME + ": invalid number of histogram bins: " + optionValue +
									   " (must be no more than " + MAX_HISTO_BINS + ").");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}	
			}
			
			if (line.hasOption(HISTO_MIN_OPTION.getOpt()))
			{
				String optionValue = line.getOptionValue(HISTO_MIN_OPTION.getOpt());
				try
				{
					this.histoMin = Double.valueOf(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid minimum histogram bin value: " + optionValue + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if ( this.histoMin != null && this.histoMin > this.upperThreshold )
				System.err.println(PROGRAM_NAME + ": invalid minimum histogram bin value (" + this.histoMin +
								   "): must be less than threshold maximum (" + this.upperThreshold + ").");

			if (line.hasOption(HISTO_MAX_OPTION.getOpt()))
			{
				String optionValue = line.getOptionValue(HISTO_MAX_OPTION.getOpt());
				try
				{
					this.histoMax = Double.valueOf(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid maximum histogram bin value " + optionValue + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if ( this.histoMax != null && this.histoMax < this.lowerThreshold )
				System.err.println(PROGRAM_NAME + ": invalid maximum histogram bin value (" + this.histoMax +
								   "): must be greater than threshold minimum (" + this.lowerThreshold + ").");

			// Reversed bounds and equal bounds both exit here; this test needs both --histo-min
			// and --histo-max to be given.
			if ( this.histoMin != null && this.histoMax != null &&
				 this.histoMin >= this.histoMax )
			{
				System.err.println(PROGRAM_NAME + ": invalid minimum/maximum histogram bin values: minimum (" + 
								   this.histoMin + ") must be less than maximum (" + this.histoMax + ").");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			if (line.hasOption(PERCENTILE_OPTION.getOpt()))
			{
				String optionValue = line.getOptionValue(PERCENTILE_OPTION.getOpt());
				try
				{
					this.percentile = Float.valueOf(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid histogram percentile value (" +
						optionValue + ").");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}

				// Bounds are inclusive: 0 and 100 are accepted, and 100.5 exits with
				// INVALID_ARGUMENT.
				if (this.percentile < 0.0f || this.percentile > 100.0f)
				{
					System.err.println(PROGRAM_NAME + ": invalid histogram percentile value (" + percentile +
						"): must be between 0 and 100 inclusive.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			
			if (line.hasOption(NON_ZERO_PERCENTILE_OPTION.getOpt()))
			{
				String optionValue = line.getOptionValue(NON_ZERO_PERCENTILE_OPTION.getOpt());
				try
				{
					this.nonZeroPercentile = Float.valueOf(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid histogram percentile (non-zero) value " +
						optionValue + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}

				if (this.nonZeroPercentile < 0.0f || this.nonZeroPercentile > 100.0f)
				{
					System.err.println(PROGRAM_NAME + ": invalid histogram percentile value" +
						"for non-zero pixels (" + nonZeroPercentile +
						"): must be between 0 and 100 inclusive.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// there must be at least one image name
			String[] args = line.getArgs();
			// The arguments left after the options are taken as image names; only the first is
			// used.
			if ( args == null || args.length < 1 )
			{
				System.err.println(PROGRAM_NAME + ": please specify the image name.");
				CommonOptions.printUsage(JimStats.PROGRAM_NAME, JimStats.OPTIONS, "image");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
			// if there are more than one image name, then this is a mistake
			if ( args.length > 1 )
			{
				System.err.println(PROGRAM_NAME + ": ERROR: too many arguments.");
				CommonOptions.printUsage(JimStats.PROGRAM_NAME, JimStats.OPTIONS, "image");
			}
			// imageName is non-null from here on, because every path that reaches this line has at
			// least one argument.
			this.imageName = args[0];
		}
		catch (UnrecognizedOptionException e)
		{
			System.err.println(e.getMessage());
			CommonOptions.printUsage(JimStats.PROGRAM_NAME, JimStats.OPTIONS, "image");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException e)
		{
			System.err.println(e.getMessage());
			CommonOptions.printUsage(JimStats.PROGRAM_NAME, JimStats.OPTIONS, "image");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	}


	/**
	 * Main work of the program.
	 *
	 * @param argv	The command-line arguments with which the program was invoked.
	 */
	private JimStats(String argv[])
	{
		com.velsavia.platform.Platform.setCommandLineMode(true);
		// The licence check runs after command-line mode is switched on and before any argument is
		// looked at.
		com.velsavia.platform.Platform.checkLicense(JimStats.PROGRAM_NAME, (License)null);
		this.run(argv);
	}

	/**
	 * Constructs the program without checking its licence, for the work behind that check.
	 */
	JimStats()
	{
	}

	/**
	 * The work of the program, once its licence is checked.
	 *
	 * @param argv	The command-line arguments with which the program was invoked.
	 */
	void run(String argv[])
	{
		// Called before parseArgs, so the option set is checked before any argument is matched
		// against it.
		CommonOptions.checkForDuplicateOptions(JimStats.OPTIONS);

		// parse the command-line arguments
		this.parseArgs(argv);

		// create an image reader
		ReadableImage image = null;
		try
		{
			// If opening fails, the program exits, so image is never null inside the try block
			// below.
			image = ImageUtils.getReadableImage(this.imageName);
		}
		catch (InvalidImageException e)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: couldn't open image: " +
							   e.getMessage() + ".");
			System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
		}

		try
		{
			// initialise variables for image attributes
			int nDim = image.getNDim();
			int[] dims = image.getDims();
			int nPixels = ImageUtils.getNPixels(nDim, dims);
			// The last dimension varies fastest in the pixel buffer: nX is its length and
			// sliceSize is the number of pixels in one plane, used later to split a flat index
			// into x, y and z. nDim must be at least 2 for dims[nDim-2].
			int nX = dims[nDim-1];
			int sliceSize = nX * dims[nDim-2];
			float    pixSizeX = 1.0f,	// pixel size along x-dimension
					 pixSizeY = 1.0f,	// pixel size along y-dimension
					 pixSizeZ = 1.0f;	// slice thickness in millimetres

			// A pixel size that is not set stays at 1.0, so volumes and mm positions along that
			// axis are then counted in voxel units.
			try { pixSizeX = image.getPixelXSize(); }
			catch (ParameterNotSetException e) { }
			try { pixSizeY = image.getPixelYSize(); }
			catch (ParameterNotSetException e) { }
			try { pixSizeZ = image.getPixelZSize(); }
			catch (ParameterNotSetException e) { }

			PixelDataType pixelDataType = image.getPixelDataType();
			// Images that need more than one array element per pixel are refused before pix is
			// read, since every later loop reads a single value for each index i.
			if (pixelDataType.getArrayElementsPerPixel() > 1)
			{
				System.err.println(PROGRAM_NAME + ": " +
					JimStats.PROGRAM_NAME + " does not work with " + pixelDataType + " images.");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
			// The abs and NaN passes below change pix in place, so all later statistics,
			// histograms and percentiles see the rewritten values.
			Object pix = image.getPix();	// image pixel data
			// convert to absolute value, if requested
			if ( this.absFlag )
				for ( int i = 0; i < nPixels; i++ )
				{
					// NaN < 0.0 is false, so NaN pixels pass through unchanged, while -Inf becomes
					// +Inf.
					double intensity = pixelDataType.getDoubleValue(pix, i);
					if ( intensity < 0.0 )
						pixelDataType.setValue(pix, i, -intensity);
				}
			// convert NaN and Inf to zero, if requested
			if ( this.nanFlag )
				if ( pixelDataType == PixelDataType.FLOAT ||
					 pixelDataType == PixelDataType.DOUBLE )
					for (int i=0; i<nPixels; i++)
					{
						// Only FLOAT and DOUBLE buffers are scanned. Because this runs after the
						// absolute-value step, an original -Inf arrives here as +Inf and is zeroed
						// along with NaN.
						double intensity = pixelDataType.getDoubleValue(pix, i);
						if (Double.isNaN(intensity) || Double.isInfinite(intensity))
							pixelDataType.setValue(pix, i, 0.0);
					}

			// The extremes start at opposite infinities so the first kept pixel sets both. If no
			// pixel passes the thresholds, they stay at +Inf and -Inf and are printed that way.
			double  minIntensity = Double.POSITIVE_INFINITY,
					maxIntensity = Double.NEGATIVE_INFINITY,
					robustMinIntensity = Double.POSITIVE_INFINITY,
					robustMaxIntensity = Double.NEGATIVE_INFINITY,
					sumX = 0.0,
					sumXnz = 0.0;
			double 	sumsq = 0.0,
					sumsqnz = 0.0,
					meanX,
					meanXnz,
					iXm = 0.0,
					iYm = 0.0,
					iZm = 0.0;
			int 	nVoxels = 0,
					nVoxelsNz = 0;

			// store histograms of the image
			Histogram robustHisto = null;

			// work out the min max of the image
			for ( int i=0; i<nPixels; i++ )
			{
				// get the pixel intensity
				double intensity = pixelDataType.getDoubleValue(pix, i);

				// ignore any values that are outside threshold range (or NaN)
				if ( !(intensity > this.lowerThreshold &&
					   intensity < this.upperThreshold) )
					continue;

				// Only pixels strictly between the thresholds reach this point, since NaN fails
				// both comparisons. With the default thresholds, infinite values are dropped as
				// well.
				if ( intensity < minIntensity )
					minIntensity = intensity;
				if ( intensity > maxIntensity )
					maxIntensity = intensity;
				sumX += intensity;
				nVoxels++;
				// Zero pixels count in the overall sums but not in the non-zero sums; after --abs,
				// negatives have already become positive and so count as non-zero.
				if ( intensity != 0.0 )
				{
					sumXnz += intensity;
					nVoxelsNz++;
				}
				if ( this.printCogMm || this.printCogVox )
				{
					// Splits the flat index into coordinates. Example: nX=4 and dims[nDim-2]=3
					// give sliceSize 12; i=29 gives z=29/12=2, y=(29-24)/4=1 and x=29-24-4=1. Each
					// coordinate is then weighted by the pixel's intensity.
					int z = i / sliceSize;
					int y = (i - sliceSize*z) / nX;
					int x = i - sliceSize*z - y*nX;
					iXm += (x * intensity);
					iYm += (y * intensity);
					iZm += (z * intensity);
				}
			}

			// calculate the centre of gravity, if required
			double goCx = 0.0,
				   goCy = 0.0,
				   goCz = 0.0;
			if ( this.printCogMm || this.printCogVox )
			{
				// The centre of gravity is the intensity-weighted mean index. For example,
				// intensity 1 at x=0 and intensity 3 at x=2 give (0+6)/4=1.5. If the kept
				// intensities sum to zero, these divisions give NaN or infinity.
				goCx = iXm / sumX;
				goCy = iYm / sumX;
				goCz = iZm / sumX;
			}

			// work out the mean values
			meanX =  sumX / (double)nVoxels;
			// With no kept pixels, or no non-zero ones, these are 0.0/0.0, which is NaN, and the
			// NaN also carries into the matching standard deviation.
			meanXnz = sumXnz / (double)nVoxelsNz;

			// work out the variance and std. dev
			if ( this.printSd || this.printNonZeroSd )
			{
				for ( int i=0; i<nPixels; i++ )
				{
					// get the pixel intensity
					double intensity = pixelDataType.getDoubleValue(pix, i);

					// ignore any values that are outside threshold range (or NaN)
					if ( !(intensity > this.lowerThreshold &&
						   intensity < this.upperThreshold) )
						continue;

					// The second pass repeats the same threshold test, so exactly the pixels
					// counted in nVoxels contribute. It uses meanX for all kept pixels and meanXnz
					// for the non-zero ones.
					sumsq += ((intensity-meanX) * (intensity-meanX));
					if ( intensity != 0.0 )
						sumsqnz += ((intensity-meanXnz) * (intensity-meanXnz));
				}
				// This is the population standard deviation, dividing by n rather than n-1, and it
				// is stored back into sumsq and sumsqnz. Example: kept values 1, 2 and 3 give mean
				// 2, squared deviations 1+0+1=2, and SD sqrt(2/3)≈0.816.
				sumsq = Math.sqrt(sumsq/(double)nVoxels);
				sumsqnz = Math.sqrt(sumsqnz/(double)nVoxelsNz);
			}

			if (this.printRobustMinMax)
			{
				// Built over all nPixels, with its range taken from the first-pass min and max;
				// the thresholds themselves are not passed in. The 2% and 98% cumulative points
				// are then read off as the robust minimum and maximum.
				robustHisto = new Histogram(pix, 0, nPixels, pixelDataType,
					minIntensity, maxIntensity, (ComplexMode)null);
				robustMinIntensity = robustHisto.getCumulativeIntensity(0.02f, false);
				robustMaxIntensity = robustHisto.getCumulativeIntensity(0.98f, false);
			}

			if ( this.printMinMax)
				System.out.println("Intensity min=" + minIntensity + " max=" + maxIntensity);
			if ( this.printRobustMinMax)
				System.out.println("Robust intensity min=" + robustMinIntensity + " max=" + robustMaxIntensity);
			if ( this.printVolume )
			{
				// The volume is the voxel count times the product of the three pixel sizes,
				// computed in float. For example, 1000 voxels of 0.5 × 0.5 × 2.0 give 500.0.
				float volume = nVoxels * pixSizeX * pixSizeY * pixSizeZ;
				System.out.println("Number of voxels=" + nVoxels + " volume=" +
								   volume );
			}
			if ( this.printNonZeroVolume )
			{
				float volume = nVoxelsNz * pixSizeX * pixSizeY * pixSizeZ;
				System.out.println("Number of non-zero voxels=" + nVoxelsNz + " volume=" +
								   volume );
			}
			if ( this.printMean )
				System.out.println("Mean intensity=" + meanX);
			if ( this.printNonZeroMean )
				System.out.println("Mean intensity of non-zero voxels=" + meanXnz);
			if ( this.printSd)
				System.out.println("SD intensity=" + sumsq);
			if ( this.printNonZeroSd)
				System.out.println("SD intensity of non-zero voxels=" + sumsqnz);
			if ( this.printCogVox )
				System.out.println("GoC voxel=" + new Point3d(goCx+0.5, goCy+0.5, goCz+0.5));
			if ( this.printCogMm )
			{
				Point3f imageOrigin = image.getImagePositionPatient();
				Vector3f[] rc = image.getImageOrientationPatient();

				// Each orientation vector is scaled by the centre's index times the pixel size on
				// that axis and added to the image position, giving position + rc[0]·x·dx +
				// rc[1]·y·dy + rc[2]·z·dz. The objects returned by the image are changed by scale
				// and add, and no half-voxel offset is applied here.
				rc[0].scale((float)goCx*pixSizeX);
				rc[1].scale((float)goCy*pixSizeY);
				rc[2].scale((float)goCz*pixSizeZ);

				imageOrigin.add(rc[0]);
				imageOrigin.add(rc[1]);
				imageOrigin.add(rc[2]);

				System.out.println("GoC position (mm)=" + imageOrigin);
			}

			// calculate the histograms
			Histogram histo = null;
			// histoBins stays -1 unless --histo was given. Explicit --histo-min or --histo-max
			// values replace the corresponding end of the thresholded data range.
			if (this.histoBins > 0)
			{
				double minVal = minIntensity;
				double maxVal = maxIntensity;

				if (this.histoMin != null)
				{
					minVal = this.histoMin.doubleValue();
				}
				if (this.histoMax != null)
				{
					maxVal = this.histoMax;
				}
				histo = new Histogram(pix, 0, nPixels, pixelDataType, minVal, maxVal,
					this.histoBins, (ComplexMode)null);
			}

			// print any percentiles of the histogram
			if (this.percentile != null || this.nonZeroPercentile != null)
			{
				// This histogram gets only pix and its type, with no thresholds or range, and it
				// serves both percentile queries. The second argument is true only for the
				// non-zero percentile. Percent becomes a fraction, so 25 becomes 0.25.
				Histogram percentileHisto = new Histogram(pix, pixelDataType);
				if (this.percentile != null)
				{
					double percentileVal = percentileHisto.getCumulativeIntensity(this.percentile.floatValue()/100.0f, false);
					System.out.println("Histogram " + this.percentile + " percentile=" + percentileVal);
				}
				if (this.nonZeroPercentile != null)
				{
					double percentileVal = percentileHisto.getCumulativeIntensity(this.nonZeroPercentile.floatValue()/100.0f, true);
					System.out.println("Histogram non-zero " + this.nonZeroPercentile + " percentile=" + percentileVal);
				}
			}

			// print the histogram values
			String seperator = TableSeparator.loadPreference().separator;
			if (histo != null)
			{
				double min = histo.getHistoMin();
				double binWidth = histo.getBinWidth();

				// print the histogram
				System.out.println("Histogram:");
				for (int i=0; i<histo.getNBins(); i++)
				{
					// Each row holds a bin's lower edge and its count. For example, min 0.0 and
					// width 2.5 give rows at 0.0, 2.5 and 5.0; the "&" line below ends the table.
					System.out.println(Double.toString(min+i*binWidth) +
						seperator + Double.toString(histo.getCount(i)));
				}
				System.out.println("&");
			}
		}
		catch (InvalidImageException e)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
			System.exit(ExitStatus.IMAGE_CREATE_ERROR.getStatus());
		}
		finally
		{
			// Reached only when the try block completes, because a System.exit in the try or in
			// the catch ends the JVM without running this block. Errors from close are ignored.
			try { image.close(); }
			catch (InvalidImageException e) {}
			catch (IOException e) {}
		}
		// The program exits with normal status after its output, even when closing the image
		// failed.
		System.exit(ExitStatus.NORMAL.getStatus());
	}

}
