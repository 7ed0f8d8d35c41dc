/*
 * Checks that DateTimeMatcher turns a date or time value of a DICOM query into SQL clause text for
 * a given column, and that DateTimeUtil and DateField parse dates strictly. Each case builds a
 * one-element query with the query helper and compares the clause returned. A missing or empty
 * value throws NoSuchElementException, and a malformed range throws IllegalArgumentException.
 */
package com.velsavia.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.NoSuchElementException;

import org.junit.Test;

/**
 * DICOM query matching of dates and times, and the parsing of dates that it rests on.
 */
public class DateTimeMatcherTest
{
	private static DCMObject query(AttributeTag tag, String value) throws Exception
	{
		DCMObject query = new DCMObject();
		query.replaceElement(new DicomElement(tag, value, null));
		return query;
	}

	@Test
	public void matchesSingleDatesAndRanges() throws Exception
	{
		assertEquals("D = '2024-01-31'", DateTimeMatcher.dateClause("D", query(AttributeTag.STUDY_DATE, "20240131"), AttributeTag.STUDY_DATE));
		assertEquals("D BETWEEN '2024-01-01' AND '2024-12-31'",
			DateTimeMatcher.dateClause("D", query(AttributeTag.STUDY_DATE, "20240101-20241231"), AttributeTag.STUDY_DATE));
		assertEquals("D >= '2024-01-01'", DateTimeMatcher.dateClause("D", query(AttributeTag.STUDY_DATE, "20240101-"), AttributeTag.STUDY_DATE));
		// A leading dash sets only an upper bound, just as a trailing dash sets only a lower one,
		// and DBQueryUtils.dateCondition writes the same form as dateClause.
		assertEquals("B <= '1970-02-15'",
			DBQueryUtils.dateCondition("B", query(AttributeTag.PATIENT_BIRTH_DATE, "-19700215"), AttributeTag.PATIENT_BIRTH_DATE));
		// a time range, as a query read from the network holds it
		DCMObject times = new DCMObject();
		// The value is held as LONG_STRING, so timeClause parses the text itself: "0800" gives
		// 08:00:00 and "123015" gives 12:30:15.
		times.replaceElement(new DicomElement(AttributeTag.STUDY_TIME, ValueRepresentation.LONG_STRING, "0800-123015", "Study Time", null));
		assertEquals("T BETWEEN '08:00:00' AND '12:30:15'", DateTimeMatcher.timeClause("T", times, AttributeTag.STUDY_TIME));
	}

	@Test
	public void emptyOrMissingValuesMatchEverything() throws Exception
	{
		for (DCMObject q : new DCMObject[]{new DCMObject(), query(AttributeTag.STUDY_DATE, "")})
			try
			{
				DateTimeMatcher.dateClause("D", q, AttributeTag.STUDY_DATE);
				fail("no condition expected");
			}
			catch (NoSuchElementException expected)
			{
			}
	}

	@Test
	public void parsesDicomDatesAndTimesStrictly() throws Exception
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
		// The fraction is read as decimal, so ".25" is 250 milliseconds.
		assertEquals(f.parse("20240229134501.250"), DateTimeUtil.parseDateTime("20240229", "134501.25"));
		// A dotted date is accepted, and a time of only an hour gives zero minutes and seconds.
		assertEquals(f.parse("20240229130000.000"), DateTimeUtil.parseDateTime("2024.02.29", "13"));
		// Invalid dates and times give null rather than rolling over: 29 February 2023, a time of
		// 24:60, and a dashed date.
		assertNull(DateTimeUtil.parseDateTime("20230229", null));
		assertNull(DateTimeUtil.parseDateTime("20240101", "2460"));
		assertNull(DateTimeUtil.parseDateTime("2024-01-01", null));
	}

	@Test
	public void refusesMalformedDates() throws Exception
	{
		DateField field = new DateField();
		field.setText("not a date");
		try
		{
			field.getDate();
			fail("a malformed date was accepted");
		}
		catch (InvalidDateException expected)
		{
		}
		field.setText("");
		assertNull(field.getDate());
		try
		{
			// The dash makes this a range, but neither end is a full date, so it is refused.
			DateTimeMatcher.dateClause("D", query(AttributeTag.STUDY_DATE, "2024-2025"), AttributeTag.STUDY_DATE);
			fail("a malformed range was accepted");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
