/*
 * Sets up a save dialog for a text report. It passes the extensions txt and log, a description and
 * the initial file name to the save chooser it extends, then sets the dialog's title.
 */
package com.velsavia.util;

/**
 * A chooser of the text file to write a report to.
 */
public class LogFileChooser extends FileChooser.SaveChooser
{
	/**
	 * Creates the chooser.
	 *
	 * @param fileName the file selected at first, or null.
	 */
	public LogFileChooser(String fileName)
	{
		super(new String[] {"txt", "log"}, "Text report", fileName);
		this.setDialogTitle("Write report to text file");
	}
}
