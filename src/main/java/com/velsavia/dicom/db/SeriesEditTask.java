/*
 * A database task that applies one SeriesTask to every series in a list, identifying each series
 * by its Series Instance UID, and reports how many series were edited.
 */
package com.velsavia.dicom.db;

import com.velsavia.importer.SeriesNodeInfo;
import com.velsavia.util.InvalidArgumentException;

import java.sql.Connection;
import java.util.List;

/**
 * Runs a {@link SeriesTask} on a set of series.
 */
final class SeriesEditTask extends DBTask
{
	private final List<SeriesNodeInfo> series;
	private final SeriesTask task;

	SeriesEditTask(DatabaseManagerFrame frame, List<SeriesNodeInfo> series, SeriesTask task)
			throws InvalidArgumentException
	{
		super(frame);
		this.series = series;
		this.task = task;
	}

	@Override
	String run(Connection connection)
			throws Exception
	{
		// A null task stands for a cancelled edit, as SeriesEditor.getTask returns, and no
		// database change is made.
		if (this.task == null)
			return "cancelled";
		for (SeriesNodeInfo info : this.series)
			this.task.apply(connection, info.getSeriesInstanceUID().toString());
		return this.series.size() + " series edited";
	}
}
