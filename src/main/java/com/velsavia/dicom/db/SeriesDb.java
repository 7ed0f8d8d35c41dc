/*
 * Stores and reads the Series and Image tables beneath the Study table. Import code calls
 * findOrInsertKey and then insertImage, loading calls loadSeriesForStudy, and the set and undelete
 * methods mark rows through DeletedFlag instead of removing them. Rows leave the tables only in
 * purgeDeleted, which also removes images and series whose parent rows are gone, because the
 * tables declare no foreign keys. Series rows refer to Study by StudyKey, and Image rows refer to
 * Series by SeriesKey.
 */
package com.velsavia.dicom.db;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.DCMObject;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Methods for managing the Series table and the Image table beneath it.
 */
final class SeriesDb
{
	/**
	 * Only static methods; never instantiated.
	 */
	private SeriesDb()
	{
	}

	/**
	 * Creates the Series and Image tables.
	 *
	 * @param connection a database connection.
	 * @param logStream  where to report; may be null.
	 * @throws SQLException if a database error occurs.
	 */
	static void createTables(Connection connection, PrintStream logStream)
			throws SQLException
	{
		if (logStream != null)
			logStream.println("DBManager: creating Series and Image tables");
		// DeletedFlag defaults to 0, so new rows start undeleted; ModifiedDate is refreshed by
		// every update method below.
		DBManager.update(connection, "CREATE TABLE Series("
				+ "SeriesKey INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
				+ "StudyKey INTEGER not null,"
				+ "SeriesUID VARCHAR(64),"
				+ "SeriesNumber INTEGER,"
				+ "Modality VARCHAR(16),"
				+ "Description VARCHAR(64),"
				+ "TrialSeriesID VARCHAR(64),"
				+ "TrialSeriesDescription VARCHAR(64),"
				+ "DeletedFlag SMALLINT not null DEFAULT 0,"
				+ "EnteredDate TIMESTAMP not null DEFAULT CURRENT TIMESTAMP,"
				+ "ModifiedDate TIMESTAMP not null DEFAULT CURRENT TIMESTAMP)");
		// FilePath is required because getImageFiles and purgeDeleted locate image files only
		// through this column.
		DBManager.update(connection, "CREATE TABLE Image("
				+ "ImageKey INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
				+ "SeriesKey INTEGER not null,"
				+ "InstanceUID VARCHAR(64),"
				+ "SOPClassUID VARCHAR(64),"
				+ "InstanceNumber INTEGER,"
				+ "FilePath VARCHAR(1024) not null,"
				+ "DeletedFlag SMALLINT not null DEFAULT 0,"
				+ "EnteredDate TIMESTAMP not null DEFAULT CURRENT TIMESTAMP)");
	}

	/**
	 * Finds the undeleted series of a study with the series UID of an object, or inserts one.
	 *
	 * @param connection a database connection.
	 * @param dcmObject  the object holding the series details.
	 * @param studyKey   the key of the study.
	 * @param logStream  where to report; may be null.
	 * @return the series key.
	 * @throws SQLException if a database error occurs.
	 */
	static int findOrInsertKey(Connection connection, DCMObject dcmObject, int studyKey, PrintStream logStream)
			throws SQLException
	{
		String uid = DBManager.getString(dcmObject, AttributeTag.SERIES_INSTANCE_UID);
		// SQL equality never matches NULL, so a missing series UID needs IS NULL and one fewer
		// parameter; series flagged as deleted are never reused, and an import of a deleted series
		// therefore creates a new row.
		String query = "SELECT SeriesKey FROM Series WHERE StudyKey = ? AND DeletedFlag = 0 AND "
				+ (uid == null ? "SeriesUID IS NULL" : "SeriesUID = ?");
		// queryKey takes only the first matching row, so if several undeleted rows share a study
		// and UID, one of them is returned.
		Integer key = queryKey(connection, query, uid == null ? new Object[] {studyKey} : new Object[] {studyKey, uid});
		if (key != null)
			return key;
		if (logStream != null)
			logStream.println("DBManager: inserting series " + uid);
		DBManager.update(connection, "INSERT INTO Series (StudyKey, SeriesUID, SeriesNumber, Modality, Description,"
						+ " TrialSeriesID, TrialSeriesDescription) VALUES (?, ?, ?, ?, ?, ?, ?)",
				studyKey, uid, dcmObject.getSeriesNumber(),
				DBManager.getString(dcmObject, AttributeTag.MODALITY),
				DBManager.getString(dcmObject, AttributeTag.SERIES_DESCRIPTION),
				DBManager.getString(dcmObject, AttributeTag.CLINICAL_TRIAL_SERIES_ID),
				DBManager.getString(dcmObject, AttributeTag.CLINICAL_TRIAL_SERIES_DESCRIPTION));
		// The new key is read back with the same lookup query, which finds the row just inserted;
		// if nothing comes back, the insert is treated as a failure.
		key = queryKey(connection, query, uid == null ? new Object[] {studyKey} : new Object[] {studyKey, uid});
		if (key == null)
			throw new SQLException("could not get generated Key for Series table");
		return key;
	}

