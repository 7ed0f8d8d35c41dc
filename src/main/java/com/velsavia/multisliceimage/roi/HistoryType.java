package com.velsavia.multisliceimage.roi;

/**
 * The kinds of history lines that can be associated with a ROI.
 */
public enum HistoryType
{
	/**
	 * The history action is to CREATE.
	 */
	CREATE("Created "),

	/**
	 * The history action is to MODIFY (subsequently).
	 */
	MODIFY("Modified"),

	/**
	 * The history action is to DELETE.
	 */
	DELETE("Deleted ");

	/**
	 * Every string is eight characters long. CREATE and DELETE carry a trailing space to match
	 * "Modified" in width.
	 */
	private String historyString;

	/**
	 * Constructs with a string.
	 * @param val the string associated with the enum.
	 */
	HistoryType(String val)
	{
		this.historyString = val;
	} // end of HistoryType(String val) constructor

	/**
	 * Gets the string for the enum.
	 * @return the string.
	 */
	@Override
	public String toString()
	{
		// Returns the display string, not the constant name. HistoryItem.getActionString depends
		// on this.
		return this.historyString;
	} // end of toString() method

} // end of HistoryType enum
