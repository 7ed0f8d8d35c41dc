/*
 * Serves picture data from a file, named by its path. Every getStream call opens a new buffered
 * stream on the file and skips to the offset, leaving closing to the caller.
 */
package com.velsavia.apps.picture.io.source;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picture data held in a file.
 */
public class FileSource extends PictureSource
{
	/**
	 * The picture file.
	 */
	private final File file;

	/**
	 * @param file the picture file.
	 */
	public FileSource(final File file)
	{
		super(file.toString());
		this.file = file;
	}

	@Override
	public InputStream getStream(final long offset) throws IOException
	{
		return PictureSource.skip(new BufferedInputStream(new FileInputStream(this.file)), offset);
	}
}
