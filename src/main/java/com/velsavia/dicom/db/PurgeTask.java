/*
 * A database task that permanently removes rows marked as deleted by delegating to
 * PatientTable.purgeDeleted, passing on the choice made at construction about also removing image
 * files from disk.
 */
package com.velsavia.dicom.db;

import com.velsavia.util.InvalidArgumentException;

import java.sql.Connection;

/**
 * Permanently removes the deleted items from the database, and optionally their images from disk.
 */
final class PurgeTask extends DBTask
{
	private final boolean deleteFromDisk;

	PurgeTask(DatabaseManagerFrame frame, boolean deleteFromDisk)
			throws InstantiationException, InvalidArgumentException
	{
		super(frame);
		this.deleteFromDisk = deleteFromDisk;
	}

	@Override
	String run(Connection connection)
			throws Exception
	{
		PatientTable.purgeDeleted(connection, this.deleteFromDisk, null);
		// The returned text is this task's completion message.
		return "database purged";
	}
}
