package com.velsavia.dicom;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * An instance of {@link JFileChooser}, customized to choose a directory
 * to scan for DICOM images.
 * A {@link DicomFileFilter} is employed as the file filter.
 */
public class DicomScanFileChooser extends JFileChooser
{
	/**
	 * Constructs the {@code DicomScanFileChooser}
	 * in the current working directory.
	 */
	public DicomScanFileChooser()
	{
		// user.dir is read each time a chooser is constructed.
		this(new File(System.getProperty("user.dir")));
	} // no-arg constructor


	/**
	 * Constructs the {@code DicomScanFileChooser}.
	 *
	 * @param directory The initial directory to use.
	 */
	public DicomScanFileChooser(final File directory)
	{
		super(directory);

		// Only the approve label and filter are changed; all other JFileChooser settings keep
		// their defaults.
		this.setApproveButtonText("Scan for images");
		this.setFileFilter(new DicomFileFilter());
	} // constructor

} // class DicomScanFileChooser
