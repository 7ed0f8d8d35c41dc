/*
 * A DBTask whose run clears the deleted state at patient, study and series level on the connection
 * it is given, then returns its status text.
 */
package com.velsavia.dicom.db;

import com.velsavia.util.InvalidArgumentException;

import java.sql.Connection;

/**
 * Clears the deleted flag of every item in the database.
 */
final class UndeleteTask extends DBTask
{
	UndeleteTask(DatabaseManagerFrame frame)
			throws InstantiationException, InvalidArgumentException
	{
		super(frame);
	}

	@Override
	String run(Connection connection)
			throws Exception
	{
		PatientTable.clearDeletedFlags(connection);
		StudyTable.undeleteAll(connection);
		SeriesDb.undeleteAll(connection);
		return "all items undeleted";
	}
}
