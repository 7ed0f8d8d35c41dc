/*
 * Scans the chosen files on a SwingWorker thread into a detached root node. Then, on the event
 * thread, it moves the results into the frame's tree, reloads the tree model and calls showTree.
 * The frame's tree is touched only in done, never from the background scan, and doInBackground
 * goes through build so that what is scanned can be changed by overriding build.
 */
package com.velsavia.apps.convert;

import com.velsavia.importer.SeriesTree;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Scans the files selected in the Image Converter for images in a background thread, and then
 * shows them in the frame's series tree.
 */
class TreeBuildWorker extends SwingWorker<DefaultMutableTreeNode, Void>
{
	/**
	 * The frame whose tree is built.
	 */
	final ConvertBaseFrame frame;

	/**
	 * The files and folders to scan.
	 */
	final File[] files;

	TreeBuildWorker(ImageConverterFrame frame)
			throws InvalidArgumentException
	{
		this(frame, frame.getSourceFiles());
	}

	TreeBuildWorker(ConvertBaseFrame frame, File[] files)
			throws InvalidArgumentException
	{
		// An empty selection is rejected here, before any worker thread is started.
		if (files == null || files.length == 0)
			throw new InvalidArgumentException("no files selected");
		this.frame = frame;
		this.files = files;
	}

	/**
	 * Build the tree of the images found.
	 *
	 * @param root the root to add the images to.
	 * @throws Exception if the scan fails.
	 */
	void build(DefaultMutableTreeNode root)
			throws Exception
	{
		SeriesTree.scanFiles(root, this.files, null, null, false);
	}

	@Override
	protected DefaultMutableTreeNode doInBackground()
			throws Exception
	{
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		this.build(root);
		return root;
	}

	@Override
	protected void done()
	{
		if (this.isCancelled())
			return;
		try
		{
			DefaultMutableTreeNode root = this.get();
			// Adding a node to the frame's root removes it from this temporary root, so the child
			// count falls on each pass and index 0 always holds the next child.
			while (root.getChildCount() > 0)
				this.frame.rootNode.add((DefaultMutableTreeNode) root.getChildAt(0));
			((DefaultTreeModel) this.frame.tree.getModel()).reload();
			this.showTree();
		}
		catch (ExecutionException e)
		{
			// The scan's exception arrives wrapped; String.valueOf shows a null message as the
			// text null.
			this.frame.showError(String.valueOf(e.getCause().getMessage()));
		}
		catch (InterruptedException e)
		{
			this.frame.showStatus("cancelled");
		}
	}

	/**
	 * Show the tree once it is built.
	 */
	void showTree()
	{
		((ImageConverterFrame) this.frame).chooseDataDirectory();
	}
}
