package com.velsavia.util;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.PatientSex;
import com.velsavia.plot.PlotPanel;
import com.velsavia.plot.DataTable;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ReadableImage;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Base class for report generators.
 */
public abstract class ReportGenerator
{
	/**
	 * Path to preferences node for ReportGenerators.
	 */
	public static final String PREFERENCES_NODE_NAME = "/com/velsavia/util/ReportGenerator";

	/**
	 * Only classes in this package may create report generators.
	 */
	ReportGenerator()
	{
	}

	/**
	 * Returns the DateFormat used for the scan date and time.
	 * @return the DateFormat.
	 */
	public static DateFormat getScanDateFormat()
	{
		// A new DateFormat is created on each call, because DateFormat instances are not
		// thread-safe. The US locale fixes month names and field order whatever the user's locale.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US);
	}

	/**
	 * Create a new ReportGenerator instance.
	 * @param reportType the type of report.
	 * @param caption    a caption for the report, for a title.
	 * @param file       the file to write the report into.
	 * @return the report generator.
	 * @throws com.lowagie.text.DocumentException if there was a problem instantiating the Writer.
	 * @throws IOException if the report file can't be written.
	 */
	public static ReportGenerator getInstance(ReportType reportType, String caption, File file)
		throws DocumentException, IOException
	{
		// A null reportType throws NullPointerException from the switch itself. A constant with no
		// case here reaches the default and throws DocumentException.
		switch (reportType)
		{
			case TEXT:
				return new TextReportGenerator(caption, file);
			case PDF:
				return new PdfReportGenerator(caption, file);
			default:
				throw new DocumentException("cannot generate a report of type " + reportType);

		} // switch
	} // getInstance()


	/**
	 * Get a report generator by asking for a user choice via a dialog.
	 *
	 * @param component         the Component that the dialog will be relative to.
	 * @param messages          the messages to display to the user.
	 * @param reportTitle       the report title option.
	 * @param defaultFileName   the default report file name.
	 *
	 * @return the report generator, or null if the user just wants to dismiss the dialog.
	 * @throws com.lowagie.text.DocumentException if there was a problem instantiating the Writer.
	 */
	public static ReportGenerator getInstance(Component component,
										   List<String> messages,
										   String reportTitle,
										   String defaultFileName)
		throws DocumentException, IOException
	{
		// The caller's messages are copied so that adding the question does not change the
		// caller's list.
		List<String> allMessages = new LinkedList<String>(); // build up a list of messages to display
		for (String message : messages)
		{ // add in the display messages
			allMessages.add(message);
		}
		allMessages.add("Create report?");
		// Given an array, showOptionDialog shows each element on its own line, with the question
		// last.
		String[] messageArray = allMessages.toArray(new String[allMessages.size()]);

		Beep.boop();
		Object[] options =
			{
				"Text report",
				"PDF report",
				"Dismiss"
			};
		// With a custom options array, the result is the index of the button clicked (0 text, 1
		// PDF, 2 Dismiss), or CLOSED_OPTION (-1) if the window is closed.
		int rValue = JOptionPane.showOptionDialog(component,   // show dialog relative to component
									messageArray,			   // the messages
									reportTitle,  		   // the title
									JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									null,
									options,
									options[0]);
		File reportFile = null; // file to hold the report
		ReportType reportType = null;
		// Dismiss (2) and a closed window (-1) match no case, so reportFile stays null and null is
		// returned.
		switch (rValue)
		{
			case 0: // pressed the text report button
				reportType = ReportType.TEXT;
				LogFileChooser textFileChooser = new LogFileChooser(defaultFileName);
				// Cancelling the file chooser leaves reportFile null, so null is returned even
				// though a report type was picked.
				int choice = textFileChooser.showDialog(component, "Write");
				if (choice == JFileChooser.APPROVE_OPTION)
				{
					reportFile = textFileChooser.getSelectedFile();
				}
				break;
			case 1: // pressed the PDF report button
				reportType = ReportType.PDF;
				PDFFileChooser PDFFileChooser = new PDFFileChooser(defaultFileName);
				// If getFile yields null, the method returns null, the same as for Dismiss.
				reportFile = PDFFileChooser.getFile(component);
				break;
		} // switch

		// default: if the user presses 'Dismiss' then we leave the file as null.

		if (reportFile != null) // user has selected report file
			return getInstance(reportType, reportTitle, reportFile);
		else  // user has chosen to dismiss the dialog
			return (ReportGenerator)null;
	} // getInstance()



	/**
	 * Return the report type for this report generator.
	 */
	public abstract ReportType getReportType();

	/**
	 * Add a paragraph of text.
	 * @param text   the text to add.
	 */
	public abstract void addParagraph(String text)
		throws DocumentException;

	/**
	 * Add a paragraph of text.
	 * @param text   the text to add.
	 */
	public abstract void addParagraph(Chunk text)
		throws DocumentException;

	/**
	 * Add a graph to the report.
	 * @param graph    the PlotPanel containing the graph
	 * @param caption  the caption for the graph, used as the graph title.
	 */
	public abstract void addGraph(PlotPanel graph, String caption)
		throws DocumentException;

	/**
	 * Add a custom graph to the report.
	 * @param graph    the PlotPanel containing the graph
	 * @param yLabel   the Y axis label
	 * @param xLabel   the X axis label
	 * @param title    the graph title
	 */
	public abstract void addGraph(PlotPanel graph,
								  String yLabel,
								  String xLabel,
								  String title)
		throws DocumentException;

