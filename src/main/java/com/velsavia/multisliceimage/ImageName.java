/*
 * Static string helpers that derive new file names from image file names. All of them locate the
 * extension through extensionStart, which looks only after the last File.separatorChar, so dots in
 * directory names never count. Extension matching ignores case, and addExtension strips an
 * existing extension only when it is an image extension, with or without ".gz" after it.
 */
package com.velsavia.multisliceimage;

import java.io.File;
import java.util.Locale;

/**
 * Builds file names from image file names: adds prefixes and suffixes to the base name, and
 * replaces or removes the file-name extension. A ".gz" extension counts together with the one
 * before it, so "brain.nii.gz" has the extension ".nii.gz".
 */
public final class ImageName
{
	/** The extensions of image files that addExtension replaces. */
	private static final String[] IMAGE_EXTENSIONS = {".nii", ".hdr", ".img", ".unc", ".dcm"};

	private ImageName()
	{
	}

	/**
	 * Returns the index in name at which its extension starts, or name.length() if it has none.
	 */
	private static int extensionStart(final String name)
	{
		int start = name.lastIndexOf(File.separatorChar) + 1;
		int dot = name.lastIndexOf('.');
		// A dot at or before the file name's first character means there is no extension:
		// "dir/.hidden" has start 4 and dot 4, and in "a.b/c" the only dot is in the directory.
		if (dot <= start)
			return name.length();
		if (name.substring(dot).equalsIgnoreCase(".gz"))
		{
			int previous = name.lastIndexOf('.', dot - 1);
			// For "dir/brain.nii.gz", start is 4, dot is 13 and previous is 9, so the extension is
			// ".nii.gz". A bare "x.gz" has no earlier dot and keeps ".gz" alone.
			if (previous > start)
				return previous;
		}
		return dot;
	}

	/**
	 * Returns the name without its extension.
	 *
	 * @param name a file name, with or without a directory path.
	 */
	public static String removeExtension(final String name)
	{
		return name.substring(0, extensionStart(name));
	}

	/**
	 * Returns the last component of a file path: the file name without its directory.
	 */
	public static String getLastPathComponent(final String name)
	{
		return new File(name).getName();
	}

	/**
	 * Inserts a suffix between the base name and the extension: ("dir/brain.nii", "CSF") gives
	 * "dir/brainCSF.nii".
	 */
	public static String addSuffix(final String name, final String suffix)
	{
		int start = extensionStart(name);
		return name.substring(0, start) + suffix + name.substring(start);
	}

	/**
	 * Inserts a suffix between the base name and the extension of a file's path.
	 */
	public static String addSuffix(final File file, final String suffix)
	{
		return addSuffix(file.getPath(), suffix);
	}

	/**
	 * Puts a prefix before the file name, after any directory: ("dir/brain.nii", "r") gives
	 * "dir/rbrain.nii". An image with no name (null) is named by the prefix alone.
	 */
	public static String addPrefix(final String name, final String prefix)
	{
		if (name == null)
			return prefix;
		// With no separator, start is 0 and the prefix goes at the front: ("brain.nii", "r") gives
		// "rbrain.nii".
		int start = name.lastIndexOf(File.separatorChar) + 1;
		return name.substring(0, start) + prefix + name.substring(start);
	}

	/**
	 * Gives a name the extension, with or without its leading dot, if it does not end with it
	 * already. An image file's extension (such as ".nii.gz") is replaced; other names keep theirs.
	 */
	public static String addExtension(final String name, final String extension)
	{
		String ext = extension.startsWith(".") ? extension : "." + extension;
		String lowerName = name.toLowerCase(Locale.US);
		if (lowerName.endsWith(ext.toLowerCase(Locale.US)))
			return name;
		String base = name;
		// Lower-cased so that image extensions match in any case: ("brain.NII.GZ", "img") gives
		// "brain.img", while ("notes.txt", "nii") gives "notes.txt.nii".
		String lowerExt = lowerName.substring(extensionStart(name));
		for (String imageExtension : IMAGE_EXTENSIONS)
		{
			if (lowerExt.equals(imageExtension) || lowerExt.equals(imageExtension + ".gz"))
				base = removeExtension(name);
		}
		return base + ext;
	}
}
