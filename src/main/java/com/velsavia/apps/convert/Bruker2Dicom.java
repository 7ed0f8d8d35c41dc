package com.velsavia.apps.convert;

import com.velsavia.i.bruker.SeriesConverter;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.Util;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * A tool to convert images to DICOM.
 *
 */
public class Bruker2Dicom
{
	/**
	 * The name of the application.
	 */
	public static final String APP_NAME = "Bruker2Dicom";

	/**
	 * The name of this product.
	 */
	private static final String PRODUCT_NAME = "JimTools";

	/**
	 * Preference node path.
	 */
	final static String PREFS_NODE_PATH = "/com/velsavia/apps/convert/" + APP_NAME;

	/**
	 * The user's working directory from when the application was started.
	 */
	final static File userDir = new File(System.getProperty("user.dir"));

	/**
	 * The data Directory option.
	 */
	public static final Option dirOption = (Option) QueryRetrieve.dirOption.clone();

	/**
	 * the command line options.
	 */
	private static final Options options = new Options();

	// initialise command line options
	static
	{
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.VERBOSE);
		// The default given in the help text is the working directory at startup. The option is a
		// clone, so this description does not change QueryRetrieve's option.
		dirOption.setDescription("Specify the directory for converted image storage (default: \"" + Bruker2Dicom.userDir + "\").");
		options.addOption(dirOption);
	}

	/**
	 * The main entry point to the Bruker2Dicom application.
	 *
	 * @param args the command line arguments.
	 */
	public static void main(String[] args)
	{
		// All the work happens in the constructor, which always ends in System.exit.
		new Bruker2Dicom(args);
	}

	private File storageDir = userDir;
	private boolean verbose = false;
	private File[] inputFiles = null;
	/**
	 * Headless mode is decided by the platform, not by any command-line option.
	 */
	private boolean headless = Platform.isHeadless();

	/**
	 * Constructor - called from main.
	 *
	 * @param args command line arguments.
	 */
	private Bruker2Dicom(final String[] args)
	{
		// The platform is initialised before the licence check.
		Platform.initialise();

		// Without a licence the program exits before the arguments are parsed, so even -help needs
		// a licence.
		License license = License.acquire(PRODUCT_NAME, Build.getMajorVersion());
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.setLicense(APP_NAME, license);

		// Clashing option names are checked before any parsing is done.
		CommonOptions.checkForDuplicateOptions(options);
		this.parseArguments(args);

		if (headless)
		{
			if (verbose)
				System.out.println("Bruker2Dicom: scanning images ...");
			// In headless mode every input file is converted straight into storageDir, with
			// messages sent to standard output and standard error.
			SeriesConverter.convertFiles(this.inputFiles,
										   this.storageDir,
										   "Bruker2Dicom",
										   System.out,
										   System.err,
										   this.verbose);

		}
		else // start GUI
		{
			// A single directory argument becomes the GUI's starting directory. Otherwise the
			// preferred startup directory is used, but only if it exists and is a directory.
			if (this.inputFiles != null && this.inputFiles.length == 1 && this.inputFiles[0].isDirectory())
			{
				System.setProperty("user.dir", this.inputFiles[0].toString());
			}
			else
			{
				// try and sensibly set the start up directory
				File preferredStartupDirectory = Util.getPreferredStartupDirectory();
				if (preferredStartupDirectory != null && preferredStartupDirectory.exists() && preferredStartupDirectory.isDirectory())
					System.setProperty("user.dir", preferredStartupDirectory.getPath());
			}

			Bruker2DicomFrame frame = new Bruker2DicomFrame(); // create the frame

			frame.setDataDirectory(this.storageDir);

			frame.setVisible(true);

			// wait for the frame to be quit.
			while (!frame.quitMe)
			{
				try
				{
					Thread.sleep(100); // give other threads a chance
				}
				catch (InterruptedException e)
				{
					// don't care
				}
			}
		}
		// Exit is explicit, so the JVM stops even while non-daemon threads are still running.
		System.exit(ExitStatus.NORMAL.getStatus());
	} // end of constructor

	/**
	 * Parse the command line arguments using the Apache common CLI library.
	 *
	 * @param args command line arguments to parse.
	 */
	private void parseArguments(final String[] args)
	{
		// create the parser
		CommandLineParser cmdLineParser = new GnuParser();

		try
		{
			// parse the command line arguments
			CommandLine line = cmdLineParser.parse(options, args);

			// Help is checked before version, so giving both prints only the usage. Either one
			// exits at once.
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				CommonOptions.printUsage(APP_NAME, options, "{file1 [file2] [file3] ... | DICOMDIR}");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
				this.verbose = true;

			if (line.hasOption(Bruker2Dicom.dirOption.getOpt()))
				storageDir = new File(line.getOptionValue(Bruker2Dicom.dirOption.getOpt()));

			// The checks run in order: missing, then not a directory, then not writable. Each
			// failure falls back to user.dir as it was at parse time, which is before the GUI may
			// change it.
			if (!storageDir.exists())
			{
				System.err.println("Bruker2Dicom: WARNING: data storage directory " +
										   storageDir.getPath() +
										   " does not exist. Using " + new File(System.getProperty("user.dir")).getPath());
				storageDir = new File(System.getProperty("user.dir"));
			}

			if (!storageDir.isDirectory())
			{
				System.err.println("Bruker2Dicom: WARNING: image storage directory " +
										   storageDir.getPath() +
										   " is not a directory. Using " + new File(System.getProperty("user.dir")).getPath());
				storageDir = new File(System.getProperty("user.dir"));
			}

			if (!storageDir.canWrite())
			{
				System.err.println("Bruker2Dicom: ERROR: cannot write to data storage directory " +
										   storageDir.getPath() + "; using " + new File(System.getProperty("user.dir")).getPath());
				storageDir = new File(System.getProperty("user.dir")); // default
			}

			// Image file arguments
			String[] arguments = line.getArgs();
			// At least one file is needed in both headless and GUI mode.
			if (arguments == null || arguments.length < 1)
			{
				System.err.println("Bruker2Dicom: ERROR: not enough arguments; no images to convert.");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
			else // everything is fine - get the file names
			{
				// Each argument becomes one File, in the order given. Nothing checks here that the
				// files exist.
				this.inputFiles = new File[arguments.length];
				int i = 0;
				for (String argument : arguments)
				{
					this.inputFiles[i] = new File(argument);
					i++;
				}
			}
		}
		catch (UnrecognizedOptionException ue)
		{
			// UnrecognizedOptionException is a subclass of ParseException, so it has to be caught
			// first. Both paths exit with the same status.
			System.err.println(ue.getMessage());
			CommonOptions.printUsage(APP_NAME, options, "{file1 [file2] [file3] ...} | DICOMDIR }");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException e)
		{
			System.err.println(e.getMessage());
			CommonOptions.printUsage(APP_NAME, options, "{file1 [file2] [file3] ...} | DICOMDIR}");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	}

} // end of class Bruker2Dicom
