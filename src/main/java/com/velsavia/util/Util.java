package com.velsavia.util;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

/**
 * Utilities for accessing Java preferences.
 */
public abstract class Util
{
    /** The Preferences node name for util classes. */
    static final String PREFERENCES_NODE_NAME = "/com/velsavia/util";
    
    /** The Preference key for which to save the preferred startup directory. */
	private static final String STARTUP_DIRECTORY_PREFERENCE_NAME = "startupDirectory";

    /** The Preference key for which to save the preferred clear input field on tool close. */
    private static final String CLEAR_INPUT_FIELD_ON_TOOL_CLOSE_PREFERENCE_NAME = "clearInputFieldOnToolClose";

    /** The default value for whether to clear the input field on tool close. */
    public static final boolean DEFAULT_CLEAR_INPUT_FIELD_ON_TOOL_CLOSE = false;

    /** The default string for the preferred startup directory. */
	private static final String DEFAULT_STARTUP_DIRECTORY_NAME = ".";


	/**
	 * Gets the currently preferred startup directory.
	 * @return the currently preferred startup directory.
	 */
	public static File getPreferredStartupDirectory()
	{
		Preferences preferences = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
		String startupDirName = preferences.get(STARTUP_DIRECTORY_PREFERENCE_NAME, DEFAULT_STARTUP_DIRECTORY_NAME);
		// The stored value "." means the working directory at the time of the call, not a fixed
		// path.
		if (startupDirName.equals(DEFAULT_STARTUP_DIRECTORY_NAME))
			return new File(System.getProperty("user.dir"));
		else
		{
            File startupDir = new File(startupDirName);
            if (startupDir.exists())
            {
                // A stored path naming a file resolves to its parent. A file with no parent falls
                // through to the home directory.
                if (!startupDir.isDirectory())
                    startupDir = startupDir.getParentFile();
                if (startupDir != null)
                    return startupDir;
            }

            // if we get here the preferred startup directory does not exist - select the home directory instead
			startupDir = new File(System.getProperty("user.home"));
			try
			{
				// The home directory replaces the stale preference, so the next call finds it
				// directly. A failure to save is ignored, and home is still returned.
				Util.savePreferredStartupDirectory(startupDir);
			}
			catch (InvalidArgumentException iae) { /* ignore */ }
			return startupDir;
		}
	}


	/**
	 * Saves the given directory as the preferred startup directory.
	 * @param preferredStartupDir the preferred startup directory to save.
     * @throws InvalidArgumentException if the startup directory passed does not exist.
	 */
	public static void savePreferredStartupDirectory(File preferredStartupDir) throws InvalidArgumentException
	{
		String preferredStartupDirName = DEFAULT_STARTUP_DIRECTORY_NAME;
		// Null saves ".", which getPreferredStartupDirectory reads as the working directory.
		if (preferredStartupDir != null)
        {
            if (!preferredStartupDir.exists())
                throw new InvalidArgumentException("startup directory " + preferredStartupDir.getAbsolutePath() +
                                                    " does not exist");
            if (preferredStartupDir.isDirectory())
            {
                try
                {
                    // The canonical form resolves links and relative parts. If it cannot be
                    // obtained, the absolute path is stored instead.
                    preferredStartupDirName = preferredStartupDir.getCanonicalPath();
                }
                catch (IOException ioe)
                {
                    preferredStartupDirName = preferredStartupDir.getAbsolutePath(); // use the absolute path instead
                }
            }
            else
            {
                // For an existing file, its parent directory is stored instead.
                preferredStartupDirName = preferredStartupDir.getParent();
            }
        }
		Preferences.userRoot().node(PREFERENCES_NODE_NAME).put(STARTUP_DIRECTORY_PREFERENCE_NAME,
                                                                       preferredStartupDirName);
	}

    /**
     * Gets the currently preferred value of the "clear input field on tool close" setting.
     *
     * @return The preferred value.
     */
    public static boolean getPreferredClearInputFieldOnToolClose()
    {
        Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_NAME);

        return prefs.getBoolean(CLEAR_INPUT_FIELD_ON_TOOL_CLOSE_PREFERENCE_NAME,
                DEFAULT_CLEAR_INPUT_FIELD_ON_TOOL_CLOSE);
    }


    /**
     * Saves the specified value of the "clear input field on tool close" setting as the
     * preferred value.
     *
     * @param clear The specified value of the "clear input field on tool close" setting
     */
    public static void savePreferredClearInputFieldOnToolClose(boolean clear)
    {
        Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_NAME);

        prefs.putBoolean(CLEAR_INPUT_FIELD_ON_TOOL_CLOSE_PREFERENCE_NAME, clear);
    }

}
