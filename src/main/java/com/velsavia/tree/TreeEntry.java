/*
 * A tree node that pairs what it shows with an integer kind, set once at construction;
 * DEFAULT_KIND, zero, marks an ordinary entry.
 */
package com.velsavia.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a tree of studies and series, holding what it shows as its user object.
 */
public class TreeEntry extends DefaultMutableTreeNode
{
	/**
	 * The kind of an ordinary entry.
	 */
	public static final int DEFAULT_KIND = 0;

	/**
	 * The kind of this entry.
	 */
	private final int kind;

	/**
	 * Creates the entry.
	 *
	 * @param userObject what the entry shows.
	 * @param kind       the kind of entry.
	 */
	public TreeEntry(Object userObject, int kind)
	{
		super(userObject);
		this.kind = kind;
	}
}
