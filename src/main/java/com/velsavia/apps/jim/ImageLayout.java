/*
 * Keeps the pane grid of a display and works out each pane's size and where the grid sits in the
 * display area, along with the pan and the image's slice count. updateViewport sets the grid and
 * fills the area with panes. A later call to fit with an aspect ratio then reshapes the panes and
 * re-centres them. setImage records the slice count and resets the pan. The getters only read the
 * stored fields, and several of them are aliases for the same field.
 */
package com.velsavia.apps.jim;

/**
 * The placement of the slices of an image in a display: the grid of panes (rows and columns),
 * the size of each pane, where the grid starts, and the pan of the view as fractions of the
 * image size.
 */
final class ImageLayout
{
	/**
	 * The grid is at least 1 x 1: the constructor and updateViewport raise smaller values to 1, so
	 * fit never divides by zero.
	 */
	private int nRows = 1;
	private int nCols = 1;
	/**
	 * Stays 0 until fit is called, and fit never lets it go below 0.
	 */
	private int paneWidth = 0;
	private int paneHeight = 0;
	/**
	 * Left and top margins that centre the grid; fit sets them.
	 */
	private int xOffset = 0;
	private int yOffset = 0;
	/**
	 * 0 means there is no image, and getNSlicesShown then counts every pane.
	 */
	private int nSlices = 0;
	private double panX = 0.0;
	private double panY = 0.0;

	/**
	 * Creates a layout of one pane.
	 */
	ImageLayout()
	{
	}

	/**
	 * Creates a grid of panes.
	 *
	 * @param nRows the number of rows.
	 * @param nCols the number of columns.
	 */
	ImageLayout(final int nRows, final int nCols)
	{
		this.nRows = Math.max(1, nRows);
		this.nCols = Math.max(1, nCols);
	}

	/**
	 * Fits the grid of panes into a display area, centring it.
	 *
	 * @param width  the width of the area, in pixels.
	 * @param height the height of the area, in pixels.
	 * @param aspect the width of a pane over its height, or a non-positive value to fill the area.
	 */
	void fit(final int width, final int height, final float aspect)
	{
		// Example: an area of 800 x 600 with 2 columns and 3 rows gives panes of 400 x 200. With
		// aspect 1.5, 400 > 300, so w becomes 300. The offsets are then (800 - 600) / 2 = 100 and
		// (600 - 600) / 2 = 0.
		int w = width / this.nCols;
		int h = height / this.nRows;
		if (aspect > 0.0f && w > 0 && h > 0)
		{
			// Only the side that is too long for the aspect is shrunk, so the pane always fits
			// inside its share of the area.
			if (w > h * aspect)
				w = Math.round(h * aspect);
			else
				h = Math.round(w / aspect);
		}
		// A negative area would give negative sizes; these are raised to 0.
		this.paneWidth = Math.max(0, w);
		this.paneHeight = Math.max(0, h);
		// Integer division leaves the odd pixel on the right or bottom side.
		this.xOffset = (width - this.paneWidth * this.nCols) / 2;
		this.yOffset = (height - this.paneHeight * this.nRows) / 2;
	}

	/**
	 * Sets the image laid out, for its slice count.
	 *
	 * @param image the image, or null.
	 */
	void setImage(final ViewableImage image)
	{
		this.nSlices = image == null ? 0 : image.getTotalNSlices();
		// A new image always starts with no pan.
		this.panX = 0.0;
		this.panY = 0.0;
	}

	/**
	 * Sets the view: the grid size, the area and the pan.
	 *
	 * @param nCols   the number of columns.
	 * @param nRows   the number of rows.
	 * @param width   the width of the area shown, in pixels.
	 * @param height  the height of the area shown, in pixels.
	 * @param xScroll the pan across, as a fraction of the image width.
	 * @param yScroll the pan down, as a fraction of the image height.
	 * @param clamp   true to keep the pan within half the image each way.
	 */
	void updateViewport(final int nCols, final int nRows, final int width, final int height,
		final double xScroll, final double yScroll, final boolean clamp)
	{
		this.nCols = Math.max(1, nCols);
		this.nRows = Math.max(1, nRows);
		// Aspect 0 makes the panes fill the area; LayoutPanel.getLayout calls fit again with its
		// own aspect.
		this.fit(width, height, 0.0f);
		// With clamp true, a pan of 0.8 becomes 0.5 and a pan of -0.7 becomes -0.5.
		this.setOffsetX(clamp ? Math.max(-0.5, Math.min(0.5, xScroll)) : xScroll);
		this.setOffsetY(clamp ? Math.max(-0.5, Math.min(0.5, yScroll)) : yScroll);
	}

	int getNRows()
	{
		return this.nRows;
	}

	int getNCols()
	{
		return this.nCols;
	}

	int getRowCount()
	{
		return this.nRows;
	}

	int getColumnCount()
	{
		return this.nCols;
	}

	/**
	 * @return the number of panes.
	 */
	int getNPanes()
	{
		return this.nRows * this.nCols;
	}

	/**
	 * @return the number of slices shown: the panes, or fewer if the image has fewer slices.
	 */
	int getNSlicesShown()
	{
		// Example: 3 slices on a 2 x 2 grid gives 3; no image (0 slices) gives 4.
		return this.nSlices > 0 ? Math.min(this.nSlices, this.getNPanes()) : this.getNPanes();
	}

	int getVisibleCount()
	{
		return this.getNSlicesShown();
	}

	int getNSlices()
	{
		return this.nSlices;
	}

	int getPaneWidth()
	{
		return this.paneWidth;
	}

	int getPaneHeight()
	{
		return this.paneHeight;
	}

	int getCellWidth()
	{
		return this.paneWidth;
	}

	int getCellHeight()
	{
		return this.paneHeight;
	}

	int getSliceWidth()
	{
		return this.paneWidth;
	}

	int getSliceHeight()
	{
		return this.paneHeight;
	}

	int getXOffset()
	{
		return this.xOffset;
	}

	int getYOffset()
	{
		return this.yOffset;
	}

	int getOffsetX()
	{
		return this.xOffset;
	}

	int getOffsetY()
	{
		return this.yOffset;
	}

	/**
	 * @return the pan across, as a fraction of the image width.
	 */
	double getPanX()
	{
		return this.panX;
	}

	/**
	 * @return the pan down, as a fraction of the image height.
	 */
	double getPanY()
	{
		return this.panY;
	}

	void setOffsetX(final double panX)
	{
		this.panX = panX;
	}

	void setOffsetY(final double panY)
	{
		this.panY = panY;
	}
} // class ImageLayout
