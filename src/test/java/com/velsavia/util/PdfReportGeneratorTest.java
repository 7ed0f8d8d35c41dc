/*
 * Generates a PDF report with a table of time-points against tissue classes and a small class
 * image, then extracts the text of page 1 with OpenPDF's text extractor. The table's headings, a
 * cell value and the image caption must all appear in that text. Each assertion passes the
 * extracted text as its message, so a failure shows what the page held.
 */
package com.velsavia.util;

import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.io.File;

import org.junit.Test;

/**
 * PDF reports as the classifier writes them: a table with a column for each time-point and a row for each class,
 * and a class image made in memory.
 */
public class PdfReportGeneratorTest
{
	@Test
	public void tableHasARowForEachRowHeaderAndImagesAreShown() throws Exception
	{
		File file = File.createTempFile("report", ".pdf");
		file.deleteOnExit();
		ReportGenerator report = ReportGenerator.getInstance(ReportGenerator.ReportType.PDF, "Brain Atrophy", file);
		report.addTable("Volumes", new String[] {"Time-point 1", "Time-point 2"}, new String[] {"GM", "WM", "CSF"},
			new String[][] {{"600.2", "554.9"}, {"319.4", "290.1"}, {"340.2", "387.6"}});
		// A 4 x 4 single-slice unsigned-byte image with a 2 x 2 block of values 128 and 255 in its
		// middle, on a background of 0.
		NIFTIImage classes = new NIFTIImage(ANZPixFormat.UBYTE, (short)4, (short)4, (short)1);
		classes.putSlice(new byte[] {0, 0, 0, 0, 0, (byte)128, (byte)128, 0, 0, (byte)255, (byte)255, 0, 0, 0, 0, 0}, 0);
		report.addImage(classes, "Tissue classes");
		report.generateReport();
		String text = new PdfTextExtractor(new PdfReader(file.getPath())).getTextFromPage(1);
		assertTrue(text, text.contains("Time-point 2"));
		assertTrue(text, text.contains("CSF"));
		assertTrue(text, text.contains("387.6"));
		assertTrue(text, text.contains("Tissue classes"));
	}
}
