/*
 * Pairs a chosen import tree node with a progress flag. Both fields are public and final, and
 * ImageTransferData extends this class to carry the pair through drag and drop.
 */
package com.velsavia.importer;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the import tree chosen to be imported as an image, with all the images under it.
 */
public class ImportSelection
{
	/** The chosen node. */
	public final DefaultMutableTreeNode node;

	/** Whether the import reports its progress. */
	public final boolean reportProgress;

	/**
	 * Constructs a selection.
	 */
	public ImportSelection(final DefaultMutableTreeNode node, final boolean reportProgress)
	{
		this.node = node;
		this.reportProgress = reportProgress;
	}
}
