/*
 * Keeps one row of six b-matrix elements for each diffusion weighting. GradientTablePanel does the
 * storage, parsing and layout, and this class only adds the units to the column headings.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.util.InvalidArgumentException;

/**
 * A table of b-matrices to edit (xx, xy, xz, yy, yz, zz), one row for each diffusion weighting.
 */
class BMatrixPanel extends GradientTablePanel
{
	private static final String[] ELEMENTS = {"xx", "xy", "xz", "yy", "yz", "zz"};

	/**
	 * Creates the table.
	 *
	 * @param owner the editor.
	 */
	BMatrixPanel(final GradientEditorDialog owner)
	{
		super(owner, ELEMENTS);
	}

	/**
	 * Sets the number of rows, keeping the values of those that stay.
	 *
	 * @param count the number of rows.
	 * @param units the units of the values, shown in the headings.
	 */
	void setCount(final int count, final BValueUnits units)
	{
		String[] headings = new String[ELEMENTS.length];
		for (int j = 0; j < headings.length; j++)
			headings[j] = "<html>b<sub>" + ELEMENTS[j] + "</sub> (" + units.label.replace("<html>", "") + ")";
		this.setCount(count, headings);
	}

	/**
	 * Reads a b-matrix.
	 *
	 * @param i the weighting, from 0.
	 * @return {xx, xy, xz, yy, yz, zz}, in the units shown.
	 * @throws InvalidArgumentException if a field is not a number.
	 */
	float[] getBMatrix(final int i) throws InvalidArgumentException
	{
		// GradientTablePanel.getRow does the parsing and gives the six values in the column order
		// of ELEMENTS.
		return this.getRow(i);
	}

	/**
	 * Fills the b-matrices.
	 *
	 * @param bMatrices the matrices [n][6].
	 */
	void setBMatrices(final float[][] bMatrices)
	{
		this.setRows(bMatrices);
	}
}
