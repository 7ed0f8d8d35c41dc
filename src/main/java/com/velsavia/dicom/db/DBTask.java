/*
 * Runs a database job off the Swing event thread: doInBackground opens a connection from the
 * frame's DatabaseConnector, calls the subclass's run with it and closes it afterwards, even when
 * run throws. When the job ends, done shows on the frame either the returned message, the
 * failure's message or "cancelled". Subclasses share studyTemplate to address a study by its UID.
 */
package com.velsavia.dicom.db;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.DCMObject;
import com.velsavia.importer.Patient;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A background job on the database for the Database Manager: it runs with its own connection,
 * and reports its result or error on the frame when done.
 */
abstract class DBTask extends SwingWorker<String, Void>
{
	/**
	 * The frame the job reports to.
	 */
	final DatabaseManagerFrame frame;

	/**
	 * The database.
	 */
	final DatabaseConnector database;

	DBTask(DatabaseManagerFrame frame)
	{
		this.frame = frame;
		// The connector is taken when the task is built, so a later change of database settings
		// doesn't affect a task already created.
		this.database = frame.getDatabase();
	}

	/**
	 * Do the job.
	 *
	 * @param connection a database connection.
	 * @return the status message to show when done.
	 * @throws Exception if the job fails.
	 */
	abstract String run(Connection connection) throws Exception;

	@Override
	protected final String doInBackground()
			throws Exception
	{
		try (Connection connection = this.database.getConnection())
		{
			return this.run(connection);
		}
	}

	@Override
	protected void done()
	{
		try
		{
			this.frame.showStatus(this.get());
		}
		catch (ExecutionException e)
		{
			// Unwraps the job's exception; String.valueOf shows a null message as "null" instead
			// of failing.
			this.frame.showError(String.valueOf(e.getCause().getMessage()));
		}
		catch (Exception e)
		{
			this.frame.showStatus("cancelled");
		}
	}

	/**
	 * Make a search template that identifies a study by its Study Instance UID.
	 *
	 * @param study the study.
	 * @return the template.
	 * @throws SQLException if the study has no UID.
	 */
	static DCMObject studyTemplate(Patient study)
			throws SQLException
	{
		if (study.getStudyInstanceUID() == null)
			throw new SQLException("study has no Study Instance UID");
		DCMObject template = new DCMObject();
		DBManager.putString(template, AttributeTag.STUDY_INSTANCE_UID, study.getStudyInstanceUID().toString());
		return template;
	}
}
