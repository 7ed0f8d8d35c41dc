/*
 * Asks the user for a trial series ID and description in two input dialogs and returns an edit
 * that writes them to a series.
 */
package com.velsavia.dicom.db;

import java.sql.Connection;

import javax.swing.JOptionPane;

/**
 * Asks the user for the clinical trial series ID and description to give to series.
 */
final class SeriesEditor
{
	private SeriesEditor()
	{
	}

	/**
	 * Ask the user for the trial series ID and description.
	 *
	 * @param frame      the Database Manager.
	 * @param connection unused.
	 * @param trialKey   unused: any series of the trial may be given any series ID.
	 * @return the edit to run on each series, or null if the user cancelled.
	 */
	static SeriesTask getTask(DatabaseManagerFrame frame, Connection connection, int trialKey)
	{
		final String id = JOptionPane.showInputDialog(frame, "Clinical trial series ID:");
		// showInputDialog returns null on Cancel, so either prompt being cancelled abandons the
		// whole edit.
		if (id == null)
			return null;
		final String description = JOptionPane.showInputDialog(frame, "Clinical trial series description:");
		if (description == null)
			return null;
		// Values are trimmed, and blank input becomes null, which clears the column: "  " gives
		// null, and " A1 " gives "A1".
		return (seriesConnection, seriesUid) -> SeriesDb.setTrialSeries(seriesConnection, seriesUid,
				id.trim().length() > 0 ? id.trim() : null, description.trim().length() > 0 ? description.trim() : null);
	}
}
