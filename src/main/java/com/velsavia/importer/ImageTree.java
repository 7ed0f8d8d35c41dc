/*
 * Makes the series tree a drag source. Its transfer handler offers only copying and wraps the
 * selected node in ImageTransferData.
 */
package com.velsavia.importer;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * An import tree whose nodes can be dragged onto an image display, which then imports and shows
 * the images under the dragged node.
 */
public class ImageTree extends SeriesTree
{
	/**
	 * Constructs a tree shown from its root node.
	 */
	public ImageTree(final DefaultMutableTreeNode root)
	{
		super(root);
		this.setDragEnabled(true);
		this.setTransferHandler(new TransferHandler()
		{
			@Override
			public int getSourceActions(final JComponent c)
			{
				return COPY;
			}

			@Override
			protected Transferable createTransferable(final JComponent c)
			{
				// getSelectionPath gives only the first selected path, so one node is dragged even
				// when several are selected, and with none selected no transfer data is made.
				// Dragged nodes always report progress.
				TreePath path = ImageTree.this.getSelectionPath();
				if (path == null)
					return null;
				return new ImageTransferData((DefaultMutableTreeNode) path.getLastPathComponent(), true);
			}
		});
	}
}
