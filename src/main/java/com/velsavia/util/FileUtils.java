/*
 * Static helpers for making file names: a boolean preference in the user Preferences tree decides
 * how strictly cleanFileName replaces characters, and addSuffix inserts text before an extension.
 * The preference is read on every cleanFileName call, so a saved change applies to the next name
 * cleaned.
 */
package com.velsavia.util;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * File-name utilities, and the preference for POSIX-compliant file names.
 */
public final class FileUtils
{
	/** The preferences node of the file-name settings. */
	private static final String PREFERENCES_NODE_NAME = "/com/velsavia/util/FileUtils";

	/** The key of the POSIX-compliant preference. */
	private static final String POSIX_COMPLIANT_PREFERENCE_NAME = "posixCompliant";

	private FileUtils()
	{
	}

	/**
	 * Gets whether created file names are to be POSIX-compliant.
	 *
	 * @return true if file names may hold only A-Z, a-z, 0-9, '.', '_' and '-'.
	 */
	public static boolean getPreferredPosixCompliant()
	{
		// If the preference was never saved, false is returned, so the lenient cleaning is the
		// default.
		return Preferences.userRoot().node(PREFERENCES_NODE_NAME).getBoolean(POSIX_COMPLIANT_PREFERENCE_NAME, false);
	}

	/**
	 * Saves whether created file names are to be POSIX-compliant.
	 *
	 * @param posixCompliant true for POSIX-compliant names.
	 */
	public static void savePreferredPosixCompliant(boolean posixCompliant)
	{
		Preferences.userRoot().node(PREFERENCES_NODE_NAME).putBoolean(POSIX_COMPLIANT_PREFERENCE_NAME, posixCompliant);
	}

	/**
	 * Makes a file name safe to create: each character that is not allowed becomes '_'. With POSIX-compliant
	 * names preferred, only A-Z, a-z, 0-9, '.', '_' and '-' are allowed; otherwise the characters that file
	 * systems refuse (path separators, control characters and <code>:*?"&lt;&gt;|</code>) are replaced.
	 *
	 * @param fileName the file name, without a directory.
	 * @return the cleaned name.
	 */
	public static String cleanFileName(String fileName)
	{
		// For example "scan 1/2.roi" becomes "scan_1_2.roi" with POSIX names preferred, but "scan
		// 1_2.roi" otherwise, where the space is allowed and only the slash is replaced.
		String notAllowed = getPreferredPosixCompliant() ? "[^A-Za-z0-9._-]" : "[\\\\/:*?\"<>|\\p{Cntrl}]";
		return fileName.replaceAll(notAllowed, "_");
	}

	/**
	 * Adds a suffix to a file name, before its extension.
	 *
	 * @param fileName the file name, which may have a directory.
	 * @param suffix   the suffix.
	 * @return for example "dir/image_C1.roi" for "dir/image.roi" and "_C1".
	 */
	public static String addSuffix(String fileName, String suffix)
	{
		int dot = fileName.lastIndexOf('.');
		// A dot missing (index -1) or at or before the last separator belongs to no extension, so
		// the suffix goes at the end: "dir.v2/image" with "_C1" gives "dir.v2/image_C1".
		if (dot <= fileName.lastIndexOf(File.separatorChar) || dot <= fileName.lastIndexOf('/'))
			return fileName + suffix;
		return fileName.substring(0, dot) + suffix + fileName.substring(dot);
	}
}
