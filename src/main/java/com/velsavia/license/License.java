package com.velsavia.license;

import com.velsavia.platform.OperatingSystem;
import com.velsavia.platform.Platform;
import com.velsavia.util.JTextAreaOutputStream;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Encapsulates program licenses read from license files.
 */
public class License
{
	/**
	 * Name of the Java system property that indicates that licensing debug output should be written to System.out.
	 * If this variable is set then a lot of debugging output is written to System.out.
	 */
	static public final String debugProperty = "license.debug";

	/**
	 * Name of the Java system property that indicates the licensing file to use.
	 * If this variable is set it overrides any other licensing file locations.
	 */
	static public final String filenameProperty = "license.filename";

	/**
	 * The default name of the license file to read if not otherwise determined.
	 */
	static public final String defaultLicenseFileName = "license.txt";

	/**
	 * The path of the Java <code>Preferences</code> node which this class uses.
	 *
	 * @see java.util.prefs.Preferences
	 */
	static final String preferencesNodePath = "/com/velsavia/apps/jim";

	/**
	 * Key in the <code>Preferences</code> of the minimum time the system calendar time has been run at.
	 * This key is updated each time this class is loaded.
	 */
	private static final String calMinKey = "calMin";

	/**
	 * FEATURE keyword.
	 */
	static final String featureKeyword = "FEATURE";

	/**
	 * HOSTID keyword.
	 */
	static final String hostIdKeyword = "HOSTID";

	/**
	 * ISSUER keyword.
	 */
	static final String issuerKeyword = "ISSUER";

	/**
	 * Max. users keyword.
	 */
	static final String maxUsersKeyword = "MAXUSERS";

