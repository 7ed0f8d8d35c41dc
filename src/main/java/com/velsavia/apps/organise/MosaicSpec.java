/*
 * Holds a validated tile grid and slice count for cutting mosaics apart; once built it never
 * changes. The constructor is the only check, and getSliceOrder turns the count into the tile
 * indices to read.
 */
package com.velsavia.apps.organise;

import com.velsavia.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of a mosaic image: a grid of tiles, each one slice, taken row by row from the top left.
 */
public class MosaicSpec
{
	/**
	 * The number of tiles across and down the mosaic.
	 */
	private final int columns, rows;

	/**
	 * The number of tiles that hold slices; the rest are blank.
	 */
	private final short slicesPerMosaic;

	/**
	 * @param columns the number of tiles across the mosaic.
	 * @param rows the number of tiles down the mosaic.
	 * @param slicesPerMosaic the number of tiles that hold slices.
	 * @throws InvalidArgumentException if the numbers don't make a mosaic.
	 */
	public MosaicSpec(final int columns, final int rows, final int slicesPerMosaic)
		throws InvalidArgumentException
	{
		if (columns < 1 || rows < 1)
			throw new InvalidArgumentException("a mosaic needs at least one tile across and down");
		// The slices must fit in the grid and in a short: 3 across and 2 down give 6 tiles, so 6
		// slices pass and 7 are refused.
		if (slicesPerMosaic < 1 || slicesPerMosaic > columns * rows || slicesPerMosaic > Short.MAX_VALUE)
			throw new InvalidArgumentException("invalid number of slices per mosaic: " + slicesPerMosaic +
				" (the mosaic has " + columns * rows + " tiles)");
		this.columns = columns;
		this.rows = rows;
		this.slicesPerMosaic = (short) slicesPerMosaic;
	}

	/**
	 * @return the number of tiles across the mosaic.
	 */
	public int getColumns()
	{
		return this.columns;
	}

	/**
	 * @return the number of tiles down the mosaic.
	 */
	public int getRows()
	{
		return this.rows;
	}

	/**
	 * @return the number of tiles that hold slices.
	 */
	public short getSlicesPerMosaic()
	{
		return this.slicesPerMosaic;
	}

	/**
	 * @return the indices of the tiles that hold the slices, in slice order.
	 */
	public List<Integer> getSliceOrder()
	{
		// A fresh list on each call, holding the tile indices 0 to slicesPerMosaic - 1 in order; 5
		// slices give [0, 1, 2, 3, 4], the first five tiles counting along rows.
		List<Integer> order = new ArrayList<>(this.slicesPerMosaic);
		for (int i = 0; i < this.slicesPerMosaic; i++)
			order.add(i);
		return order;
	}

	@Override
	public String toString()
	{
		// Gives, for example, "3x2 tiles, 5 slices".
		return this.columns + "x" + this.rows + " tiles, " + this.slicesPerMosaic + " slices";
	}
}
