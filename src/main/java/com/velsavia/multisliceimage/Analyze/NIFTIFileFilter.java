/*
 * Swing file chooser filter that accepts directories, so the user can browse, and files whose
 * names end in .nii, .nii.gz, .hdr or .hdr.gz, matched without regard to case; one shared instance
 * serves all choosers.
 */
package com.velsavia.multisliceimage.Analyze;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Filters a file name for NIFTI files. This is a singleton class because a single instance can be used
 * for all filtering operations.
 *
 */
public final class NIFTIFileFilter extends FileFilter
{
	/**
	 * Text description of the filter.
	 */
	private static final String DESCRIPTION = "NIFTI Images";
	
	/**
	 * The singleton instance of this class.
	 */
	public static final NIFTIFileFilter INSTANCE = new NIFTIFileFilter();

	/**
	 * Hidden constructor. This is a singleton class.
	 */
	private NIFTIFileFilter() {}

	/**
	 * Gets the text description of this filter.
	 *
	 * @return the text description of this filter.
	 */
	@Override
	public String getDescription()
	{
		return DESCRIPTION;
	}

	/**
	 * Whether to accept a given file or not.
	 * NIFTI <code>.nii</code> and <code>.hdr</code> images are accepted.
	 * Directories are accepted.
	 *
	 * @param f the file whose name should be checked.
	 * @return <code>true</code> if the file name denotes a NIFTI file or directory, <code>false</code> otherwise.
	 */
	@Override
	public boolean accept(final File f)
	{
		String fileName = f.getName();
		// A null name is rejected outright, before the directory check.
		if (fileName != null)
		{
			// Locale.US keeps the lowercasing the same whatever the default locale, so names such
			// as SCAN.NII.GZ match.
			fileName = fileName.toLowerCase(Locale.US);
			return (f.isDirectory() || 
					fileName.endsWith(".nii")    ||
					fileName.endsWith(".nii.gz") ||
					fileName.endsWith(".hdr")    ||
					fileName.endsWith(".hdr.gz"));
		}
		else
		{
			return false;
		}
	}
}
