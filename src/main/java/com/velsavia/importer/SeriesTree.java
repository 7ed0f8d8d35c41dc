/*
 * Builds the import tree. scanFiles walks files and folders depth first and reads each file's
 * header, then addImage files the image under patient, series and acquisition nodes. findOrAdd
 * finds each of those nodes, or inserts a new one in sorted place, using compareWith. Files that
 * are not images are skipped with an optional message, and the number of files added is reported.
 */
package com.velsavia.importer;

import com.velsavia.image.InvalidImageException;
import com.velsavia.util.CancelledException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree of the images found in files and folders, in four levels: patients, series,
 * acquisitions and image files.
 */
public class SeriesTree extends JTree
{
	/**
	 * Constructs a tree shown from its root node.
	 */
	public SeriesTree(final DefaultMutableTreeNode root)
	{
		super(root);
	}

	/**
	 * Reads the header of every image file in the given files and folders (and their
	 * sub-folders), and adds each to the tree under its patient, series and acquisition.
	 * Files that are not images of a known format are skipped.
	 *
	 * @param tree    the root of the tree to add to.
	 * @param files   the files and folders to scan.
	 * @param out     receives the number of images found, if not null and verbose.
	 * @param err     receives the names of skipped files, if not null and verbose.
	 * @param verbose whether to report.
	 * @throws CancelledException if the scan is cancelled.
	 */
	public static void scanFiles(final DefaultMutableTreeNode tree, final File[] files, final PrintStream out,
								 final PrintStream err, final boolean verbose)
			throws CancelledException
	{
		int count = 0;
		for (File file : files)
			count += scanFile(tree, file, err, verbose);
		if (verbose && out != null)
			out.println("found " + count + (count == 1 ? " image file" : " image files"));
	}

	private static int scanFile(final DefaultMutableTreeNode tree, final File file, final PrintStream err,
								final boolean verbose)
	{
		if (file.isDirectory())
		{
			File[] children = file.listFiles();
			// listFiles returns null for a folder that cannot be listed, which is then counted as
			// empty.
			if (children == null)
				return 0;
			// Sorting fixes the scan order, and so which file's details create a node first,
			// across runs.
			Arrays.sort(children);
			int count = 0;
			for (File child : children)
				count += scanFile(tree, child, err, verbose);
			return count;
		}
		try
		{
			ImportableImage image = ImageImporter.readImageFile(file, null, false);
			addImage(tree, file, image);
			// The tree keeps only header details, so the pixel cache is cleared straight after the
			// image is filed.
			image.clearPixCache();
			return 1;
		}
		catch (InvalidImageException | FileNotFoundException e)
		{
			if (verbose && err != null)
				err.println("skipped " + file + ": " + e.getMessage());
			return 0;
		}
	}

	/**
	 * Adds an image file to the tree, under the nodes of its patient, series and acquisition,
	 * adding those nodes where they are not yet in the tree.
	 */
	static void addImage(final DefaultMutableTreeNode tree, final File file, final ImportableImage image)
	{
		DefaultMutableTreeNode patientNode = findOrAdd(tree, new Patient(image));
		SeriesNodeInfo series = new SeriesNodeInfo(image);
		DefaultMutableTreeNode seriesNode = findOrAdd(patientNode, series);
		// The node's own object is used from here on, so when an equal series already exists the
		// acquisition is keyed by that series and not by the new copy.
		series = (SeriesNodeInfo) seriesNode.getUserObject();
		DefaultMutableTreeNode acquisitionNode = findOrAdd(seriesNode, new AcquisitionRecord(series, image));
		((AcquisitionRecord) acquisitionNode.getUserObject()).addImage();
		findOrAdd(acquisitionNode, new ImageFileNode(file, image));
	}

	/**
	 * Returns the child of a node that holds an equal item, adding one in order if there is none.
	 */
	private static DefaultMutableTreeNode findOrAdd(final DefaultMutableTreeNode parent, final ImageLabelSource item)
	{
		int index = 0;
		// Children stay sorted by compareWith, so the scan stops at the first greater child:
		// comparisons -1, -1, +1 insert the new node at index 2, and reaching the end appends it.
		for (; index < parent.getChildCount(); index++)
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(index);
			int comparison = ((ImageLabelSource) child.getUserObject()).compareWith(item);
			if (comparison == 0)
				return child;
			if (comparison > 0)
				break;
		}
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(item);
		parent.insert(node, index);
		return node;
	}
}
