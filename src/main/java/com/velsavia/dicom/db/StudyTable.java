/*
 * Maps DICOM study attributes to rows of the Study table over plain JDBC, and maps rows back to
 * DCMObject instances. Inserting goes through findOrInsertKey, which searches for a row matching
 * every stored attribute and inserts one only when none is found. Searching goes through
 * findStudyKeys, which first asks PatientTable for matching patient keys, runs one prepared query
 * per patient and then filters the candidates by clinical trial references; getStudies,
 * loadStudyTree, setDeleted and the clinical trial, site and time point setters all build on it.
 * Deletion has two phases: setDeleted only flags rows and cascades to the patient and series, and
 * purgeDeleted later removes the flagged rows. Every method is static, shares the column-name
 * constants, opens and closes its own statements on the caller's connection, and never commits or
 * rolls back.
 */
package com.velsavia.dicom.db;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DateTimeMatcher;
import com.velsavia.dicom.DicomDateTime;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.ElementValueException;
import com.velsavia.dicom.MultiplicityException;
import com.velsavia.dicom.Uid;
import com.velsavia.image.InvalidImageException;
import com.velsavia.util.MonitorWorker;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import static com.velsavia.dicom.Tag.ACCESSION_NUMBER;
import static com.velsavia.dicom.Tag.REFERRING_PHYSICIAN_NAME;
import static com.velsavia.dicom.Tag.STUDY_DATE;
import static com.velsavia.dicom.Tag.STUDY_DESCRIPTION;
import static com.velsavia.dicom.Tag.STUDY_ID;
import static com.velsavia.dicom.Tag.STUDY_INSTANCE_UID;
import static com.velsavia.dicom.Tag.STUDY_TIME;

/**
 * Methods for managing the Study table.
 */
class StudyTable
{
	/**
	 * Study table name.
	 */
	private static final String TABLE_NAME = "Study";

	/**
	 * Study key column name.
	 */
	static final String KEY_COLUMN = "StudyKey";

	/**
	 * Study UID column name.
	 */
	private static final String UID_COLUMN = "StudyUID";

	/**
	 * Study date column name.
	 */
	private static final String DATE_COLUMN = "StudyDate";

	/**
	 * Study time column name.
	 */
	private static final String TIME_COLUMN = "StudyTime";

	/**
	 * Study ID column name.
	 */
	private static final String ID_COLUMN = "StudyID";

	/**
	 * Accession Number column name.
	 */
	private static final String ACCESSION_COLUMN = "AccessionNumber";

	/**
	 * Uppercase Accession Number column name.
	 */
	private static final String U_ACCESSION_COLUMN = "U" + ACCESSION_COLUMN;

	/**
	 * Study description column name.
	 */
	private static final String DESCRIPTION_COLUMN = "Description";

	/**
	 * Referring Physician column name.
	 */
	private static final String PHYSICIAN_COLUMN = "ReferringPhysician";

	/**
	 * Exported column name.
	 */
	private static final String EXPORTED_COLUMN = "Exported";

	@SuppressWarnings("unused")
	private StudyTable()
	{
		// private constructor - we never instantiate this class
	}

	/**
	 * Doubles single quotes so that a value can be used inside an SQL string literal.
	 *
	 * @param value the value to quote.
	 * @return the value with each single quote doubled.
	 */
	private static String quote(String value)
	{
		// Doubling is how an SQL string literal carries a quote character: the value a'b becomes
		// a''b, which the database reads back as a'b. Every free-text value that this class
		// concatenates into SQL passes through here, while numeric keys and formatted dates are
		// concatenated directly. A null value throws NullPointerException, so each caller checks
		// for null first.
		return value.replace("'", "''");
	}

