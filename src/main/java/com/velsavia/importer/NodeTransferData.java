/*
 * Wraps a tree node's user object for drag and drop within one JVM. The only flavour offered is
 * NODE_FLAVOR, and getTransferData hands back the wrapper itself, so a drop target checks that
 * flavour and then calls getUserObject.
 */
package com.velsavia.importer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * A tree node's user object dragged from a tree: a series from the database, for example.
 */
public class NodeTransferData implements Transferable
{
	/** The flavour of a dragged node's user object. */
	public static final DataFlavor NODE_FLAVOR = flavour(NodeTransferData.class);

	/** The flavour of a dragged selection of images to import. */
	public static final DataFlavor IMAGE_FLAVOR = flavour(ImageTransferData.class);

	private final Object userObject;

	/**
	 * Constructs the transfer data of a node's user object.
	 */
	public NodeTransferData(final Object userObject)
	{
		this.userObject = userObject;
	}

	static DataFlavor flavour(final Class<?> type)
	{
		try
		{
			// A JVM-local flavour passes the object by reference; the class parameter names the
			// type that a drop target casts to.
			return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + type.getName());
		}
		catch (ClassNotFoundException e)
		{
			// The class is looked up by name, so a failure here is treated as an internal error,
			// not a checked one.
			throw new InternalError(e.getMessage());
		}
	}

	/** Returns the dragged node's user object. */
	public Object getUserObject()
	{
		return this.userObject;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[]{NODE_FLAVOR};
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavor)
	{
		return NODE_FLAVOR.equals(flavor);
	}

	@Override
	public Object getTransferData(final DataFlavor flavor)
			throws UnsupportedFlavorException
	{
		if (!this.isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		// Returns the wrapper, not the user object.
		return this;
	}
}
