/*
 * Keeps the settings of the embedded Derby image database in user preferences and hands out one
 * shared connector built from them. Each setter stores its value and drops the shared connector,
 * so the next getInstance builds a fresh one, while connectors already held keep their old final
 * values. getConnection loads the driver, creates the directory and database when missing, and
 * creates the tables once per connector. store, find and the other queries then delegate to the
 * table classes with the caller's connection, which the caller closes.
 */
package com.velsavia.dicom.db;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.Uid;
import com.velsavia.importer.Patient;

import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * The connection to the image database (an embedded Apache Derby database), with its
 * settings: name, directory, port and the directory where stored images are kept.
 */
public final class DatabaseConnector
{
	/**
	 * The preferences node of the database settings.
	 */
	private static final Preferences PREFS = Preferences.userRoot().node("/com/velsavia/dicom/db");

	/**
	 * These are read once when the class loads; the second argument of each get is the default
	 * used when no preference is stored yet.
	 */
	private static boolean enabled = PREFS.getBoolean("databaseEnabled", false);
	private static String currentName = PREFS.get("databaseName", "JimDB");
	private static File currentDirectory = new File(PREFS.get("databaseDirectory",
			new File(System.getProperty("user.home"), "JimDatabase").getPath()));
	private static int currentPort = PREFS.getInt("databasePort", 1527);

	/**
	 * The connector for the current settings; a change of setting makes a new one.
	 */
	private static DatabaseConnector instance = null;

	/**
	 * The name of the database.
	 */
	public final String databaseName;

	/**
	 * The directory that holds the database.
	 */
	public final File databaseDir;

	/**
	 * The port of the database server.
	 */
	public final int port;

	/**
	 * The directory where images imported to the database are stored.
	 */
	public final File imageDir;

	/**
	 * Where to send log output; may be null.
	 */
	final PrintStream logStream;

	/**
	 * Set once the tables are known to exist.
	 */
	private boolean tablesChecked = false;

	private DatabaseConnector(PrintStream logStream)
	{
		this.databaseName = currentName;
		this.databaseDir = currentDirectory;
		this.port = currentPort;
		// Images live beside the database in a folder named after it: directory /data and name DB1
		// give /data/DB1Images.
		this.imageDir = new File(currentDirectory, currentName + "Images");
		this.logStream = logStream;
	}

	/**
	 * Get the connector for the current settings.
	 *
	 * @param logStream where to send log output; used when the connector is created.
	 * @return the connector.
	 */
	public static synchronized DatabaseConnector getInstance(PrintStream logStream)
	{
		// The log stream is kept only by the connector created here; later calls with another
		// stream get the existing connector unchanged.
		if (instance == null)
			instance = new DatabaseConnector(logStream);
		return instance;
	}

	/**
	 * Get the connector for the current settings, having checked that the database can be opened.
	 *
	 * @param logStream where to send log output.
	 * @return the connector.
	 * @throws InstantiationException if the database can't be opened.
	 */
	public static DatabaseConnector createDatabaseManager(PrintStream logStream)
			throws InstantiationException
	{
		DatabaseConnector connector = getInstance(logStream);
		try
		{
			// Opening and closing a connection proves the database can be opened, and on first use
			// also creates it and its tables.
			connector.getConnection().close();
		}
		catch (SQLException e)
		{
			// A SQLException is reported as InstantiationException with its message; an
			// InstantiationException from loading the driver passes through unchanged.
			throw new InstantiationException(e.getMessage());
		}
		return connector;
	}

	/**
	 * Set whether images are stored to the database.
	 *
	 * @param databaseEnabled true to store images to the database.
	 */
	public static synchronized void setDatabaseEnabled(boolean databaseEnabled)
	{
		// Unlike the other setters, this one leaves the shared connector in place.
		enabled = databaseEnabled;
		PREFS.putBoolean("databaseEnabled", databaseEnabled);
	}

	/**
	 * Returns whether images are stored to the database.
	 *
	 * @return true if the database is enabled.
	 */
	public static synchronized boolean isDatabaseEnabled()
	{
		return enabled;
	}

	/**
	 * Set the database name.
	 *
	 * @param name the new name.
	 */
	public static synchronized void setDatabaseName(String name)
	{
		currentName = name;
		PREFS.put("databaseName", name);
		instance = null;
	}

	/**
	 * Set the directory of the database.
	 *
	 * @param directory the new directory.
	 */
	public static synchronized void setDatabaseDirectory(File directory)
	{
		currentDirectory = directory;
		PREFS.put("databaseDirectory", directory.getPath());
		instance = null;
	}

	/**
	 * Set the port of the database server.
	 *
	 * @param port the new port.
	 */
	public static synchronized void setDatabasePort(int port)
	{
		currentPort = port;
		PREFS.putInt("databasePort", port);
		instance = null;
	}

