/*
 * Draws each series-tree row: an acquisition record gets a fresh AcquisitionLabelPanel built from
 * its selection and expansion state, and every other node falls back to the default label, with
 * anonymized patients drawn in grey.
 */
package com.velsavia.apps.convert;

import com.velsavia.importer.AcquisitionRecord;
import com.velsavia.importer.Patient;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the nodes of a series tree: acquisitions as an {@link AcquisitionLabelPanel}, and
 * patients, studies, series and images as text, grey when they are flagged as deleted.
 */
public class SeriesTreeCellRenderer extends DefaultTreeCellRenderer
{
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
												  boolean leaf, int row, boolean hasFocus)
	{
		Object userObject = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : null;
		// A new panel is made for each paint, so nothing carries over between rows; a value that
		// is not a DefaultMutableTreeNode has a null user object and takes the default path.
		if (userObject instanceof AcquisitionRecord)
			return new AcquisitionLabelPanel((AcquisitionRecord) userObject, selected, expanded);
		Component c = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (userObject instanceof Patient && ((Patient) userObject).isAnonymized())
			c.setForeground(Color.GRAY);
		return c;
	}
}
