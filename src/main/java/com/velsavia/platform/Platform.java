/*
 * Holds process-wide state for a program: whether it runs without windows, whether debugging is
 * on, and the registered program name and licence. It also has helpers for the operating system,
 * Host IDs and viewer cursors. A program calls an initialise variant first, which installs the
 * handler for uncaught exceptions, then a registration method; all the alias names lead into
 * initialise and registerLicense. The two flags are volatile so every thread sees the latest
 * setting, while the name and licence are written and read under the lock on Platform.class.
 */
package com.velsavia.platform;

import com.velsavia.license.License;
import com.velsavia.util.Build;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The platform the programs run on: the operating system, whether the program runs on the command line or
 * with a window, the program's name and licence, this computer's Host IDs and the cursors of the viewer.
 * <p>
 * A program calls one of the <code>initialise</code> methods first, then registers its name and licence.
 * A program that registers without a licence has one requested here, and exits with
 * {@link ExitStatus#NO_LICENSE} if none is granted.
 */
public final class Platform
{
	/** The line separator of this platform. */
	public static final String LINE_SEPARATOR = System.lineSeparator();
	/** The line separator of this platform. */
	public static final String NEWLINE = LINE_SEPARATOR;
	/** The line separator of this platform. */
	public static final String NEW_LINE = LINE_SEPARATOR;

	/** The distance in pixels within which a click hits a point. */
	public static final int CLICK_TOLERANCE = 4;

	/** The cursor for picking an intensity. */
	public static final Cursor pickCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	/** The cursor shown while the interaction cursor is overridden, when moving an ROI. */
	public static final Cursor overrideCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	/** The cursor for interacting with ROIs. */
	public static final Cursor interactionCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	/** The cursor for drawing outlines. */
	public static final Cursor outlineCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	/** The cursor for drawing outlines with the shift key held. */
	public static final Cursor outlineShiftCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

	/** Set when the program runs on the command line only. */
	private static volatile boolean commandLineMode = false;

	/** Set when debugging output is wanted. */
	private static volatile boolean debug = false;

	/** The name of the registered program, or null. */
	private static String programName = null;

	/** The licence of the registered program, or null. */
	private static License license = null;

	private Platform()
	{
	}

	/**
	 * Initialises the platform: uncaught exceptions are reported by the {@link ErrorReporter}.
	 */
	public static void initialise()
	{
		// Installs the handler for every thread that has no handler of its own; calling this again
		// only sets the same handler again.
		Thread.setDefaultUncaughtExceptionHandler(ErrorReporter.INSTANCE);
	}

	/**
	 * Initialises the platform.
	 *
	 * @param commandLine true if the program runs on the command line only.
	 */
	public static void initialise(boolean commandLine)
	{
		initialise();
		setCommandLineMode(commandLine);
	}

	/**
	 * Initialises the platform.
	 */
	public static void initialize()
	{
		initialise();
	}

	/**
	 * Initialises the platform.
	 */
	public static void init()
	{
		initialise();
	}

	/**
	 * Initialises the platform.
	 *
	 * @param commandLine true if the program runs on the command line only.
	 */
	public static void init(boolean commandLine)
	{
		initialise(commandLine);
	}

	/**
	 * Initialises the platform and registers a program.
	 *
	 * @param name       the name of the program.
	 * @param theLicense the program's licence, or null to request one.
	 */
	public static void init(String name, License theLicense)
	{
		initialise();
		// The handler is installed before registration, which can end the process through
		// System.exit.
		registerLicense(name, theLicense);
	}

	/**
	 * Registers the program that is running, with its licence. Given no licence, one is requested for the
	 * program, and the program exits with {@link ExitStatus#NO_LICENSE} if none is granted.
	 *
	 * @param name       the name of the program.
	 * @param theLicense the program's licence, or null.
	 */
	public static void registerLicense(String name, License theLicense)
	{
		// Only a missing licence leads to a request. A licence that is given is registered as it
		// is, with no expiry check here; isLicenceValid makes that check.
		if (theLicense == null)
		{
			// The request passes the program name and the build's major version, and a null result
			// is treated as no licence granted.
			theLicense = License.acquire(name, Build.getMajorVersion());
			// System.exit does not return normally. A failed request therefore never reaches the
			// assignments below, and any earlier registration stays.
			if (theLicense == null)
				System.exit(ExitStatus.NO_LICENSE.getStatus());
		}
		// Writing both fields under the class monitor pairs them, so isLicenceValid, which is
		// synchronized on the same monitor, sees the licence from one whole call. The request
		// above runs outside the lock.
		synchronized (Platform.class)
		{
			programName = name;
			license = theLicense;
		}
	}

	/**
	 * Registers the program that is running, with its licence.
	 *
	 * @param name       the name of the program.
	 * @param theLicense the program's licence, or null to request one.
	 * @see #registerLicense(String, License)
	 */
	public static void registerProgram(String name, License theLicense)
	{
		// This method and the next five only delegate to registerLicense, so any change in
		// behaviour belongs there.
		registerLicense(name, theLicense);
	}

	/**
	 * Registers the program that is running, with its licence.
	 *
	 * @param name       the name of the program.
	 * @param theLicense the program's licence, or null to request one.
	 * @see #registerLicense(String, License)
	 */
	public static void registerApplication(String name, License theLicense)
	{
		registerLicense(name, theLicense);
	}

	/**
	 * Registers the program that is running, with its licence.
	 *
	 * @param name       the name of the program.
	 * @param theLicense the program's licence, or null to request one.
	 * @see #registerLicense(String, License)
	 */
	public static void setApplication(String name, License theLicense)
	{
		registerLicense(name, theLicense);
	}

	/**
	 * Registers the program that is running, with its licence.
	 *
	 * @param name       the name of the program.
	 * @param theLicense the program's licence, or null to request one.
	 * @see #registerLicense(String, License)
	 */
	public static void setApplicationLicense(String name, License theLicense)
	{
		registerLicense(name, theLicense);
	}

	/**
	 * Registers the program that is running, with its licence.
	 *
	 * @param name       the name of the program.
	 * @param theLicense the program's licence, or null to request one.
	 * @see #registerLicense(String, License)
	 */
	public static void setLicense(String name, License theLicense)
	{
		registerLicense(name, theLicense);
	}

	/**
	 * Registers the program that is running, with its licence.
	 *
	 * @param name       the name of the program.
	 * @param theLicense the program's licence, or null to request one.
	 * @see #registerLicense(String, License)
	 */
	public static void setProgram(String name, License theLicense)
	{
		registerLicense(name, theLicense);
	}

	/**
	 * Checks the licence of the program that is running: given no licence, one is requested, and the program
	 * exits with {@link ExitStatus#NO_LICENSE} if none is granted.
	 *
	 * @param name       the name of the program.
	 * @param theLicense the program's licence, or null.
	 */
	public static void checkLicense(String name, License theLicense)
	{
		registerLicense(name, theLicense);
	}

	/**
	 * Tells whether a licence is registered that has not expired (with the licence's grace of three days).
	 *
	 * @return true if the registered licence is valid.
	 */
	public static synchronized boolean isLicenceValid()
	{
		// The grace is 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms after the expiry instant. A
		// licence expiring at noon therefore stays valid until noon three days later. With nothing
		// registered, the result is false.
		return license != null
			&& license.getExpiryDate().getTime() + 3L * 24 * 60 * 60 * 1000 > System.currentTimeMillis();
	}

	/**
	 * Sets whether the program runs on the command line only.
	 *
	 * @param commandLine true for the command line only.
	 */
	public static void setCommandLineMode(boolean commandLine)
	{
		commandLineMode = commandLine;
	}

	/**
	 * Sets whether debugging output is wanted.
	 *
	 * @param debugOn true for debugging output.
	 */
	public static void setDebug(boolean debugOn)
	{
		debug = debugOn;
	}

	/**
	 * Tells whether the program runs on the command line, with no windows: when the program said so, when
	 * the system property <code>TextMode</code> is true, or when there is no display.
	 *
	 * @return true on the command line.
	 */
	public static boolean isCommandLineMode()
	{
		// Any one of three sources is enough: the flag, the TextMode property or a headless AWT
		// environment. The property counts only when it is the text true, ignoring case, as with
		// -DTextMode=true. A false flag cannot override the other two.
		return commandLineMode || Boolean.getBoolean("TextMode") || GraphicsEnvironment.isHeadless();
	}

	/**
	 * Tells whether the program runs on the command line.
	 *
	 * @return true on the command line.
	 * @see #isCommandLineMode()
	 */
	public static boolean isCommandLine()
	{
		// This method and the next five are other names for isCommandLineMode and add no logic.
		return isCommandLineMode();
	}

	/**
	 * Tells whether the program runs on the console only.
	 *
	 * @return true on the command line.
	 * @see #isCommandLineMode()
	 */
	public static boolean isConsoleOnly()
	{
		return isCommandLineMode();
	}

	/**
	 * Tells whether the program runs on the console.
	 *
	 * @return true on the command line.
	 * @see #isCommandLineMode()
	 */
	public static boolean isConsoleMode()
	{
		return isCommandLineMode();
	}

	/**
	 * Tells whether the program runs in text mode, where no dialog is shown.
	 *
	 * @return true on the command line.
	 * @see #isCommandLineMode()
	 */
	public static boolean isTextMode()
	{
		return isCommandLineMode();
	}

	/**
	 * Tells whether the program runs with no windows.
	 *
	 * @return true on the command line.
	 * @see #isCommandLineMode()
	 */
	public static boolean isHeadless()
	{
		return isCommandLineMode();
	}

	/**
	 * Tells whether the program runs in batch mode, with no windows.
	 *
	 * @return true on the command line.
	 * @see #isCommandLineMode()
	 */
	public static boolean isBatchMode()
	{
		return isCommandLineMode();
	}

	/**
	 * Tells whether the programs run in clinical trials mode, set by the system property
	 * <code>ClinicalTrialsMode</code>.
	 *
	 * @return true in clinical trials mode.
	 */
	public static boolean isClinicalTrialsMode()
	{
		// The property is read at each call, so a change at run time takes effect. Any value other
		// than true, ignoring case, means off.
		return Boolean.getBoolean("ClinicalTrialsMode");
	}

	/**
	 * Tells whether this is Windows.
	 *
	 * @return true under Windows.
	 */
	public static boolean isWindows()
	{
		return OperatingSystem.isWindows();
	}

	/**
	 * Tells whether this is macOS.
	 *
	 * @return true under macOS.
	 */
	public static boolean isMac()
	{
		return OperatingSystem.isMac();
	}

	/**
	 * Tells whether this is macOS.
	 *
	 * @return true under macOS.
	 */
	public static boolean isMacOSX()
	{
		return OperatingSystem.isMac();
	}

	/**
	 * Tells whether this is Linux.
	 *
	 * @return true under Linux.
	 */
	public static boolean isLinux()
	{
		return OperatingSystem.isLinux();
	}

	/**
	 * Gets the name of the operating system.
	 *
	 * @return the name.
	 */
	public static String getOSName()
	{
		// Returns the raw property, not lower-cased as in OperatingSystem's tests, and null when
		// it is absent.
		return System.getProperty("os.name");
	}

	/**
	 * Tells whether this JVM is a 64-bit one.
	 *
	 * @return true for a 64-bit JVM.
	 */
	public static boolean is64BitJVM()
	{
		// Matches any architecture name containing 64, such as amd64, x86_64 or aarch64; the empty
		// default makes the result false when os.arch is absent.
		return System.getProperty("os.arch", "").contains("64");
	}

	/**
	 * Tells whether the user interface must be scaled for the screen's resolution, because the platform
	 * scales windows by its resolution already.
	 *
	 * @return true under Windows.
	 */
	public static boolean needsDPIScaling()
	{
		return OperatingSystem.isWindows();
	}

	/**
	 * Gets this computer's Host IDs: the hardware addresses of its network adapters, as hexadecimal bytes
	 * separated by '-'.
	 *
	 * @return the Host IDs, sorted.
	 * @throws IOException if the network adapters cannot be read, or none has a hardware address.
	 */
	public static List<String> getHostIDs() throws IOException
	{
		List<String> ids = new ArrayList<>();
		for (NetworkInterface adapter : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			byte[] address = adapter.getHardwareAddress();
			// Skips loopback adapters and adapters that have no hardware address or an empty one.
			if (adapter.isLoopback() || address == null || address.length == 0)
				continue;
			StringBuilder id = new StringBuilder();
			for (byte b : address)
			{
				// The separator goes before every byte but the first, so six bytes give five
				// dashes.
				if (id.length() > 0)
					id.append('-');
				// Masking with 0xFF turns a negative byte into 0–255, so byte -1 prints as FF and
				// not as sign-extended digits. %02X pads each byte to two upper-case digits, so
				// the bytes {10, -1} give 0A-FF.
				id.append(String.format("%02X", b & 0xFF));
			}
			// Several adapters can report the same address, so each ID is kept only once.
			if (!ids.contains(id.toString()))
				ids.add(id.toString());
		}
		// An empty result is thrown as an error rather than returned, so a caller always gets at
		// least one ID.
		if (ids.isEmpty())
			throw new IOException("no network adapter with a hardware address was found");
		// Sorting gives the same order on every call, whatever order the system lists its adapters
		// in.
		Collections.sort(ids);
		return ids;
	}

	/**
	 * Tells the user how to find which network adapter has which hardware address.
	 *
	 * @return the instructions for this operating system.
	 */
	public static String getMacAddressInstructions()
	{
		if (OperatingSystem.isWindows())
			return "Open a command prompt and type \"ipconfig /all\": each adapter is listed with its \"Physical Address\".";
		if (OperatingSystem.isMac())
			return "Open a terminal and type \"networksetup -listallhardwareports\": each port is listed with its \"Ethernet Address\".";
		return "Open a terminal and type \"ip link\": each adapter is listed with its \"link/ether\" address.";
	}

	/**
	 * Gets the cursor for painting with a brush of the given size: a circle of the brush's diameter.
	 *
	 * @param brushSize the brush's diameter in pixels.
	 * @return the cursor, or a crosshair where custom cursors are not available.
	 */
	public static Cursor getBrushCursor(int brushSize)
	{
		// On a headless system the toolkit throws HeadlessException, and the catch below falls
		// back to the crosshair pick cursor.
		try
		{
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			// Asks for two pixels more than the brush so the outline fits; the toolkit answers
			// with the nearest size it supports, which can differ. For brushSize 10 it asks for 12
			// × 12 and may get 32 × 32.
			java.awt.Dimension size = toolkit.getBestCursorSize(brushSize + 2, brushSize + 2);
			// A size of zero means the platform offers no custom cursors, so the shared crosshair
			// is returned.
			if (size.width <= 0 || size.height <= 0)
				return pickCursor;
			BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			g.setStroke(new BasicStroke(1.0f));
			// The diameter is capped at one less than the smaller side so the circle stays inside
			// the image: with brushSize 10 and a 32 × 32 cursor it is min(10, 31) = 10.
			int diameter = Math.min(brushSize, Math.min(size.width, size.height) - 1);
			// The centre is half the smaller side, 16 for 32 × 32, so a diameter of 10 puts the
			// oval's box at 16 − 5 = 11 on both axes.
			int centre = Math.min(size.width, size.height) / 2;
			g.drawOval(centre - diameter / 2, centre - diameter / 2, diameter, diameter);
			g.dispose();
			// The hot spot is the circle's centre, so the point painted lies under the middle of
			// the circle. The cursor's name carries the size, as in brush10.
			return toolkit.createCustomCursor(image, new Point(centre, centre), "brush" + brushSize);
		}
		catch (HeadlessException e)
		{
			return pickCursor;
		}
	}
}
