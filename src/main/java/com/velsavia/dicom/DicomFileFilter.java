/*
 * Accepts folders and DICOM files for a Swing file chooser. isDicomFile is shared with
 * DicomFileFilters. It first checks the ".dcm" name and only then reads the file's first 132 bytes
 * for the "DICM" marker.
 */
package com.velsavia.dicom;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter showing folders and DICOM files: files named *.dcm, or starting with
 * the DICOM preamble and "DICM" prefix.
 */
public class DicomFileFilter extends FileFilter
{
	@Override
	public boolean accept(File f)
	{
		return f.isDirectory() || isDicomFile(f);
	}

	@Override
	public String getDescription()
	{
		return "Folders and DICOM files";
	}

	/**
	 * Decides if a file is a DICOM file, by its name or its preamble.
	 *
	 * @param f the file.
	 * @return true for a DICOM file.
	 */
	static boolean isDicomFile(File f)
	{
		if (!f.isFile())
			return false;
		// Checking the name first avoids opening files that are already named as DICOM.
		if (f.getName().toLowerCase().endsWith(".dcm"))
			return true;
		try (InputStream is = new FileInputStream(f))
		{
			// Reads at most 132 bytes: the 128-byte preamble, then the 4-byte prefix at offsets
			// 128 to 131. A shorter file fails the length check.
			byte[] head = is.readNBytes(132);
			return head.length == 132 && Arrays.equals(Arrays.copyOfRange(head, 128, 132), new byte[]{'D', 'I', 'C', 'M'});
		}
		catch (IOException e)
		{
			// A file that cannot be read counts as not DICOM.
			return false;
		}
	}
}