	/**
	 * Inserts an Image entry, unless the series already holds this instance.
	 *
	 * @param connection a database connection.
	 * @param dcmObject  the image.
	 * @param seriesKey  the key of its series.
	 * @param file       the file holding the image.
	 * @param logStream  where to report; may be null.
	 * @throws SQLException if a database error occurs.
	 */
	static void insertImage(Connection connection, DCMObject dcmObject, int seriesKey, File file, PrintStream logStream)
			throws SQLException
	{
		String uid = DBManager.getString(dcmObject, AttributeTag.SOP_INSTANCE_UID);
		// Duplicate detection is scoped to the series and works only when the image has an SOP
		// instance UID; images without one are always inserted again.
		if (uid != null && queryKey(connection, "SELECT ImageKey FROM Image WHERE SeriesKey = ? AND InstanceUID = ?",
				seriesKey, uid) != null)
			return;
		String number = DBManager.getString(dcmObject, AttributeTag.INSTANCE_NUMBER);
		Integer instanceNumber = null;
		try
		{
			// An instance number that does not parse as an integer, such as "1.5" or one with
			// surrounding spaces, is stored as NULL instead of failing the insert; "12" is stored
			// as 12.
			if (number != null)
				instanceNumber = Integer.valueOf(number);
		}
		catch (NumberFormatException ignored)
		{
		}
		if (logStream != null)
			logStream.println("DBManager: inserting image " + file);
		DBManager.update(connection, "INSERT INTO Image (SeriesKey, InstanceUID, SOPClassUID, InstanceNumber, FilePath)"
						+ " VALUES (?, ?, ?, ?, ?)",
				seriesKey, uid, DBManager.getString(dcmObject, AttributeTag.SOP_CLASS_UID), instanceNumber,
				file.getAbsolutePath());
	}

