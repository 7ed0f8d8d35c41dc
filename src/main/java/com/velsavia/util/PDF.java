/*
 * Holds the command-line option that asks for PDF output, and scales report text to the width of
 * the page.
 */
package com.velsavia.util;

import com.lowagie.text.Document;

import org.apache.commons.cli.Option;

/**
 * What the programs share about PDF reports: the option that asks for one, and the size of its text.
 */
public final class PDF
{
	/**
	 * The option that asks for the report to be written as PDF.
	 */
	public static final Option PDF_OPTION = new Option("pdf", "pdf", false, "Write the report as PDF.");

	/**
	 * The text size of a report on an A4 page, in points.
	 */
	private static final float A4_FONT_SIZE = 10.0f;

	/**
	 * The width of an A4 page, in points.
	 */
	private static final float A4_WIDTH = 595.0f;

	private PDF()
	{
	}

	/**
	 * Gets the size of a report's text, in proportion to the width of the document's page: 10 points on A4.
	 *
	 * @param document the document.
	 * @return the font size, in points.
	 */
	public static float getFontSizeForDocument(Document document)
	{
		// Scales linearly from 10 points at 595 points wide, so a page 1190 points wide gets 20
		// points; the result sets both the body font and the fixed-width font.
		return A4_FONT_SIZE * document.getPageSize().getWidth() / A4_WIDTH;
	}
}
