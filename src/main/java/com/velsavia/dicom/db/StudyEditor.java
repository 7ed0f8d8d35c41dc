/*
 * Asks the user to choose a time point and a site for studies of one trial, and returns an edit
 * that writes both choices to each study.
 */
package com.velsavia.dicom.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Asks the user how to edit the studies of a clinical trial: their time point and their site.
 */
final class StudyEditor
{
	private StudyEditor()
	{
	}

	/**
	 * Ask the user for the new time point and site of studies of a trial.
	 *
	 * @param frame      the Database Manager.
	 * @param connection a database connection.
	 * @param trialKey   the key of the trial.
	 * @return the edit to run on each study, or null if the user cancelled.
	 * @throws SQLException if a database error occurs.
	 */
	static StudyTask getTask(DatabaseManagerFrame frame, Connection connection, int trialKey)
			throws SQLException
	{
		final TimePoint timePoint = TimePointDialogs.selectTimePoint(frame, connection, trialKey);
		final Integer siteKey = TimePointDialogs.selectKinds(connection, trialKey, timePoint);
		// With no time point chosen the whole edit is abandoned, even if a site was picked.
		if (timePoint == null)
			return null;
		return (studyConnection, study, logStream) -> {
			// The site is changed only when one was chosen; otherwise the study keeps its current
			// site.
			StudyTable.setTimePoint(studyConnection, study, timePoint, timePoint.key, null, logStream);
			if (siteKey != null)
				StudyTable.setTrialSite(studyConnection, study, new TrialSiteInfo(siteKey, null, null), null, logStream);
		};
	}
}
