package com.velsavia.apps.convert;

import com.velsavia.dicom.DicomException2;
import com.velsavia.dicom.DicomInitException;
import com.velsavia.dicom.db.DatabaseConnector;
import com.velsavia.dicom.services.ServiceProvider;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JTextArea;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The DICOM Storage Server program, and the one storage server that runs in this application:
 * its settings, and starting and stopping it.
 */
public final class StorageServer
{
	/**
	 * Program name.
	 */
	public static final String APP_NAME = "StorageServer";

	private static final String LICENSE_PRODUCT = "JimTools";

	/**
	 * Preferences node of the server settings.
	 */
	static final Preferences PREFS = Preferences.userRoot().node("/com/velsavia/apps/convert/StorageServer");

	private static String title = PREFS.get("title", "JIMSTORE");
	private static int port = PREFS.getInt("port", 11112);
	private static int timeout = PREFS.getInt("timeout", 30);
	private static File dataDirectory = new File(PREFS.get("dataDirectory", System.getProperty("user.dir")));

	/**
	 * The running server, or null.
	 */
	private static ServerThread serverThread = null;

	private StorageServer()
	{
	}

	static synchronized String getTitle()
	{
		return title;
	}

	static synchronized int getPort()
	{
		return port;
	}

	static synchronized int getTimeout()
	{
		return timeout;
	}

	static synchronized File getDataDirectory()
	{
		return dataDirectory;
	}

	/**
	 * Set the AE title of the server, for its next start.
	 */
	static synchronized void setTitle(String newTitle)
	{
		title = newTitle;
	}

	/**
	 * Set the directory where received images are stored.
	 */
	static synchronized void setDataDirectory(File directory)
	{
		dataDirectory = directory;
	}

	/**
	 * Set the port of the server, for its next start.
	 */
	static synchronized void setPort(int newPort)
	{
		port = newPort;
	}

	/**
	 * Set the timeout of connections (seconds), for its next start.
	 */
	static synchronized void setTimeout(int newTimeout)
	{
		timeout = newTimeout;
	}

	/**
	 * Start the server with the current settings.
	 *
	 * @param databaseEnabled true to enter received images in the database.
	 * @param output          where to show messages, or null.
	 * @param verbose         true to write messages to standard output when there is no output area.
	 * @return the server thread.
	 * @throws DicomException2          if the port can't be opened.
	 * @throws DicomInitException       if the database can't be opened.
	 * @throws InvalidArgumentException if a setting is not valid.
	 */
	static synchronized ServerThread start(boolean databaseEnabled, JTextArea output, boolean verbose)
			throws DicomException2, DicomInitException, InvalidArgumentException
	{
		stop();
		serverThread = new ServerThread(title, port, timeout, dataDirectory, databaseEnabled, null, null, null,
				new ServiceProvider(null, null), output, verbose);
		serverThread.start();
		return serverThread;
	}

	/**
	 * Stop the server, if it runs.
	 */
	static synchronized void stop()
	{
		if (serverThread != null)
		{
			// the thread stops once its accept returns, which closing the port makes it do at once
			serverThread.interrupt();
			try
			{
				if (serverThread.server != null)
					serverThread.server.close();
			}
			catch (IOException ignored)
			{
			}
			serverThread = null;
		}
	}

	/**
	 * Returns whether the server runs.
	 *
	 * @return true if it runs.
	 */
	static synchronized boolean isRunning()
	{
		return serverThread != null && serverThread.isAlive();
	}

	/**
	 * Run the program: with a window, or with -nogui on the command line until it is killed.
	 *
	 * @param args the command line arguments.
	 */
	public static void main(String[] args)
	{
		Platform.initialise();
		License license = License.acquire(LICENSE_PRODUCT, Build.getMajorVersion());
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.registerApplication(APP_NAME, license);

		Option dirOption = (Option) QueryRetrieve.DATA_DIRECTORY_OPTION.clone();
		Option portOption = new Option("p", "port", true, "Set the port to listen on.");
		Option titleOption = new Option("a", "ae-title", true, "Set the AE title of the server.");
		Option noGuiOption = new Option("n", "nogui", false, "Run without a window.");
		Options options = new Options();
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERBOSE);
		options.addOption(dirOption);
		options.addOption(portOption);
		options.addOption(titleOption);
		options.addOption(noGuiOption);
		try
		{
			CommandLine line = new GnuParser().parse(options, args);
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				CommonOptions.printUsage(APP_NAME, options, "");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			if (line.hasOption(dirOption.getOpt()))
				setDataDirectory(new File(line.getOptionValue(dirOption.getOpt())));
			if (line.hasOption(portOption.getOpt()))
				setPort(Integer.parseInt(line.getOptionValue(portOption.getOpt())));
			if (line.hasOption(titleOption.getOpt()))
				setTitle(line.getOptionValue(titleOption.getOpt()));
			if (line.hasOption(noGuiOption.getOpt()))
			{
				start(DatabaseConnector.isDatabaseEnabled(), null, line.hasOption(CommonOptions.VERBOSE.getOpt())).join();
				System.exit(ExitStatus.NORMAL.getStatus());
			}
		}
		catch (ParseException | NumberFormatException e)
		{
			System.err.println(APP_NAME + ": " + e.getMessage());
			CommonOptions.printUsage(APP_NAME, options, "");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (Exception e)
		{
			System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
			System.exit(ExitStatus.NON_SPECIFIC_ERROR.getStatus());
		}
		ConverterWindow window = new ConverterWindow();
		window.setVisible(true);
		while (window.isDisplayable())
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
