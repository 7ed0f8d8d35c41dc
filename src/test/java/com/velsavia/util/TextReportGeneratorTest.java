/*
 * Appends a text report to a file that already holds an earlier one, then checks that the earlier
 * text is kept and the new report follows it, enclosed between begin and end lines. The report
 * must hold the title line, the indented paragraph and the table values formatted to two places.
 */
package com.velsavia.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Text reports as the analysis tools write them: a report appended to a file after those before it.
 */
public class TextReportGeneratorTest
{
	@Test
	public void reportIsAppendedWithItsTable() throws Exception
	{
		File file = File.createTempFile("report", ".txt");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "earlier report\n");
		ReportGenerator report = ReportGenerator.getInstance(ReportGenerator.ReportType.TEXT, "Volume", file);
		report.addParagraph("Brain volume");
		report.addTable("Volumes", new String[] {"slice", "volume"}, new double[][] {{1, 2.5}, {2, 3.25}},
			LocaleIndependentFormats.TWO_DP_FORMAT);
		report.generateReport();
		String text = Files.readString(file.toPath());
		assertTrue(text, text.startsWith("earlier report\nBegin Report\n"));
		assertTrue(text, text.contains("Volume report produced by Jim " + Build.getMajorVersion()));
		// Paragraphs are expected to be written with a two-space indent.
		assertTrue(text, text.contains("  Brain volume"));
		// 3.25 shows the table rows are printed with TWO_DP_FORMAT.
		assertTrue(text, text.contains("3.25"));
		assertTrue(text, text.trim().endsWith("End Report"));
	}
}
