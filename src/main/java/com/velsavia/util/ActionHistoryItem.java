/*
 * Captures the operator and the time when a record is built, and renders them with the action as
 * one line in a fixed US-English date format.
 */
package com.velsavia.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A record of an action: what was done, by whom and when, as written into reports and audit trails.
 */
public class ActionHistoryItem
{
	private final String action;

	private final String operator;

	private final Date date;

	/**
	 * Records an action done now by the current operator.
	 *
	 * @param action what was done.
	 */
	public ActionHistoryItem(String action)
	{
		this.action = action;
		// Operator and date are both taken here, so toString reports when the record was made, not
		// when it is printed.
		this.operator = OperatorID.getOperatorID();
		this.date = new Date();
	}

	/**
	 * Gets the format of the dates of records; a new one each call, as formats are not thread-safe.
	 *
	 * @return the format, for example "14-Dec-2026 15:30:00".
	 */
	public static SimpleDateFormat getDateTimeFormat()
	{
		// Locale.US keeps the month abbreviation in English whatever the default locale.
		return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
	}

	/**
	 * Describes the record.
	 *
	 * @return for example "Transform written by user on 14-Dec-2026 15:30:00".
	 */
	@Override
	public String toString()
	{
		return this.action + " by " + this.operator + " on " + getDateTimeFormat().format(this.date);
	}
}