	/**
	 * Date formatter.
	 */
	private static final SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);

	/**
	 * The style of the date to use in the date format for displaying to the user.
	 */
	static final int dateStyle = DateFormat.SHORT;

	/**
	 * The name of the program for which the license applies.
	 */
	private final String programName;

	/**
	 * The version of the program for which the license applies.
	 */
	private final String version;

	/**
	 * The expiry date of the license.
	 */
	private final Date expiryDate;

	/**
	 * The Host ID for which this license applies.
	 */
	private final String hostId;

	/**
	 * The maximum number of concurrent users for a floating license. -1 for a node-locked license.
	 */
	private final int maxUsers;

	/**
	 * The minimum calendar time that the system calendar has been running at (in milliseconds).
	 * Checked whenever a new license is requested.
	 */
	private static long calendarMinTime = new Date().getTime();

	static
	{
		// calendarMinTime becomes the time stored at the previous class load, or now on the first
		// run. The current time is then stored for the next load.
		Preferences preferences = Preferences.userRoot().node(preferencesNodePath);
		calendarMinTime = preferences.getLong(calMinKey, new Date().getTime());
		preferences.putLong(calMinKey, new Date().getTime());

		// force date format to always format dates as dd-MMM-yyyy
		dateFormat.applyPattern("dd-MMM-yyyy");
	}

	/**
	 * Gets a license for the given program.
	 * <p>
	 * This method is a convenience method which simply calls <code>acquireLicense(programName, version, false)</code>.
	 * In this case, a floating license may also be acquired, and a desktop application may also
	 * display a dialog which may be driven by user interaction.
	 *
	 * @param programName name of the program for which a licence is requested.
	 * @param version     version of the program for which a licence is requested.
	 * @return a valid license.
	 */
	public static License acquire(String programName, String version)
	{
		// Debug output and messages both go to System.out.
		return tryAcquire(programName, version, false, System.out, System.out);
	}

	/**
	 * Gets a license for the given program.
	 *
	 * @param programName     name of the program for which a licence is requested.
	 * @param version         version of the program for which a licence is requested.
	 * @param serverRequested if true, requests a floating licence; if false a node-locked license will first be tried,
	 *                        and if not found and the computer is connected to a server then a floating license is requested.
	 * @return a valid license.
	 */
	public static License acquireLicense(String programName, String version, boolean serverRequested)
	{
		return tryAcquire(programName, version, serverRequested, System.out, System.out);
	}

	/**
	 * Gets a license for the given program.
	 *
	 * @param programName     name of the program for which a licence is requested.
	 * @param version         version of the program for which a licence is requested.
	 * @param serverRequested if true, requests a floating licence.
	 * @param debugStream     the <code>PrintStream</code> to write any debugging information to, if <code>debug</code> is true.
	 * @param messageStream	  the <code>PrintStream</code> to write any message information to. May be <code>null</code>
	 * @return a valid license.
	 */
	private static License tryAcquire(String programName, String version,
									  boolean serverRequested,
									  PrintStream debugStream,
									  PrintStream messageStream)
	{
		// Read on every call, so a property set during the dialog takes effect in the next call.
		boolean debug = isDebugEnabled();
		String fullMessage;

		/* try to find a license:
		 * 1) node-locked licenses:
		 *    see if it was specified explicitly by a system property
		 *    look for the file <user home directory>/license.txt
		 *    look for a license.txt file in the classpath
		 * 2) floating licenses:
		 *    check to see if this machine is connected to a server
		 */

		try
		{
			if (debug)
			{
				debugStream.println("License debug: this JVM is running under " + OperatingSystem.getDescription());
			}
			fullMessage = "License denied for " + programName + " v. " + version + '.';
			fullMessage += Platform.LINE_SEPARATOR;

			// if no Host ID, throw an appropriate exception:
			List<String> hostIDs;
			try
			{
				hostIDs = Platform.getHostIDs();
			}
			catch (IOException e)
			{
				// Every LicenseException thrown in this try, this one included, lands in the catch
				// below. A missing Host ID therefore still leads to the floating-license attempt
				// and the dialog.
				if (debug)
				{
					debugStream.println(
						"License debug: Platform.getHostIDs() threw IOException: " + e.getMessage());
				}
				String error = fullMessage + "Could not determine this computer's Host ID: " + e.getMessage();
				error += Platform.LINE_SEPARATOR + "Please contact support@vendor.example for assistance.";
				throw new LicenseException(error);
			}

			// An empty list takes the plural branch and lists no IDs.
			if (hostIDs.size() == 1)
			{
				fullMessage = fullMessage + "This computer's Host ID is \"" + hostIDs.get(0) + "\"";
				fullMessage += Platform.LINE_SEPARATOR;
				fullMessage += "Please e-mail this to licenses@vendor.example to receive a license file.";
				fullMessage += Platform.LINE_SEPARATOR;
			}
			else
			{
				fullMessage += "This computer's Host IDs are:" + Platform.LINE_SEPARATOR;
				for (String id : hostIDs)
					fullMessage += "      \"" + id + "\"" + Platform.LINE_SEPARATOR;
				fullMessage += "Please e-mail one of these to licenses@vendor.example to receive a license file." + Platform.LINE_SEPARATOR;
				fullMessage += "You have multiple ethernet adapters. Please do not send the MAC address" + Platform.LINE_SEPARATOR;
				fullMessage += "of a REMOVABLE adapter (e.g. a USB/PCMCIA wired or wireless adapter)." + Platform.LINE_SEPARATOR;
				fullMessage += "If you do, and later remove the adapter, then Jim will stop working." + Platform.LINE_SEPARATOR;
				fullMessage += "Please choose a permanent network adapter. To find out which MAC" + Platform.LINE_SEPARATOR;
				fullMessage += "address corresponds to each adapter, please do the following." + Platform.LINE_SEPARATOR;
				fullMessage += Platform.getMacAddressInstructions() + Platform.LINE_SEPARATOR;
			}
			// the system clock is more than a day behind the latest time recorded at start-up
			if ((new Date()).getTime() + 24 * 60 * 60 * 1000 < calendarMinTime)
			{
				if (debug)
				{
					debugStream.println("License debug: license has expired.");
				}
				// The slack is 24*60*60*1000 = 86,400,000 ms. A clock 25 hours earlier than the
				// previous start-up is refused; one 23 hours earlier is allowed.
				throw new LicenseException(fullMessage + "License has expired.");
			}
			fullMessage += "No license was found." + Platform.LINE_SEPARATOR;
			fullMessage += Platform.LINE_SEPARATOR;
			fullMessage += "These are the places I looked for a valid license, with their respective error messages:" + Platform.LINE_SEPARATOR;

			// (1a) see if the license file was specified in the command line

			String specifiedLicensePath = System.getProperty(filenameProperty);
			// A failing explicit path is recorded in the message and the search goes on.
			if (specifiedLicensePath != null)
			{
				try
				{
					return readLicensePath(specifiedLicensePath, programName, version, serverRequested, debug, debugStream);
				}
				catch (LicenseException | IOException e)
				{
					// could not read the file: continue
					fullMessage += specifiedLicensePath + " (from system property " + filenameProperty + "):" + Platform.LINE_SEPARATOR;
					fullMessage += "        " + e.getMessage() + Platform.LINE_SEPARATOR;
				}
			}

			// (1b) see if the license file is in the 'default location'

			String userHome = System.getProperty("user.home");
			if (userHome != null)
			{
				try
				{
					return readLicenseFile(new File(userHome, defaultLicenseFileName), programName, version, serverRequested, debug, debugStream);
				}
				catch (LicenseException | IOException e)
				{
					// could not read file: continue
					fullMessage += (new File(userHome, defaultLicenseFileName)).getAbsolutePath() + " (from system property user.home):" + Platform.LINE_SEPARATOR;
					fullMessage += "        " + e.getMessage() + Platform.LINE_SEPARATOR;
				}
			}

			// (1c) see if the license file is in the classpath

			String classPathString = System.getProperty("java.class.path");

			// make a set of candidates to try
			TreeSet<String> candidateLicenseFiles = new TreeSet<String>();
			// The TreeSet drops duplicates, so several jars in one directory give one candidate.
			// Candidates are tried in sorted path order, not classpath order.
			if (classPathString != null)
			{
				String pathSeparator = System.getProperty("path.separator");
				// When path.separator is missing, the fallback is ';' on Windows and ':'
				// elsewhere. split takes a regex, and neither character is special in one.
				if (pathSeparator == null || pathSeparator.isEmpty())
				{
					pathSeparator = ":";
					if (OperatingSystem.isWindows())
					{
						pathSeparator = ";";
					}
				}

				String[] classPathElements = classPathString.split(pathSeparator);
				for (String element : classPathElements)
				{
					File elementFile = new File(element);
					if (elementFile.exists())
					{
						if (elementFile.isDirectory())
						{
							candidateLicenseFiles.add((new File(elementFile, defaultLicenseFileName)).getPath());
						}
						else
						{
							// A jar or other file points to a license beside it. A bare relative
							// name such as "app.jar" has a null parent, which makes the candidate
							// plain "license.txt" relative to the working directory.
							candidateLicenseFiles.add((new File(elementFile.getParentFile(), defaultLicenseFileName)).getPath());
						}
					}
				}
			}

			// now chug though the candidate files...
			for (String path : candidateLicenseFiles)
			{
				if (path != null && path.length() > 0)
				{
					try
					{
						return readLicensePath(path, programName, version, serverRequested, debug, debugStream);
					}
					catch (LicenseException | IOException e)
					{
						fullMessage += path + " (from classpath):" + Platform.LINE_SEPARATOR;
						fullMessage += "        " + e.getMessage() + Platform.LINE_SEPARATOR;
					}
				}
			}
			// .. and at last, throw the bad news

			fullMessage += Platform.LINE_SEPARATOR;
			fullMessage += "If your license is not in one of these locations, try starting the" + Platform.LINE_SEPARATOR;
			fullMessage += "java interpreter with -D" + filenameProperty + "=PathOfYourLicenseFile" + Platform.LINE_SEPARATOR;
			fullMessage += "where PathOfYourLicenseFile is the complete path of your license file." + Platform.LINE_SEPARATOR;
			fullMessage += Platform.LINE_SEPARATOR;
			fullMessage += "To debug licensing problems, either click the button below, or " + Platform.LINE_SEPARATOR;
			fullMessage += "in text-mode start your java interpreter with the option:" + Platform.LINE_SEPARATOR;
			fullMessage += "   -D" + debugProperty + "=true" + Platform.LINE_SEPARATOR;
			fullMessage += "Licensing will then print out messages about what it has found." + Platform.LINE_SEPARATOR;
			throw new LicenseException(fullMessage);
		}
		catch (LicenseException licenseException) // couldn't get a node-locked license?
		{
			String diagMessage = "Could not obtain a Node-Locked license. " + Platform.LINE_SEPARATOR;
			diagMessage += licenseException.getMessage();

			// see if we can find a server and get a floating license
			try
			{
				// A server is asked only when a node-locked license was the first choice. With
				// serverRequested, the files were already searched for MAXUSERS lines and no
				// server is contacted here.
				if (!(serverRequested) && (LicenseDialog.getServerHost() !=
					null)) // floating license not explicitly requested, and can we find a server?
				{
					try
					{
						return FloatingLicense.acquireFloatingLicense(programName, version);
					}
					catch (LicenseException e)
					{
						String errorMessage = "Could not obtain a Floating License: " + Platform.LINE_SEPARATOR;
						errorMessage += e.getMessage() + Platform.LINE_SEPARATOR;
						// indexOf > 0 requires the phrase to appear after the start of the
						// message.
						if (e.getMessage().indexOf("in use on ") > 0)
						{
							errorMessage += "You may wish to purchase further floating licenses." + Platform.LINE_SEPARATOR;
						}
						errorMessage += Platform.LINE_SEPARATOR;

						// In debug mode both reasons are kept. Otherwise the node-locked detail is
						// replaced by a list of this machine's Host IDs.
						if (debug)
						{
							diagMessage = errorMessage + diagMessage;
						}
						else
						{
							diagMessage = errorMessage;

							try
							{
								List<String> hostIDs = Platform.getHostIDs();
								if (hostIDs.size() == 1)
								{
									diagMessage += "No Node-Locked license for Host ID \"" + hostIDs.get(0);
									diagMessage += "\"" + Platform.LINE_SEPARATOR;
								}
								else
								{
									diagMessage += "No Node-Locked license for Host IDs:" + Platform.LINE_SEPARATOR;
									for (String id : hostIDs)
										diagMessage += "      \"" + id + "\"" + Platform.LINE_SEPARATOR;
								}
							}
							catch (IOException ioe2)
							{
								diagMessage += "Could not determine this computer's Host ID for a node-locked license: " + ioe2.getMessage();
								diagMessage += Platform.LINE_SEPARATOR + "Please contact support@vendor.example for assistance.";
							}
						}
					}
				}
			}
			catch (UnknownHostException e)
			{ // no server found to obtain a floating license
			}

			// An UnknownHostException above leaves diagMessage holding the node-locked reasons.
			// The dialog appears only outside text mode and when no floating license was
			// explicitly requested.
			if (!Platform.isTextMode() && !serverRequested)
			{
				try
				{
					String[] options = new String[3];
					options[0] = "Debug";
					options[1] = "Connect to License Server";
					options[2] = "Cancel";

					JTextArea diagTextArea = new JTextArea();
					diagTextArea.setEditable(false);
					diagTextArea.setText(diagMessage);

					JScrollPane diagScrollPane = new JScrollPane(diagTextArea);
					diagScrollPane.setPreferredSize(new Dimension(512, 512));

					// Closing the window returns JOptionPane.CLOSED_OPTION, which, like Cancel,
					// matches no case.
					switch (JOptionPane.showOptionDialog(null,
						diagScrollPane,
						"No License for " + programName + " " + version,
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.INFORMATION_MESSAGE,
						null,
						options,
						options[0]))
					{
						case 0: // show debugging info
							JTextArea textArea = new JTextArea(100, 100);
							PrintStream textDebugStream = new PrintStream(new JTextAreaOutputStream(textArea));
							// Both properties are set JVM-wide and stay set after this call. Debug
							// is read afresh at the start of tryAcquire, so the recursive pass
							// below picks it up.
							System.setProperty(License.debugProperty, "true");
							System.setProperty("TextMode", "true"); /* trick so that getting a second license doesn't
															  start up a dialog window */
							tryAcquire(programName, version, serverRequested, textDebugStream, null);
							JScrollPane scrollPane = new JScrollPane(textArea);
							scrollPane.setPreferredSize(new Dimension(512, 512));
							JOptionPane.showMessageDialog(null, scrollPane,
								"License Debugging Messages",
								JOptionPane.INFORMATION_MESSAGE);
							break;

						case 1: // connect to a different server
							try
							{
								LicenseDialog licenseDialog = new LicenseDialog((JDialog) null);
								licenseDialog.setVisible(true);
								// On cancel, or when the floating request fails, control goes on
								// to print the diagnosis and return null.
								if (!licenseDialog.wasCancelled()) // if the user did not cancel...
								{
									FloatingLicense fl = FloatingLicense.acquireFloatingLicense(programName, version);
									return fl;
								}
							}
							catch (LicenseException e)
							{
								JOptionPane.showMessageDialog(null, "Could not get floating license: " + e.getMessage(),
									"No License for " + programName + " " + version,
									JOptionPane.ERROR_MESSAGE, null);
							}
							break;
					} // switch
				}
				catch (HeadlessException e)
				{
				}
			}

			if (messageStream != null)
			{
				messageStream.println(diagMessage);
			}
			// Null is returned whenever no license is obtained, so callers must check for it.
			return null;
		}
	} // tryAcquire

	/**
	 * Attempts to read the license from a given file, specified by its path.
	 *
	 * @param path            path of license file as a String.
	 * @param programName     name of the program for which a licence is requested.
	 * @param version         the version of the program for which a licence is requested.
	 * @param serverRequested if true, requests a floating licence.
	 * @param debug           if true, writes lots of diagnostic output as it goes.
	 * @param debugStream     the <code>PrintStream</code> to write any debugging information to, if <code>debug</code> is true.
	 * @return the license.
	 * @throws LicenseException if the file could not be read or the license parsed properly.
	 * @throws IOException      if there is a problem reading the file.
	 */
	private static License readLicensePath(String path, String programName,
										   String version,
										   boolean serverRequested,
										   boolean debug, PrintStream debugStream) throws LicenseException, IOException
	{
		return readLicenseFile(new File(path), programName, version, serverRequested, debug, debugStream);
	}

	/**
	 * Attempts to read the license from a given file.
	 *
	 * @param file            the license file.
	 * @param programName     name of the program for which a licence is requested.
	 * @param version         the version of the program for which a licence is requested.
	 * @param serverRequested if true, requests a floating licence.
	 * @param debug           if true, writes lots of diagnostic output as it goes.
	 * @param debugStream     the <code>PrintStream</code> to write any debugging information to, if <code>debug</code> is true.
	 * @return the license.
	 * @throws LicenseException      if the license could not be parsed properly.
	 * @throws java.io.IOException   if the file could not be found or there is a problem reading the file.
	 */
	private static License readLicenseFile(File file,
										   String programName,
										   String version,
										   boolean serverRequested,
										   boolean debug,
										   PrintStream debugStream)
		throws LicenseException, java.io.IOException
	{
		if (!file.exists())
		{
			if (debug)
			{
				debugStream.println("License debug: trying license file " + file.getAbsolutePath() +
					": file not found");
			}
			throw new FileNotFoundException("file not found");
		}
		else if (!file.canRead())
		{
			if (debug)
			{
				debugStream.println("License debug: trying license file " + file.getAbsolutePath() +
					": file is not readable");
			}
			throw new FileNotFoundException("file is not readable");
		}
		// An IOException from opening the file is not caught here. It reaches the caller, which
		// records it like a LicenseException.
		try (FileInputStream fis = new FileInputStream(file))
		{
			License result = readLicenseStream(fis, programName, version, serverRequested, debug, debugStream);
			if (debug)
			{
				debugStream.println("License debug: got license from " + file.getAbsolutePath() + ".");
			}

			return result;
		}
		catch (LicenseException le)
		{
			if (debug)
			{
				debugStream.println("License debug: trying license file " + file.getAbsolutePath() +
					" gave error: " + le.getMessage());
			}
			throw le;
		}
	}  // readLicenseFile()

	/**
	 * Attempts to read the license from a given <code>InputStream</code>.
	 *
	 * @param is              the <code>InputStream</code>.
	 * @param programName     name of the program for which a licence is requested.
	 * @param version         the version of the program for which a licence is requested.
	 * @param serverRequested if true, requests a floating licence.
	 * @param debug           if true, writes lots of diagnostic output as it goes.
	 * @param debugStream     the <code>PrintStream</code> to write any debugging information to, if <code>debug</code> is true.
	 * @return the license.
	 * @throws LicenseException      if the stream could not be read or the license could not be parsed properly.
	 */
	private static License readLicenseStream(InputStream is,
											 String programName,
											 String version,
											 boolean serverRequested,
											 boolean debug,
											 PrintStream debugStream) throws LicenseException
	{
		// The reader uses the platform default charset, and closing it also closes the file
		// stream.
		try (
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			)
		{
			StreamTokenizer tokenizer = new StreamTokenizer(reader);

			// set up to read words, numbers, quotes and white space
			tokenizer.resetSyntax();
			tokenizer.wordChars('1', 'p');
			tokenizer.wordChars('A', 'z');
			tokenizer.wordChars('0', '9');
			tokenizer.wordChars('.', '.');
			tokenizer.whitespaceChars(' ', ' ');
			tokenizer.whitespaceChars('\t', '\t');
			// '-' comes through as a single token, so a date written day-Mon-year gives word, '-',
			// word, '-', word. The two separator reads in parseLicense rely on this.
			tokenizer.ordinaryChar('-');
			// A quoted field has type '"', not TT_WORD, so quoting any field makes its line be
			// skipped.
			tokenizer.quoteChar('\"');

			return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, 0);
		}
		catch (IOException ioe)
		{
			throw new LicenseException(ioe.getMessage());
		}
	}

	/**
	 * Parses a license from the tokenizer.
	 * This method is called recursively for each FEATURE line that does not apply. The recursion depth is limited,
	 * so that input which is not a license file is rejected.
	 *
	 * @param tokenizer       the <code>StreamTokenizer</code>.
	 * @param programName     name of the program for which a licence is requested.
	 * @param version         the version of the program for which a licence is requested.
	 * @param serverRequested if true, a floating licence was requested.
	 * @param debug           if true, writes lots of diagnostic output as it goes.
	 * @param debugStream     the <code>PrintStream</code> to write any debugging information to, if <code>debug</code> is true.
	 * @param depth           the recursion depth.
	 * @return the License.
	 * @throws LicenseException if there was a problem reading the license, or no suitable license was found.
	 */
	private static License parseLicense(StreamTokenizer tokenizer,
										String programName,
										String version,
										boolean serverRequested,
										boolean debug,
										PrintStream debugStream,
										int depth
	) throws LicenseException
	{
		final String notFound = "License for " + programName + " version " + version + " not found: ";
		Date expiryDate = null;
		String licenseKey = null,
			hostId = null,
			issuer = null;
		int maxUsers = -1;
		boolean found = false;

		// Each rejected FEATURE line recurses once. A file with more than 10000 rejected lines is
		// refused as not a license file, which also bounds the stack depth.
		if (depth > 10000)
		{ // too many recursions?
			throw new LicenseException("not a license file");
		}

		try
		{
			// go to the FEATURE keyword
			do
			{
				switch (tokenizer.nextToken())
				{
					case StreamTokenizer.TT_WORD:
						if (tokenizer.sval.equals(featureKeyword))
						{
							// found a FEATURE keyword:
							found = true;
							break;
						}
						else if (tokenizer.sval.equalsIgnoreCase("book")) // Mac OS X alias
						{
							throw new LicenseException(notFound + " (this looks like a Mac OS X Alias - please save the actual license file)");
						}
						break;

					case StreamTokenizer.TT_EOF: // end of file
						throw new LicenseException(notFound + " (" + featureKeyword + " keyword not found)");

					default: // do nothing
						break;
				} // switch
			} while (!found);

			// OK, so this bit of license might have a chance...

			// we expect to read a program name:
			switch (tokenizer.nextToken())
			{
				case StreamTokenizer.TT_WORD:
					// The program name must match exactly, case included.
					if (!tokenizer.sval.equals(programName))
					{
						return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
					}
					break;
				case StreamTokenizer.TT_EOF:
					throw new LicenseException(notFound + " (program name not found)");
				default:
					return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
			}

			// this version of the license might match:
			switch (tokenizer.nextToken())
			{
				case StreamTokenizer.TT_WORD:
					if (!tokenizer.sval.equals(version))
					{
						// OK, see if the next highest is valid:
						try
						{
							Float value = Float.parseFloat(version);
							Float value2 = Float.parseFloat(tokenizer.sval);
							// Versions compare as floats. A requested "2.1" accepts a line for
							// "3.0" but not one for "2.0", and a requested "2.10" (2.1) accepts
							// "2.9". Non-numeric versions must match exactly.
							if (value <= value2)
							{
								// The file's version replaces the requested one for the rest of
								// this line and for every later recursive call. If a line for 3.0
								// is accepted here and then rejected further on, later lines need
								// a version of at least 3.0. The key is then checked against the
								// file's version, not the requested one.
								version = tokenizer.sval;
							}
							else
							{
								return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
							}
						}
						catch (NumberFormatException e)
						{
							return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
						}
					}
					break;

				case StreamTokenizer.TT_EOF:
					throw new LicenseException(notFound + " (program version not found)");

				default:
					return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
			}

			if (debug)
			{
				debugStream.println("License debug: license " + featureKeyword + " for " + programName +
					" version " + version + " found");
			}

			// OK, we have found this licence - is it valid?

			int day = 1;
			int year = 1999;
			String monthName = "";

			// construct the expiry date:
			// day
			switch (tokenizer.nextToken())
			{
				case StreamTokenizer.TT_WORD:
					try
					{
						day = Integer.parseInt(tokenizer.sval);
					}
					catch (NumberFormatException e)
					{
						if (debug)
						{
							debugStream.println("License debug: invalid expiry date day: " + tokenizer.sval);
						}
						// A non-numeric day ends the search of the whole file, whereas a non-word
						// token or an unknown month only skips to the next FEATURE line.
						throw new LicenseException("error parsing date " + tokenizer.sval);
					}
					break;

				case StreamTokenizer.TT_EOF:
					if (debug)
					{
						debugStream.println("License debug: no expiry date day");
					}
					throw new LicenseException(notFound + " (expiry day not found)");

				default:
					return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
			} // switch

			// date separator?
			tokenizer.nextToken();

			// month name:
			switch (tokenizer.nextToken())
			{
				case StreamTokenizer.TT_WORD:
					monthName = tokenizer.sval;
					break;

				case StreamTokenizer.TT_EOF:
					if (debug)
					{
						debugStream.println("License debug: no expiry date month");
					}
					throw new LicenseException(notFound + " (expiry month not found)");

				default:
					if (debug)
					{
						debugStream.println("License debug: no expiry date month");
					}
					return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
			} // switch

			// date separator?
			tokenizer.nextToken();

			// year:
			switch (tokenizer.nextToken())
			{
				case StreamTokenizer.TT_WORD:
					try
					{
						year = Integer.parseInt(tokenizer.sval);
					}
					catch (NumberFormatException e)
					{
						if (debug)
						{
							debugStream.println("License debug: invalid expiry date year: " + tokenizer.sval);
						}
						throw new LicenseException("error parsing date " + tokenizer.sval);
					}
					break;

				case StreamTokenizer.TT_EOF:
					if (debug)
					{
						debugStream.println("License debug: no expiry date year");
					}
					throw new LicenseException(notFound + " (expiry date year not found)");

				default:
					if (debug)
					{
						debugStream.println("License debug: invalid expiry date year");
					}
					return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
			} // switch

			// month stored as zero-based, so that 0 matches Calendar.January etc. and 12 is an error:
			int month = 12;

			if (monthName.equalsIgnoreCase("Jan"))
			{
				month = 0;
			}
			else if (monthName.equalsIgnoreCase("Feb"))
			{
				month = 1;
			}
			else if (monthName.equalsIgnoreCase("Mar"))
			{
				month = 2;
			}
			else if (monthName.equalsIgnoreCase("Apr"))
			{
				month = 3;
			}
			else if (monthName.equalsIgnoreCase("May"))
			{
				month = 4;
			}
			else if (monthName.equalsIgnoreCase("Jun"))
			{
				month = 5;
			}
			else if (monthName.equalsIgnoreCase("Jul"))
			{
				month = 6;
			}
			else if (monthName.equalsIgnoreCase("Aug"))
			{
				month = 7;
			}
			else if (monthName.equalsIgnoreCase("Sep"))
			{
				month = 8;
			}
			else if (monthName.equalsIgnoreCase("Oct"))
			{
				month = 9;
			}
			else if (monthName.equalsIgnoreCase("Nov"))
			{
				month = 10;
			}
			else if (monthName.equalsIgnoreCase("Dec"))
			{
				month = 11;
			}

			if (month == 12)
			{
				if (debug)
				{
					debugStream.println("License debug: unknown expiry date month: " + monthName);
				}
				return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
			}

			// we now have the expiry date
			expiryDate = new GregorianCalendar(year, month, day).getTime();
			if (debug)
			{
				debugStream.println("License debug: expiry date is " + expiryDate.toString());
			}

			// get the license key
			switch (tokenizer.nextToken())
			{
				case StreamTokenizer.TT_WORD:
					licenseKey = tokenizer.sval;
					if (debug)
					{
						debugStream.println("License debug: license key in file is " + licenseKey);
					}
					break;

				case StreamTokenizer.TT_EOF:
					if (debug)
					{
						debugStream.println("License debug: no license key");
					}
					throw new LicenseException(notFound + " (no license key)");

				default:
					if (debug)
					{
						debugStream.println("License debug: could not read license key");
					}
					return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
			}

			// now we expect the keyword HOSTID
			switch (tokenizer.nextToken())
			{
				case StreamTokenizer.TT_WORD:
					if (!tokenizer.sval.equals(hostIdKeyword))
					{
						if (debug)
						{
							debugStream.println("License debug: " + hostIdKeyword + " keyword not found");
						}
						return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
					}
					break;

				case StreamTokenizer.TT_EOF:
					if (debug)
					{
						debugStream.println("License debug: " + hostIdKeyword + " keyword not found");
					}
					throw new LicenseException(notFound + " (" + hostIdKeyword + " keyword not found)");

				default:
					if (debug)
					{
						debugStream.println("License debug: " + hostIdKeyword + " keyword not found");
					}
					return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
			}

			// next, we expect the Host ID in the license file:
			switch (tokenizer.nextToken())
			{
				case StreamTokenizer.TT_WORD:
					hostId = tokenizer.sval;
					if (debug)
					{
						debugStream.println("License debug: Host ID in file is " + hostId);
					}
					break;

				case StreamTokenizer.TT_EOF:
					if (debug)
					{
						debugStream.println("License debug: Host ID not found");
					}
					throw new LicenseException(notFound + " (hostid not found)");

				default:
					if (debug)
					{
						debugStream.println("License debug: Host ID not found");
					}
					return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
			}

			try
			{

				if (debug)
				{
					debugStream.println("License debug:");
					debugStream.print("License debug: this system's Host ID(s) are: ");
					for (String thisHostId : Platform.getHostIDs())
					{
						debugStream.print(" \"" + thisHostId + "\"");
					}
					debugStream.println();
				}
				boolean match = false;

				for (String thisHostId : Platform.getHostIDs())
				{
					// Only this machine's ID is normalized here, so the ID in the file must
					// already be letters and digits only, as createLicenseLine writes it. The
					// constructor later compares both sides normalized.
					if (hostId.equalsIgnoreCase(normalizeHostId(thisHostId)))
					{
						match = true;
					}
				}

				if (!match)
				{
					if (debug)
					{
						debugStream.println("License debug: the HostID in this " + featureKeyword +
							" line does not match any of this machine's Host IDs");
					}
					return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
				}
			}
			catch (IOException e)
			{
				if (debug)
				{
					debugStream.println(" ");
						debugStream.println("License debug: could not find this system's HostID.");
					debugStream.println("License debug: this gave the error \"" + e.getMessage() + "\"");
				}
				// Failure to read this machine's IDs ends the search of the whole file.
				throw new LicenseException("could not get this system's Host ID");
			}

			// next, we expect the keyword ISSUER
			switch (tokenizer.nextToken())
			{
				case StreamTokenizer.TT_WORD:
					if (!tokenizer.sval.equals(issuerKeyword))
					{
						if (debug)
						{
							debugStream.println("License debug: " + issuerKeyword + " keyword not found");
						}
						return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
					}
					break;

				case StreamTokenizer.TT_EOF:
					if (debug)
					{
						debugStream.println("License debug: " + issuerKeyword + " keyword not found");
					}
					throw new LicenseException(notFound + " (" + issuerKeyword + " keyword not found)");

				default:
					if (debug)
					{
						debugStream.println("License debug: " + issuerKeyword + " keyword not found");
					}
					return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
			}

			// next, we expect the name of the issuer
			switch (tokenizer.nextToken())
			{
				case StreamTokenizer.TT_WORD:
					issuer = tokenizer.sval;
					if (debug)
					{
						debugStream.println("License debug: issuer is " + issuer);
					}
					break;

				case StreamTokenizer.TT_EOF:
					if (debug)
					{
						debugStream.println("License debug: issuer not found");
					}
					throw new LicenseException(notFound + " (issuer not found)");

				default:
					if (debug)
					{
						debugStream.println("License debug: issuer not found");
					}
					return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
			}

			// next, we expect the keyword MAXUSERS if it is a floating license:
			try
			{
				switch (tokenizer.nextToken())
				{
					case StreamTokenizer.TT_WORD:
						if (tokenizer.sval.equals(maxUsersKeyword))
						{
							switch (tokenizer.nextToken())
							{
								case StreamTokenizer.TT_WORD:
									maxUsers = Integer.valueOf(tokenizer.sval).intValue();
									if (debug)
									{
										debugStream.println("License debug: floating license, max. users=" + maxUsers);
									}
									break;

								case StreamTokenizer.TT_EOF:
									if (debug)
									{
										debugStream.println("License debug: max. concurrent users not found");
									}
									throw new LicenseException(notFound + " (max. concurrent users not found)");

								default:
									if (debug)
									{
										debugStream.println("License debug: max. concurrent users not found");
									}
									return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
							}
						}
						break;

					case StreamTokenizer.TT_EOF:
						if (debug)
						{
							debugStream.println("License debug: node-locked license");
						}
						throw new EOFException("end of license file");

					default:
						if (debug)
						{
							debugStream.println("License debug: node-locked license");
						}
						// A non-word token, such as the line break after the issuer, means a
						// node-locked line. Pushing it back lets the next recursive scan see it. A
						// word other than MAXUSERS is consumed and also means node-locked.
						tokenizer.pushBack();
				}

				// With MAXUSERS 0 neither test applies, so such a line is accepted for either kind
				// of request.
				if (serverRequested && maxUsers < 0)
				{
					if (debug)
					{
						debugStream.println("License debug: node-locked license found, but server license requested");
					}
					return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
				}
				else if (!serverRequested && maxUsers > 0)
				{
					if (debug)
					{
						debugStream.println("License debug: server license found, but node-locked license requested");
					}
					return parseLicense(tokenizer, programName, version, serverRequested, debug, debugStream, depth + 1);
				}
			}
			catch (EOFException noMoreData)
			{
				// no more data to parse
			}
		}
		catch (IOException ioe)
		{
			// Any other read error ends the search of this file.
			throw new LicenseException(notFound + " (I/O Error)");
		}

		// The constructor checks expiry, key and host. Its LicenseException is not caught here, so
		// a matching line that fails one of these checks ends the search of the whole file instead
		// of moving on to later lines.
		License result = new License(programName, version, expiryDate, licenseKey, hostId, maxUsers, debug, debugStream);

		// this license is valid
		// start the local license client thread:
		try
		{
		    // The thread starts only once a license has passed every check. An
		    // InstantiationException still leaves the license returned, without the thread.
		    LocalLicenseClientThread thread = new LocalLicenseClientThread(programName, version, serverRequested);
		    thread.start();
		}
		catch (InstantiationException e)
		{
			// the thread could not be created - ignore
		}

		return result;
	} // parseLicense()

	/**
	 * Creates a license without performing any licence check.
	 *
	 * @param programName name of the program to which the license refers.
	 * @param version     the program's version number for which the license should be valid.
	 * @param expiryDate  the expiry date of the license.
	 * @param hostId      the Host ID for which this license applies.
	 * @param maxUsers    the maximum number of concurrent users for a floating license. -1 for a node-locked license.
	 */
	License(String programName,
			String version,
			Date expiryDate,
			String hostId,
			int maxUsers)
	{
		// No checks are made here, so any values are kept, including a null expiry date.
		this.programName = programName;
		this.version = version;
		this.expiryDate = expiryDate;
		this.hostId = hostId;
		this.maxUsers = maxUsers;
	}

	/**
	 * Creates a license, checking that it is valid.
	 * If <code>debug</code> is true then extra debugging information will be written to <code>debugStream</code> when the license is checked.
	 *
	 * @param programName the name of the program for which the license is valid.
	 * @param version     the version of the program for which the license is valid.
	 * @param expiryDate  the expiry date of the license.
	 * @param licenseKey  the key for the license.
	 * @param hostId      the HostId for which the license is valid.
	 * @param maxUsers    the maximum number of concurrent users for a floating license. -1 for a node-locked license.
	 * @param debug       if true, prints debugging information to <code>debugStream</code>.
	 * @param debugStream stream for printing debugging information.
	 * @throws LicenseException if the license key doesn't validate,
	 *                          or if the license has expired,
	 *                          or the license does not apply to the given machine.
	 */
	License(String programName,
			String version,
			Date expiryDate,
			String licenseKey,
			String hostId,
			int maxUsers,
			boolean debug,
			PrintStream debugStream) throws LicenseException
	{
		// check license has not expired: we give a 3 day grace period after expiry
		GregorianCalendar calendar = new GregorianCalendar();
		// Expiry is local midnight of the expiry day. Adding 3 days means a license expiring on
		// day D is accepted until midnight at the start of day D+3.
		calendar.setTime(expiryDate);
		calendar.add(Calendar.DATE, 3);
		if (calendar.getTime().before(new Date()))
		{
			if (debug)
			{
				// SimpleDateFormat is not thread-safe, so every use in this class formats with a
				// clone and never touches the shared instance directly.
				debugStream.println("License debug: license expired on " + ((DateFormat)dateFormat.clone()).format(expiryDate));
			}
			throw new LicenseException("license expired on " + ((DateFormat)dateFormat.clone()).format(expiryDate));
		}

		// check the checksum of the license:
		if (!licenseKey.equals(computeLicenseKey(programName, version, hostId, maxUsers, expiryDate)))
		{
			if (debug)
			{
				debugStream.println("License debug: license key \"" + licenseKey + "\" is invalid.");
			}
			throw new LicenseException("License for program \"" + programName + "\", version \"" + version +
				"\", host id \"" + hostId + "\", max users " + Integer.toString(maxUsers) +
				", expiry date \"" + ((DateFormat)dateFormat.clone()).format(expiryDate) + "\": license key "
				+ licenseKey + " is invalid");
		}

		// now check that this is the right machine:
		try
		{
			// Both sides are normalized, so "00-1a" in the file matches a system ID "00:1A".
			boolean match = false;
			List<String> hostIDs = Platform.getHostIDs();
			for (String thisHostId : hostIDs)
			{
				if (normalizeHostId(thisHostId).equals(normalizeHostId(hostId)))
				{
					match = true;
				}
			}

			// no match found - throw an exception:
			if (!match)
			{
				if (hostIDs.size() == 1)
				{
					throw new LicenseException("Host ID " + hostIDs.get(0) + " is not licensed");
				}
				StringBuilder errorMessage = new StringBuilder("Host IDs");
				for (String host : hostIDs)
				{
					errorMessage.append(" " + host);
				}
				throw new LicenseException(errorMessage.append(" are not licensed").toString());
			}
		}
		catch (IOException e)
		{
			throw new LicenseException(e);
		}

		// OK, this license is valid
		this.programName = programName;
		this.version = version;
		this.expiryDate = expiryDate;
		this.hostId = hostId;
		this.maxUsers = maxUsers;

	} // License

	/**
	 * Creates a license line from the given parameters.
	 * @param programName The name of the program.
	 * @param version     The version of the program.
	 * @param hostId      The Host ID of the machine with the node-locked license.
	 * @param expiryDate  The expiry date of the license.
	 * @param maxUsers    The maximum number of concurrent users for a floating licence (-1 for a node-locked license).
	 * @param issuer      The issuer of the licence.
	 * @return the license line, ready to add to a license file.
	 */
	public static String createLicenseLine(String programName, String version,
									String hostId, Date expiryDate,
									int maxUsers, String issuer)
	{
		// Fields are written in the order parseLicense reads them. The Host ID is normalized so it
		// passes the unnormalized comparison in parseLicense.
		String line = featureKeyword + " " + programName + " " + version + " " +
				((DateFormat)dateFormat.clone()).format(expiryDate) + " " +
				computeLicenseKey(programName, version, hostId, maxUsers, expiryDate) + " " +
				hostIdKeyword + " " + normalizeHostId(hostId) + " " +
				issuerKeyword + " " +issuer;

		// Node-locked lines must be created with maxUsers of exactly -1. Any value up to 0 omits
		// MAXUSERS, so the parser reads -1, and a key computed from 0 or -2 then no longer
		// matches. The issuer is not part of the key.
		if (maxUsers > 0)
		{
			line += " " + maxUsersKeyword + " " + Integer.toString(maxUsers);
		}

		return line;
	}

	/**
	 * Computes the license key.
	 *
	 * @param programName name of the program to which the license refers.
	 * @param version     the program's version number for which the license should be valid.
	 * @param hostId      the host id of the machine for which the license is valid.
	 * @param maxUsers    the maximum number of concurrent users for a floating license. -1 for a node-locked license.
	 * @param expiryDate  the expiry date of the license.
	 * @return the license key.
	 */
	static String computeLicenseKey(String programName,
									String version,
									String hostId,
									int maxUsers,
									Date expiryDate)
	{
		String dateString = ((DateFormat)dateFormat.clone()).format(expiryDate);
		String ethernetString = normalizeHostId(hostId);
		// For example, "P", "1.0", "ab-12" and -1 give "P1.0AB12-1" followed by the dd-MMM-yyyy
		// date, and that string is digested. The date uses Locale.US, which matches the English
		// month names the parser accepts.
		String theString = programName + version + ethernetString + Integer.toString(maxUsers) + dateString;
		return LicenseDigest.digest(theString);
	}

	/**
	 * Normalizes the host ID, by only including only uppercase alphanumeric characters.
	 *
	 * @param hostId the host ID to normalize.
	 * @return the normalized host ID.
	 */
	static String normalizeHostId(String hostId)
	{
		// Keeps letters and digits and uppercases them, so "00:1a:2B" gives "001A2B". A null
		// argument throws NullPointerException.
		StringBuilder sb = new StringBuilder(hostId.length());
		for (int i = 0; i < hostId.length(); i++)
		{
			char c = hostId.charAt(i);
			if (Character.isLetterOrDigit(c))
			{
				sb.append(Character.toUpperCase(c));
			}
		}

		return sb.toString();
	} // normalizeHostId()


	/**
	 * Gets the name of the program for which the license applies.
	 *
	 * @return the name of the program.
	 */
	public String getProgramName()
	{
		return this.programName;
	}

	/**
	 * Gets the version of the program for which the license applies.
	 *
	 * @return the version of the program.
	 */
	public String getVersion()
	{
		return this.version;
	}

	/**
	 * Gets the expiry date of the license.
	 *
	 * @return the expiry date of the license.
	 */
	public Date getExpiryDate()
	{
		// Returns a copy so callers cannot change this license. A null expiry, possible only
		// through the unchecked constructor, is reported as the current time.
		if (this.expiryDate != null)
		{
			return (Date)this.expiryDate.clone();
		}
		return new Date();
	}

	/**
	 * Gets the Host ID for which this license applies.
	 *
	 * @return the Host ID for which this license applies.
	 */
	public String getHostId()
	{
		return this.hostId;
	}

	/**
	 * Gets  the maximum number of concurrent users for a floating license. -1 for a node-locked license.
	 *
	 * @return the maximum number of concurrent users for a floating license. -1 for a node-locked license.
	 */
	public int getMaxUsers()
	{
		return this.maxUsers;
	}


	/**
	 * Get the status of the <code>debug</code> flag.
	 * Returns <code>true</code> if the system property License.debugProperty
	 * is set and is not "false".
	 *
	 * @return the status of the <code>debug</code> flag.
	 */
	static boolean isDebugEnabled()
	{
		boolean debug = false;
		String debugValue = System.getProperty(debugProperty);
		if (debugValue != null)
		{
			// Any value other than "false", in any case, enables debugging; "true" and "0" both
			// do.
			if (!debugValue.equalsIgnoreCase("false"))
			{
				debug = true;
			}
		}
		return debug;
	}

}  // class License
