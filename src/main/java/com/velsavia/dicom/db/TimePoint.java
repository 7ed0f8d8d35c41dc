/*
 * An immutable time point of a clinical trial, holding its database key, ID and optional
 * description. toString gives the display text: ID BL with description Baseline shows as "BL -
 * Baseline", and with a null description just "BL".
 */
package com.velsavia.dicom.db;

/**
 * A time point of a clinical trial, held in the TimePoint table.
 */
final class TimePoint implements TimePointInfo
{
	/**
	 * The database key of the time point.
	 */
	final int key;

	/**
	 * The ID of the time point.
	 */
	final String id;

	/**
	 * The description of the time point.
	 */
	final String description;

	TimePoint(int key, String id, String description)
	{
		this.key = key;
		this.id = id;
		this.description = description;
	}

	@Override
	public String toString()
	{
		return this.id + (this.description == null ? "" : " - " + this.description);
	}
}
