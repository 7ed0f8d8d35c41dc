/*
 * Assigns a time point, a trial site or both to each listed study on the task's background
 * connection, finding each study by its Study Instance UID through studyTemplate. A null choice
 * leaves that field untouched, so with both null nothing changes yet the count is still reported.
 */
package com.velsavia.dicom.db;

import com.velsavia.importer.Patient;
import com.velsavia.util.InvalidArgumentException;

import java.sql.Connection;
import java.util.List;

/**
 * Assigns a time point, and a site, of their clinical trial to a set of studies.
 */
final class AssignTrialTask extends DBTask
{
	private final List<Patient> studies;
	private final TimePoint timePoint;
	private final Integer siteKey;

	/**
	 * @param frame     the frame to report to.
	 * @param studies   the studies.
	 * @param timePoint the time point to assign; null leaves the time point unchanged.
	 * @param siteKey   the key of the trial site to assign; null leaves the site unchanged.
	 */
	AssignTrialTask(DatabaseManagerFrame frame, List<Patient> studies, TimePoint timePoint, Integer siteKey)
			throws InvalidArgumentException
	{
		super(frame);
		this.studies = studies;
		this.timePoint = timePoint;
		this.siteKey = siteKey;
	}

	@Override
	String run(Connection connection)
			throws Exception
	{
		// A study without a UID makes studyTemplate throw, which ends the loop at that study and
		// reports an error instead of the count.
		for (Patient study : this.studies)
		{
			if (this.timePoint != null)
				StudyTable.setTimePoint(connection, studyTemplate(study), this.timePoint, this.timePoint.key, null,
						this.frame.logStream);
			if (this.siteKey != null)
				StudyTable.setTrialSite(connection, studyTemplate(study), new TrialSiteInfo(this.siteKey, null, null),
						null, this.frame.logStream);
		}
		// Example: one study gives "1 study assigned", three give "3 studies assigned".
		return this.studies.size() + " stud" + (this.studies.size() == 1 ? "y" : "ies") + " assigned";
	}
}