	/**
	 * Add an image to the report, along with a caption.
	 * @param imageData the ImageData containing the image data.
	 * @param cmap      the colour mapping to apply to the data.
	 * @param min       the value for black.
	 * @param max       the value for white.
	 * @param mode      the complex display mode - only relevant if there are complex data in the image.
	 * @param caption   the caption for the displayed image.
	 * @throws DocumentException if there was a problem adding the image.
	 */
	public abstract void addImage(ReadableImage imageData,
								  ColourMapping cmap,
								  double min,
								  double max,
								  ComplexMode mode,
								  String caption)
		throws DocumentException;

	/**
	 * Add an image to the report, along with a caption.
	 * @param imageData the ImageData containing the image data.
	 * @param caption   the caption for the displayed image.
	 * @throws DocumentException if there was a problem adding the image.
	 */
	public abstract void addImage(ReadableImage imageData,
								  String caption)
		throws DocumentException;

	/**
	 * Add a table of data to the report, along with a caption.
	 * @param caption        the caption for the data table.
	 * @param columnHeaders  the header for each of the columns of the data.
	 * @param data           the data to write into the table.
	 * @param format         the number format for each data element.
	 */
	public abstract void addTable(String caption,
								  String[] columnHeaders,
								  double[][] data,
								  DecimalFormat format)
		throws DocumentException;

	/**
	 * Add a DataTable to the report.
	 * @param table the table of data to write into the report.
	 */
	public abstract void addTable(DataTable table)
		throws DocumentException;

	/**
	 * Add a table of data to the report, along with a caption.
	 * @param caption        the caption for the data table.
	 * @param columnHeaders  the header for each of the columns of the data.
	 * @param rowHeaders     the header for each of the rows of the data.
	 * @param data           the data to write into the table.
	 */
	public abstract void addTable(String caption,
								  String[] columnHeaders,
								  String[] rowHeaders,
								  String[][] data)
		throws DocumentException;

	/**
	 * Add some information about the input image to the report.
	 * @param inputImage the image to write information about.
	 * @throws DocumentException if there were problems writing the text to the report.
	 */
	public void addImageInfo(ReadableImage inputImage)
		throws DocumentException
	{
		// This form calls inputImage before anything else, so it needs a non-null image. The
		// two-argument form accepts null.
		this.addImageInfo(inputImage, inputImage.getSuggestedFileName());
	}

	/**
	 * Add some information about the input image to the report.
	 * @param inputImage the image to write information about.
	 * @param inputName  the name of the input image source.
	 * @throws DocumentException if there were problems writing the text to the report.
	 */
	public void addImageInfo(ReadableImage inputImage, String inputName)
		throws DocumentException
	{
		// A null name is taken from the image when there is one. If both are null, the line reads
		// source="null".
		if (inputName == null && inputImage != null)
			inputName = inputImage.getSuggestedFileName();
		this.addParagraph("Input image source=\"" + inputName + "\"");
		// A single-space paragraph serves as a blank line between groups.
		this.addParagraph(" ");
		if (inputImage != null)
		{
			String patientName = inputImage.getPatientName();
			String patientID = inputImage.getPatientID();
			PatientSex patientSex = inputImage.getPatientSex();
			Date patientDoB = inputImage.getPatientDoB();
			Date scanDate = inputImage.getScanDate();
			Integer seriesNumber = inputImage.getSeriesNumber();
			// Missing fields print "<unknown>". Text values are quoted so an empty value stays
			// visible, e.g. Patient name="".
			this.addParagraph("Patient name=" + (patientName != null ? ("\"" + patientName + "\"") : "<unknown>"));
			this.addParagraph("Patient ID=" + (patientID != null ? ("\"" + patientID + "\"") : "<unknown>"));
			this.addParagraph("Patient sex=" + (patientSex != null ? patientSex.toString() : "<unknown>"));
			this.addParagraph("Patient birth date=" +
				(patientDoB != null ? DCMObject.getBirthDateFormat().format(patientDoB) : "<unknown>"));
			this.addParagraph(" ");
			// The scan date uses getScanDateFormat, so it is in the same US medium format in every
			// report.
			this.addParagraph("Scan date/time=" +
				(scanDate != null ? "\"" + ReportGenerator.getScanDateFormat().format(scanDate) + "\"" : "<unknown>"));
			this.addParagraph("Series number=" +
				(seriesNumber != null ? Integer.toString(seriesNumber) : "<unknown>"));
		}
	}

	/**
	 * Add a page break to the report.
	 */
	public abstract void pageBreak()
		throws DocumentException;

	/**
	 * Generate the report.
	 */
	public abstract void generateReport();

	/**
	 * The types of report file we can generate.
	 */
	public enum ReportType
	{
		/**
		 * PDF output.
		 */
		PDF("PDF"),
		/**
		 * Text output.
		 */
		TEXT("Text");

		private final String description;

		private ReportType(String description)
		{
			this.description = description;
		}

		/**
		 * Matching uses the description from toString, not the constant name, and ignores case. "pdf"
		 * and "TEXT" match, "TXT" gives null, and null input gives null.
		 */
		public static ReportType getInstance(String reportType)
		{
			ReportType[] reportTypes = values();
			for (ReportType reportTypeValue : reportTypes)
				if (reportTypeValue.toString().equalsIgnoreCase(reportType))
					return reportTypeValue;

			return null;
		}

		/**
		 * Get a short description of the ReportType, e.g. suitable for displaying on a button.
		 */
		public String toString()
		{
			// Overriding toString changes what getInstance matches. valueOf still expects the constant
			// names.
			return this.description;
		}

	} // enum ReportType

} // abstract class ReportGenerator
