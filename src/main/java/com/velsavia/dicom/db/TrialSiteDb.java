/*
 * Static SQL access to the TrialSite table through DBManager, where each row ties a site ID and an
 * optional name to a clinical trial key. insert creates rows and list returns them per trial for
 * the choosers. loadElements turns one row into DICOM site elements. delete removes a row after
 * clearing the StudyTable references to it.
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
 * Methods for managing the TrialSite table: the sites of each clinical trial.
 */
final class TrialSiteDb
{
	private TrialSiteDb()
	{
	}

	/**
	 * Creates the TrialSite table.
	 *
	 * @param connection a database connection.
	 * @param logStream  where to report; may be null.
	 * @throws SQLException if a database error occurs.
	 */
	static void createTable(Connection connection, PrintStream logStream)
			throws SQLException
	{
		if (logStream != null)
			logStream.println("DBManager: creating TrialSite table");
		// Keys are generated by the database starting at 1; SiteName is the only nullable column,
		// which TrialSiteInfo.toString allows for.
		DBManager.update(connection, "CREATE TABLE TrialSite("
				+ "TrialSiteKey INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
				+ "ClinicalTrialKey INTEGER not null,"
				+ "SiteID VARCHAR(64) not null,"
				+ "SiteName VARCHAR(64))");
	}

	/**
	 * Loads the elements of a site.
	 *
	 * @param connection a database connection.
	 * @param key        the key of the site.
	 * @param siteID     if not null, a site ID pattern (with '*' and '?') that the site must match.
	 * @param logStream  unused.
	 * @return the site ID and name elements, or null if the site doesn't exist or doesn't match.
	 * @throws SQLException if a database error occurs.
	 */
	static DCMObject loadElements(Connection connection, int key, String siteID, PrintStream logStream)
			throws SQLException
	{
		List<Object[]> rows = DBManager.query(connection, "SELECT SiteID, SiteName FROM TrialSite WHERE TrialSiteKey = ?", key);
		// A missing key and a site ID that fails the pattern both give null; with a null pattern
		// any existing row matches. Only the first row is read, since the key is the primary key.
		if (rows.isEmpty() || (siteID != null && !DBManager.matches(siteID, (String) rows.get(0)[0])))
			return null;
		DCMObject obj = new DCMObject();
		DBManager.putString(obj, AttributeTag.CLINICAL_TRIAL_SITE_ID, (String) rows.get(0)[0]);
		DBManager.putString(obj, AttributeTag.CLINICAL_TRIAL_SITE_NAME, (String) rows.get(0)[1]);
		return obj;
	}

	/**
	 * Lists the sites of a trial.
	 *
	 * @throws SQLException if a database error occurs.
	 */
	static List<TrialSiteInfo> list(Connection connection, int trialKey)
			throws SQLException
	{
		List<TrialSiteInfo> sites = new ArrayList<TrialSiteInfo>();
		// Ordering by SiteID fixes the order in which the dialogs present sites and which one they
		// preselect.
		for (Object[] row : DBManager.query(connection, "SELECT TrialSiteKey, SiteID, SiteName FROM TrialSite"
				+ " WHERE ClinicalTrialKey = ? ORDER BY SiteID", trialKey))
			sites.add(new TrialSiteInfo((Integer) row[0], (String) row[1], (String) row[2]));
		return sites;
	}

	/**
	 * Adds a site to a trial.
	 *
	 * @return the key of the new site.
	 * @throws SQLException if a database error occurs.
	 */
	static int insert(Connection connection, int trialKey, String siteID, String siteName)
			throws SQLException
	{
		// The key returned is the one DBManager.insert reports for the new identity row.
		return DBManager.insert(connection, "INSERT INTO TrialSite (ClinicalTrialKey, SiteID, SiteName) VALUES (?, ?, ?)",
				trialKey, siteID, siteName);
	}

	/**
	 * Deletes a site, and clears the studies' references to it.
	 *
	 * @throws SQLException if a database error occurs.
	 */
	static void delete(Connection connection, int key)
			throws SQLException
	{
		// References are cleared before the row is deleted, so no study is left holding the key of
		// a removed site.
		StudyTable.clearTrialSite(connection, key);
		DBManager.update(connection, "DELETE FROM TrialSite WHERE TrialSiteKey = ?", key);
	}

} // class TrialSiteDb
