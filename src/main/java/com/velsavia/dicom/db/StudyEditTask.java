/*
 * A database task that applies one StudyTask to each study in a list, identifying each study by a
 * template, and reports how many studies were edited.
 */
package com.velsavia.dicom.db;

import com.velsavia.importer.Patient;
import com.velsavia.util.InvalidArgumentException;

import java.sql.Connection;
import java.util.List;

/**
 * Runs a {@link StudyTask} on a set of studies.
 */
final class StudyEditTask extends DBTask
{
	private final List<Patient> studies;
	private final StudyTask task;

	StudyEditTask(DatabaseManagerFrame frame, List<Patient> studies, StudyTask task)
			throws InvalidArgumentException
	{
		super(frame);
		this.studies = studies;
		this.task = task;
	}

	@Override
	String run(Connection connection)
			throws Exception
	{
		// A null task means the user cancelled in StudyEditor, and no database change is made.
		if (this.task == null)
			return "cancelled";
		for (Patient study : this.studies)
			this.task.apply(connection, studyTemplate(study), this.frame.logStream);
		return this.studies.size() + " stud" + (this.studies.size() == 1 ? "y" : "ies") + " edited";
	}
}
