package com.velsavia.util;

/**
 * The types of report file we can generate.
 */
public enum ReportGenerator$ReportType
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

	private ReportGenerator$ReportType(String description)
	{
		this.description = description;
	}

	/**
	 * Matching uses the description from toString, not the constant name, and ignores case. "pdf"
	 * and "TEXT" match, "TXT" gives null, and null input gives null.
	 */
	public static ReportGenerator$ReportType getInstance(String reportType)
	{
		ReportGenerator$ReportType[] reportTypes = values();
		for (ReportGenerator$ReportType reportTypeValue : reportTypes)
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
