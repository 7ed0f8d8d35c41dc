/*
 * JMovie starts the movie viewer from the command line. Static initializers copy shared options
 * from Jim, give the copies movie-specific descriptions and register everything in one options
 * set. The constructor then does all the work. It initialises the platform, acquires a license,
 * parses the arguments into instance fields, shows the disclaimer if needed, and opens the lead
 * frame plus one slave frame per slave image given. It then polls the lead frame until its
 * mainClosed flag is set and exits. Help, version and any bad argument end the process inside
 * parseArguments.
 */
package com.velsavia.apps.jim;

import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;
import com.velsavia.util.Util;
import com.velsavia.util.WindowGeometry;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Application that displays images in movie frames.
 */
public final class JMovie {
	static final String APP_NAME = "JMovie";

	// command line options...
	private static final Option deprecatedOverlayOption = (Option) Jim.slaveGeometryOption.clone();

	/**
	 * Cloning lets the description set below change only the copy, leaving the option object held
	 * by Jim as it was.
	 */
	private static final Option deprecatedSlaveOption = (Option) Jim.slaveOption.clone();
	/**
	 * Sizes both per-slave option arrays and the per-slave instance arrays. The loop below reads
	 * Jim.slaveOptions and Jim.slaveGeometryOptions up to this index, so those arrays need at
	 * least this many entries.
	 */
	private static final int SLAVE_COUNT = 5;
	private static final org.apache.commons.cli.Option[] slaveLoadOptions;
	private static final org.apache.commons.cli.Option[] slaveGeometryOptions;
	static {
		// Static blocks run in textual order, so these arrays exist before the later block fills
		// them.
		slaveLoadOptions = new Option[SLAVE_COUNT];
		slaveGeometryOptions = new Option[SLAVE_COUNT];
	}

	private static final org.apache.commons.cli.Options options;
	static {
		// Must be created here, ahead of the block that adds options to it.
		options = new org.apache.commons.cli.Options();
	}


	/**
	 * Flag set by options to display a warning dialog at start up.
	 */
	static boolean warnOnStart;

	/**
	 * The constructor ends in System.exit, so main never returns normally.
	 */
	public static void main(final String[] args) {
		new JMovie(args);
	}

	static {
		deprecatedSlaveOption.setDescription("Do not use. From Version 6.0, this option has been replaced by option s1.");
		deprecatedOverlayOption.setDescription("Do not use. From Version 6.0, this option has been replaced by option G1.");
		// Slot i is shown to users as display i + 1, so index 0 becomes display 1.
		for (int i = 0; i < SLAVE_COUNT; i++) {
			slaveLoadOptions[i] = (Option) Jim.slaveOptions[i].clone();
			slaveLoadOptions[i].setDescription("Launches slave movie display " + Integer.toString(i + 1) +
				" and loads an image into this slave display.");
			slaveGeometryOptions[i] = (Option) Jim.slaveGeometryOptions[i].clone();
			slaveGeometryOptions[i].setDescription("Sets the geometry of slave movie display " + Integer.toString(i + 1) + ".");
			options.addOption(slaveLoadOptions[i]);
			options.addOption(slaveGeometryOptions[i]);
		}
		// Mixes options shared with Jim and common options; the constructor passes this set to
		// checkForDuplicateOptions before any parsing.
		options.addOption(Jim.overlayOption);
		options.addOption(deprecatedSlaveOption);
		options.addOption(deprecatedOverlayOption);
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(Jim.noSplashOption);
		options.addOption(WindowGeometry.OPTION);
		options.addOption(Jim.infoOption);
		options.addOption(Jim.infoGeometryOption);
		// Starts true; parseArguments clears it when the no-splash option is given.
		warnOnStart = true;
	} // static initializer

	/**
	 * The name of the image file to load for the main frame.
	 */
	private String imageName = null;

	/**
	 * The geometry of the main frame.
	 */
	private WindowGeometry windowGeometry = null;

	/**
	 * The geometries of the slave frames.
	 */
	WindowGeometry[] slaveGeometries = new WindowGeometry[SLAVE_COUNT];

	/**
	 * The geometry of the Image Info Viewer.
	 */
	WindowGeometry infoGeometry = null;

	/**
	 * The image names to load into the slave frames.
	 */
	String[] slaveImageNames = new String[SLAVE_COUNT];

