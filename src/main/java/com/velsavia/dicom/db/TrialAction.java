/*
 * The five things an AssignTrialDialog can do with the chosen trial, each carrying the title its
 * dialog shows.
 */
package com.velsavia.dicom.db;

/**
 * What an {@link AssignTrialDialog} does with the trial the user chooses.
 */
enum TrialAction
{
	/**
	 * Assign the selected studies to a trial and site.
	 */
	ASSIGN_TRIAL("Assign to Clinical Trial"),
	/**
	 * Add a new trial.
	 */
	NEW_TRIAL("New Clinical Trial"),
	/**
	 * Change the details of a trial.
	 */
	EDIT_TRIAL("Edit Clinical Trial"),
	/**
	 * Delete a trial.
	 */
	DELETE_TRIAL("Delete Clinical Trial"),
	/**
	 * Delete all the trials of a sponsor.
	 */
	DELETE_SPONSOR("Delete Sponsor");

	/**
	 * The dialog title.
	 */
	final String title;

	/**
	 * Each constant's title is set once here and read through the package-private field.
	 */
	TrialAction(String title)
	{
		this.title = title;
	}
}
