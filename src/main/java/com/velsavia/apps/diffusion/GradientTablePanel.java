/*
 * Shows an editable grid of numeric text fields: one row per weighting under a heading row, with a
 * leading index column. The columns are gradient vectors by default, or any headings given.
 * setCount rebuilds the layout while keeping existing fields, getRow parses a row back to floats,
 * and setRows fills rows and marks the owning editor as modified.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.util.InvalidArgumentException;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A table of numbers to edit, one row of fields for each diffusion weighting, under a row of headings.
 */
class GradientTablePanel extends JPanel
{
	/** The fields, by row. */
	final List<JTextField[]> rows = new ArrayList<JTextField[]>();

	/** The editor, told of changes. */
	final GradientEditorDialog owner;

	/**
	 * The column names set the width of new rows and appear in parse-error messages.
	 */
	private final String[] headings;

	/**
	 * Creates a table of gradient vectors (Gx, Gy, Gz).
	 *
	 * @param owner the editor.
	 */
	GradientTablePanel(final GradientEditorDialog owner)
	{
		this(owner, new String[] {"Gx", "Gy", "Gz"});
	}

	GradientTablePanel(final GradientEditorDialog owner, final String[] headings)
	{
		this.owner = owner;
		this.headings = headings;
	}

	/**
	 * Sets the number of rows, keeping the values of those that stay.
	 *
	 * @param count the number of rows.
	 */
	void setCount(final int count)
	{
		this.setCount(count, this.headings);
	}

	void setCount(final int count, final String[] columnHeadings)
	{
		// Surplus rows are dropped from the end and new rows start at 0.0, so rows that stay keep
		// whatever was typed in them.
		while (this.rows.size() > count)
			this.rows.remove(this.rows.size() - 1);
		while (this.rows.size() < count)
		{
			JTextField[] row = new JTextField[this.headings.length];
			for (int j = 0; j < row.length; j++)
				row[j] = new JTextField("0.0", 6);
			this.rows.add(row);
		}
		// Every component is removed and added again because GridLayout fills cells in the order
		// they are added; count 3 with three headings gives a 4 by 4 grid. revalidate makes the
		// new layout show.
		this.removeAll();
		this.setLayout(new GridLayout(count + 1, this.headings.length + 1, 2, 2));
		this.add(new JLabel("#"));
		for (String heading : columnHeadings)
			this.add(new JLabel(heading, JLabel.CENTER));
		for (int i = 0; i < count; i++)
		{
			this.add(new JLabel(Integer.toString(i + 1)));
			for (JTextField field : this.rows.get(i))
				this.add(field);
		}
		this.revalidate();
	}

	/**
	 * Reads a row.
	 *
	 * @param i the row, from 0.
	 * @return its numbers.
	 * @throws InvalidArgumentException if a field is not a number.
	 */
	float[] getRow(final int i) throws InvalidArgumentException
	{
		JTextField[] row = this.rows.get(i);
		float[] result = new float[row.length];
		for (int j = 0; j < row.length; j++)
			try
			{
				// Surrounding spaces are ignored. The error names the row, counted from 1, and the
				// column heading.
				result[j] = Float.parseFloat(row[j].getText().trim());
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("bad number in row " + (i + 1) + ", column " + this.headings[j] +
					": " + row[j].getText());
			}
		return result;
	}

	/**
	 * Fills the rows.
	 *
	 * @param values the numbers, one array a row.
	 */
	void setRows(final float[][] values)
	{
		// Only rows present in both the values and the table are filled; any others keep their
		// text.
		for (int i = 0; i < values.length && i < this.rows.size(); i++)
			for (int j = 0; j < this.headings.length; j++)
				this.rows.get(i)[j].setText(Float.toString(values[i][j]));
		this.owner.modified = true;
	}

	/**
	 * Reads a gradient vector.
	 *
	 * @param i the weighting, from 0.
	 * @return {Gx, Gy, Gz}.
	 * @throws InvalidArgumentException if a field is not a number.
	 */
	float[] getGradient(final int i) throws InvalidArgumentException
	{
		return this.getRow(i);
	}

	/**
	 * Fills the gradient vectors.
	 *
	 * @param gradients the vectors [n][3].
	 */
	void setGradients(final float[][] gradients)
	{
		this.setRows(gradients);
	}
}
