/*
 * Turns the DA or TM value of a query element into an SQL condition text for a column. clause
 * reads and trims the value. No dash gives an equality test. A range "a-b", "a-" or "-b" gives
 * BETWEEN, >= or <=. Each end goes through literal, which checks it with
 * DateTimeUtil.parseDateTime and writes it in the database form of DicomDateTime.
 */
package com.velsavia.dicom;

import java.util.Date;
import java.util.NoSuchElementException;

/**
 * Turns the date and time values of a DICOM query into conditions on database columns, as DICOM
 * query matching (Part 4, C.2.2.2) says: a single value matches that value, and a range
 * "a-b", "a-" or "-b" matches the values from a to b, from a, or up to b.
 */
public class DateTimeMatcher
{
	protected DateTimeMatcher()
	{
	}

	/**
	 * Builds the condition on a DATE column for the date element of a query.
	 *
	 * @param column the column.
	 * @param query  the query object.
	 * @param tag    the tag of the date (DA) element.
	 * @return the condition.
	 * @throws NoSuchElementException   if the query has no value for the element, which matches
	 *                                  every date.
	 * @throws IllegalArgumentException if the value is not a date or a range of dates.
	 */
	public static String dateClause(String column, DCMObject query, AttributeTag tag)
	{
		return clause(column, query, tag, true);
	}

	/**
	 * Builds the condition on a TIME column for the time element of a query.
	 *
	 * @param column the column.
	 * @param query  the query object.
	 * @param tag    the tag of the time (TM) element.
	 * @return the condition.
	 * @throws NoSuchElementException   if the query has no value for the element, which matches
	 *                                  every time.
	 * @throws IllegalArgumentException if the value is not a time or a range of times.
	 */
	public static String timeClause(String column, DCMObject query, AttributeTag tag)
	{
		return clause(column, query, tag, false);
	}

	private static String clause(String column, DCMObject query, AttributeTag tag, boolean isDate)
	{
		// A missing, blank or "*" value matches everything, so it throws instead of returning a
		// condition, and the caller can leave the column out.
		String value = query.getString(tag);
		if (value == null || value.trim().isEmpty() || value.trim().equals("*"))
			throw new NoSuchElementException("no value for " + tag);
		value = value.trim();
		// Only the first dash splits the range. In "20200101-20201231" the ends are "20200101" and
		// "20201231", which give BETWEEN '2020-01-01' AND '2020-12-31'.
		int dash = value.indexOf('-');
		if (dash < 0)
			return column + " = " + literal(value, isDate);
		String from = value.substring(0, dash).trim();
		String to = value.substring(dash + 1).trim();
		// A lone "-" has neither end and is rejected.
		if (from.isEmpty() && to.isEmpty())
			throw new IllegalArgumentException("\"" + value + "\" is not a range");
		if (from.isEmpty())
			return column + " <= " + literal(to, isDate);
		if (to.isEmpty())
			return column + " >= " + literal(from, isDate);
		return column + " BETWEEN " + literal(from, isDate) + " AND " + literal(to, isDate);
	}

	/** Converts a DICOM date or time to an SQL literal, checking that it is valid. */
	private static String literal(String value, boolean isDate)
	{
		// A time is parsed against the fixed day 19700101, so only its time part counts. For
		// example "1230" becomes '12:30:00'. A value with a second dash fails the eight-digit date
		// check here and throws.
		Date d = isDate ? DateTimeUtil.parseDateTime(value, null) : DateTimeUtil.parseDateTime("19700101", value);
		if (d == null)
			throw new IllegalArgumentException("\"" + value + "\" is not a valid DICOM " + (isDate ? "date" : "time"));
		// The literal is written again from the parsed Date, so the SQL holds the database form
		// and not the raw query text.
		return "'" + (isDate ? DicomDateTime.toDBDateString(d) : DicomDateTime.toDBTimeString(d)) + "'";
	}
}