	/**
	 * Returns the first column of the first row as an Integer, or null when the query yields no
	 * rows; countSeries reuses it for COUNT(*).
	 */
	private static Integer queryKey(Connection connection, String sql, Object... params)
			throws SQLException
	{
		try (PreparedStatement ps = connection.prepareStatement(sql))
		{
			DBManager.setParameters(ps, params);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getInt(1) : null;
			}
		}
	}

	/**
	 * Loads the series of a study, each as a clone of the study object with the series elements added.
	 *
	 * @param connection a database connection.
	 * @param studyKey   the key of the study.
	 * @param template   the template passed on when loading the study.
	 * @param monitor    passed on when loading the study; may be null.
	 * @param logStream  where to report; may be null.
	 * @return the series objects.
	 * @throws SQLException if a database error occurs.
	 */
	static List<DCMObject> loadSeriesForStudy(Connection connection, int studyKey, DCMObject template,
											  MonitorWorker monitor, PrintStream logStream)
			throws SQLException
	{
		// Each series below starts as a clone of this study object, so every series carries the
		// study-level attributes.
		DCMObject study = StudyTable.loadStudy(connection, studyKey, template, monitor, logStream);
		List<DCMObject> series = new LinkedList<DCMObject>();
		// Deleted series are included here; the deleted state goes onto each object so the caller
		// can filter, as SearchTask does.
		try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM Series WHERE StudyKey = ? ORDER BY SeriesNumber"))
		{
			ps.setInt(1, studyKey);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					DCMObject obj = study.clone();
					DBManager.putString(obj, AttributeTag.SERIES_INSTANCE_UID, rs.getString("SeriesUID"));
					int number = rs.getInt("SeriesNumber");
					// getInt returns 0 for SQL NULL, so wasNull separates a missing number, which
					// is stored as an empty string, from a real series number 0.
					DBManager.putString(obj, AttributeTag.SERIES_NUMBER, rs.wasNull() ? "" : Integer.toString(number));
					DBManager.putString(obj, AttributeTag.MODALITY, rs.getString("Modality"));
					DBManager.putString(obj, AttributeTag.SERIES_DESCRIPTION, rs.getString("Description"));
					// The trial series columns are copied only when present, so a missing value
					// leaves the attribute out rather than storing it as empty.
					if (rs.getString("TrialSeriesID") != null)
						DBManager.putString(obj, AttributeTag.CLINICAL_TRIAL_SERIES_ID, rs.getString("TrialSeriesID"));
					if (rs.getString("TrialSeriesDescription") != null)
						DBManager.putString(obj, AttributeTag.CLINICAL_TRIAL_SERIES_DESCRIPTION,
								rs.getString("TrialSeriesDescription"));
					obj.setDeleted(rs.getInt("DeletedFlag") != 0);
					series.add(obj);
				}
			}
		}
		return series;
	}

	/**
	 * Sets or clears the deleted flag of all the series and images of a study.
	 *
	 * @param connection a database connection.
	 * @param studyKey   the key of the study.
	 * @param deleted    the new state of the flag.
	 * @param monitor    unused.
	 * @param logStream  unused.
	 * @throws SQLException if a database error occurs.
	 */
	static void setDeleted(Connection connection, Integer studyKey, boolean deleted,
						   MonitorWorker monitor, PrintStream logStream)
			throws SQLException
	{
		int flag = deleted ? 1 : 0;
		// Images are reached through the study's series, so the flags on images and series move
		// together; only Series rows get a new ModifiedDate.
		DBManager.update(connection, "UPDATE Image SET DeletedFlag = ? WHERE SeriesKey IN"
				+ " (SELECT SeriesKey FROM Series WHERE StudyKey = ?)", flag, studyKey);
		DBManager.update(connection, "UPDATE Series SET DeletedFlag = ?, ModifiedDate = CURRENT TIMESTAMP"
				+ " WHERE StudyKey = ?", flag, studyKey);
	}

	/**
	 * Sets or clears the deleted flag of one series and its images.
	 *
	 * @param connection a database connection.
	 * @param seriesUid  the series instance UID.
	 * @param deleted    the new state of the flag.
	 * @throws SQLException if a database error occurs.
	 */
	static void setSeriesDeleted(Connection connection, String seriesUid, boolean deleted)
			throws SQLException
	{
		int flag = deleted ? 1 : 0;
		// Matching is by UID alone, so every Series row with this UID, in any study and deleted or
		// not, is changed together with its images.
		DBManager.update(connection, "UPDATE Image SET DeletedFlag = ? WHERE SeriesKey IN"
				+ " (SELECT SeriesKey FROM Series WHERE SeriesUID = ?)", flag, seriesUid);
		DBManager.update(connection, "UPDATE Series SET DeletedFlag = ?, ModifiedDate = CURRENT TIMESTAMP"
				+ " WHERE SeriesUID = ?", flag, seriesUid);
	}

	/**
	 * Clears the deleted flags of all series and images.
	 *
	 * @param connection a database connection.
	 * @throws SQLException if a database error occurs.
	 */
	static void undeleteAll(Connection connection)
			throws SQLException
	{
		// Affects every row in both tables, whatever state the parent study is in.
		DBManager.update(connection, "UPDATE Image SET DeletedFlag = 0");
		DBManager.update(connection, "UPDATE Series SET DeletedFlag = 0, ModifiedDate = CURRENT TIMESTAMP");
	}

	/**
	 * Sets the clinical trial series ID and description of a series.
	 *
	 * @param connection  a database connection.
	 * @param seriesUid   the series instance UID.
	 * @param id          the trial series ID; may be null.
	 * @param description the trial series description; may be null.
	 * @throws SQLException if a database error occurs.
	 */
	static void setTrialSeries(Connection connection, String seriesUid, String id, String description)
			throws SQLException
	{
		// Null arguments clear the columns; every Series row with this UID is updated.
		DBManager.update(connection, "UPDATE Series SET TrialSeriesID = ?, TrialSeriesDescription = ?,"
				+ " ModifiedDate = CURRENT TIMESTAMP WHERE SeriesUID = ?", id, description, seriesUid);
	}

	/**
	 * Removes deleted images and series, and series left without images.
	 *
	 * @param connection   a database connection.
	 * @param removeImages if true, the files of the removed images are deleted from disk.
	 * @param monitor      unused.
	 * @throws SQLException if a database error occurs.
	 */
	static void purgeDeleted(Connection connection, boolean removeImages, MonitorWorker monitor)
			throws SQLException
	{
		// images that are flagged, or whose series or study has gone
		String condition = " WHERE DeletedFlag = 1 OR SeriesKey IN (SELECT SeriesKey FROM Series WHERE DeletedFlag = 1"
				+ " OR StudyKey NOT IN (SELECT StudyKey FROM Study))";
		// File paths must be read before the DELETE below, which uses the same condition, so the
		// files removed are those of the rows about to go; a failed File.delete is ignored and the
		// row is still removed.
		if (removeImages)
		{
			try (PreparedStatement ps = connection.prepareStatement("SELECT FilePath FROM Image" + condition);
				 ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					new File(rs.getString(1)).delete();
			}
		}
		DBManager.update(connection, "DELETE FROM Image" + condition);
		// This must run after the image delete, so that series emptied by it are also removed
		// through the NOT IN Image test.
		DBManager.update(connection, "DELETE FROM Series WHERE DeletedFlag = 1 OR StudyKey NOT IN (SELECT StudyKey FROM Study)"
				+ " OR SeriesKey NOT IN (SELECT SeriesKey FROM Image)");
	}

	/**
	 * Counts the series of a study.
	 *
	 * @param connection a database connection.
	 * @param studyKey   the key of the study.
	 * @return the number of series.
	 * @throws SQLException if a database error occurs.
	 */
	static int countSeries(Connection connection, Integer studyKey)
			throws SQLException
	{
		// Counts every series of the study, deleted or not.
		Integer count = queryKey(connection, "SELECT COUNT(*) FROM Series WHERE StudyKey = ?", studyKey);
		return count == null ? 0 : count;
	}

	/**
	 * Gets the files of the undeleted images of a study, or of one of its series.
	 *
	 * @param connection a database connection.
	 * @param studyUid   the study instance UID; may be null if a series UID is given.
	 * @param seriesUid  the series instance UID, or null for all series of the study.
	 * @return the image files.
	 * @throws SQLException if a database error occurs.
	 */
	static List<File> getImageFiles(Connection connection, String studyUid, String seriesUid)
			throws SQLException
	{
		// Only the Image and Series deleted flags are checked; when a series UID is given it alone
		// selects the rows, and the study UID is ignored.
		String sql = "SELECT i.FilePath FROM Image i, Series s, Study t WHERE i.SeriesKey = s.SeriesKey"
				+ " AND s.StudyKey = t.StudyKey AND i.DeletedFlag = 0 AND s.DeletedFlag = 0"
				+ (seriesUid != null ? " AND s.SeriesUID = ?" : " AND t.StudyUID = ?");
		List<File> files = new ArrayList<File>();
		try (PreparedStatement ps = connection.prepareStatement(sql))
		{
			// The single parameter fills whichever UID condition was chosen above.
			ps.setString(1, seriesUid != null ? seriesUid : studyUid);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					files.add(new File(rs.getString(1)));
			}
		}
		return files;
	}

} // class SeriesDb
