/*
 * Wraps a dragged tree node as drag-and-drop data in the single flavour
 * NodeTransferData.IMAGE_FLAVOR.
 */
package com.velsavia.importer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the import tree dragged onto an image display, to be imported and shown there.
 */
public class ImageTransferData extends ImportSelection implements Transferable
{
	/**
	 * Constructs the transfer data of a node.
	 */
	public ImageTransferData(final DefaultMutableTreeNode node, final boolean reportProgress)
	{
		super(node, reportProgress);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[]{NodeTransferData.IMAGE_FLAVOR};
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavor)
	{
		return NodeTransferData.IMAGE_FLAVOR.equals(flavor);
	}

	@Override
	public Object getTransferData(final DataFlavor flavor)
			throws UnsupportedFlavorException
	{
		if (!this.isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		// The object itself is the data, so a drop target gets the node and the progress flag
		// through the ImportSelection fields.
		return this;
	}
}
