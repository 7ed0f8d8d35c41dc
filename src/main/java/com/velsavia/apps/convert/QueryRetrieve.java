/*
 * Starts the converter application from the command line: it initialises the platform, acquires a
 * licence for the product and major version, parses the help and data-directory options, then
 * shows the shared ConverterFrame. The main thread then polls until the frame sets quitMe, and the
 * process exits normally. Each failure path ends the process with its own ExitStatus, so no later
 * step runs without a licence or a parsed command line.
 */
package com.velsavia.apps.convert;

import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The DICOM Query/Retrieve program: it queries a remote DICOM node for the studies and series of
 * patients, and retrieves the series chosen into the local data directory.
 */
public final class QueryRetrieve
{
	/**
	 * Program name.
	 */
	public static final String APP_NAME = "QueryRetrieve";

	private static final String LICENSE_PRODUCT = "JimTools";

	/**
	 * Command line option: the data directory, where retrieved images are stored.
	 */
	public static final Option DATA_DIRECTORY_OPTION;

	/**
	 * OptionBuilder keeps its settings in static state until create is called, which builds the
	 * option and resets them, so these calls must stay together and in this order before create.
	 */
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specify the directory for image storage.");
		OptionBuilder.withLongOpt("directory");
		OptionBuilder.withArgName("dir");
		DATA_DIRECTORY_OPTION = OptionBuilder.create("d");
	}

	/**
	 * The data directory option, under the name that the other programs clone it by.
	 */
	public static final Option dirOption = DATA_DIRECTORY_OPTION;

	private QueryRetrieve()
	{
	}

	/**
	 * Run the program.
	 *
	 * @param args the command line arguments.
	 */
	public static void main(String[] args)
	{
		Platform.initialise();
		License license = License.acquire(LICENSE_PRODUCT, Build.getMajorVersion());
		// A null licence ends the process before the application is registered or any window
		// opens.
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.registerApplication(APP_NAME, license);

		Options options = new Options();
		options.addOption(CommonOptions.HELP);
		options.addOption(DATA_DIRECTORY_OPTION);
		File dataDirectory = null;
		try
		{
			CommandLine line = new GnuParser().parse(options, args);
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				CommonOptions.printUsage(APP_NAME, options, "");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			if (line.hasOption(DATA_DIRECTORY_OPTION.getOpt()))
				dataDirectory = new File(line.getOptionValue(DATA_DIRECTORY_OPTION.getOpt()));
		}
		catch (ParseException pe)
		{
			System.err.println(pe.getMessage());
			CommonOptions.printUsage(APP_NAME, options, "");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		ConverterFrame frame = ConverterFrame.getInstance();
		// A directory given on the command line that does not exist, or is a plain file, is
		// ignored without a message, and the frame keeps its own data directory.
		if (dataDirectory != null && dataDirectory.isDirectory())
			frame.setDataDirectory(dataDirectory);
		frame.setVisible(true);
		// The main thread only polls every 100 ms until the frame asks to quit; interrupts are
		// swallowed so the wait goes on.
		while (!frame.quitMe)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException ignored)
			{
			}
		}
		System.exit(ExitStatus.NORMAL.getStatus());
	}
}
