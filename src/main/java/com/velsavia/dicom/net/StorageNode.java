/*
 * Describes a remote application entity by AE title, host and port, checks them in the
 * constructor, and converts between a node and its TITLE@host:port string. The known nodes are
 * kept in user preferences under the key knownNodes, as one comma-separated string of those forms.
 * setKnownNodes writes it with toString, and getKnownNodes reads it back through parse, skipping
 * entries that no longer parse. findKnownNode rereads the preferences on every call, so a list
 * saved by setKnownNodes is seen at once.
 */
package com.velsavia.dicom.net;

import com.velsavia.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * A DICOM application entity on the network: its AE title, host and port. The storage server
 * knows a list of nodes, to which it sends the images of a C-MOVE.
 */
public final class StorageNode
{
	/**
	 * The preferences node of the known nodes.
	 */
	private static final Preferences PREFS = Preferences.userRoot().node("/com/velsavia/dicom/net/StorageNode");

	/**
	 * The AE title.
	 */
	public final String aeTitle;

	/**
	 * The host name or address.
	 */
	public final String host;

	/**
	 * The TCP port.
	 */
	public final int port;

	/**
	 * @param aeTitle the AE title: 1 to 16 characters, no backslash.
	 * @param host    the host name or address.
	 * @param port    the TCP port.
	 * @throws InvalidArgumentException if a value is not valid.
	 */
	public StorageNode(String aeTitle, String host, int port)
			throws InvalidArgumentException
	{
		// The trimmed title must be 1 to 16 characters; a backslash is refused because DICOM uses
		// it to separate values.
		if (aeTitle == null || aeTitle.trim().length() == 0 || aeTitle.trim().length() > 16 || aeTitle.contains("\\"))
			throw new InvalidArgumentException("invalid AE title \"" + aeTitle + "\"");
		if (host == null || host.trim().length() == 0)
			throw new InvalidArgumentException("no host given");
		if (port < 1 || port > 65535)
			throw new InvalidArgumentException("invalid port " + port);
		// Values are kept trimmed, so " AE1 " is stored as AE1 and compared in that form by
		// findKnownNode.
		this.aeTitle = aeTitle.trim();
		this.host = host.trim();
		this.port = port;
	}

	/**
	 * Parse a node from its string form, TITLE@host:port.
	 *
	 * @param s the string.
	 * @return the node.
	 * @throws InvalidArgumentException if the string is not a valid node.
	 */
	public static StorageNode parse(String s)
			throws InvalidArgumentException
	{
		int at = s.indexOf('@');
		// The last colon is taken, so a host that contains colons keeps them: "STORE@pacs:104"
		// gives at 5 and colon 10, so the title is STORE, the host pacs and the port 104.
		int colon = s.lastIndexOf(':');
		// An at below 1 means there is no '@' or the title is empty; a colon below at means there
		// is no colon after the '@'.
		if (at < 1 || colon < at)
			throw new InvalidArgumentException("\"" + s + "\" is not of the form TITLE@host:port");
		try
		{
			return new StorageNode(s.substring(0, at), s.substring(at + 1, colon), Integer.parseInt(s.substring(colon + 1)));
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid port in \"" + s + "\"");
		}
	}

	/**
	 * Get the nodes known to the storage server.
	 *
	 * @return the known nodes.
	 */
	public static List<StorageNode> getKnownNodes()
	{
		List<StorageNode> nodes = new ArrayList<StorageNode>();
		// An empty preference splits into one empty string, which the length test skips; an entry
		// that no longer parses is dropped silently.
		for (String s : PREFS.get("knownNodes", "").split(","))
		{
			try
			{
				if (s.length() > 0)
					nodes.add(parse(s));
			}
			catch (InvalidArgumentException ignored)
			{
			}
		}
		return nodes;
	}

	/**
	 * Set the nodes known to the storage server.
	 *
	 * @param nodes the known nodes.
	 */
	public static void setKnownNodes(List<StorageNode> nodes)
	{
		StringBuilder s = new StringBuilder();
		for (StorageNode node : nodes)
			s.append(s.length() > 0 ? "," : "").append(node);
		PREFS.put("knownNodes", s.toString());
	}

	/**
	 * Find a known node by its AE title.
	 *
	 * @param aeTitle the AE title.
	 * @return the node, or null if it is not known.
	 */
	public static StorageNode findKnownNode(String aeTitle)
	{
		// Matching is exact and case-sensitive; with duplicate titles, the first in the stored
		// order wins.
		for (StorageNode node : getKnownNodes())
			if (node.aeTitle.equals(aeTitle))
				return node;
		return null;
	}

	@Override
	public String toString()
	{
		return this.aeTitle + "@" + this.host + ":" + this.port;
	}
}