	/**
	 * Creates the Study table for the database.
	 *
	 * @param connection The JDBC database connection.
	 * @param logStream  The log stream.
	 * @throws java.sql.SQLException if an SQL error occurs.
	 */
	static void createTable(Connection connection,
							PrintStream logStream)
			throws SQLException
	{
		// A null log stream means nothing is logged, and every method in this class that takes a
		// log stream follows the same convention.
		if (logStream != null)
			logStream.println("DBManager: creating " + TABLE_NAME + " table");
		Statement statement = null;
		try
		{
			statement = connection.createStatement();
			// The key is an identity column starting at 1, so a valid study key is never 0 or
			// negative. UAccessionNumber is computed by the database as the upper-cased accession
			// number, which lets findStudyKeys match accession numbers without regard to case.
			// Unquoted SQL identifiers are case-insensitive, so the upper-cased column name in the
			// expression refers to AccessionNumber. New rows get DeletedFlag 0 and the current
			// timestamp by default. Columns such as PatientKey, DeletedFlag and the trial keys are
			// spelled as literals throughout the class, so renaming one means changing every
			// occurrence.
			statement.executeUpdate(
					"CREATE TABLE " + TABLE_NAME + "("
							+ KEY_COLUMN + " INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
							+ "PatientKey" + " INTEGER not null,"
							+ UID_COLUMN + " VARCHAR(64),"
							+ DATE_COLUMN + " DATE,"
							+ TIME_COLUMN + " TIME,"
							+ ID_COLUMN + " VARCHAR(16),"
							+ ACCESSION_COLUMN + " VARCHAR(16),"
							+ U_ACCESSION_COLUMN + " GENERATED ALWAYS AS (UPPER("
							+ ACCESSION_COLUMN.toUpperCase() + ")),"
							+ DESCRIPTION_COLUMN + " VARCHAR(64),"
							+ "Comments" + " LONG VARCHAR,"
							+ PHYSICIAN_COLUMN + " VARCHAR(64),"
							+ "ClinicalTrialKey" + " INTEGER,"
							+ "TimePointKey" + " INTEGER,"
							+ "TrialSiteKey" + " INTEGER,"
							+ EXPORTED_COLUMN + " SMALLINT DEFAULT 0,"
							+ "DeletedFlag" + " SMALLINT not null DEFAULT 0,"
							+ "EnteredDate" + " TIMESTAMP not null DEFAULT CURRENT TIMESTAMP,"
							+ "ModifiedDate" + " TIMESTAMP not null DEFAULT CURRENT TIMESTAMP)"
			);
		}
		finally
		{
			// Errors from closing are ignored so that an exception thrown from this finally block
			// cannot replace the SQLException raised by the statement itself.
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
				}
		}
	} // createTable

	/**
	 * Inserts a new Study table entry.
	 * <p>
	 * The study date and time are set from the DCM object's date and time elements. It doesn't look at the
	 * series or image dates/times, so these should be set separately.
	 * <p>
	 * If the Study entry already exists for this patient, it returns the existing key.
	 *
	 * @param connection Database connection.
	 * @param dcmObj     DicomObject for Study.
	 * @param patientKey The patient key for this Study.
	 * @param logStream  Log stream.
	 * @return The database key assigned to this Study entry.
	 * @throws java.sql.SQLException if an SQL error occurs.
	 */
	public static int findOrInsertKey(Connection connection,
									  DCMObject dcmObj,
									  int patientKey,
									  PrintStream logStream)
			throws SQLException
	{
		// The UID lookup reports a missing or repeated element as InvalidImageException. The
		// exception is swallowed, so the study is matched and stored with a NULL UID instead.
		Uid studyUidObj = null;
		try
		{
			studyUidObj = dcmObj.getStudyInstanceUID();
		}
		catch (InvalidImageException ex)
		{ // not present, or too many.
		}
		// Any of these attributes may be null. A null or blank value becomes an IS NULL condition
		// in the search and is left out of the insert, so the column keeps its default of NULL.
		Date studyDateTime = dcmObj.getStudyDateTime();
		String studyID = dcmObj.getStudyID();
		String accessionNumber = dcmObj.getAccessionNumber();
		String studyDescription = dcmObj.getStudyDescription();
		String referringPhysician = dcmObj.getReferringPhysician();

		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			// A scroll-insensitive result set is requested because the result is read with first()
			// rather than next().
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// build the SQL statement
			StringBuilder queryStrBld = new StringBuilder(
					"SELECT " + KEY_COLUMN + " FROM " + TABLE_NAME + " WHERE "
							+ "PatientKey" + " = " + patientKey + " AND "
							+ "DeletedFlag" + " = 0 AND ");

			// Every condition is an equality or an IS NULL test. Two studies of the same patient
			// are therefore treated as one only when UID, date, time, ID, accession number,
			// description and physician all agree, and a difference in any one of them, such as an
			// edited description, produces a new row. Values are trimmed before comparing: a study
			// ID of " 12 " is matched as '12', and one of "   " counts as absent.
			if (studyUidObj != null && studyUidObj.toString().trim().length() > 0)
				queryStrBld.append(UID_COLUMN + " = '" + quote(studyUidObj.toString().trim()) + "'");
			else
				queryStrBld.append(UID_COLUMN + " IS NULL");
			queryStrBld.append(" AND ");
			// Both the date and the time column are derived from the single studyDateTime value. A
			// study without a date is therefore matched on both columns being NULL, and the insert
			// below then leaves both columns out.
			if (studyDateTime != null)
			{
				queryStrBld.append(DATE_COLUMN + " = '" + DicomDateTime.toDBDateString(studyDateTime) + "'");
				queryStrBld.append(" AND ");
				queryStrBld.append(TIME_COLUMN + " = '" + DicomDateTime.toDBTimeString(studyDateTime) + "'");
			}
			else
			{
				queryStrBld.append(DATE_COLUMN + " IS NULL");
				queryStrBld.append(" AND ");
				queryStrBld.append(TIME_COLUMN + " IS NULL");
			}
			queryStrBld.append(" AND ");
			if (studyID != null && studyID.trim().length() > 0)
				queryStrBld.append(ID_COLUMN + " = '" + quote(studyID.trim()) + "'");
			else
				queryStrBld.append(ID_COLUMN + " IS NULL");
			queryStrBld.append(" AND ");
			if (accessionNumber != null && accessionNumber.trim().length() > 0)
				queryStrBld.append(ACCESSION_COLUMN + " = '" + quote(accessionNumber.trim()) + "'");
			else
				queryStrBld.append(ACCESSION_COLUMN + " IS NULL");
			queryStrBld.append(" AND ");
			if (studyDescription != null && studyDescription.trim().length() > 0)
				queryStrBld.append(DESCRIPTION_COLUMN + " = '" + quote(studyDescription.trim()) + "'");
			else
				queryStrBld.append(DESCRIPTION_COLUMN + " IS NULL");
			queryStrBld.append(" AND ");
			if (referringPhysician != null && referringPhysician.trim().length() > 0)
				queryStrBld.append(PHYSICIAN_COLUMN + " = '" + quote(referringPhysician.trim()) + "'");
			else
				queryStrBld.append(PHYSICIAN_COLUMN + " IS NULL");

			String queryStr = queryStrBld.toString();
			if (logStream != null)
				logStream.println("DBManager: executing " + queryStr);
			resultSet = statement.executeQuery(queryStr);

			// The search only considers rows with DeletedFlag = 0. A study that was flagged as
			// deleted is therefore not reused, and a new live row is inserted beside it.
			if (resultSet.first())
				return resultSet.getInt(1);

			// it doesn't exist, so insert it
			StringBuilder columns = new StringBuilder("INSERT INTO " + TABLE_NAME + " (");
			StringBuilder values = new StringBuilder(" VALUES (");

			columns.append("PatientKey");
			values.append(Integer.toString(patientKey));

			columns.append("," + UID_COLUMN);
			if (studyUidObj != null && studyUidObj.toString().length() > 0)
				values.append(",'" + quote(studyUidObj.toString()) + "'");
			else
				values.append(",NULL");
			if (studyDateTime != null)
			{
				columns.append("," + DATE_COLUMN);
				values.append(",'" + DicomDateTime.toDBDateString(studyDateTime) + "'");
				columns.append("," + TIME_COLUMN);
				values.append(",'" + DicomDateTime.toDBTimeString(studyDateTime) + "'");
			}
			if (studyID != null && studyID.trim().length() > 0)
			{
				columns.append("," + ID_COLUMN);
				values.append(",'" + quote(studyID.trim()) + "'");
			}
			if (accessionNumber != null && accessionNumber.trim().length() > 0)
			{
				columns.append("," + ACCESSION_COLUMN);
				values.append(",'" + quote(accessionNumber.trim()) + "'");
			}
			if (studyDescription != null && studyDescription.trim().length() > 0)
			{
				columns.append("," + DESCRIPTION_COLUMN);
				values.append(",'" + quote(studyDescription.trim()) + "'");
			}
			if (referringPhysician != null && referringPhysician.trim().length() > 0)
			{
				columns.append("," + PHYSICIAN_COLUMN);
				values.append(",'" + quote(referringPhysician.trim()) + "'");
			}

			columns.append(")");
			values.append(")");

			// The insert runs before it is logged, so a failing insert raises SQLException and is
			// never written to the log.
			statement.executeUpdate(columns.toString() + values.toString());
			if (logStream != null)
				logStream.println("DBManager: " + columns.toString() + values.toString());

			// The key is generated by the database, so it is fetched by running the unchanged
			// search query again. The new row has DeletedFlag 0 and the searched values, so the
			// query is expected to find it. If the query finds nothing, SQLException is thrown
			// rather than returning an invalid key.
			resultSet.close();
			resultSet = statement.executeQuery(queryStrBld.toString());
			if (resultSet.first())
				return resultSet.getInt(1);
			else
				throw new SQLException("could not get generated Key for " + TABLE_NAME + " table");
		}
		finally
		{
			// Both resources are closed on every exit path, including the early return when an
			// existing row is found.
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
				}
			if (resultSet != null)
				try
				{
					resultSet.close();
				}
				catch (Exception ex)
				{
				}
		}
	} // findOrInsertKey

	/**
	 * Finds all the database keys of Study entries which match the given parameters (and their parent entries).
	 * <p>
	 * If no entries can be found which match (and their parent entries), it returns an empty list -
	 * it does not throw an exception.
	 *
	 * @param connection     Database connection.
	 * @param dcmObj         the DicomObject to match.
	 * @param includeDeleted if true, then deleted entries will also be returned, if they match.
	 * @param monitorWorker  the monitor worker, which will be used to see if the job has been cancelled.
	 *                      Set to <code>null</code> if no cancellation check is required.
	 * @param logStream      Log stream.
	 * @return A List of Integer database keys of all the objects which match.  May be empty if nothing matches.
	 * @throws java.sql.SQLException if an SQL error occurs, or the job is cancelled.
	 */
	public static List<Integer> findStudyKeys(Connection connection,
											  final DCMObject dcmObj,
											  final boolean includeDeleted,
											  final MonitorWorker monitorWorker,
											  final PrintStream logStream)
			throws SQLException
	{
		// Patients are matched first. When no patient matches, parentKeys is empty, the loop below
		// never runs, and an empty list is returned without querying the Study table for
		// candidates.
		final List<Integer> parentKeys = PatientTable.findKeys(connection, dcmObj, includeDeleted, monitorWorker, logStream);

		// As in findOrInsertKey, a missing or repeated UID is swallowed. Here, however, a null UID
		// adds no UID condition at all and does not mean IS NULL, so it widens the search.
		Uid studyUID = null;
		try
		{
			studyUID = dcmObj.getStudyInstanceUID();
		}
		catch (InvalidImageException ex)
		{ // not present, or too many.
		}
		final String studyID = dcmObj.getStudyID();
		final String accessionNumber = dcmObj.getAccessionNumber();
		final String studyDescription = dcmObj.getStudyDescription();
		final String referringPhysician = dcmObj.getReferringPhysician();
		// The three clinical trial IDs are not part of the SQL. They are checked against each
		// candidate row inside the loop below.
		final String clinicalTrialProtocolID = dcmObj.getClinicalTrialProtocolID();
		final String clinicalTrialSiteID = dcmObj.getClinicalTrialSiteID();
		final String clinicalTrialTimePointID = dcmObj.getClinicalTrialTimePointID();

		// Construct the rest of the WHERE clause
		final StringBuilder whereClause = new StringBuilder(" WHERE ");
		// The ? placeholder is the only parameter, and every other condition is inlined as literal
		// text. This lets one prepared statement serve every patient key in the loop.
		whereClause.append("PatientKey" + " = ? ");
		// When deleted entries are excluded, the extra condition keeps only rows whose DeletedFlag
		// is 0.
		if (!includeDeleted)
			whereClause.append("AND " + "DeletedFlag" + " = 0 ");
		// The UID is compared for exact equality, and no wildcard matching is applied to it.
		if (studyUID != null)
		{
			whereClause.append(" AND " + UID_COLUMN + " = '" + quote(studyUID.toString()) + "'");
		}
		// When DateTimeMatcher.dateClause throws NoSuchElementException, no date condition is
		// added, so the study date does not restrict the search. The time clause below is handled
		// in the same way and independently, so a template with a date but no time restricts the
		// date only.
		try
		{
			whereClause.append(" AND " + DateTimeMatcher.dateClause(DATE_COLUMN, dcmObj, STUDY_DATE));
		}
		catch (NoSuchElementException ex)
		{
		}
		try
		{
			whereClause.append(" AND " + DateTimeMatcher.timeClause(TIME_COLUMN, dcmObj, STUDY_TIME));
		}
		catch (NoSuchElementException ex)
		{
		}
		// An empty study ID adds no condition. Any other study ID must match exactly.
		if (studyID != null && studyID.length() > 0)
		{
			whereClause.append(" AND " + ID_COLUMN + " = '" + quote(studyID) + "'");
		}
		// A universal-match accession number is set to null, so it adds no condition. Otherwise
		// the DICOM wildcards become LIKE wildcards, * turning into % and ? into _, and the
		// pattern is upper-cased and compared with the upper-case column, so case is ignored. For
		// example, "ab*1?" becomes AB%1_, which matches a stored "AbX12": AB matches AB, % matches
		// X, then 1, and _ matches 2.
		String accNumLimited = accessionNumber;
		if (DBManager.isUniversalMatch(accNumLimited))
			accNumLimited = null;
		if (accNumLimited != null && accNumLimited.trim().length() > 0)
		{
			String dbacc = accNumLimited.trim().replace("*", "%").replace("?", "_");
			whereClause.append(" AND " + U_ACCESSION_COLUMN + " LIKE '" + quote(dbacc.toUpperCase()) + "'");
		}
		// Description and physician are passed to LIKE as given, without the wildcard translation
		// or upper-casing applied to the accession number. As a result, only SQL % and _ in these
		// values act as wildcards.
		if (studyDescription != null && studyDescription.length() > 0)
		{
			whereClause.append(" AND " + DESCRIPTION_COLUMN + " LIKE '" + quote(studyDescription) + "'");
		}
		if (referringPhysician != null && referringPhysician.length() > 0)
		{
			whereClause.append(" AND " + PHYSICIAN_COLUMN + " LIKE '" + quote(referringPhysician) + "'");
		}

		PreparedStatement preparedStatement = null;
		Statement statement = null;
		ResultSet candidateKeys = null, resultSet = null, nestedResultSet = null;
		try
		{
			if (logStream != null)
				logStream.print("DBManager: executing PreparedStatement SELECT "
						+ KEY_COLUMN + " FROM " + TABLE_NAME + whereClause.toString());
			// The full statement text is fixed before the loop, and only the patient key changes
			// between executions.
			preparedStatement =
					connection.prepareStatement("SELECT "
							+ KEY_COLUMN + " FROM " + TABLE_NAME + whereClause.toString(),
							ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			List<Integer> matchedKeys = new ArrayList<Integer>();
			// One query is run per patient key, and matches are appended in patient-key order and
			// then in the order in which the database returns study keys. Cancellation is checked
			// once per patient, before that patient's query runs.
			for (int parentKey : parentKeys)
			{
				if (monitorWorker != null)
					DBManager.checkCancelled(monitorWorker);
				preparedStatement.setInt(1, parentKey);
				candidateKeys = preparedStatement.executeQuery();
				while (candidateKeys.next())
				{
					Integer studyKey = candidateKeys.getInt(1);
					if (studyKey != null)
					{
						// Clinical trial protocol ID
						if (clinicalTrialProtocolID != null && clinicalTrialProtocolID.trim().length() > 0
								&& !DBManager.isUniversalMatch(clinicalTrialProtocolID)) // not a universal match
						{
							// A protocol ID that is set and is not a universal match requires the
							// study to carry a positive ClinicalTrialKey. A NULL column reads as 0
							// from getInt, so a study without a trial reference is dropped. A
							// study with a reference is dropped when ClinicalTrialDb.loadElements,
							// given that key and the requested ID, returns null.
							statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
							nestedResultSet = statement.executeQuery("SELECT " + "ClinicalTrialKey" + " FROM "
									+ TABLE_NAME + " WHERE "
									+ KEY_COLUMN + " = " + studyKey);
							if (nestedResultSet.next())
							{
								Integer clinicalTrialKey = nestedResultSet.getInt(1);
								if (clinicalTrialKey != null && clinicalTrialKey > 0)
								{
									if (ClinicalTrialDb.loadElements(connection, clinicalTrialKey, clinicalTrialProtocolID, logStream) == null)
										studyKey = null;
								}
								else
									studyKey = null;
							}
							else
								studyKey = null;
						}

						// Trial site ID
						if (studyKey != null && clinicalTrialSiteID != null && clinicalTrialSiteID.trim().length() > 0
								&& !DBManager.isUniversalMatch(clinicalTrialSiteID)) // not a universal match
						{
							// The site filter runs only while studyKey is still set, so a study
							// already rejected by the protocol filter costs no further query. It
							// applies the same rule using TrialSiteKey and TrialSiteDb.
							statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
							nestedResultSet = statement.executeQuery("SELECT " + "TrialSiteKey" + " FROM "
									+ TABLE_NAME + " WHERE "
									+ KEY_COLUMN + " = " + studyKey);
							if (nestedResultSet.next())
							{
								Integer trialSiteKey = nestedResultSet.getInt(1);
								if (trialSiteKey != null && trialSiteKey > 0)
								{
									if (TrialSiteDb.loadElements(connection, trialSiteKey, clinicalTrialSiteID, logStream) == null)
										studyKey = null;
								}
								else
									studyKey = null;
							}
							else
								studyKey = null;
						}

						// Time point ID
						if (studyKey != null && clinicalTrialTimePointID != null && clinicalTrialTimePointID.trim().length() > 0
								&& !DBManager.isUniversalMatch(clinicalTrialTimePointID)) // not a universal match
						{
							// The time point filter is the last of the three filters and follows
							// the same rule, using TimePointKey and TimePointDb. With all three
							// IDs given, a surviving study has passed three separate lookups.
							statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
							nestedResultSet = statement.executeQuery("SELECT " + "TimePointKey" + " FROM "
									+ TABLE_NAME + " WHERE "
									+ KEY_COLUMN + " = " + studyKey);
							if (nestedResultSet.next())
							{
								Integer timePointKey = nestedResultSet.getInt(1);
								if (timePointKey != null && timePointKey > 0)
								{
									if (TimePointDb.loadElements(connection, timePointKey, clinicalTrialTimePointID, logStream) == null)
										studyKey = null;
								}
								else
									studyKey = null;
							}
							else
								studyKey = null;
						}

						// Only keys that survive every requested filter are returned. A study is
						// never added twice for one patient, because each candidate row is visited
						// once.
						if (studyKey != null)
							matchedKeys.add(studyKey);
					}
				}
			}

			// This completes the log line begun with print before the query was prepared, so the
			// SQL text and the number of matching keys appear on one line.
			if (logStream != null)
				logStream.println("-> " + matchedKeys.size() + " studyKeys");
			return matchedKeys;
		}
		finally
		{
			// Every statement and result set that may have been opened is closed here, and errors
			// from closing are ignored.
			if (preparedStatement != null)
				try
				{
					preparedStatement.close();
				}
				catch (Exception ex)
				{
				}
			if (candidateKeys != null)
				try
				{
					candidateKeys.close();
				}
				catch (Exception ex)
				{
				}
			if (resultSet != null)
				try
				{
					resultSet.close();
				}
				catch (Exception ex)
				{
				}
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
				}
			if (nestedResultSet != null)
				try
				{
					nestedResultSet.close();
				}
				catch (Exception ex)
				{
				}
		}
	} // findStudyKeys

	/**
	 * Gets all the matching Studies as DicomObjects.
	 *
	 * @param connection      Database connection.
	 * @param template        The template DicomObject to match.
	 * @param includeDeleted  if true, then deleted entries will also be returned, if they match.
	 * @param monitor           if not null, will be used to monitor progress.
	 * @param logStream       if not null, will be used to log progress.
	 * @return A List of all the Studies that match.  May be empty, if nothing matches.
	 * @throws java.sql.SQLException if an SQL error occurs, or the job is cancelled.
	 */
	public static List<DCMObject> getStudies(Connection connection,
											 DCMObject template,
											 boolean includeDeleted,
											 final MonitorWorker monitor,
											 final PrintStream logStream)
			throws SQLException
	{
		// first get the study keys that match
		List<Integer> studyKeys = findStudyKeys(connection, template, includeDeleted, monitor, logStream);

		// now get the DicomObjects for those keys
		List<DCMObject> v = new LinkedList<DCMObject>();
		// Cancellation is checked before each study is loaded, and loadStudy checks again after it
		// builds each object. A cancelled job therefore stops with SQLException between studies.
		for (int studyKey : studyKeys)
		{
			if (monitor != null)
				DBManager.checkCancelled(monitor);
			// The template is passed on as the original object for PatientTable.loadObject, and
			// the resulting objects are returned in the order of the matched keys.
			DCMObject newObj = loadStudy(connection, studyKey, template, monitor, logStream);
			v.add(newObj);
		}
		return v;
	} // getStudies

	/**
	 * Loads the Study table entry with the given key as a DicomObject.
	 * <p>
	 * The element values set for the study are the study UID, date, time, ID, accession number, description,
	 * referring physician and any clinical trial data.
	 *
	 * @param connection     Database connection.
	 * @param key            Database key to look for.
	 * @param originalObject Passed on when loading the patient data for the study.
	 * @param monitor          If not null, then this <code>MonitorWorker</code> is
	 *                       checked for cancellation.
	 * @param logStream        log stream.
	 * @return <code>DCMObject</code> representing the study data.
	 * @throws java.sql.SQLException if an SQL error occurs, or the job is cancelled.
	 */
	public static DCMObject loadStudy(Connection connection,
									  int key,
									  DCMObject originalObject,
									  final MonitorWorker monitor,
									  final PrintStream logStream)
			throws SQLException
	{
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// The row is selected by its key alone, so a study flagged as deleted is still loaded;
			// it is only marked as deleted below.
			resultSet = statement.executeQuery("SELECT * "
					+ " FROM " + TABLE_NAME + " WHERE "
					+ StudyTable.KEY_COLUMN + " = " + key);
			// first() positions the cursor on the single row for this key, and the getter calls
			// below read that row.
			resultSet.first();

			// we have to find the patient key, so that the new object acquires the patient data.
			int patientKey = resultSet.getInt("PatientKey");
			// The patient object is built first, and the study elements are then written onto it.
			// As a result, the study values replace any elements with the same tag that the
			// patient object already carries.
			DCMObject newObj = PatientTable.loadObject(connection, patientKey, originalObject, logStream);

			// The UID element is set only when the column has a value. By contrast, ID, accession
			// number, description and physician are always written, as empty strings when the
			// column is NULL.
			String studyUidStr = resultSet.getString(UID_COLUMN);
			if (studyUidStr != null)
				newObj.replaceElement(new DicomElement(STUDY_INSTANCE_UID, studyUidStr, null));
			Date d = resultSet.getDate(DATE_COLUMN);
			Time t = resultSet.getTime(TIME_COLUMN);
			if (d != null)
			{
				long studyTime = d.getTime();
				long timeOfDay = 0L;
				// the time of day is not added to the date
				if (t != null)
					t.getTime();
				DicomDateTime.setDateTime(newObj, new Date(studyTime + timeOfDay), STUDY_DATE, STUDY_TIME);
			}
			String studyID = resultSet.getString(ID_COLUMN);
			// Writing an empty element for a NULL column ensures that the returned object always
			// contains these four study elements, whatever the stored data.
			if (studyID != null)
				newObj.replaceElement(new DicomElement(STUDY_ID, studyID, null));
			else
				newObj.replaceElement(new DicomElement(STUDY_ID, "", null));
			String accessionNumber = resultSet.getString(ACCESSION_COLUMN);
			if (accessionNumber != null)
				newObj.replaceElement(new DicomElement(ACCESSION_NUMBER, accessionNumber, null));
			else
				newObj.replaceElement(new DicomElement(ACCESSION_NUMBER, "", null));
			String description = resultSet.getString(DESCRIPTION_COLUMN);
			if (description != null)
				newObj.replaceElement(new DicomElement(STUDY_DESCRIPTION, description, null));
			else
				newObj.replaceElement(new DicomElement(STUDY_DESCRIPTION, "", null));
			String referringPhysician = resultSet.getString(PHYSICIAN_COLUMN);
			if (referringPhysician != null)
				newObj.replaceElement(new DicomElement(REFERRING_PHYSICIAN_NAME, referringPhysician, null));
			else
				newObj.replaceElement(new DicomElement(REFERRING_PHYSICIAN_NAME, "", null));
			// A nonzero DeletedFlag is carried over to the object, so callers can tell flagged
			// studies apart when includeDeleted was true.
			if (resultSet.getInt("DeletedFlag") != 0)
				newObj.setDeleted(true);

			// Each trial key is read with its own query on the same statement, so the previous
			// result set is closed before the next query reuses the statement.
			resultSet.close();
			// get the clinical trial data, if any
			resultSet = statement.executeQuery("SELECT " + "ClinicalTrialKey"
					+ " FROM " + TABLE_NAME + " WHERE " + KEY_COLUMN + " = " + key);
			if (resultSet.next())
			{
				Integer clinicalTrialKey = resultSet.getInt(1);
				// The time point and trial site elements are loaded only inside this branch. A
				// study whose ClinicalTrialKey is NULL or not positive therefore gets none of the
				// three sets of trial elements. Passing null as the ID asks each loader for its
				// elements without an ID to compare.
				if (clinicalTrialKey != null && clinicalTrialKey > 0)
				{
					newObj.replaceElements(ClinicalTrialDb.loadElements(connection, clinicalTrialKey, null, logStream));
					resultSet.close();
					resultSet = statement.executeQuery("SELECT " + "TimePointKey" + " FROM " + TABLE_NAME
							+ " WHERE " + KEY_COLUMN + " = " + key);
					if (resultSet.next())
					{
						Integer timePointKey = resultSet.getInt(1);
						if (timePointKey != null && timePointKey > 0)
							newObj.replaceElements(TimePointDb.loadElements(connection, timePointKey, null, logStream));
					}
					resultSet.close();
					resultSet = statement.executeQuery("SELECT " + "TrialSiteKey" + " FROM " + TABLE_NAME
							+ " WHERE " + KEY_COLUMN + " = " + key);
					if (resultSet.next())
					{
						Integer trialSiteKey = resultSet.getInt(1);
						if (trialSiteKey != null && trialSiteKey > 0)
							newObj.replaceElements(TrialSiteDb.loadElements(connection, trialSiteKey, null, logStream));
					}
				}
			}
			// Cancellation is checked only after the whole object has been built, so a cancelled
			// job discards this study's result.
			if (monitor != null)
				DBManager.checkCancelled(monitor);
			return newObj;
		}
		catch (ElementValueException ex)
		{
			// Checked element exceptions are rethrown as SQLException carrying the same message,
			// so every caller handles a single exception type.
			throw new SQLException(ex.getMessage());
		}
		catch (MultiplicityException ex)
		{
			throw new SQLException(ex.getMessage());
		}
		finally
		{
			// Closing the statement comes first and closing the result set second, and failures of
			// either are ignored.
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
				}
			if (resultSet != null)
				try
				{
					resultSet.close();
				}
				catch (Exception ex)
				{
				}
		}
	} // loadStudy

	/**
	 * Gets all the Series, etc. of the Studies for the given patient, as a List of DicomObjects.
	 *
	 * @param connection      Database connection.
	 * @param key             Key of the patient for which all Studies are required.
	 * @param originalDObject Passed on when loading the Series of each Study.
	 * @param monitor          if not null, will be used to monitor progress.
	 * @param logStream       if not null, will be used to log progress.
	 * @return A List of the objects loaded for the patient's Studies.  May be empty.
	 * @throws java.sql.SQLException if an SQL error occurs, or the job is cancelled.
	 */
	public static List<DCMObject> loadStudiesForPatient(Connection connection,
														Integer key,
														DCMObject originalDObject,
														final MonitorWorker monitor,
														final PrintStream logStream)
			throws SQLException
	{
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// The query has no DeletedFlag condition, so every study of the patient is passed to
			// SeriesDb.loadSeriesForStudy, whether it is flagged as deleted or not. The result is
			// the concatenation of what that call returns for each study, not one object per
			// study.
			resultSet = statement.executeQuery("SELECT " + KEY_COLUMN
					+ " FROM " + TABLE_NAME + " WHERE "
					+ "PatientKey" + " = " + key);
			List<DCMObject> allStudies = new LinkedList<DCMObject>();
			while (resultSet.next())
			{
				// Cancellation is checked once per study, before its series are loaded.
				if (monitor != null)
					DBManager.checkCancelled(monitor);
				int studyKey = resultSet.getInt(KEY_COLUMN);
				allStudies.addAll(SeriesDb.loadSeriesForStudy(connection, studyKey, originalDObject, monitor, logStream));
			}
			return allStudies;
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
				}
			if (resultSet != null)
				try
				{
					resultSet.close();
				}
				catch (Exception ex)
				{
				}
		}

	} // loadStudiesForPatient

	/**
	 * Loads the Series, etc. of all the Studies that match the template.
	 *
	 * @param connection      Database connection.
	 * @param template        The template DicomObject to match.
	 * @param includeDeleted  if true, then deleted entries will also be returned, if they match.
	 * @param monitor           if not null, will be used to monitor progress.
	 * @param logStream       if not null, will be used to log progress.
	 * @return A List of the objects loaded for the matching Studies, as <code>DCMObject</code> instances.
	 * @throws java.sql.SQLException if an SQL error occurs, or the job is cancelled.
	 */
	public static List<DCMObject> loadStudyTree(Connection connection,
												DCMObject template,
												boolean includeDeleted,
												final MonitorWorker monitor,
												final PrintStream logStream)
			throws SQLException
	{
		// first get the studyKeys that match
		List<Integer> allKeys = findStudyKeys(connection, template, includeDeleted, monitor, logStream);

		// now get the Series for those keys
		List<DCMObject> v = new LinkedList<DCMObject>();
		// No cancellation check is made here between studies. The monitor is only passed on to
		// SeriesDb.loadSeriesForStudy, together with the template as the original object.
		for (int key : allKeys)
		{
			v.addAll(SeriesDb.loadSeriesForStudy(connection, key, template, monitor, logStream));
		}
		return v;
	} // loadStudyTree

	/**
	 * Counts the number of Studies associated with the given patient key.
	 *
	 * @param connection Database connection.
	 * @param key        Key of the patient for which all Studies are required.
	 * @return The number of Studies.
	 * @throws java.sql.SQLException if an SQL error occurs.
	 */
	public static int countStudies(Connection connection,
								   Integer key)
			throws SQLException
	{
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// The rows are counted by stepping through the result set rather than with COUNT(*).
			// Studies flagged as deleted are included because the query has no DeletedFlag
			// condition. A patient with no studies gives 0.
			resultSet = statement.executeQuery("SELECT " + KEY_COLUMN
					+ " FROM " + TABLE_NAME + " WHERE "
					+ "PatientKey" + " = " + key);
			int count = 0;
			while (resultSet.next())
			{
				count++;
			}
			return count;
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
				}
			if (resultSet != null)
				try
				{
					resultSet.close();
				}
				catch (Exception ex)
				{
				}
		}

	} // countStudies

	/**
	 * Sets the deleted flag for all Study entries which match the given DicomObject.
	 *
	 * @param connection    Database connection.
	 * @param template      A template DicomObject. All Study entries that match will have their deleted flag
	 *                      updated in the database, as well as the corresponding Series, and Image entries.
	 * @param deleted       The deleted flag will be set to this value.
	 * @param monitorWorker If not null, then this monitor is checked for cancellation.
	 * @param logStream     If not null, then progress messages are written to this stream.
	 * @throws java.sql.SQLException if an SQL error occurs, or the job is cancelled.
	 */
	static void setDeleted(Connection connection,
						   DCMObject template,
						   boolean deleted,
						   final MonitorWorker monitorWorker,
						   final PrintStream logStream)
			throws SQLException
	{
		// includeDeleted is the inverse of the target state. When deleting, only live studies are
		// found, because flagged ones need no change. When undeleting, flagged studies must be
		// included or nothing would match.
		List<Integer> keys = findStudyKeys(connection, template, !deleted, monitorWorker, logStream);
		for (Integer key : keys)
		{
			setStudyDeleted(connection, key, deleted, monitorWorker, logStream);
		}
	} // setDeleted

	/**
	 * Sets the deleted flag for the study with the given key.
	 * <p>
	 * The corresponding images and series, and the parent patient, are also updated in the database.
	 *
	 * @param connection    Database connection.
	 * @param studyKeyObj   Study key to look for.
	 * @param deleted       The deleted flag will be set to this value.
	 * @param monitorWorker If not null, then this monitor is checked for cancellation.
	 * @param logStream     If not null, then progress messages are written to this stream.
	 * @throws java.sql.SQLException if an SQL error occurs, or the job is cancelled.
	 */
	private static void setStudyDeleted(Connection connection,
										Integer studyKeyObj,
										boolean deleted,
										final MonitorWorker monitorWorker,
										final PrintStream logStream)
			throws SQLException
	{
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// find the patient
			resultSet = statement.executeQuery("SELECT " + "PatientKey" + " FROM " + TABLE_NAME
					+ " WHERE " + KEY_COLUMN + " = " + studyKeyObj);
			// When no row has this key, the patient step is skipped, but the UPDATE below affects
			// zero rows and SeriesDb.setDeleted is still called with the key.
			if (resultSet.first())
			{
				// Undeleting a study always undeletes its patient. Deleting one flags the patient
				// only when the query finds no other live study, which is why the study itself is
				// excluded with <>: its own flag is not updated until after this check. For
				// example, with live studies 5 and 7, deleting 5 finds 7 and leaves the patient
				// alone; deleting 7 later finds nothing, so the patient is flagged.
				Integer patientKey = Integer.valueOf(resultSet.getInt(1));
				// a patient is flagged as deleted only when none of its other studies remains
				if (!deleted || DBManager.query(connection, "SELECT " + KEY_COLUMN + " FROM " + TABLE_NAME
						+ " WHERE PatientKey = ? AND " + KEY_COLUMN + " <> ? AND DeletedFlag = 0", patientKey, studyKeyObj).isEmpty())
					PatientTable.setDeleted(connection, patientKey, deleted, monitorWorker, logStream);
			}
			// The flag is stored as 1 or 0, and ModifiedDate is updated in the same statement so
			// that the row records when its state changed.
			StringBuilder sqlStatement = new StringBuilder("UPDATE " + TABLE_NAME + " SET ")
					.append("DeletedFlag")
					.append(" = ")
					.append(deleted ? "1" : "0")
					.append(", ")
					.append("ModifiedDate")
					.append(" = CURRENT TIMESTAMP WHERE ")
					.append(KEY_COLUMN)
					.append(" = ")
					.append(studyKeyObj);
			statement.executeUpdate(sqlStatement.toString());

			// Now do the corresponding series and images
			SeriesDb.setDeleted(connection, studyKeyObj, deleted, monitorWorker, logStream);
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
				}
		}
	} // setStudyDeleted

	/**
	 * Undeletes all deleted studies in the database.
	 *
	 * @param connection   Database connection.
	 * @throws java.sql.SQLException if an SQL error occurs.
	 */
	public static void undeleteAll(Connection connection)
			throws SQLException
	{
		Statement statement = null;
		try
		{
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// There is no WHERE clause, so every row is reset and has its ModifiedDate updated,
			// including rows that were never deleted. Only the Study table is touched here.
			statement.executeUpdate("UPDATE " + TABLE_NAME + " SET "
					+ "DeletedFlag" + " = 0, "
					+ "ModifiedDate" + " = CURRENT TIMESTAMP");
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
				}
		}
	} // undeleteAll

	/**
	 * Purges all Study table entries with the deleted flag set.
	 * The deleted Series entries are then purged, and any Study entries
	 * that have no Series left are removed from the database.
	 *
	 * @param connection   Database connection.
	 * @param removeImages Passed on when purging the deleted Series entries.
	 * @param monitor      if not null, will be used to monitor progress.
	 * @throws java.sql.SQLException if an SQL error occurs, or the job is cancelled.
	 */
	static void purgeDeleted(Connection connection,
							 boolean removeImages,
							 final MonitorWorker monitor)
			throws SQLException
	{
		Statement statement = null, subStatement = null;
		ResultSet resultSet = null;
		try
		{
			// The steps must run in this order. Flagged studies are removed first, then
			// SeriesDb.purgeDeleted cleans the Series and Image tables, and only after that can
			// studies left without series be found.
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// a second statement, so that deleting does not close the result set being iterated
			subStatement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// we can delete all the Study entries with the deleted flags
			statement.executeUpdate("DELETE FROM " + TABLE_NAME + " WHERE " + "DeletedFlag" + " = 1");

			// need to clean up the Images and Series tables as well
			SeriesDb.purgeDeleted(connection, removeImages, monitor);

			// Now remove the Study entries that no longer have any Series
			resultSet = statement.executeQuery("SELECT " + KEY_COLUMN + " FROM " + TABLE_NAME);
			// Every remaining study is checked with one countSeries call, so a study whose series
			// were all purged is removed even though it was never flagged. Cancellation is checked
			// per study, and deletions already made before a cancel are kept.
			while (resultSet.next())
			{
				if (monitor != null)
					DBManager.checkCancelled(monitor);
				Integer studyKey = resultSet.getInt(KEY_COLUMN);
				int count = SeriesDb.countSeries(connection, studyKey);
				if (count == 0)
				{ // there are no series left referring to this study
					// The delete runs on subStatement, so the result set of statement that is
					// still being iterated stays open.
					subStatement.executeUpdate("DELETE FROM " + TABLE_NAME + " WHERE " + KEY_COLUMN + " = " + studyKey);
				}
			}
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
				}
			if (subStatement != null)
				try
				{
					subStatement.close();
				}
				catch (Exception ex)
				{
				}
			if (resultSet != null)
				try
				{
					resultSet.close();
				}
				catch (Exception ex)
				{
				}
		}
	} // purgeDeleted

	/**
	 * Sets the clinical trial data for all the studies
	 * which match the given DicomObject.
	 *
	 * @param connection         JDBC database connection.
	 * @param template           Template DicomObject. All Study entries that match will have their clinical trial data
	 *                           updated.
	 * @param clinicalTrialInfo  Contains the clinical trial data to set. This may be null, in order to clear
	 *                           clinical trial data.
	 * @param monitorWorker      If not null, then this <code>MonitorWorker</code>
	 *                           instance will be checked for cancellation from another thread.
	 *                           Set to null if no cancellation check is required.
	 * @param logStream          If not null, then progress messages are written to this stream.
	 * @throws java.sql.SQLException if an SQL error occurs, or the job is cancelled.
	 */
	static void setClinicalTrial(Connection connection,
								 DCMObject template,
								 ClinicalTrialInfo clinicalTrialInfo,
								 final MonitorWorker monitorWorker,
								 final PrintStream logStream)
			throws SQLException
	{
		// Deleted studies are included, so their trial reference is updated as well. Cancellation
		// is checked before each study is updated.
		List<Integer> matchingStudies = findStudyKeys(connection, template, true, monitorWorker, logStream);
		for (Integer studyKey : matchingStudies)
		{
			if (monitorWorker != null)
				DBManager.checkCancelled(monitorWorker);
			updateClinicalTrial(connection, studyKey, clinicalTrialInfo, monitorWorker, logStream);
		}
	} // setClinicalTrial

	/**
	 * Sets the clinical trial data for the given study (only).
	 *
	 * @param connection           Database connection.
	 * @param clinicalTrialInfo    Contains the clinical trial data to set. This may be null, in order to clear
	 *                             the clinical trial, trial site and time point references.
	 * @param studyKey             The key of the study to update.
	 * @param monitorWorker        If not null, then this <code>MonitorWorker</code>
	 *                             instance will be checked for cancellation from another thread.
	 *                             Set to null if no cancellation check is required.
	 * @param logStream            If not null, then progress messages are written to this stream.
	 * @throws java.sql.SQLException if an SQL error occurs.
	 */
	private static void updateClinicalTrial(Connection connection,
											Integer studyKey,
											ClinicalTrialInfo clinicalTrialInfo,
											final MonitorWorker monitorWorker,
											final PrintStream logStream)
			throws SQLException
	{
		Statement statement = null;
		try
		{
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// update the entry with the new clinical trial key
			if (clinicalTrialInfo != null)
			{
				// A non-null info sets only ClinicalTrialKey to its key, leaving TrialSiteKey and
				// TimePointKey unchanged. A null info clears all three references together.
				statement.executeUpdate(
						"UPDATE " + TABLE_NAME + " SET "
								+ "ClinicalTrialKey" + " = "
								+ Integer.toString(clinicalTrialInfo.key) + ", "
								+ "ModifiedDate" + " = CURRENT TIMESTAMP WHERE "
								+ KEY_COLUMN + " = " + studyKey);
			}
			else
				statement.executeUpdate(
						"UPDATE " + TABLE_NAME + " SET "
								+ "ClinicalTrialKey" + " = NULL, "
								+ "TrialSiteKey" + " = NULL, "
								+ "TimePointKey" + " = NULL, "
								+ "ModifiedDate" + " = CURRENT TIMESTAMP WHERE "
								+ KEY_COLUMN + " = " + studyKey);
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex2)
				{
				}
		}
	} // updateClinicalTrial

	/**
	 * Clears all references to clinical trial data from the database.
	 *
	 * @param connection       Database connection.
	 * @param clinicalTrialKey Reference to the clinical trial entry to clear.
	 *                         This method sets all instances of this key, to NULL, in the Studies table.
	 * @throws java.sql.SQLException if an SQL error occurs.
	 */
	static void clearClinicalTrial(Connection connection,
								   Integer clinicalTrialKey)
			throws SQLException
	{
		Statement statement = null;
		try
		{
			// Every study that references the given trial loses that reference in one statement.
			// TrialSiteKey and TimePointKey on those rows are left as they are.
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// clear the references to this clinical trial
			statement.executeUpdate("UPDATE " + TABLE_NAME + " SET "
					+ "ClinicalTrialKey" + " = NULL, "
					+ "ModifiedDate" + " = CURRENT TIMESTAMP WHERE "
					+ "ClinicalTrialKey" + " = " + clinicalTrialKey);
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex)
				{
				}
		}
	} // clearClinicalTrial

	/**
	 * Gets the key of the clinical trial entry associated with the given study.
	 *
	 * @param connection Database connection.
	 * @param uid        Uid of the <code>Study</code> object to find.
	 * @param logStream  log stream.
	 * @return The key of the clinical trial entry associated with this study,
	 *         or null if no clinical trial is associated with it.
	 * @throws java.sql.SQLException If something goes wrong with the database interface.
	 */
	static Integer getClinicalTrialKey(Connection connection,
									   Uid uid,
									   PrintStream logStream)
			throws SQLException
	{
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// Only the first row with this UID is read, and the DeletedFlag is not consulted.
			resultSet = statement.executeQuery("SELECT " + "ClinicalTrialKey" + " FROM " + TABLE_NAME
					+ " WHERE " + UID_COLUMN + " = '" + quote(uid.toString()) + "'");
			if (resultSet.next())
			{
				// getInt returns 0 for an SQL NULL, so any value below 1 is reported as null. A
				// NULL column gives 0 and therefore null, while a stored 3 is returned as 3.
				Integer studyKey = resultSet.getInt(1);
				if (studyKey < 1)
					return null;
				return studyKey;
			}
			else
				return null;
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex2)
				{
				}
			if (resultSet != null)
				try
				{
					resultSet.close();
				}
				catch (Exception ex2)
				{
				}
		}
	} // getClinicalTrialKey

	/**
	 * Sets the time point info for all the studies
	 * which match the given DicomObject.
	 *
	 * @param connection             JDBC database connection.
	 * @param dcmObj                 Template DicomObject. All Study entries that match will have their timePoint
	 *                               info updated.
	 * @param timePointInfo          If set to null, then the assignment is deleted.
	 * @param timePointKey           If timePointInfo is not null, sets the assignment to the
	 *                               time point entry with this key.
	 * @param monitorWorker          If not null, then this <code>MonitorWorker</code>
	 *                               instance will be checked for cancellation from another thread.
	 *                               Set to null if no cancellation check is required.
	 * @param logStream              If not null, then progress messages are written to this stream.
	 * @throws java.sql.SQLException if an SQL error occurs, or the job is cancelled.
	 */
	static void setTimePoint(Connection connection,
							 DCMObject dcmObj,
							 TimePointInfo timePointInfo,
							 Integer timePointKey,
							 final MonitorWorker monitorWorker,
							 final PrintStream logStream)
			throws SQLException
	{
		// Like setClinicalTrial, this includes deleted studies and checks for cancellation before
		// each update.
		List<Integer> matchingStudies = findStudyKeys(connection, dcmObj, true, monitorWorker, logStream);
		for (Integer studyKey : matchingStudies)
		{
			if (monitorWorker != null)
				DBManager.checkCancelled(monitorWorker);
			updateTimePoint(connection, studyKey, timePointInfo, timePointKey, monitorWorker, logStream);
		}
	} // setTimePoint

	/**
	 * Sets the time point for the given study (only).
	 *
	 * @param connection          Database connection.
	 * @param timePointInfo       If <code>null</code>, then the assignment is deleted.
	 * @param timePointKey        If timePointInfo is not <code>null</code>, sets the assignment to the
	 *                            time point entry with this key.
	 * @param studyKey            The key of the study to update.
	 * @param monitorWorker       If not null, then this <code>MonitorWorker</code>
	 *                            instance will be checked for cancellation from another thread.
	 *                            Set to null if no cancellation check is required.
	 * @param logStream           If not null, then progress messages are written to this stream.
	 * @throws java.sql.SQLException if an SQL error occurs.
	 */
	private static void updateTimePoint(Connection connection,
										Integer studyKey,
										TimePointInfo timePointInfo,
										Integer timePointKey,
										final MonitorWorker monitorWorker,
										final PrintStream logStream)
			throws SQLException
	{
		Statement statement = null;
		try
		{
			// timePointInfo only decides between NULL and a key. The key that is written is the
			// separate timePointKey argument, which must be non-null whenever timePointInfo is,
			// because converting it to text unboxes it.
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// update the entry with the new time point key
			statement.executeUpdate(
					"UPDATE " + TABLE_NAME + " SET "
							+ "TimePointKey" + " = "
							+ ((timePointInfo == null) ? "NULL" : Integer.toString(timePointKey)) + ", "
							+ "ModifiedDate" + " = CURRENT TIMESTAMP WHERE "
							+ KEY_COLUMN + " = " + studyKey);
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex2)
				{
				}
		}
	} // updateTimePoint

	/**
	 * Clears all references to time point data from the database.
	 *
	 * @param connection    Database connection.
	 * @param timePointKey Reference to the time point entry to clear.
	 * @throws java.sql.SQLException if an SQL error occurs.
	 */
	static void clearTimePoint(Connection connection,
							   Integer timePointKey)
			throws SQLException
	{
		Statement statement = null;
		try
		{
			// Every study that references this time point has its reference set to NULL in one
			// statement, and the other trial references are left untouched.
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// clear the references to this time point
			statement.executeUpdate("UPDATE " + TABLE_NAME + " SET "
					+ "TimePointKey" + " = NULL, "
					+ "ModifiedDate" + " = CURRENT TIMESTAMP WHERE "
					+ "TimePointKey" + " = " + timePointKey);
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex2)
				{
				}
		}
	} // clearTimePoint

	/**
	 * Gets the time point entry associated with
	 * the given study.
	 *
	 * @param connection    the connection to the database.
	 * @param uid      Uid of the <code>Study</code> instance.
	 * @param logStream a <code>PrintStream</code> for logging progress, or null if logging is not required.
	 * @return The database key of the time point associated with this study,
	 *         or null if no time point is associated with it.
	 * @throws java.sql.SQLException if an SQL error occurs.
	 */
	static Integer getTimePointKey(Connection connection,
								   Uid uid,
								   PrintStream logStream)
			throws SQLException
	{
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// The lookup is by UID, and only the first matching row is read.
			resultSet = statement.executeQuery("SELECT " + "TimePointKey" + " FROM " + TABLE_NAME
					+ " WHERE " + UID_COLUMN + " = '" + quote(uid.toString()) + "'");
			if (resultSet.next())
			{
				Integer timePointKey = resultSet.getInt(1);
				// As with the trial key, a NULL column reads as 0 and is reported as null, so only
				// positive keys are returned.
				if (timePointKey < 1)
					return null;
				else
					return timePointKey;
			}
			else
				return null;
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex2)
				{
				}
			if (resultSet != null)
				try
				{
					resultSet.close();
				}
				catch (Exception ex2)
				{
				}
		}
	} // getTimePointKey

	/**
	 * Gets the trial site entry associated with
	 * the given study.
	 *
	 * @param connection    Database connection.
	 * @param uid      Uid of the <code>Study</code> instance.
	 * @param logStream a <code>PrintStream</code> for logging progress, or null if logging is not required.
	 * @return The database key of the trial site associated with this study,
	 *         or null if no trial site is associated with it.
	 * @throws java.sql.SQLException if an SQL error occurs.
	 */
	static Integer getTrialSiteKey(Connection connection,
								   Uid uid,
								   PrintStream logStream)
			throws SQLException
	{
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// The lookup is by UID, and the first matching row decides the result, whether or not
			// that row is flagged as deleted.
			resultSet = statement.executeQuery("SELECT " + "TrialSiteKey" + " FROM " + TABLE_NAME
					+ " WHERE " + UID_COLUMN + " = '" + quote(uid.toString()) + "'");
			if (resultSet.next())
			{
				Integer site = resultSet.getInt(1);
				// A NULL TrialSiteKey reads as 0 and becomes null. No rows at all also gives null,
				// through the return after this block.
				if (site < 1)
					return null;
				return site;
			}
			return null;
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex2)
				{
				}
			if (resultSet != null)
				try
				{
					resultSet.close();
				}
				catch (Exception ex2)
				{
				}
		}
	} // getTrialSiteKey

	/**
	 * Sets the trial site info for all the studies
	 * which match the given DICOM object.
	 *
	 * @param connection             JDBC database connection.
	 * @param dcmObj                 Template DicomObject. All Study entries that match will have their trialSite
	 *                               info updated.
	 * @param trialSiteInfo          If non-null, provides the trial site info to set.
	 *                               If set to null, then the assignment is deleted.
	 * @param monitorWorker          If not null, then this <code>MonitorWorker</code>
	 *                               instance will be checked for cancellation from another thread.
	 *                               Set to null if no cancellation check is required.
	 * @param logStream              If not null, then progress messages are written to this stream.
	 * @throws java.sql.SQLException if an SQL error occurs, or the job is cancelled.
	 */
	static void setTrialSite(Connection connection,
							 DCMObject dcmObj,
							 TrialSiteInfo trialSiteInfo,
							 final MonitorWorker monitorWorker,
							 final PrintStream logStream)
			throws SQLException
	{
		// Deleted studies are included here, as in the other trial setters, and cancellation is
		// checked before each study is updated.
		List<Integer> matchingStudies = findStudyKeys(connection, dcmObj, true, monitorWorker, logStream);
		for (Integer studyKey : matchingStudies)
		{
			if (monitorWorker != null)
				DBManager.checkCancelled(monitorWorker);
			updateTrialSite(connection, studyKey, trialSiteInfo, monitorWorker, logStream);
		}
	} // setTrialSite

	/**
	 * Sets the trial site for the given study (only).
	 *
	 * @param connection          JDBC database connection.
	 * @param trialSiteInfo       If non-null, provides the <code>TrialSiteInfo</code> data to set.
	 *                            If <code>null</code>, then the assignment is deleted.
	 * @param studyKey            The key of the study to update.
	 * @param monitorWorker       If not null, then this <code>MonitorWorker</code>
	 *                            instance will be checked for cancellation from another thread.
	 *                            Set to null if no cancellation check is required.
	 * @param logStream           If not null, then progress messages are written to this stream.
	 * @throws java.sql.SQLException if an SQL error occurs.
	 */
	private static void updateTrialSite(Connection connection,
										Integer studyKey,
										TrialSiteInfo trialSiteInfo,
										final MonitorWorker monitorWorker,
										final PrintStream logStream)
			throws SQLException
	{
		Statement statement = null;
		try
		{
			// Unlike updateTimePoint, the key that is written comes from trialSiteInfo itself, and
			// a null info writes NULL. Only TrialSiteKey and ModifiedDate change.
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// update the entry with the new trial site key
			statement.executeUpdate(
					"UPDATE " + TABLE_NAME + " SET "
							+ "TrialSiteKey" + " = "
							+ ((trialSiteInfo == null) ? "NULL" : Integer.toString(trialSiteInfo.key)) + ", "
							+ "ModifiedDate" + " = CURRENT TIMESTAMP WHERE "
							+ KEY_COLUMN + " = " + studyKey);
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex2)
				{
				}
		}
	} // updateTrialSite

	/**
	 * Clears all references to a trial site from the database.
	 *
	 * @param connection   Database connection.
	 * @param trialSiteKey Reference to the clinical trial site entry to clear.
	 *                     This method sets all instances of this key, to null, in the Studies table.
	 * @throws java.sql.SQLException if an SQL error occurs.
	 */
	static void clearTrialSite(Connection connection,
							   Integer trialSiteKey)
			throws SQLException
	{
		Statement statement = null;
		try
		{
			// Every study that references this trial site has the reference cleared in one
			// statement. ClinicalTrialKey and TimePointKey stay as they are.
			statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// clear the references to this trial site
			statement.executeUpdate("UPDATE " + TABLE_NAME + " SET "
					+ "TrialSiteKey" + " = NULL, "
					+ "ModifiedDate" + " = CURRENT TIMESTAMP WHERE "
					+ "TrialSiteKey" + " = " + trialSiteKey);
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (Exception ex2)
				{
				}
		}
	} // clearTrialSite

} // class StudyTable
