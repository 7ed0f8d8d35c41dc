package com.velsavia.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file filter that extends FileFilter to employ
 * both directory and file filters.
 *
 */
class FolderOrFileFilter extends FileFilter
{
	// private variables
	final private FileNameExtensionFilter fileNameExtensionFilter;

	/**
	 * Constructor.
	 *
	 * @param description a description of the file type.
	 * @param extensions the allowed file extensions, which may be lower or upper case.
	 */
	FolderOrFileFilter(String description, String[] extensions)
	{
		// Extensions are matched ignoring case; FileNameExtensionFilter throws
		// IllegalArgumentException if extensions is null or empty.
		this.fileNameExtensionFilter = new FileNameExtensionFilter(description + " file", extensions);
	} // constructor

	/**
	 * Get a description of the extension filter.
	 */
	public String getDescription()
	{
		return this.fileNameExtensionFilter.getDescription();
	} // getDescription()


	/**
	 * Whether a given file should be accepted or not.
	 *
	 * @param file the file to test.
	 * @return true if the path is a directory or if the extension of path is contained in the extension array.
	 */
	public boolean accept(File file)
	{
		// Directories are always accepted so the chooser can still navigate into them.
		if (file.isDirectory())
			return true;

		return this.fileNameExtensionFilter.accept(file);
	} // accept()

} // class FolderOrFileFilter
