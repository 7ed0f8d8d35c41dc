package com.velsavia.multisliceimage.Analyze;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A javax.swing.filechooser.FileFilter that accepts Analyze image files: a singleton with only a public static final INSTANCE field.
 */
public class AnalyzeFileFilter extends FileFilter
{
	/**
	 * A static instance of this class, the only way that this class can be used.
	 */
	public static final AnalyzeFileFilter INSTANCE = new AnalyzeFileFilter();

	/**
	 * The description of this class.
	 */
	private static final String DESCRIPTION = "Analyze Images";

	/**
	 * The private constructor for the singleton.
	 */
	private AnalyzeFileFilter()
	{
	} // constructor


	/**
	 * Returns a human-readable description of this filter.
	 */
	@Override
	public String getDescription()
	{
		return (DESCRIPTION);
	} // getDescription


	/**
	 * Tests whether to accept a file or not.
	 * <ul>
	 * <li>If <code>name</code> has a suffix of either <code>.HDR</code> or <code>.HDR.GZ</code>, (case insensitive), return <code>true</code>.</li>
	 * <li>If <code>file</code> is a directory, return <code>true</code> as well.</li>
	 * <li>Otherwise, return <code>false</code>.</li>
	 * </ul>
	 *
	 * @param file the <code>File</code> to accept.
	 * @return true if this file should be included in the file chooser, otherwise false.
	 */
	@Override
	public boolean accept(File file)
	{
		// A null file is rejected rather than throwing.
		if (file == null)
			return (false);

		String fileName = file.getName();
		if (fileName == null)
			return (false);

		// A fixed locale makes the suffix test independent of the default locale.
		fileName = fileName.toLowerCase(Locale.US); // case insensitive

		// Directories are accepted so the chooser can navigate. Only header names are listed,
		// never .img pixel files.
		return (file.isDirectory() ||
			fileName.endsWith(".hdr") ||
			fileName.endsWith(".hdr.gz"));

	} // accept

} // AnalyzeFileFilter
