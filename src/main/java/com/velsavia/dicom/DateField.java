/*
 * Holds a Swing text field for typing a date in the format that DCMObject.getBirthDateFormat
 * gives. setDate writes a date into the field with that format, and getDate parses the trimmed
 * text back with the same format.
 */
package com.velsavia.dicom;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JTextField;

/**
 * A text field for entering a date, in the form of {@link DCMObject#getBirthDateFormat()}.
 */
public class DateField extends JTextField
{
	/**
	 * Creates an empty date field.
	 */
	public DateField()
	{
		super(10);
		// The example in the tooltip is today's date, formatted when the field is built.
		this.setToolTipText("for example " + DCMObject.getBirthDateFormat().format(new Date()));
	}

	/**
	 * Shows a date.
	 *
	 * @param date the date.
	 */
	public void setDate(Date date)
	{
		this.setText(DCMObject.getBirthDateFormat().format(date));
	}

	/**
	 * Gets the date entered.
	 *
	 * @return the date, or null if the field is empty.
	 * @throws InvalidDateException if the text is not a valid date.
	 */
	public Date getDate() throws InvalidDateException
	{
		String text = this.getText().trim();
		// A blank field gives null and not an error, so callers can tell "no date" apart from a
		// bad date.
		if (text.isEmpty())
			return null;
		DateFormat format = DCMObject.getBirthDateFormat();
		// Non-lenient parsing rejects values that are out of range, such as month 13, instead of
		// rolling them over into the next year.
		format.setLenient(false);
		try
		{
			return format.parse(text);
		}
		catch (ParseException e)
		{
			throw new InvalidDateException("\"" + text + "\" is not a valid date");
		}
	}
}
