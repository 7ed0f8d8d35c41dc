/*
 * Builds a new GridBagConstraints on each call, copies every argument into it and adds the
 * component with it. Because nothing is shared between calls, one component's constraints never
 * carry over to the next.
 */
package com.velsavia.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Adds components to containers laid out by a <code>GridBagLayout</code>, setting all the constraints in one call.
 */
public final class GridBagConstrainer
{
	private GridBagConstrainer()
	{
	}

	/**
	 * Adds a component to a container with the given grid-bag constraints.
	 *
	 * @param container  the container, laid out by a <code>GridBagLayout</code>.
	 * @param component  the component to add.
	 * @param gridx      the column of the component's cell.
	 * @param gridy      the row of the component's cell.
	 * @param gridwidth  the number of columns the component spans.
	 * @param gridheight the number of rows the component spans.
	 * @param fill       how the component fills its cell.
	 * @param anchor     where the component sits in its cell.
	 * @param weightx    the horizontal weight.
	 * @param weighty    the vertical weight.
	 * @param top        the top inset.
	 * @param left       the left inset.
	 * @param bottom     the bottom inset.
	 * @param right      the right inset.
	 */
	public static void constrain(Container container, Component component,
								 int gridx, int gridy, int gridwidth, int gridheight,
								 int fill, int anchor, double weightx, double weighty,
								 int top, int left, int bottom, int right)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = gridx;
		c.gridy = gridy;
		c.gridwidth = gridwidth;
		c.gridheight = gridheight;
		c.fill = fill;
		c.anchor = anchor;
		c.weightx = weightx;
		c.weighty = weighty;
		// Insets are only set when the four values sum to more than zero; otherwise the
		// constraints keep their default insets of zero on every side.
		if (top + bottom + left + right > 0)
			c.insets = new Insets(top, left, bottom, right);
		// The container must be laid out by a GridBagLayout for these constraints to mean
		// anything.
		container.add(component, c);
	}
}