	/**
	 * Open a connection to the database, creating the database and its tables if need be.
	 *
	 * @return the connection; the caller closes it.
	 * @throws InstantiationException if the database driver can't be loaded.
	 * @throws SQLException           if the database can't be opened.
	 */
	public Connection getConnection()
			throws InstantiationException, SQLException
	{
		try
		{
			// Loading the class registers the embedded driver with DriverManager, which the
			// getConnection call below needs.
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
		}
		catch (ClassNotFoundException e)
		{
			throw new InstantiationException("database driver not found: " + e.getMessage());
		}
		// Makes sure the directory exists before Derby is asked to create the database in it;
		// mkdirs does nothing when it is already there.
		this.databaseDir.mkdirs();
		// The error-log setting is a JVM-wide system property, so only the first connector to get
		// here chooses the log file; a later change of directory leaves the log where it was.
		if (System.getProperty("derby.stream.error.file") == null)
			System.setProperty("derby.stream.error.file", new File(this.databaseDir, "derby.log").getPath());
		// create=true makes Derby create the database on the first connection and simply open it
		// after that.
		Connection connection = DriverManager.getConnection("jdbc:derby:"
				+ new File(this.databaseDir, this.databaseName).getPath() + ";create=true");
		// The check runs under the connector's lock so that two threads connecting at once don't
		// both create the tables; a new connector, after a settings change, checks again.
		synchronized (this)
		{
			if (!this.tablesChecked)
			{
				DBManager.createTables(connection, this.logStream);
				this.tablesChecked = true;
			}
		}
		return connection;
	}

	/**
	 * Get the key of the clinical trial that a study is assigned to.
	 *
	 * @param connection a database connection.
	 * @param study      the study, or a series of it.
	 * @return the trial key, or null if the study is not assigned to a trial.
	 * @throws SQLException if a database error occurs.
	 */
	public Integer getTrialID(Connection connection, Patient study)
			throws SQLException
	{
		// A series works as well as a study because only its Study Instance UID is used; without a
		// UID the result is null and the database isn't touched.
		Uid uid = study.getStudyInstanceUID();
		if (uid == null)
			return null;
		return StudyTable.getClinicalTrialKey(connection, uid, this.logStream);
	}

	/**
	 * Store a DICOM object in the database: its patient, study, series and image entries.
	 *
	 * @param connection a database connection.
	 * @param dcmObject  the object to store.
	 * @param file       the file that holds the object.
	 * @throws SQLException if the object could not be stored.
	 */
	public void store(Connection connection, DCMObject dcmObject, File file)
			throws SQLException
	{
		// Parents come first: each step finds or makes its entry and passes its key on, from
		// patient to study to series, and the image is entered last under the series key.
		int patientKey = PatientTable.findOrCreateKey(connection, dcmObject, this.logStream);
		int studyKey = StudyTable.findOrInsertKey(connection, dcmObject, patientKey, this.logStream);
		int seriesKey = SeriesDb.findOrInsertKey(connection, dcmObject, studyKey, this.logStream);
		SeriesDb.insertImage(connection, dcmObject, seriesKey, file, this.logStream);
	}

	/**
	 * Find the undeleted entries that match a query identifier, at a query level.
	 *
	 * @param connection a database connection.
	 * @param identifier the query: its values may hold '*' and '?' wildcards.
	 * @param level      PATIENT, STUDY or SERIES.
	 * @return the matching entries, each a copy of the identifier with the values of the entry.
	 * @throws SQLException if a database error occurs.
	 */
	public List<DCMObject> find(Connection connection, DCMObject identifier, String level)
			throws SQLException
	{
		// Any level other than the three listed gives the empty list.
		if ("PATIENT".equals(level))
			return PatientTable.findObjects(connection, identifier, false, null, this.logStream);
		if ("STUDY".equals(level))
			return StudyTable.getStudies(connection, identifier, false, null, this.logStream);
		List<DCMObject> series = new ArrayList<DCMObject>();
		if ("SERIES".equals(level))
		{
			String seriesUid = DBManager.getString(identifier, AttributeTag.SERIES_INSTANCE_UID);
			String modality = DBManager.getString(identifier, AttributeTag.MODALITY);
			// Series are found by loading the study tree for the identifier, then leaving out
			// deleted entries and those whose series UID or modality don't match the identifier's
			// patterns.
			for (DCMObject obj : StudyTable.loadStudyTree(connection, identifier, false, null, this.logStream))
				if (!obj.isDeleted() && DBManager.matches(seriesUid, DBManager.getString(obj, AttributeTag.SERIES_INSTANCE_UID))
						&& DBManager.matches(modality, DBManager.getString(obj, AttributeTag.MODALITY)))
					series.add(obj);
		}
		return series;
	}

	/**
	 * Get the files of the undeleted images of a study, or of a series.
	 *
	 * @param connection a database connection.
	 * @param studyUid   the Study Instance UID; used when no series UID is given.
	 * @param seriesUid  the Series Instance UID, or null for the whole study.
	 * @return the image files.
	 * @throws SQLException if a database error occurs.
	 */
	public List<File> getImageFiles(Connection connection, String studyUid, String seriesUid)
			throws SQLException
	{
		return SeriesDb.getImageFiles(connection, studyUid, seriesUid);
	}

} // class DatabaseConnector
