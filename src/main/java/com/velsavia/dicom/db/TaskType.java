/*
 * Lists the bulk operations on studies that StudyActionTask can run, each with the menu text it
 * also uses in its completion message.
 */
package com.velsavia.dicom.db;

/**
 * The operations that can be run on a set of studies.
 */
enum TaskType
{
	/**
	 * Remove the studies from their clinical trial, site and time point.
	 */
	UNASSIGN_TRIAL("Remove from trial");

	/**
	 * The text of the operation in menus.
	 */
	final String label;

	TaskType(String label)
	{
		this.label = label;
	}
}
