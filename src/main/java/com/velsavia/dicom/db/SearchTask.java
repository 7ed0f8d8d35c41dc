/*
 * Searches the database from the frame's current search panel and merges the matching series into
 * the frame's result tree. The constructor captures the template and the include-deleted choice,
 * run performs the study-tree query and keeps the results, and done walks those results to add
 * tree nodes, drop empty studies, reload the tree model and refresh the results view.
 */
package com.velsavia.dicom.db;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomException;
import com.velsavia.util.InvalidArgumentException;

import java.sql.Connection;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

/**
 * Searches the database for the series that match the search panel, and adds them to the
 * frame's result tree.
 */
final class SearchTask extends DBTask
{
	private final DCMObject template;
	private final boolean includeDeleted;
	private List<DCMObject> results = null;

	SearchTask(DatabaseManagerFrame frame)
			throws InvalidArgumentException, DicomException, InstantiationException
	{
		super(frame);
		// Built at construction, so an invalid date throws before any database work starts, and
		// later edits to the panel do not change this search.
		this.template = frame.searchPanel.getTemplate();
		this.includeDeleted = frame.isIncludeDeleted();
	}

	@Override
	String run(Connection connection)
			throws Exception
	{
		this.results = StudyTable.loadStudyTree(connection, this.template, this.includeDeleted, null,
				this.frame.logStream);
		return "search complete";
	}

	@Override
	protected void done()
	{
		super.done();
		// results stays null unless run completed its query; in that case the tree is left
		// untouched.
		if (this.results != null)
		{
			// Deleted series are skipped unless deleted items were requested; each remaining
			// series is located or added in the tree together with its deleted state.
			for (DCMObject series : this.results)
				if (this.includeDeleted || !series.isDeleted())
					this.frame.findSeriesNode(series, series.isDeleted());
			this.frame.removeEmptyStudies();
			((DefaultTreeModel) this.frame.studyTree.getModel()).reload();
			this.frame.refreshResults();
		}
	}
}
