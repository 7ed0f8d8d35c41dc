/*
 * A TreeBuildWorker over a single file. It rejects anything that is not a regular file, and its
 * build step fills the tree root from that file through DicomDirReader.
 */
package com.velsavia.apps.convert;

import com.velsavia.importer.DicomDirReader;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Reads a DICOMDIR for the Image Converter in a background thread, and shows its images in the
 * frame's series tree.
 */
final class DicomdirTreeBuildWorker extends TreeBuildWorker
{
	DicomdirTreeBuildWorker(ImageConverterFrame frame, File dicomdir)
			throws InvalidArgumentException
	{
		super(frame, new File[] {dicomdir});
		// Java requires the super call first, so this check runs after the base constructor, and a
		// failed check throws before the worker can be started.
		if (!dicomdir.isFile())
			throw new InvalidArgumentException(dicomdir + " is not a DICOMDIR file");
	}

	@Override
	void build(DefaultMutableTreeNode root)
			throws Exception
	{
		DicomDirReader.readDicomDir(root, this.files[0], null);
	}
}
