/*
 * Keeps the ClinicalTrial table of sponsor, protocol ID and protocol name rows, all through
 * DBManager on a connection the caller supplies. Every lookup and check goes through list, which
 * reads the whole table sorted by sponsor then protocol ID; get, insert and deleteSponsor scan
 * that list in memory rather than querying by column. Deleting a trial first removes its sites and
 * time points through TrialSiteDb and TimePointDb and clears study references in StudyTable, then
 * removes the trial row itself.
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
 * Methods for managing the ClinicalTrial table.
 */
final class ClinicalTrialDb
{
	private ClinicalTrialDb()
	{
	}

	/**
	 * Creates the ClinicalTrial table.
	 *
	 * @param connection a database connection.
	 * @param logStream  where to report; may be null.
	 * @throws SQLException if a database error occurs.
	 */
	static void createTable(Connection connection, PrintStream logStream)
			throws SQLException
	{
		if (logStream != null)
			logStream.println("DBManager: creating ClinicalTrial table");
		// The database generates the key starting at 1, so callers never supply it; sponsor name
		// and protocol ID are required, and protocol name may be null.
		DBManager.update(connection, "CREATE TABLE ClinicalTrial("
				+ "ClinicalTrialKey INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
				+ "SponsorName VARCHAR(64) not null,"
				+ "ProtocolID VARCHAR(64) not null,"
				+ "ProtocolName VARCHAR(64))");
	}

	/**
	 * Loads the elements of a trial.
	 *
	 * @param connection a database connection.
	 * @param key        the key of the trial.
	 * @param protocolID if not null, a protocol ID pattern (with '*' and '?') that the trial must match.
	 * @param logStream  unused.
	 * @return the sponsor name, protocol ID and protocol name elements, or null if the trial
	 * doesn't exist or doesn't match.
	 * @throws SQLException if a database error occurs.
	 */
	static DCMObject loadElements(Connection connection, int key, String protocolID, PrintStream logStream)
			throws SQLException
	{
		ClinicalTrialInfo trial = get(connection, key);
		// A null protocolID skips the pattern test, so any existing trial matches; a missing key
		// gives null either way.
		if (trial == null || (protocolID != null && !DBManager.matches(protocolID, trial.protocolID)))
			return null;
		DCMObject obj = new DCMObject();
		DBManager.putString(obj, AttributeTag.CLINICAL_TRIAL_SPONSOR_NAME, trial.sponsorName);
		DBManager.putString(obj, AttributeTag.CLINICAL_TRIAL_PROTOCOL_ID, trial.protocolID);
		DBManager.putString(obj, AttributeTag.CLINICAL_TRIAL_PROTOCOL_NAME, trial.protocolName);
		return obj;
	}

	/**
	 * Gets a trial.
	 *
	 * @param connection a database connection.
	 * @param key        the key of the trial.
	 * @return the trial, or null if there is none with that key.
	 * @throws SQLException if a database error occurs.
	 */
	static ClinicalTrialInfo get(Connection connection, int key)
			throws SQLException
	{
		// A linear scan over the full, freshly queried table on every call.
		for (ClinicalTrialInfo trial : list(connection))
			if (trial.key == key)
				return trial;
		return null;
	}

	/**
	 * Lists all the trials, by sponsor and protocol ID.
	 *
	 * @param connection a database connection.
	 * @return the trials.
	 * @throws SQLException if a database error occurs.
	 */
	static List<ClinicalTrialInfo> list(Connection connection)
			throws SQLException
	{
		List<ClinicalTrialInfo> trials = new ArrayList<ClinicalTrialInfo>();
		for (Object[] row : DBManager.query(connection, "SELECT ClinicalTrialKey, SponsorName, ProtocolID, ProtocolName"
				+ " FROM ClinicalTrial ORDER BY SponsorName, ProtocolID"))
			trials.add(new ClinicalTrialInfo((Integer) row[0], (String) row[1], (String) row[2], (String) row[3]));
		return trials;
	}

	/**
	 * Adds a trial.
	 *
	 * @return the key of the new trial.
	 * @throws SQLException if a database error occurs, or a trial with that sponsor and protocol ID exists.
	 */
	static int insert(Connection connection, String sponsorName, String protocolID, String protocolName)
			throws SQLException
	{
		// The duplicate check is exact and case-sensitive on both sponsor and protocol ID, so the
		// same protocol ID under another sponsor is accepted.
		for (ClinicalTrialInfo trial : list(connection))
			if (trial.sponsorName.equals(sponsorName) && trial.protocolID.equals(protocolID))
				throw new SQLException("trial " + protocolID + " of " + sponsorName + " already exists");
		return DBManager.insert(connection, "INSERT INTO ClinicalTrial (SponsorName, ProtocolID, ProtocolName)"
				+ " VALUES (?, ?, ?)", sponsorName, protocolID, protocolName);
	}

	/**
	 * Changes the details of a trial.
	 *
	 * @throws SQLException if a database error occurs.
	 */
	static void update(Connection connection, ClinicalTrialInfo trial)
			throws SQLException
	{
		// All three text columns are overwritten at once, so a caller changing one field must pass
		// the other two unchanged.
		DBManager.update(connection, "UPDATE ClinicalTrial SET SponsorName = ?, ProtocolID = ?, ProtocolName = ?"
				+ " WHERE ClinicalTrialKey = ?", trial.sponsorName, trial.protocolID, trial.protocolName, trial.key);
	}

	/**
	 * Deletes a trial with its sites and time points, and clears the studies' references to them.
	 *
	 * @throws SQLException if a database error occurs.
	 */
	static void delete(Connection connection, int key)
			throws SQLException
	{
		// The sites and time points of this trial key are removed one by one before the trial row,
		// so no site, time point or study is left pointing at a removed key.
		for (TrialSiteInfo site : TrialSiteDb.list(connection, key))
			TrialSiteDb.delete(connection, site.key);
		for (TimePoint timePoint : TimePointDb.list(connection, key))
			TimePointDb.delete(connection, timePoint.key);
		StudyTable.clearClinicalTrial(connection, key);
		DBManager.update(connection, "DELETE FROM ClinicalTrial WHERE ClinicalTrialKey = ?", key);
	}

	/**
	 * Deletes all the trials of a sponsor.
	 *
	 * @return the number of trials deleted.
	 * @throws SQLException if a database error occurs.
	 */
	static int deleteSponsor(Connection connection, String sponsorName)
			throws SQLException
	{
		int count = 0;
		// The list is read once before any deletion, so deleting inside the loop doesn't disturb
		// the iteration; a sponsor with three trials gives 3, and an unknown sponsor gives 0.
		for (ClinicalTrialInfo trial : list(connection))
		{
			if (trial.sponsorName.equals(sponsorName))
			{
				delete(connection, trial.key);
				count++;
			}
		}
		return count;
	}

} // class ClinicalTrialDb
