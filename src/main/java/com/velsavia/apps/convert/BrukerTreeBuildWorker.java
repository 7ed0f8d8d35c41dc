/*
 * Builds the series tree from the Bruker2DicomFrame's source files through TreeBuildWorker; once
 * it is built, showTree calls the frame's chooseDataDirectory.
 */
package com.velsavia.apps.convert;

import com.velsavia.util.InvalidArgumentException;

/**
 * Scans the Bruker 2dseq files selected in the Bruker2Dicom frame, and shows them in its series tree.
 */
final class BrukerTreeBuildWorker extends TreeBuildWorker
{
	BrukerTreeBuildWorker(Bruker2DicomFrame frame)
			throws InvalidArgumentException
	{
		super(frame, frame.getSourceFiles());
	}

	@Override
	void showTree()
	{
		((Bruker2DicomFrame) this.frame).chooseDataDirectory();
	}
}
