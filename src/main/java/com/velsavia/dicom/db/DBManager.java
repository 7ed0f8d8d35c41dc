package com.velsavia.dicom.db;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.CharacterSet;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomElement;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The Database Manager program, and the rules shared by the database tables: creating the
 * tables, matching query values and reading element values.
 */
public final class DBManager
{
	/**
	 * Program name.
	 */
	public static final String APP_NAME = "DBManager";

	/**
	 * Name of the licence product.
	 */
	private static final String LICENSE_PRODUCT = "JimTools";

	private DBManager()
	{
	}

	/**
	 * Start the Database Manager.
	 *
	 * @param args not used.
	 */
	public static void main(String[] args)
	{
		Platform.initialise();
		License license = License.acquire(LICENSE_PRODUCT, Build.getMajorVersion());
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.registerApplication(APP_NAME, license);

		final DatabaseManagerFrame[] frame = new DatabaseManagerFrame[1];
		try
		{
			SwingUtilities.invokeAndWait(() -> {
				frame[0] = DatabaseManagerFrame.getInstance(System.out);
				frame[0].setVisible(true);
			});
			// the program ends once the frame has been closed
			while (!frame[0].closed)
				Thread.sleep(100);
		}
		catch (Exception e)
		{
			System.err.println(APP_NAME + ": " + e.getMessage());
		}
		System.exit(ExitStatus.NORMAL.getStatus());
	}

	/**
	 * Returns whether a query value matches every value: no value, or only '*' wildcards.
	 *
	 * @param value the query value, which may be null.
	 * @return true if the value places no constraint on a search.
	 */
	public static boolean isMatchAll(String value)
	{
		return value == null || value.trim().replace("*", "").length() == 0;
	}

	/**
	 * Returns whether a DICOM query value is a universal match (empty, or only '*').
	 *
	 * @param value the query value, which may be null.
	 * @return true for a universal match.
	 */
	public static boolean isUniversalMatch(String value)
	{
		return isMatchAll(value);
	}

	/**
	 * Returns whether a value matches a pattern with '*' and '?' wildcards, ignoring case.
	 *
	 * @param pattern the pattern; a universal match matches everything.
	 * @param value   the value, which may be null.
	 * @return true if the value matches.
	 */
	static boolean matches(String pattern, String value)
	{
		if (isUniversalMatch(pattern))
			return true;
		if (value == null)
			return false;
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.trim().toUpperCase().toCharArray())
			regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		return value.trim().toUpperCase().matches(regex.toString());
	}

	/**
	 * Checks whether a job has been cancelled; cancellation is reported as an SQLException.
	 *
	 * @param worker the job; may be null.
	 * @throws SQLException if the job has been cancelled.
	 */
	static void checkCancelled(MonitorWorker worker)
			throws SQLException
	{
		try
		{
			if (worker != null)
				worker.checkCancelled();
		}
		catch (CancelledException e)
		{
			throw new SQLException("cancelled", e);
		}
	}

	/**
	 * Creates every table that the database does not hold yet.
	 *
	 * @param connection a database connection.
	 * @param logStream  where to report; may be null.
	 * @throws SQLException if a table could not be created.
	 */
	static void createTables(Connection connection, PrintStream logStream)
			throws SQLException
	{
		if (!hasTable(connection, "PATIENT"))
			PatientTable.createTable(connection, logStream);
		if (!hasTable(connection, "STUDY"))
			StudyTable.createTable(connection, logStream);
		if (!hasTable(connection, "SERIES"))
			SeriesDb.createTables(connection, logStream);
		if (!hasTable(connection, "CLINICALTRIAL"))
			ClinicalTrialDb.createTable(connection, logStream);
		if (!hasTable(connection, "TRIALSITE"))
			TrialSiteDb.createTable(connection, logStream);
		if (!hasTable(connection, "TIMEPOINT"))
			TimePointDb.createTable(connection, logStream);
	}

	private static boolean hasTable(Connection connection, String name)
			throws SQLException
	{
		try (ResultSet rs = connection.getMetaData().getTables(null, null, name, null))
		{
			return rs.next();
		}
	}

	/**
	 * Runs an update with the given parameters.
	 *
	 * @param connection a database connection.
	 * @param sql        the SQL, with a '?' for each parameter.
	 * @param params     the parameters; null values are set as SQL NULL.
	 * @return the number of rows changed.
	 * @throws SQLException if a database error occurs.
	 */
	static int update(Connection connection, String sql, Object... params)
			throws SQLException
	{
		try (PreparedStatement ps = connection.prepareStatement(sql))
		{
			setParameters(ps, params);
			return ps.executeUpdate();
		}
	}

	/**
	 * Runs an insert with the given parameters, and returns the generated key.
	 *
	 * @param connection a database connection.
	 * @param sql        the INSERT statement, with a '?' for each parameter.
	 * @param params     the parameters; null values are set as SQL NULL.
	 * @return the generated key of the new row.
	 * @throws SQLException if a database error occurs.
	 */
	static int insert(Connection connection, String sql, Object... params)
			throws SQLException
	{
		try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
		{
			setParameters(ps, params);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys())
			{
				if (!rs.next())
					throw new SQLException("no key generated by " + sql);
				return rs.getInt(1);
			}
		}
	}

	/**
	 * Runs a query with the given parameters, and returns its rows.
	 *
	 * @param connection a database connection.
	 * @param sql        the query, with a '?' for each parameter.
	 * @param params     the parameters.
	 * @return the rows, each an array of its column values.
	 * @throws SQLException if a database error occurs.
	 */
	static List<Object[]> query(Connection connection, String sql, Object... params)
			throws SQLException
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		try (PreparedStatement ps = connection.prepareStatement(sql))
		{
			setParameters(ps, params);
			try (ResultSet rs = ps.executeQuery())
			{
				int n = rs.getMetaData().getColumnCount();
				while (rs.next())
				{
					Object[] row = new Object[n];
					for (int i = 0; i < n; i++)
						row[i] = rs.getObject(i + 1);
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * Sets the parameters of a prepared statement; null values are set as SQL NULL.
	 */
	static void setParameters(PreparedStatement ps, Object... params)
			throws SQLException
	{
		for (int i = 0; i < params.length; i++)
		{
			if (params[i] == null)
				ps.setNull(i + 1, Types.VARCHAR);
			else
				ps.setObject(i + 1, params[i]);
		}
	}

	/**
	 * Returns the trimmed string value of an element, or null if it is absent or empty.
	 *
	 * @param dcmObject the object to read.
	 * @param tag       the tag of the element.
	 * @return the value, or null.
	 */
	static String getString(DCMObject dcmObject, AttributeTag tag)
	{
		DicomElement element = dcmObject.lookupElement(tag);
		if (element == null)
			return null;
		String value = element.getValueString(dcmObject.getCharsets());
		if (value == null || value.trim().length() == 0)
			return null;
		return value.trim();
	}

	/**
	 * Replaces an element of an object with a string value; a null or empty value gives an empty element.
	 *
	 * @param dcmObject the object to change.
	 * @param tag       the tag of the element.
	 * @param value     the value.
	 * @throws SQLException if the value is not valid for the element.
	 */
	static void putString(DCMObject dcmObject, AttributeTag tag, String value)
			throws SQLException
	{
		try
		{
			if (value == null || value.length() == 0)
				dcmObject.replaceElement(new DicomElement(tag));
			else
				dcmObject.replaceElement(new DicomElement(tag, value, (CharacterSet[]) null));
		}
		catch (Exception e)
		{
			throw new SQLException(e.getMessage());
		}
	}

} // class DBManager
