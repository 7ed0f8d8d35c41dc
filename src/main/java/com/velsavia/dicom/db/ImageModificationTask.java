/*
 * Sets or clears the deleted flag of each listed item on a background connection. A series item is
 * found by its Series Instance UID through SeriesDb; any other item is treated as a study and
 * found through studyTemplate.
 */
package com.velsavia.dicom.db;

import com.velsavia.importer.Patient;
import com.velsavia.importer.SeriesNodeInfo;
import com.velsavia.util.InvalidArgumentException;

import java.sql.Connection;
import java.util.List;

/**
 * Flags studies and series in the database as deleted, or clears the flag.
 */
final class ImageModificationTask extends DBTask
{
	private final List<Patient> items;
	private final boolean deleted;

	ImageModificationTask(DatabaseManagerFrame frame, List<Patient> items, boolean deleted)
			throws InvalidArgumentException, InstantiationException
	{
		super(frame);
		this.items = items;
		this.deleted = deleted;
	}

	@Override
	String run(Connection connection)
			throws Exception
	{
		for (Patient item : this.items)
		{
			// The series test decides the path: a SeriesNodeInfo is changed as one series, and
			// every other item as its study.
			if (item instanceof SeriesNodeInfo)
				SeriesDb.setSeriesDeleted(connection, ((SeriesNodeInfo) item).getSeriesInstanceUID().toString(), this.deleted);
			else
				StudyTable.setDeleted(connection, studyTemplate(item), this.deleted, null, this.frame.logStream);
		}
		// Example: two items give "2 item(s) deleted" or "2 item(s) undeleted".
		return this.items.size() + " item(s) " + (this.deleted ? "deleted" : "undeleted");
	}
}
