/*
 * Exercises the image database through its static table classes on a real connection. The database
 * directory moves to a temporary folder for the whole class, and each test gets a new database
 * named from a counter, so nothing stored in one test appears in another. The old name and
 * directory are restored at the end. Images go in through store, which writes a one-byte file and
 * a DCMObject built by object from tag and value pairs, and searches go through
 * StudyTable.loadStudyTree.
 */
package com.velsavia.dicom.db;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.CharacterSet;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomElement;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The image database: storing, searching, deleting, purging and clinical trial assignment.
 */
public class DatabaseTest
{
	private static File directory;
	private static String oldName;
	private static File oldDirectory;
	private static DatabaseConnector database;
	/**
	 * Static, so the count keeps rising across the separate instances JUnit creates for each test
	 * method.
	 */
	private static int count = 0;

	@BeforeClass
	public static void openDatabase()
			throws Exception
	{
		directory = Files.createTempDirectory("jimdb").toFile();
		DatabaseConnector current = DatabaseConnector.getInstance(null);
		oldName = current.databaseName;
		oldDirectory = current.databaseDir;
		DatabaseConnector.setDatabaseDirectory(directory);
	}

	/**
	 * Each test has a database of its own.
	 */
	@Before
	public void newDatabase()
			throws Exception
	{
		DatabaseConnector.setDatabaseName("TestDB" + (++count));
		// The name is set before the manager is created, and the tests then use that manager
		// through the static field.
		database = DatabaseConnector.createDatabaseManager(null);
	}

	@AfterClass
	public static void restoreSettings()
	{
		DatabaseConnector.setDatabaseDirectory(oldDirectory);
		DatabaseConnector.setDatabaseName(oldName);
	}

	/**
	 * Arguments alternate tag and value; a tag is "gggg,eeee" in hex, with characters 0 to 3 read
	 * as the group and those from 5 on as the element, so "0010,0010" gives group 0x10, element
	 * 0x10. An odd count runs past the array's end.
	 */
	static DCMObject object(String... tagValues)
			throws Exception
	{
		DCMObject obj = new DCMObject();
		for (int i = 0; i < tagValues.length; i += 2)
			obj.addElement(new DicomElement(AttributeTag.of(Integer.parseInt(tagValues[i].substring(0, 4), 16),
					Integer.parseInt(tagValues[i].substring(5), 16)), tagValues[i + 1], (CharacterSet[]) null));
		return obj;
	}

	/**
	 * Store an image of a patient, in a file of its own.
	 */
	static File store(Connection connection, String name, String study, String series, String instance, String date)
			throws Exception
	{
		// The file is named after the instance UID, so instance UIDs must be unique within a test.
		File file = new File(directory, instance + ".dcm");
		Files.write(file.toPath(), new byte[] {1});
		// Every image gets modality MR, series number 3 and a patient ID of "ID-" plus the name,
		// which the ID search below relies on.
		database.store(connection, object("0008,0016", "1.2.840.10008.5.1.4.1.1.4", "0008,0018", instance,
				"0008,0020", date, "0008,0060", "MR", "0010,0010", name, "0010,0020", "ID-" + name,
				"0020,000D", study, "0020,000E", series, "0020,0011", "3"), file);
		return file;
	}

	static List<DCMObject> search(Connection connection, boolean includeDeleted, String... tagValues)
			throws Exception
	{
		return StudyTable.loadStudyTree(connection, object(tagValues), includeDeleted, null, null);
	}

