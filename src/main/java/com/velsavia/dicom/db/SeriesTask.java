package com.velsavia.dicom.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * An operation on a series in the database.
 */
interface SeriesTask
{
	/**
	 * Apply the operation.
	 *
	 * @param connection a database connection.
	 * @param seriesUid  the Series Instance UID of the series.
	 * @throws SQLException if a database error occurs.
	 */
	void apply(Connection connection, String seriesUid) throws SQLException;
}
