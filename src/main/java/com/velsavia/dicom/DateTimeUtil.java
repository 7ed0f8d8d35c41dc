/*
 * Converts between Date and the DICOM DA and TM strings, and reads and writes them as element
 * pairs of a DCMObject. parseDateTime brings both strings to a fixed 17-digit "yyyyMMddHHmmssSSS"
 * form and parses that strictly in the default time zone. getDateTime and setDateTime join it to
 * the object's elements. toDicomDate and toDicomTime make strings that parseDateTime reads back.
 */
package com.velsavia.dicom;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;

/**
 * Converts between java dates and the DICOM Date (DA, "yyyyMMdd") and Time (TM,
 * "HHmmss.FFFFFF") values of DICOM objects.
 */
public class DateTimeUtil
{
	protected DateTimeUtil()
	{
	}

	/**
	 * Parses a DICOM date and time. The date is "yyyyMMdd" (or the old form "yyyy.MM.dd"); the
	 * time is "HH", "HHmm", "HHmmss" or "HHmmss.F" to "HHmmss.FFFFFF" (or the old form
	 * "HH:mm:ss"). Fields out of range make the value invalid.
	 *
	 * @param date the date.
	 * @param time the time, or null for midnight.
	 * @return the date and time, or null if either is not valid.
	 */
	public static Date parseDateTime(String date, String time)
	{
		if (date == null)
			return null;
		// Removes dots from the date, so the old form "2020.01.02" becomes "20200102".
		String d = date.trim().replace(".", "");
		// Removes colons, so "12:30:45" becomes "123045". A null time stands for midnight.
		String t = time == null ? "000000" : time.trim().replace(":", "");
		// Hours are required. Minutes, then seconds, are optional in that order, and a fraction of
		// 1 to 6 digits may come only after the seconds.
		if (!d.matches("\\d{8}") || !t.matches("\\d{2}(\\d{2}(\\d{2}(\\.\\d{1,6})?)?)?"))
			return null;
		// Digits after the dot start at index 7. They are padded and cut to milliseconds:
		// "123045.5" gives "500", and "123045.123456" gives "123".
		String fraction = t.length() > 7 ? (t.substring(7) + "000").substring(0, 3) : "000";
		// Short times are padded with zeros, so "12" becomes "120000" and "1230" becomes "123000".
		// The milliseconds then follow, as in "123045500".
		t = (t.length() > 6 ? t.substring(0, 6) : (t + "0000").substring(0, 6)) + fraction;
		// A new format is made on each call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// Strict parsing turns impossible fields, such as "20200230" or hour 24, into a
		// ParseException and so into null.
		format.setLenient(false);
		try
		{
			return format.parse(d + t);
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	/**
	 * Parses a DICOM date and time, as {@link #parseDateTime(String, String)}.
	 *
	 * @param date the date, "yyyyMMdd".
	 * @param time the time, or null for midnight.
	 * @return the date, or null if it is not valid.
	 */
	public static Date parseDate(String date, String time)
	{
		return parseDateTime(date, time);
	}

	/**
	 * Gets the date and time held in two elements of a DICOM object.
	 *
	 * @param object  the object.
	 * @param dateTag the tag of the date (DA) element.
	 * @param timeTag the tag of the time (TM) element, or null for midnight.
	 * @return the date and time, or null if they are not valid.
	 * @throws NoSuchElementException if the object has no date element.
	 */
	public static Date getDateTime(DCMObject object, AttributeTag dateTag, AttributeTag timeTag)
	{
		String date = object.getString(dateTag);
		// A missing date element throws. A date element that is present but invalid gives null
		// instead.
		if (date == null)
			throw new NoSuchElementException("no element " + dateTag);
		String time = timeTag == null ? null : object.getString(timeTag);
		// A blank time is taken as midnight. Without this it would fail the time pattern and make
		// the whole value invalid.
		if (time != null && time.trim().isEmpty())
			time = null;
		return parseDateTime(date, time);
	}

	/**
	 * Gets the date and time held in two elements, as
	 * {@link #getDateTime(DCMObject, AttributeTag, AttributeTag)}.
	 *
	 * @param object  the object.
	 * @param dateTag the tag of the date element.
	 * @param timeTag the tag of the time element, or null for midnight.
	 * @return the date and time, or null if they are not valid.
	 * @throws NoSuchElementException if the object has no date element.
	 */
	public static Date getDate(DCMObject object, AttributeTag dateTag, AttributeTag timeTag)
	{
		return getDateTime(object, dateTag, timeTag);
	}

	/**
	 * Sets a date and a time element of a DICOM object.
	 *
	 * @param object  the object.
	 * @param date    the date and time.
	 * @param dateTag the tag of the date (DA) element.
	 * @param timeTag the tag of the time (TM) element, or null to set the date only.
	 */
	public static void setDateTime(DCMObject object, Date date, AttributeTag dateTag, AttributeTag timeTag)
	{
		try
		{
			// The date element is replaced first. If replacing the time element then fails, the
			// new date is already in place.
			object.replaceElement(new DicomElement(dateTag, toDicomDate(date), (CharacterSet[])null));
			if (timeTag != null)
				object.replaceElement(new DicomElement(timeTag, toDicomTime(date), (CharacterSet[])null));
		}
		catch (MultiplicityException | ElementValueException e)
		{
			// The checked element exceptions are rethrown unchecked as InternalError with their
			// cause, so callers need not declare them.
			throw new InternalError("cannot set date " + date + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Formats a date as a DICOM date.
	 *
	 * @param date the date.
	 * @return the date, "yyyyMMdd".
	 */
	public static String toDicomDate(Date date)
	{
		return new SimpleDateFormat("yyyyMMdd").format(date);
	}

	/**
	 * Formats the time of a date as a DICOM time.
	 *
	 * @param date the date.
	 * @return the time, "HHmmss.SSS".
	 */
	static String toDicomTime(Date date)
	{
		// Keeps only milliseconds, such as "123045.500". parseDateTime reads three fraction digits
		// back exactly.
		return new SimpleDateFormat("HHmmss.SSS").format(date);
	}

	/**
	 * Formats the date of a date and time for display.
	 *
	 * @param date the date, or null.
	 * @return the date in the default locale's medium style, or "" for null.
	 */
	public static String formatDate(Date date)
	{
		return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	/**
	 * Formats the time of a date and time for display.
	 *
	 * @param date the date, or null.
	 * @return the time in the default locale's medium style, or "" for null.
	 */
	public static String formatTime(Date date)
	{
		return date == null ? "" : DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
	}
}
