package com.velsavia.apps.jim;

import com.velsavia.license.License;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;
import com.velsavia.util.Util;
import com.velsavia.util.WindowGeometry;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The top-level Jim class that invokes the JIM user interface, having performed
 * license checking and having parsed the command line arguments.
 */
// -----------------------------------------------------------------------------
public final class Jim
// -----------------------------------------------------------------------------
{
	private Jim(final String[] args)
	{
		Platform.initialise();

		// The license is checked before options are parsed, so even -h or -v exits with NO_LICENSE
		// when no license is available.
		Jim.license = License.acquire(Jim.programName, Build.getMajorVersion());
		if (Jim.license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.registerLicense(Jim.programName, Jim.license);

        // check for duplicate options
        CommonOptions.checkForDuplicateOptions(Jim.allOptions); // check for duplicate options

        // parse command line arguments
		this.parseArgs(args);

        // display splash screen while work done
        SplashWindowWorker worker = null;
        // The finally block cancels the splash even if creating the main frame throws.
        try
        {
            if (this.showSplash)
            {
                worker = new SplashWindowWorker();
                worker.execute();
            }

            // The splash is dismissed before the disclaimer is shown. The worker is nulled so the
            // finally block does not cancel it a second time.
            if (!Preferences.userRoot().node(PREFS_PATH).getBoolean("disclaimerAcknowledged", false))
            {
                if (worker != null)
                {
                    worker.cancel(false);
                    worker = null;
                }
                try
                {
                    // invokeAndWait blocks startup until the dialog's run() returns on the event
                    // dispatch thread. Interruption or an exception from the dialog is swallowed
                    // and startup continues.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run()
                        {
                            new DisclaimerDialog((Frame)null);
                        }
                    });
                }
                catch (InterruptedException e)
                {
                }
                catch (InvocationTargetException e)
                {
                }
            }

            // set the default directory to the last used directory
            if (this.imageFileName == null) // only do this if we haven't been given an image file name at the command line
            {
                // user.dir is changed only if the preferred directory exists and is a directory;
                // otherwise it is left as it was.
                File lastDirectory = Util.getPreferredStartupDirectory();
                if (lastDirectory != null)
                    if (lastDirectory.exists() && lastDirectory.isDirectory())
                        System.setProperty("user.dir", lastDirectory.getPath());
            }

            // create the main display frame
            Jim.masterFrame = new MasterMainDisplayFrame(this.mainGeometry, this.showInfo, this.infoGeometry, this.overlayFileName, this.minimiseControlPanel, this.toolNames);
        }
        finally
        {
            if (worker != null)
            {
                worker.cancel(false); // close the splash window
                worker = null;
            }
        }
		Jim.masterFrame.loadImage(this.imageFileName, true, true);
		Jim.masterFrame.setVisible(true);

		// wait until image load is complete
		while (Jim.masterFrame.isLoadInProgress())
			try
			{ // let the load complete
				// Interrupts are ignored here, so the loop runs until the load reports completion.
				Thread.sleep(20);
			}
			catch (InterruptedException ex)
			{
			}

		// open the ROI toolkit if requested
		if (this.roiFileName != null)
		{
			// The ROI toolkit is opened only after the wait loop above reports the image load
			// finished.
			if (Jim.masterFrame.getRoiToolkit() != null) // ROI toolkit may not be available
				Jim.masterFrame.openROIToolkit(this.roiFileName);
		}

		// create slave displays, if requested
		for (int i = 0; i < SLAVE_COUNT; i++)
		{
			// Slave i is driven by options s(i+1), G(i+1) and r(i+1); a null file name means that
			// slave was not requested. Slaves are created one at a time, each finishing its load
			// before the next starts.
			if (this.slaveImageFileNames[i] != null) // a slave display has been requested
			{
				// slaveGeometries[i] is null when no G option was given for this slave.
				MainDisplayFrame slaveFrame = new MainDisplayFrame(Jim.masterFrame, this.slaveGeometries[i], null, this.minimiseSlaveControlPanels);
				slaveFrame.loadImage(this.slaveImageFileNames[i], true, false);
				slaveFrame.setVisible(true);

				// wait until image load is complete
				while (slaveFrame.isLoadInProgress())
					try
					{
						Thread.sleep(20);
					}
					catch (InterruptedException ex)
					{
					}

				// open the ROI toolkit if requested
				if (this.slaveRoiFileNames[i] != null)
				{ // open the ROI toolkit
					if (slaveFrame.getRoiToolkit() != null) // ROI toolkit may not be available
						slaveFrame.openROIToolkit(this.slaveRoiFileNames[i]);
				}
			}
		}

		// wait for the master frame to close, then exit
		while (!Jim.masterFrame.closed)
		{
			try
			{
				// Polls every 100 ms. An interrupt sets closed so the loop ends and the program
				// exits.
				Thread.sleep(100);
			}
			catch (InterruptedException ex)
			{
				// the program is exiting, so set closed flag to true and Jim
				// will exit
				Jim.masterFrame.closed = true;
			}
		}
		// System.exit ends the JVM even while Swing threads are still running.
		System.exit(ExitStatus.NORMAL.getStatus());
	}

	final static String programName = "Jim";
	static License license;

	/** The path under which preferences are stored */
	public static final String PREFS_PATH = "/com/velsavia/apps/jim";

	// OPTION PARSING-RELATED STATIC FINAL FIELDS
	final static Option noSplashOption;
	final static private Option roiOption;
	final static Option minimiseOption;
	final static Option minimiseSlavesOption;
	final static String geometryFormat;
	final static Option overlayOption;
	final static Option slaveOption;
	final static Option slaveGeometryOption;
	final static Option infoOption;
	final static Option infoGeometryOption;
	final static Option launchOption;
	/**
	 * Sizes every per-slave array and produces the options s1..s9, G1..G9 and r1..r9.
	 */
	final static int SLAVE_COUNT = 9;
	final static Option[] slaveOptions;
	final static Option[] slaveGeometryOptions;
	final static Option[] slaveRoiOptions;
	final static private Options allOptions; // all command-line options

	// OPTION PARSING-RELATED STATIC INITIALISATION
	static
	{ // initialise the allowed command-line options
		// the no splash option
		OptionBuilder.hasArg(false);
		// OptionBuilder keeps its settings in static state until create() consumes and resets
		// them. Each option's calls must therefore directly precede its own create(), with no
		// other option built in between.
		OptionBuilder.withLongOpt("no-splash");
		OptionBuilder.withDescription("Suppresses the splash screen on startup.");
		noSplashOption = OptionBuilder.create("n");

		// the ROI option
		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("roi");
		OptionBuilder.withType("");
		OptionBuilder.withArgName("roiFileName");
		OptionBuilder.withDescription("Launches the ROI Toolkit and loads an " + "ROI file.");
		roiOption = OptionBuilder.create("r");

		// the minimise option
		OptionBuilder.hasArg(false);
		OptionBuilder.withLongOpt("minimise");
		OptionBuilder.withDescription("Causes the control panel of the display to be " + "minimised on startup.");
		minimiseOption = OptionBuilder.create("m");

		// the minimise-slaves option
		OptionBuilder.hasArg(false);
		OptionBuilder.withLongOpt("minimise-slaves");
		OptionBuilder.withDescription("Causes the control panel of slave displays to be " + "minimised on startup.");
		minimiseSlavesOption = OptionBuilder.create("M");
		// geometryFormat must be set before the info-geometry option below, whose description
		// embeds it.
		geometryFormat = WindowGeometry.getFormat();

		// the overlay option
		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("overlay");
		OptionBuilder.withType("");
		OptionBuilder.withArgName("imageName");
		OptionBuilder.withDescription("Launches the Image Overlay on startup, and loads the" + " specified image as an overlay.");
		overlayOption = OptionBuilder.create("o");

		// the slave option
		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("slave");
		OptionBuilder.withType("");
		OptionBuilder.withArgName("imageName");
		// -s and -G remain registered so that parseArgs can reject them with a message naming s1
		// and G1, rather than a generic unrecognised-option error.
		OptionBuilder.withDescription("Do not use. From Version 6.0, this option has been " + "replaced by option s1.");
		slaveOption = OptionBuilder.create("s");

		// the slave geometry option
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Do not use. From Version 6.0, this option has been " + "replaced by option G1.");
		OptionBuilder.withLongOpt("slave-geometry");
		OptionBuilder.withType(new WindowGeometry(1, 1));
		OptionBuilder.withArgName("geom");
		slaveGeometryOption = OptionBuilder.create("G");

		// the info option
		OptionBuilder.hasArg(false);
		OptionBuilder.withLongOpt("info");
		OptionBuilder.withType("");
		OptionBuilder.withDescription("Launches the Image Info dialog on startup.");
		infoOption = OptionBuilder.create("i");

		// the info geometry option
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the geometry of the Image Info dialog popup; format: " + geometryFormat + ".");
		OptionBuilder.withLongOpt("info-geometry");
		OptionBuilder.withType(new WindowGeometry(1, 1));
		OptionBuilder.withArgName("geom");
		infoGeometryOption = OptionBuilder.create("I");

		// the launch toolkit option
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Launches the toolkit named <toolkit-name> on startup. " + "Valid toolkit names are: " + MasterMainDisplayFrame.toolNamesText + ".");
		OptionBuilder.withLongOpt("launch");
		OptionBuilder.withType("");
		OptionBuilder.withArgName("toolkit-name");
		launchOption = OptionBuilder.create("l");

		// the slave image options - these are a bit more involved
		slaveOptions = new Option[SLAVE_COUNT];
		slaveGeometryOptions = new Option[SLAVE_COUNT];
		slaveRoiOptions = new Option[SLAVE_COUNT];
		// allOptions is created before the loop because the loop adds the per-slave options. The
		// remaining options are added after it.
		allOptions = new Options();
		for (int i = 0; i < SLAVE_COUNT; i++)
		{
			// the slave image option
			OptionBuilder.hasArg(true);
			OptionBuilder.withLongOpt("slave" + Integer.toString(i + 1));
			OptionBuilder.withType("");
			OptionBuilder.withArgName("imageName");
			OptionBuilder.withDescription("Launches slave display " + Integer.toString(i + 1) + " and loads an image into this slave display.");
			slaveOptions[i] = OptionBuilder.create("s" + Integer.toString(i + 1));

			// the slave image geometry option
			OptionBuilder.hasArg(true);
			OptionBuilder.withDescription("Sets the geometry of slave display " + Integer.toString(i + 1) + ".");
			OptionBuilder.withLongOpt("slave-geometry" + Integer.toString(i + 1));
			OptionBuilder.withType(new WindowGeometry(1, 1));
			OptionBuilder.withArgName("geom");
			slaveGeometryOptions[i] = OptionBuilder.create("G" + Integer.toString(i + 1));

			// the slave image roi option
			OptionBuilder.hasArg(true);
			OptionBuilder.withDescription("Launches the ROI Toolkit of slave display " + Integer.toString(i + 1) + " and loads an ROI file.");
			OptionBuilder.withLongOpt("roi" + Integer.toString(i + 1));
			OptionBuilder.withType("");
			OptionBuilder.withArgName("roiFileName");
			slaveRoiOptions[i] = OptionBuilder.create("r" + Integer.toString(i + 1));

			// add the slave options to the list
			allOptions.addOption(slaveOptions[i]);
			allOptions.addOption(slaveGeometryOptions[i]);
			allOptions.addOption(slaveRoiOptions[i]);
		}

		// add all the other allowed options to the list
		allOptions.addOption(CommonOptions.HELP);
		allOptions.addOption(CommonOptions.VERSION);
		allOptions.addOption(noSplashOption);
		allOptions.addOption(minimiseOption);
		allOptions.addOption(minimiseSlavesOption);
		allOptions.addOption(roiOption);
		allOptions.addOption(launchOption);
		allOptions.addOption(slaveOption);
		allOptions.addOption(WindowGeometry.OPTION);
		allOptions.addOption(overlayOption);
		allOptions.addOption(slaveGeometryOption);
		allOptions.addOption(infoOption);
		allOptions.addOption(infoGeometryOption);
	} // end static initialisation of command-line options


    /** filename of image to load at startup (if any) */
    String imageFileName = null;

    // the following are used for startup configuration
    WindowGeometry mainGeometry = null; // the geometry of the main display frame
    /**
     * Per-slave settings are indexed 0..SLAVE_COUNT-1. A null entry means the matching option was
     * absent.
     */
    WindowGeometry[] slaveGeometries = new WindowGeometry[SLAVE_COUNT];
    WindowGeometry infoGeometry = null;
    String[] slaveImageFileNames = new String[SLAVE_COUNT];
    String roiFileName = null;
    String[] slaveRoiFileNames = new String[SLAVE_COUNT];
    /**
     * Holds names spelled as in MasterMainDisplayFrame.toolNames, not as typed by the user.
     */
    List<String> toolNames = new LinkedList<String>();
    String overlayFileName = null;

    boolean showInfo = false; // true if the image info dialog is required
    boolean minimiseControlPanel = false;
    boolean minimiseSlaveControlPanels = false;
    boolean showSplash = true;

    /**
	 * The main frame.
	 */
	public static MasterMainDisplayFrame masterFrame;

	/**
	 * Null until setRois or addRoi first runs. All access goes through the class-level lock.
	 */
	private static java.util.List<ROI> rois = null; // list of current ROIs that have been sent to this toolkit

	/**
	 * The top-level method to launch Jim.
	 * @param args array of command-line arguments.
	 */
	public static void main(String[] args)
	{
		new Jim(args);
	}


	/**
	 * Returns the shared list itself, which may be null.
	 */
	static synchronized java.util.List<ROI> getRois()
	{
		return Jim.rois;
	}


    /**
     * Requires masterFrame to exist, since the toolkit state is refreshed on every change.
     */
    static synchronized void setRois(java.util.List<ROI> rois)
    {
        Jim.rois = rois;

        // update the masterFrame so that it knows that there is now a list of ROIs ready
        // to process
        masterFrame.refreshROIToolkitState();
    }


    static synchronized void addRoi(final ROI roi)
    {
        // The list is created on first use; duplicates are not checked.
        if (Jim.rois == null)
            Jim.rois = new LinkedList<ROI>();

        Jim.rois.add(roi);

        // update the masterFrame so that it knows that there is at least one ROI ready
        // to process
        masterFrame.refreshROIToolkitState();
    }


    /**
	 * Parses command-line arguments using org.apache.commons.cli.
	 * @param args the arguments passed to Jim's main method.
	 */
	private void parseArgs(String[] args)
	{
		CommandLineParser parser = new GnuParser(); // command-line parser
		try
		{
			CommandLine line = parser.parse(allOptions, args);

            // parse the common options
			// help option
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{ // print usage and exit
				// Help and version exit before any other option is checked, so they work even
				// alongside invalid options.
				CommonOptions.printUsage(Jim.programName, Jim.allOptions, "[imageName]");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			// version option
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{ // print version and exit
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

            // analyze of the remaining options, and check for any constraint violations
			if (line.hasOption(minimiseOption.getOpt()))
				this.minimiseControlPanel = true;

			if (line.hasOption(minimiseSlavesOption.getOpt()))
				this.minimiseSlaveControlPanels = true;

			// check for no splash option
			if (line.hasOption(noSplashOption.getOpt()))
				this.showSplash = false;

			// check for main window geometry
			if (line.hasOption(WindowGeometry.OPTION.getOpt()))
			{
				try
				{
					this.mainGeometry = new WindowGeometry(line.getOptionValue(WindowGeometry.OPTION.getOpt()), UIScaling.scaleInt(384),
                                                           UIScaling.scaleInt(384));
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(Jim.programName + ": ERROR: invalid window geometry: " + e.getMessage());
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// check for ROI file to open
			if (line.hasOption(roiOption.getOpt()))
			{
				this.roiFileName = line.getOptionValue(roiOption.getOpt());
				// Paths are made absolute here, against the launch directory, because the
				// constructor may later change user.dir. The ROI, overlay and slave file names
				// below are resolved the same way.
				this.roiFileName = new File(this.roiFileName).getAbsolutePath().toString();
			}

			// check that the user hasn't used the old -s flag
			if (line.hasOption(slaveOption.getOpt()))
			{
				// Use of the replaced -s or -G options is always fatal, even if valid options are
				// also given.
				System.err.println(Jim.programName + ": ERROR: for consistency, option -" + slaveOption.getOpt() + " has been replaced by option -" +
						slaveOptions[0].getOpt() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			if (line.hasOption(slaveGeometryOption.getOpt()))
			{
				System.err.println(Jim.programName + ": ERROR: for consistency, option -" + slaveGeometryOption.getOpt() + " has been replaced by option -" +
						slaveGeometryOptions[0].getOpt() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			// check for slave image options
			for (int i = 0; i < SLAVE_COUNT; i++)
			{
				if (line.hasOption(slaveOptions[i].getOpt()))
				{
					this.slaveImageFileNames[i] = line.getOptionValue(slaveOptions[i].getOpt());
					this.slaveImageFileNames[i] = new File(this.slaveImageFileNames[i]).getAbsolutePath().toString();
				}
				if (line.hasOption(slaveGeometryOptions[i].getOpt()))
				{
					try
					{
						String geom = line.getOptionValue(slaveGeometryOptions[i].getOpt());
						// A null value here is reported as a missing geometry and exits.
						if (geom != null)
							this.slaveGeometries[i] = new WindowGeometry(geom, UIScaling.scaleInt(384),
                                                                         UIScaling.scaleInt(384));
						else
						{
							System.err.println(Jim.programName + ": ERROR: missing slave window geometry argument.");
							System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
						}
					}
					catch (InvalidArgumentException e)
					{
						System.err.println(Jim.programName + ": ERROR: invalid slave window geometry: " + e.getMessage());
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				if (line.hasOption(slaveRoiOptions[i].getOpt()))
				{
					this.slaveRoiFileNames[i] = line.getOptionValue(slaveRoiOptions[i].getOpt());
					// An empty ROI file name is rejected as well as a missing one.
					if (this.slaveRoiFileNames[i] == null || this.slaveRoiFileNames[i].length() == 0)
					{
						System.err.println(Jim.programName + ": ERROR: missing slave window ROI file name argument.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
					this.slaveRoiFileNames[i] = new File(this.slaveRoiFileNames[i]).getAbsolutePath().toString();
				}

			}

            if (line.hasOption(infoOption.getOpt()))
                this.showInfo = true;

            // check for info geometry
            if (line.hasOption(infoGeometryOption.getOpt()))
            {
                try
                {
                    // Sizes come from InfoViewerFrame rather than the 384 used for the main and
                    // slave displays.
                    this.infoGeometry = new WindowGeometry(line.getOptionValue(infoGeometryOption.getOpt()),
                                                           InfoViewerFrame.WIDTH, InfoViewerFrame.HEIGHT);
                }
                catch (InvalidArgumentException e)
                {
                    System.err.println(Jim.programName + ": ERROR: invalid window geometry for Image Info dialog: " + e.getMessage());
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // check for the launch option
            if (line.hasOption(launchOption.getOpt()))
            {
                // getOptionValue returns only the first value, so a repeated -l launches just the
                // first tool. Matching ignores case, e.g. a typed name in any case matches the
                // allowed spelling, which is what gets stored.
                String toolName = line.getOptionValue(launchOption.getOpt());
                boolean foundTool = false;
                for (String allowedToolName : MasterMainDisplayFrame.toolNames)
                {
                    if (toolName.equalsIgnoreCase(allowedToolName))
                    {
                        foundTool = true;
                        this.toolNames.add(allowedToolName);
                    }
                }

                if (!foundTool)
                {
                    System.err.println(Jim.programName + ": ERROR: unrecogonised tool to launch: " + toolName + ".");
                    System.err.println(Jim.programName + ": valid tool names are: " + MasterMainDisplayFrame.toolNamesText + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            if (line.hasOption(overlayOption.getOpt()))
            {
                this.overlayFileName = line.getOptionValue(overlayOption.getOpt());
                // An empty overlay name is rejected as well as a missing one.
                if (this.overlayFileName == null || this.overlayFileName.length() == 0)
                {
                    System.err.println(Jim.programName + ": ERROR: missing overlay image file name argument.");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
                this.overlayFileName = new File(this.overlayFileName).getAbsolutePath().toString();
            }

			// At most one positional image name is accepted; more prints usage and exits. With
			// none, imageFileName stays null and the constructor falls back to the preferred
			// startup directory.
			String[] argList = line.getArgs();
			if (argList != null)
			{
				if (argList.length > 1)
				{
					CommonOptions.printUsage(Jim.programName, Jim.allOptions, "[imageName]");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				else if (argList.length == 1)
				{
					this.imageFileName = argList[0];
					this.imageFileName = new File(this.imageFileName).getAbsolutePath().toString();
					// we must do this, otherwise the application can't find the file if
					// the user has specified a relative directory
				}
			}
		}
		catch (UnrecognizedOptionException e)
		{
			// UnrecognizedOptionException is a subclass of ParseException, so it must be caught
			// first. Both paths print usage and exit with UNRECOGNIZED_ARGUMENT.
			System.err.println(e.getMessage());
			CommonOptions.printUsage(Jim.programName, Jim.allOptions, "[imageName]");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException e)
		{
			System.err.println(e.getMessage());
			CommonOptions.printUsage(Jim.programName, Jim.allOptions, "[imageName]");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // parseArgs()
}
