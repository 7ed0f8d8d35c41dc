/*
 * A database task that applies one TaskType operation to each study in a list, which at present
 * can only remove studies from their trial, and reports the operation with a count.
 */
package com.velsavia.dicom.db;

import com.velsavia.importer.Patient;
import com.velsavia.util.InvalidArgumentException;

import java.sql.Connection;
import java.util.List;

/**
 * Runs one of the {@link TaskType} operations on a set of studies.
 */
final class StudyActionTask extends DBTask
{
	private final List<Patient> studies;
	private final TaskType task;

	StudyActionTask(DatabaseManagerFrame frame, List<Patient> studies, TaskType task)
			throws InvalidArgumentException, InstantiationException
	{
		super(frame);
		this.studies = studies;
		this.task = task;
	}

	@Override
	String run(Connection connection)
			throws Exception
	{
		for (Patient study : this.studies)
		{
			switch (this.task)
			{
				case UNASSIGN_TRIAL:
					// Passing nulls for the trial clears the study's clinical trial assignment.
					StudyTable.setClinicalTrial(connection, studyTemplate(study), null, null, this.frame.logStream);
					break;
			}
		}
		// Singular or plural wording: one study gives "Remove from trial: 1 study", and three give
		// "Remove from trial: 3 studies".
		return this.task.label + ": " + this.studies.size() + " stud" + (this.studies.size() == 1 ? "y" : "ies");
	}
}
