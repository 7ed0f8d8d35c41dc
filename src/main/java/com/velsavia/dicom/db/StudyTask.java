package com.velsavia.dicom.db;

import com.velsavia.dicom.DCMObject;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * An operation on a study in the database.
 */
interface StudyTask
{
	/**
	 * Apply the operation.
	 *
	 * @param connection a database connection.
	 * @param study      a template that identifies the study by its Study Instance UID.
	 * @param logStream  where to report; may be null.
	 * @throws SQLException if a database error occurs.
	 */
	void apply(Connection connection, DCMObject study, PrintStream logStream) throws SQLException;
}
