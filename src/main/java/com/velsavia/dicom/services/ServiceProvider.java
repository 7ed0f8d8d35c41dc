/*
 * Carries out the work behind the DIMSE requests. supports decides which presentation contexts are
 * accepted, store writes a received image under the data directory and enters it in the database,
 * and find and retrieveFiles answer from the database alone. Each database call opens its own
 * connection and closes it before returning. Stored files are recorded in a synchronized list that
 * getStoredFiles copies, while the image loader and worker are only held for other code to fetch.
 * getString is the shared helper that reads an element as trimmed text, treating an absent or
 * blank value as null.
 */
package com.velsavia.dicom.services;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.db.DatabaseConnector;
import com.velsavia.dicom.net.Association;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The DICOM services that this application provides: verification, storage of the images
 * received (in a data directory, and in the database if there is one), and query and retrieve
 * of the images in the database.
 */
public class ServiceProvider
{
	/**
	 * Where the images retrieved by this application may be loaded; may be null.
	 */
	private final CanLoadImage imageLoader;

	/**
	 * Where to report; may be null.
	 */
	private final PrintStream logStream;

	/**
	 * The job that retrieves images through this provider, if any.
	 */
	private MonitorWorker worker = null;

	/**
	 * The files stored by this provider.
	 */
	private final List<File> storedFiles = Collections.synchronizedList(new ArrayList<File>());

	/**
	 * @param imageLoader where retrieved images may be loaded; may be null.
	 * @param logStream   where to report; may be null.
	 */
	public ServiceProvider(CanLoadImage imageLoader, PrintStream logStream)
	{
		this.imageLoader = imageLoader;
		this.logStream = logStream;
	}

	/**
	 * Set the job that retrieves images through this provider.
	 *
	 * @param worker the job.
	 */
	public void setWorker(MonitorWorker worker)
	{
		this.worker = worker;
	}

	/**
	 * Get the job that retrieves images through this provider.
	 *
	 * @return the job, or null.
	 */
	public MonitorWorker getWorker()
	{
		return this.worker;
	}

	/**
	 * Get where retrieved images may be loaded.
	 *
	 * @return the image loader, or null.
	 */
	public CanLoadImage getImageLoader()
	{
		return this.imageLoader;
	}

	/**
	 * Get the files stored by this provider so far.
	 *
	 * @return a copy of the list of stored files.
	 */
	public List<File> getStoredFiles()
	{
		// Iterating a synchronized list needs its lock, and the copy constructor iterates it, so
		// the lock is held here.
		synchronized (this.storedFiles)
		{
			return new ArrayList<File>(this.storedFiles);
		}
	}

	/**
	 * Returns whether a SOP class is supported: verification, storage and query/retrieve.
	 *
	 * @param sopClass the SOP class UID.
	 * @return true if the SOP class is supported.
	 */
	public boolean supports(String sopClass)
	{
		// Each prefix ends with a dot, so it matches only UIDs that continue it with further
		// components; the prefix alone, without a following component, does not match.
		return sopClass.equals(Association.VERIFICATION) || sopClass.startsWith("1.2.840.10008.5.1.4.1.1.")
				|| sopClass.startsWith("1.2.840.10008.5.1.4.1.2.1.") || sopClass.startsWith("1.2.840.10008.5.1.4.1.2.2.");
	}

	void log(String message)
	{
		if (this.logStream != null)
			this.logStream.println(message);
	}