	@Test
	public void storeSearchDeletePurge()
			throws Exception
	{
		try (Connection connection = database.getConnection())
		{
			File a = store(connection, "Brown^Ann", "1.9.1", "1.9.1.1", "1.9.1.1.1", "20200102");
			store(connection, "Brown^Ann", "1.9.1", "1.9.1.1", "1.9.1.1.2", "20200102");
			store(connection, "Green^Bob", "1.9.2", "1.9.2.1", "1.9.2.1.1", "20210305");

			// the same series is entered once, whatever the number of its images
			List<DCMObject> found = search(connection, false, "0010,0010", "brown*");
			assertEquals(1, found.size());
			assertEquals("1.9.1.1", DBManager.getString(found.get(0), AttributeTag.SERIES_INSTANCE_UID));
			assertEquals(2, search(connection, false, "0010,0010", "*").size());
			// "?" matches one character, here the R of GREEN.
			assertEquals(1, search(connection, false, "0010,0020", "ID-G?EEN^BOB").size());
			// The range holds only the 2021 study date.
			assertEquals(1, search(connection, false, "0008,0020", "20210101-20211231").size());
			assertEquals(2, database.getImageFiles(connection, "1.9.1", null).size());

			// Marking the study deleted hides it from searches that leave out deleted entries and
			// from getImageFiles, while a search that includes them still returns it with its
			// deleted flag set.
			StudyTable.setDeleted(connection, object("0020,000D", "1.9.1"), true, null, null);
			assertEquals(0, search(connection, false, "0010,0010", "Brown*").size());
			List<DCMObject> deleted = search(connection, true, "0010,0010", "Brown*");
			assertEquals(1, deleted.size());
			assertTrue(deleted.get(0).isDeleted());
			assertEquals(0, database.getImageFiles(connection, "1.9.1", null).size());

			// Undeleting takes one call per table, for the study, patient and series flags.
			StudyTable.undeleteAll(connection);
			PatientTable.clearDeletedFlags(connection);
			SeriesDb.undeleteAll(connection);
			assertEquals(1, search(connection, false, "0010,0010", "Brown*").size());

			// a second study of Green's keeps Green when the first is purged
			store(connection, "Green^Bob", "1.9.3", "1.9.3.1", "1.9.3.1.1", "20210306");
			// Both older studies are marked, leaving Brown with nothing undeleted and Green with
			// 1.9.3; purgeDeleted with true then removes the marked rows and their files.
			StudyTable.setDeleted(connection, object("0020,000D", "1.9.2"), true, null, null);
			StudyTable.setDeleted(connection, object("0020,000D", "1.9.1"), true, null, null);
			PatientTable.purgeDeleted(connection, true, null);
			assertEquals(0, search(connection, true, "0010,0010", "Brown*").size());
			assertFalse("purging with removal deletes the image files", a.exists());
			List<DCMObject> green = search(connection, true, "0010,0010", "Green*");
			assertEquals(1, green.size());
			assertEquals("1.9.3", DBManager.getString(green.get(0), AttributeTag.STUDY_INSTANCE_UID));
		}
	}

	@Test
	public void assignToTrialSiteAndTimePoint()
			throws Exception
	{
		try (Connection connection = database.getConnection())
		{
			store(connection, "White^Cy", "1.8.1", "1.8.1.1", "1.8.1.1.1", "20220101");
			store(connection, "Black^Di", "1.8.2", "1.8.2.1", "1.8.2.1.1", "20220101");
			// insert returns the new row's key, which the site, the time point and the study
			// assignments below refer to.
			int trial = ClinicalTrialDb.insert(connection, "Acme", "PROT-1", "Protocol one");
			int site = TrialSiteDb.insert(connection, trial, "SITE-7", "North");
			int timePoint = TimePointDb.insert(connection, trial, "BASELINE", "Before treatment");

			// The study object holds only its UID, which is all the setters below are given to
			// pick the study.
			DCMObject study = object("0020,000D", "1.8.1");
			StudyTable.setClinicalTrial(connection, study, ClinicalTrialDb.get(connection, trial), null, null);
			StudyTable.setTrialSite(connection, study, new TrialSiteInfo(site, null, null), null, null);
			StudyTable.setTimePoint(connection, study, new TimePoint(timePoint, "BASELINE", null), timePoint, null, null);

			// The wildcard matches the stored "PROT-1"; the trial's sponsor, site and time point
			// come back on the series object.
			List<DCMObject> inTrial = search(connection, false, "0012,0020", "PROT-?");
			assertEquals(1, inTrial.size());
			DCMObject series = inTrial.get(0);
			assertEquals("White^Cy", series.getPatientName());
			assertEquals("Acme", series.getClinicalTrialSponsorName());
			assertEquals("SITE-7", series.getClinicalTrialSiteID());
			assertEquals("BASELINE", series.getClinicalTrialTimePointID());
			// Two conditions must both hold; a time point that was never stored finds nothing.
			assertEquals(1, search(connection, false, "0012,0030", "SITE-7", "0012,0050", "BASE*").size());
			assertEquals(0, search(connection, false, "0012,0050", "FOLLOW-UP").size());

			// deleting the trial clears the studies' references to it and to its site and time point
			ClinicalTrialDb.delete(connection, trial);
			// After the trial is deleted, a search by its ID finds nothing, the study's trial key
			// reads null, and the trial's site list is empty.
			assertEquals(0, search(connection, false, "0012,0020", "PROT-1").size());
			assertNull(StudyTable.getClinicalTrialKey(connection, com.velsavia.dicom.Uid.fromString("1.8.1", true), null));
			assertTrue(TrialSiteDb.list(connection, trial).isEmpty());
		}
	}

	@Test
	public void matchingRules()
	{
		// Null, and a pattern of only stars with spaces around it, count as matching everything;
		// "a*" does not.
		assertTrue(DBManager.isMatchAll(null));
		assertTrue(DBManager.isMatchAll(" ** "));
		assertFalse(DBManager.isMatchAll("a*"));
		// Matching ignores case, "?" takes one character and "*" any run; without the trailing
		// star the whole value must match, "." is only itself, and a null value does not match
		// "x*".
		assertTrue(DBManager.matches("sm?th*", "SMITH^JOHN"));
		assertFalse(DBManager.matches("sm?th", "SMITH^JOHN"));
		assertFalse(DBManager.matches("a.c", "abc"));
		assertFalse(DBManager.matches("x*", null));
	}
}
