/*
 * Specialises the save chooser for PDF reports, offering the pdf extension in either case and a
 * dialog titled for writing a report. getFile shows the dialog and turns a cancel or a close into
 * null, so callers need only test for null.
 */
package com.velsavia.util;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * A chooser of the PDF file to write a report to.
 */
public class PDFFileChooser extends FileChooser.SaveChooser
{
	/**
	 * Creates the chooser.
	 *
	 * @param fileName the file selected at first, or null.
	 */
	public PDFFileChooser(String fileName)
	{
		super(new String[] {"pdf", "PDF"}, "PDF report", fileName);
		this.setDialogTitle("Write report to PDF file");
	}

	/**
	 * Shows the chooser and gets the file chosen.
	 *
	 * @param parent the parent of the dialog.
	 * @return the file, or null if the user cancelled.
	 */
	public File getFile(Component parent)
	{
		return this.showDialog(parent, "Write") == JFileChooser.APPROVE_OPTION ? this.getSelectedFile() : null;
	}
}