	/**
	 * True to immediately bring up the info viewer.
	 */
	boolean autoStart = false;

	/**
	 * The image name to load into an overlay.
	 */
	String overlayImageName = null;

	/**
	 * Constructor.
	 */
	private JMovie(final String[] args
	) {
		Platform.init();
		// check the license has been set
		Jim.license = License.acquire("Jim", Build.getMajorVersion());
		// With no license the process exits with NO_LICENSE before any argument is parsed or
		// window shown.
		if (Jim.license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.setApplicationLicense("JMovie", Jim.license);
		CommonOptions.checkForDuplicateOptions(JMovie.options);

		// May call System.exit itself, so code after it runs only for valid arguments.
		this.parseArguments(args);

		final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
		// A missing preference reads as false, so the disclaimer appears until the flag is stored
		// as true.
		final boolean ack = prefs.getBoolean("disclaimerAcknowledged", false);
		if (!ack) new DisclaimerDialog(null);

		// start in the preferred directory if no image was given
		if (imageName == null) {
			// Only used when no image was named; the directory is applied as user.dir only if it
			// exists and is a directory.
			final File startupDir = Util.getPreferredStartupDirectory();
			if (startupDir != null && startupDir.exists() && startupDir.isDirectory()) {
				System.setProperty("user.dir", startupDir.getPath());
			}
		}

		// The lead frame gets null where each slave gets the lead frame. It is stored statically
		// so the slaves and the wait loop below can reach it.
		MovieFrame.leadFrame = new MovieFrame(null,
			this.windowGeometry,
			this.autoStart,
			this.infoGeometry,
			this.overlayImageName);
		// load the image specified on the command line, if any
		MovieFrame.leadFrame.loadImage(this.imageName,
			true,
			true);
		MovieFrame.leadFrame.setVisible(true);

		// launch the slave frames if necessary
		for (int i = 0; i < SLAVE_COUNT; i++) {
			// Only slots with an image name get a frame. A geometry given for a slot without an
			// image is parsed but never used.
			if (this.slaveImageNames[i] != null) {
				final MovieFrame frame = new MovieFrame(MovieFrame.leadFrame,
					this.slaveGeometries[i],
					false,
					null,
					null);
				frame.loadImage(this.slaveImageNames[i],
					true,
					false);
				frame.setVisible(true);
				// Runs toFront later on the event thread, after the frame has been made visible.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						frame.toFront();
					}
				});
			}
		}

		// Checks the flag every 100 ms. An interrupt sets the flag so the loop ends and the
		// process exits with NORMAL.
		while (!MovieFrame.leadFrame.mainClosed) {
			// wait until the main frame is closed
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				MovieFrame.leadFrame.mainClosed = true;
			}
		}
		System.exit(ExitStatus.NORMAL.getStatus());
	} // constructor

	/**
	 * Parses the command line arguments.
	 */
	private void parseArguments(final String[] args) {
		final CommandLineParser parser = new GnuParser();
		try {
			// parse the command line arguments
			final CommandLine line = parser.parse(JMovie.options,
				args);

			// help or version
			if (line.hasOption(CommonOptions.HELP.getOpt())) {
				// Help is tested before version, so giving both prints usage and exits with
				// HELP_REQUESTED.
				CommonOptions.printUsage(JMovie.APP_NAME,
					JMovie.options,
					"[imageName]");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			if (line.hasOption(CommonOptions.VERSION.getOpt())) {
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			// no splash
			if (line.hasOption(Jim.noSplashOption.getOpt())) {
				JMovie.warnOnStart = false;
			}

			// geometry of the main frame
			if (line.hasOption(WindowGeometry.OPTION.getOpt())) {
				try {
					// The 384 by 384 base size is scaled and passed to WindowGeometry with the
					// geometry string.
					this.windowGeometry = new WindowGeometry(line.getOptionValue(WindowGeometry.OPTION.getOpt()),
						UIScaling.scaleInt(384),
						UIScaling.scaleInt(384));
				} catch (InvalidArgumentException e) {
					System.err.println(JMovie.APP_NAME + ": ERROR: invalid window geometry: " +
						e.getMessage());
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// -s argument - deprecated for -s1.
			if (line.hasOption(JMovie.deprecatedSlaveOption.getOpt())) {
				// The old slave option is still registered so it parses, but using it always ends
				// with an error that names its replacement.
				System.err.println(JMovie.APP_NAME + ": ERROR: for consistency, option -" +
					JMovie.deprecatedSlaveOption.getOpt() + " has been replaced by option -" + JMovie.slaveLoadOptions[0].getOpt() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			// -G argument - deprecated for -G1
			if (line.hasOption(JMovie.deprecatedOverlayOption.getOpt())) {
				System.err.println(JMovie.APP_NAME + ": ERROR: for consistency, option -" +
					JMovie.deprecatedOverlayOption.getOpt() + " has been replaced by option -" + JMovie.slaveGeometryOptions[0].getOpt() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			// slave geometries and frames
			for (int i = 0; i < SLAVE_COUNT; i++) {
				// -si
				if (line.hasOption(JMovie.slaveLoadOptions[i].getOpt())) {
					// A relative name is turned into an absolute path here. For example, the third
					// slave option fills index 2.
					this.slaveImageNames[i] = line.getOptionValue(JMovie.slaveLoadOptions[i].getOpt());
					this.slaveImageNames[i] = new File(this.slaveImageNames[i]).getAbsolutePath().toString();
				}

				// -Gi
				if (line.hasOption(JMovie.slaveGeometryOptions[i].getOpt())) {
					try {
						final String geometryString =
							line.getOptionValue(JMovie.slaveGeometryOptions[i].getOpt());
						// A null value is reported as a missing argument and exits with
						// INVALID_ARGUMENT.
						if (geometryString != null) {
							this.slaveGeometries[i] = new WindowGeometry(geometryString,
								UIScaling.scaleInt(384),
								UIScaling.scaleInt(384));
						} else {
							System.err.println(JMovie.APP_NAME + ": ERROR: missing slave window geometry argument.");
							System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
						}
					} catch (InvalidArgumentException e) {
						System.err.println(JMovie.APP_NAME + ": ERROR: invalid slave window geometry: " +
							e.getMessage());
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
			}
			// show the info viewer on start
			if (line.hasOption(Jim.infoOption.getOpt())) {
				this.autoStart = true;
			}

			// geometry of the info viewer
			if (line.hasOption(Jim.infoGeometryOption.getOpt())) {
				try {
					// The info viewer's geometry uses the viewer's default width and height, not
					// the 384 base used for movie frames.
					this.infoGeometry = new WindowGeometry(line.getOptionValue(Jim.infoGeometryOption.getOpt()),
						InfoViewerFrame.WIDTH,
						InfoViewerFrame.HEIGHT);
				} catch (InvalidArgumentException e) {
					System.err.println(JMovie.APP_NAME + ": ERROR: invalid window geometry for Image Info dialog: " +
						e.getMessage());
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// overlay image
			if (line.hasOption(Jim.overlayOption.getOpt())) {
				this.overlayImageName = line.getOptionValue(Jim.overlayOption.getOpt());
				// A null or empty overlay name exits before any File is built from it.
				if (this.overlayImageName == null || this.overlayImageName.length() == 0) {
					System.err.println(JMovie.APP_NAME + ": ERROR: missing overlay image file name argument.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				final File f = new File(this.overlayImageName);
				this.overlayImageName = f.getAbsolutePath().toString();
			}

			// argument for the image name
			final String[] arguments = line.getArgs();
			// Extra positional arguments print usage and exit. With none, imageName stays null,
			// which makes the constructor use the preferred startup directory.
			if (arguments != null) {
				if (arguments.length > 1) {
					CommonOptions.printUsage(JMovie.APP_NAME,
						JMovie.options,
						"[imageName]");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				} else if (arguments.length == 1) {
					this.imageName = arguments[0];
					this.imageName = new File(this.imageName).getAbsolutePath().toString();
				}
			}
		} catch (UnrecognizedOptionException e) {
			// UnrecognizedOptionException is a subclass of ParseException, so it must be caught
			// first. Both paths print usage and exit with UNRECOGNIZED_ARGUMENT.
			System.err.println(e.getMessage());
			CommonOptions.printUsage(JMovie.APP_NAME,
				JMovie.options,
				"[imageName]");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		} catch (ParseException e) {
			System.err.println(e.getMessage());
			CommonOptions.printUsage(JMovie.APP_NAME,
				JMovie.options,
				"[imageName]");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // parseArguments

} // JMovie class
