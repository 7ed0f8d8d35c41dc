/*
 * A java.io.FileFilter whose single IMAGE constant uses DicomFileFilter.isDicomFile. Unlike
 * DicomFileFilter, it rejects directories.
 */
package com.velsavia.dicom;

import java.io.File;
import java.io.FileFilter;

/**
 * Filters for the files of DICOM objects.
 */
public enum DicomFileFilters implements FileFilter
{
	/** Accepts DICOM files, by their name (*.dcm) or preamble. */
	IMAGE;

	@Override
	public boolean accept(File f)
	{
		return DicomFileFilter.isDicomFile(f);
	}
}
