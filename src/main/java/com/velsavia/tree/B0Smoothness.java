/*
 * A Swing tree over a given root, with a static helper that merges an entry into a parent's
 * children. Equal entries are never added twice, and new comparable entries go in at their sorted
 * place.
 */
package com.velsavia.tree;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree of studies and their series, in which each entry stands once, its children kept in order.
 */
public class B0Smoothness extends JTree
{
	/**
	 * Creates the tree.
	 *
	 * @param root  the root of the tree.
	 * @param owner the component showing the tree.
	 */
	public B0Smoothness(DefaultMutableTreeNode root, Component owner)
	{
		super(root);
	}

	/**
	 * Finds the child of a node that holds the same entry as a given node, or adds the given node as a child.
	 * Children whose entries can be compared are kept in ascending order.
	 *
	 * @param parent the node whose children are searched.
	 * @param node   the node holding the entry to find.
	 * @return the child that holds the entry: the one found, or the node added.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static DefaultMutableTreeNode findOrAddNode(DefaultMutableTreeNode parent, DefaultMutableTreeNode node)
	{
		Object entry = node.getUserObject();
		// The insertion point starts at the end and drops to the first child that sorts after the
		// entry; for children A and C and entry B it becomes 1, giving A, B, C.
		int index = parent.getChildCount();
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)parent.getChildAt(i);
			// The scan continues past the insertion point so that an equal entry further on is
			// still found and returned; a node whose user object is null throws
			// NullPointerException here.
			if (entry.equals(child.getUserObject()))
				return child;
			// Entries that are not Comparable keep the end as their insertion point.
			if (index == parent.getChildCount() && entry instanceof Comparable
				&& ((Comparable)entry).compareTo(child.getUserObject()) < 0)
				index = i;
		}
		parent.insert(node, index);
		return node;
	}
}
