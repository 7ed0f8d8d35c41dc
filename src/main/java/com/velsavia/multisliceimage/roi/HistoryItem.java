package com.velsavia.multisliceimage.roi;

import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.OperatorID;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A history item for an action taken on a region of interest.
 */
public class HistoryItem implements Cloneable
{
	/**
	 * The version 1 format in which dates are represented.
	 */
	private final static SimpleDateFormat
        DATE_TIME_FORMAT_VERSION_1 = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);

	/**
	 * The pattern uses kk (hours 1 to 24) and US month abbreviations, so the text does not depend
	 * on the default locale.
	 */
	static
	{
		DATE_TIME_FORMAT_VERSION_1.applyPattern("dd MMM yyyy kk:mm:ss");
	}

	/**
	 * The action that is being performed.
	 */
	private final HistoryType action;

	/**
	 * The timestamp of the action.
	 */
	private final Date timeStamp;

	/**
	 * The name / ID of the operator performing the action.
	 */
	private final String ID;

	/**
	 * Constructs with an action, the current time/date and the current operator ID.
	 * @param action the action to be recorded.
	 */
	public HistoryItem(HistoryType action)
	{
		// Stamps the item with the current time and the current operator ID.
		this(action, new Date(), OperatorID.getOperatorID());
	}

	/**
	 * Constructs with an action, a time/date and an operator ID.
	 * @param action the action to be recorded.
	 * @param dateTime the time/date of the action.
	 * @param ID the operator ID.
	 */
	HistoryItem(HistoryType action, Date dateTime, String ID)
	{
		this.action = action;
		this.timeStamp = dateTime;
		this.ID = ID;
	}

	/**
	 * Gets the action of this history item.
	 * @return the action as a HistoryType
	 */
	public HistoryType getAction()
	{
		return this.action;
	}

	/**
	 * Gets the action of this history item, as a string.
	 * @return the action string.
	 */
	public String getActionString()
	{
		return this.action.toString();
	}

	/**
	 * Gets the timestamp of this history item.
	 * @return the timestamp
	 */
	public Date getTimeStamp()
	{
	  // Returns a copy, so callers cannot alter the stored timestamp through the returned Date.
	  return (Date)this.timeStamp.clone();
	}

	/**
	 * Gets the timestamp of this history item, as a string.
	 * @return the timestamp string
	 */
	public String getTimeStampString()
	{
	  // A null timestamp gives placeholder text instead of a formatted date.
	  if (this.timeStamp != null)
		  return ActionHistoryItem.getDateTimeFormat().format(this.timeStamp);
	  else
		  return "Unknown date/time";
	}

	/**
	 * Gets the ID of the operator who performed the action.
	 * @return the operator ID.
	 */
	public String getID()
	{
	  return this.ID;
	}

	static SimpleDateFormat getDateTimeFormatVersion1()
	{
		// SimpleDateFormat is mutable and not thread-safe, so each caller gets its own copy of the
		// shared format.
		return (SimpleDateFormat)DATE_TIME_FORMAT_VERSION_1.clone();
	}

	// overriding methods

	@Override
    public HistoryItem clone()
	{
		try
		{
			// This is a shallow copy: the clone shares the same Date and strings, and all fields
			// are final.
			return (HistoryItem)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// This cannot happen, because the class implements Cloneable.
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * Gets a string representation of this HistoryItem.
	 * @return the string.
	 */
	@Override
	public String toString()
	{ return this.getActionString() + " \"" +
			 this.getTimeStampString() + "\" " +
			 "by" + " " + "Operator" + " " + "ID" +
			 "=\"" + this.ID + "\"";
	} // end of toString() method

} // end of HistoryItem class
