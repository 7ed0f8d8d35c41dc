/*
 * Walks the given files and folders depth-first and parses each file as DICOM. Each image is
 * copied to imageDir/<series UID>/<SOP UID>.dcm, and the copy, not the source, is entered in the
 * tables through DatabaseConnector.store. Files that fail to parse are logged and skipped, and the
 * number stored becomes the status message.
 */
package com.velsavia.dicom.db;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.DCMObject;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;

/**
 * Imports DICOM files, and the DICOM files in folders, to the database: each file is copied to
 * the database's image directory and entered in the tables. Files that are not DICOM images are skipped.
 */
final class ImportTask extends DBTask
{
	private final File[] files;
	private int count = 0;

	ImportTask(DatabaseManagerFrame frame, File[] files)
			throws InstantiationException, InvalidArgumentException
	{
		super(frame);
		// An empty or null selection fails at once, before any connection is opened.
		if (files == null || files.length == 0)
			throw new InvalidArgumentException("no files to import");
		this.files = files;
	}

	@Override
	String run(Connection connection)
			throws Exception
	{
		for (File file : this.files)
			this.importFile(connection, file);
		return this.count + " image(s) imported";
	}

	private void importFile(Connection connection, File file)
			throws Exception
	{
		if (file.isDirectory())
		{
			File[] children = file.listFiles();
			// listFiles gives null when the folder can't be read; such a folder is passed over
			// without a message.
			if (children != null)
				for (File child : children)
					this.importFile(connection, child);
			return;
		}
		DCMObject dcmObject;
		try
		{
			dcmObject = DCMObject.getInstance(file);
		}
		catch (Exception e)
		{
			if (this.frame.logStream != null)
				this.frame.logStream.println("DBManager: skipping " + file + ": " + e.getMessage());
			return;
		}
		String uid = DBManager.getString(dcmObject, AttributeTag.SOP_INSTANCE_UID);
		if (uid == null) // not an image: a DICOMDIR, for example
			return;
		// A missing series UID gives a folder named "null".
		File dir = new File(this.database.imageDir, String.valueOf(DBManager.getString(dcmObject, AttributeTag.SERIES_INSTANCE_UID)));
		File stored = new File(dir, uid + ".dcm");
		// Both paths are resolved and compared with imageDir; a file whose UIDs would resolve
		// outside it, for example through "..", is skipped and not counted.
		if (!dir.getCanonicalFile().toPath().startsWith(this.database.imageDir.getCanonicalFile().toPath())
				|| !stored.getCanonicalFile().toPath().startsWith(this.database.imageDir.getCanonicalFile().toPath()))
			return;
		dir.mkdirs();
		// REPLACE_EXISTING lets a re-import of the same image overwrite the earlier copy.
		Files.copy(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
		this.database.store(connection, dcmObject, stored);
		this.count++;
	}
}
