/*
 * Reads and writes the per-user DICOM retrieval settings through java.util.prefs. These are the
 * C-MOVE or C-GET choice, the external-storage switch, and two storage nodes. Every accessor opens
 * the same node through prefs. Nodes are stored as the text of StorageNode.toString and read back
 * with StorageNode.parse, so those two methods must stay inverse to each other.
 */
package com.velsavia.dicom;

import com.velsavia.dicom.net.StorageNode;

import com.velsavia.util.InvalidArgumentException;

import java.util.prefs.Preferences;

/**
 * The stored DICOM query/retrieve preferences: whether to retrieve with C-MOVE, and the storage
 * nodes that receive moved images.
 */
public final class DicomPreferences
{
	private static final String USE_C_MOVE_KEY = "useCMove";
	private static final String USE_EXTERNAL_STORAGE_KEY = "useExternalStorageServer";
	private static final String INTERNAL_NODE_KEY = "internalStorageNode";
	private static final String EXTERNAL_NODE_KEY = "externalStorageNode";

	private DicomPreferences()
	{
	}

	private static Preferences prefs()
	{
		// An absolute path under the user root, so all settings share one node no matter which
		// class calls.
		return Preferences.userRoot().node("/com/velsavia/dicom");
	}

	/**
	 * Decides if images are retrieved with C-MOVE rather than C-GET.
	 *
	 * @return true to use C-MOVE; false (the default) to use C-GET.
	 */
	public static boolean getUseCMove()
	{
		// With nothing stored, the default is false, so retrieval uses C-GET until C-MOVE is
		// chosen.
		return prefs().getBoolean(USE_C_MOVE_KEY, false);
	}

	/**
	 * Decides if images are retrieved with the C-MOVE service, as {@link #getUseCMove()}.
	 *
	 * @return true to use C-MOVE.
	 */
	public static boolean useMoveService()
	{
		return getUseCMove();
	}

	/**
	 * Sets whether images are retrieved with C-MOVE rather than C-GET.
	 *
	 * @param useCMove true to use C-MOVE.
	 */
	public static void setUseCMove(boolean useCMove)
	{
		prefs().putBoolean(USE_C_MOVE_KEY, useCMove);
	}

	/**
	 * Decides if moved images saved to disk go to an external storage server.
	 *
	 * @return true to use an external storage server.
	 */
	public static boolean getUseExternalStorageServer()
	{
		// Defaults to false, the internal storage server, when nothing is stored.
		return prefs().getBoolean(USE_EXTERNAL_STORAGE_KEY, false);
	}

	/**
	 * Sets whether moved images saved to disk go to an external storage server.
	 *
	 * @param useExternal true to use an external storage server.
	 */
	public static void setUseExternalStorageServer(boolean useExternal)
	{
		prefs().putBoolean(USE_EXTERNAL_STORAGE_KEY, useExternal);
	}

	/**
	 * Gets the node of this program's own storage server.
	 *
	 * @return the node, or null if none is stored.
	 */
	public static StorageNode getInternalStorageNode()
	{
		return loadNode(INTERNAL_NODE_KEY);
	}

	/**
	 * Stores the node of this program's own storage server.
	 *
	 * @param node the node.
	 */
	public static void setInternalStorageNode(StorageNode node)
	{
		storeNode(INTERNAL_NODE_KEY, node);
	}

	/**
	 * Gets the node of the external storage server.
	 *
	 * @return the node, or null if none is stored.
	 */
	public static StorageNode getExternalStorageNode()
	{
		return loadNode(EXTERNAL_NODE_KEY);
	}

	/**
	 * Stores the node of the external storage server.
	 *
	 * @param node the node.
	 */
	public static void setExternalStorageNode(StorageNode node)
	{
		storeNode(EXTERNAL_NODE_KEY, node);
	}

	private static StorageNode loadNode(String key)
	{
		// Null when the key was never stored.
		String node = prefs().get(key, null);
		try
		{
			return node == null ? null : StorageNode.parse(node);
		}
		catch (InvalidArgumentException e)
		{
			// Stored text that StorageNode.parse rejects counts as no node, rather than an error.
			return null;
		}
	}

	private static void storeNode(String key, StorageNode node)
	{
		prefs().put(key, node.toString());
	}
}
