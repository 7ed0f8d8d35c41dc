/*
 * Adds the SQL date and time text forms to the DICOM conversions it inherits from DateTimeUtil.
 * DateTimeMatcher uses these forms to write query literals.
 */
package com.velsavia.dicom;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The DICOM date and time conversions of {@link DateTimeUtil}, with the forms of dates and
 * times stored in the database.
 */
public final class DicomDateTime extends DateTimeUtil
{
	private DicomDateTime()
	{
	}

	/**
	 * Formats the date of a date and time as an SQL date.
	 *
	 * @param date the date.
	 * @return the date, "yyyy-MM-dd".
	 */
	public static String toDBDateString(Date date)
	{
		// Uses the default time zone, the same one parseDateTime uses, so the day does not shift.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * Formats the time of a date and time as an SQL time.
	 *
	 * @param date the date.
	 * @return the time, "HH:mm:ss".
	 */
	public static String toDBTimeString(Date date)
	{
		return new SimpleDateFormat("HH:mm:ss").format(date);
	}
}
