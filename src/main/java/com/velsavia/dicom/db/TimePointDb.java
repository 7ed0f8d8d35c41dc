/*
 * Creates, reads, adds and deletes rows of the TimePoint table, each tied to a trial through
 * ClinicalTrialKey. Rows are shared with the Study table by key, so deletion first clears any
 * study references and only then removes the row. loadElements turns one row into DCMObject
 * time-point attributes and can also filter by an ID pattern.
 */
package com.velsavia.dicom.db;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.DCMObject;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Methods for managing the TimePoint table: the time points of each clinical trial.
 */
final class TimePointDb
{
	private TimePointDb()
	{
	}

	/**
	 * Creates the TimePoint table.
	 *
	 * @param connection a database connection.
	 * @param logStream  where to report; may be null.
	 * @throws SQLException if a database error occurs.
	 */
	static void createTable(Connection connection, PrintStream logStream)
			throws SQLException
	{
		if (logStream != null)
			logStream.println("DBManager: creating TimePoint table");
		// TimePointID is required and Description is optional; nothing stops two time points of
		// one trial from sharing an ID.
		DBManager.update(connection, "CREATE TABLE TimePoint("
				+ "TimePointKey INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
				+ "ClinicalTrialKey INTEGER not null,"
				+ "TimePointID VARCHAR(64) not null,"
				+ "Description VARCHAR(64))");
	}

	/**
	 * Loads the elements of a time point.
	 *
	 * @param connection a database connection.
	 * @param key        the key of the time point.
	 * @param timePointID     if not null, a time point ID pattern (with '*' and '?') that the time point must match.
	 * @param logStream  unused.
	 * @return the time point ID and name elements, or null if the time point doesn't exist or doesn't match.
	 * @throws SQLException if a database error occurs.
	 */
	static DCMObject loadElements(Connection connection, int key, String timePointID, PrintStream logStream)
			throws SQLException
	{
		List<Object[]> rows = DBManager.query(connection, "SELECT TimePointID, Description FROM TimePoint WHERE TimePointKey = ?", key);
		// The key is the primary key, so there is at most one row; a missing row and a pattern
		// mismatch both give null.
		if (rows.isEmpty() || (timePointID != null && !DBManager.matches(timePointID, (String) rows.get(0)[0])))
			return null;
		DCMObject obj = new DCMObject();
		DBManager.putString(obj, AttributeTag.CLINICAL_TRIAL_TIME_POINT_ID, (String) rows.get(0)[0]);
		// The description may be null when the column is empty; it is passed to putString as it
		// stands.
		DBManager.putString(obj, AttributeTag.CLINICAL_TRIAL_TIME_POINT_DESCRIPTION, (String) rows.get(0)[1]);
		return obj;
	}

	/**
	 * Lists the time points of a trial.
	 *
	 * @throws SQLException if a database error occurs.
	 */
	static List<TimePoint> list(Connection connection, int trialKey)
			throws SQLException
	{
		List<TimePoint> timePoints = new ArrayList<TimePoint>();
		// Rows come back sorted by ID, and the key column is cast to Integer because
		// DBManager.query returns untyped rows.
		for (Object[] row : DBManager.query(connection, "SELECT TimePointKey, TimePointID, Description FROM TimePoint"
				+ " WHERE ClinicalTrialKey = ? ORDER BY TimePointID", trialKey))
			timePoints.add(new TimePoint((Integer) row[0], (String) row[1], (String) row[2]));
		return timePoints;
	}

	/**
	 * Adds a time point to a trial.
	 *
	 * @return the key of the new time point.
	 * @throws SQLException if a database error occurs.
	 */
	static int insert(Connection connection, int trialKey, String timePointID, String description)
			throws SQLException
	{
		// DBManager.insert supplies the generated key of the new row.
		return DBManager.insert(connection, "INSERT INTO TimePoint (ClinicalTrialKey, TimePointID, Description) VALUES (?, ?, ?)",
				trialKey, timePointID, description);
	}

	/**
	 * Deletes a time point, and clears the studies' references to it.
	 *
	 * @throws SQLException if a database error occurs.
	 */
	static void delete(Connection connection, int key)
			throws SQLException
	{
		// Studies are cleared first, so no study is left pointing at a time point key that no
		// longer exists.
		StudyTable.clearTimePoint(connection, key);
		DBManager.update(connection, "DELETE FROM TimePoint WHERE TimePointKey = ?", key);
	}

} // class TimePointDb