	/**
	 * Store an image received by C-STORE: in the data directory, under its study and series
	 * UIDs, and in the database if there is one.
	 *
	 * @param dataSet  the image.
	 * @param dataDir  the data directory.
	 * @param database the database, or null.
	 * @return the DIMSE status.
	 */
	public int store(DCMObject dataSet, File dataDir, DatabaseConnector database)
	{
		try
		{
			String instance = getString(dataSet, AttributeTag.SOP_INSTANCE_UID);
			// The SOP instance UID names the file, so an image without one is refused.
			if (instance == null)
				return Association.UNABLE_TO_PROCESS;
			// Files are placed at dataDir/study/series/instance.dcm; a missing study or series UID
			// becomes a directory named null, because String.valueOf turns a null String into that
			// text.
			File dir = new File(new File(dataDir, String.valueOf(getString(dataSet, AttributeTag.STUDY_INSTANCE_UID))),
					String.valueOf(getString(dataSet, AttributeTag.SERIES_INSTANCE_UID)));
			File file = new File(dir, instance + ".dcm");
			// Both paths are resolved to canonical form and must stay under the data directory, so
			// UID values that hold separators or .. can't write anywhere else.
			if (!dir.getCanonicalFile().toPath().startsWith(dataDir.getCanonicalFile().toPath())
					|| !file.getCanonicalFile().toPath().startsWith(dataDir.getCanonicalFile().toPath()))
				return Association.UNABLE_TO_PROCESS;
			if (!dir.isDirectory() && !dir.mkdirs())
				return Association.OUT_OF_RESOURCES;
			// The file is always written in explicit little-endian transfer syntax.
			dataSet.write(file.getPath(), Uid.fromString(Association.EXPLICIT_LE, true));
			if (database != null)
			{
				try (Connection connection = database.getConnection())
				{
					database.store(connection, dataSet, file);
				}
			}
			// A file is listed only after the file and any database entry have succeeded.
			this.storedFiles.add(file);
			this.log("stored " + file);
			return Association.SUCCESS;
		}
		catch (Exception e)
		{
			this.log("could not store image: " + e);
			return Association.OUT_OF_RESOURCES;
		}
	}

	/**
	 * Answer a C-FIND query from the database.
	 *
	 * @param identifier the query identifier, with its Query/Retrieve Level.
	 * @param database   the database, or null (no matches).
	 * @return the matches.
	 * @throws Exception if the query fails.
	 */
	public List<DCMObject> find(DCMObject identifier, DatabaseConnector database)
			throws Exception
	{
		if (database == null)
			return new ArrayList<DCMObject>();
		// (0008,0052) is read as the level text and passed on unchecked; it is null if absent.
		String level = getString(identifier, AttributeTag.of(0x0008, 0x0052));
		try (Connection connection = database.getConnection())
		{
			List<DCMObject> matches = database.find(connection, identifier, level);
			this.log("C-FIND at " + level + " level: " + matches.size() + " match(es)");
			return matches;
		}
	}

	/**
	 * Get the image files that a C-MOVE or C-GET identifier asks for, from the database.
	 *
	 * @param identifier the identifier: a Study Instance UID, and optionally a Series Instance UID.
	 * @param database   the database, or null (no images).
	 * @return the files.
	 * @throws Exception if the database can't be read.
	 */
	public List<File> retrieveFiles(DCMObject identifier, DatabaseConnector database)
			throws Exception
	{
		if (database == null)
			return new ArrayList<File>();
		String study = getString(identifier, AttributeTag.STUDY_INSTANCE_UID);
		String series = getString(identifier, AttributeTag.SERIES_INSTANCE_UID);
		// Without a study or series UID nothing is retrieved, so an empty identifier does not
		// return the whole database; a series UID alone is passed on with study set to null.
		if (study == null && series == null)
			return new ArrayList<File>();
		try (Connection connection = database.getConnection())
		{
			return database.getImageFiles(connection, study, series);
		}
	}

	/**
	 * Returns the trimmed value of an element (a UID without its name), or null if it is absent or empty.
	 *
	 * @param dcmObject the object.
	 * @param tag       the tag of the element.
	 * @return the value, or null.
	 */
	public static String getString(DCMObject dcmObject, AttributeTag tag)
	{
		DicomElement element = dcmObject.lookupElement(tag);
		if (element == null)
			return null;
		// a UID's value string carries its name in brackets: take the UIDs alone
		Object[] values = element.getValues();
		// Several UID values are joined with backslashes, as in 1.2.3\1.2.4; other values use the
		// element's value string in the object's character sets.
		String value = values != null && values.length > 0 && values[0] instanceof Uid
				? String.join("\\", java.util.Arrays.stream(values).map(String::valueOf).toArray(String[]::new))
				: element.getValueString(dcmObject.getCharsets());
		// Blank or whitespace-only values come back as null, so callers need to test only for
		// null.
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}
}
