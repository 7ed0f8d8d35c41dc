/*
 * Draws a ViewableImage by handing itself to the image's paintSlices, and converts points by
 * asking the image. It keeps one ImageLayout along with its own grid size and pane shape.
 * getLayout copies the grid into that layout and refits it to the panel's present size on every
 * call, so the grid and shape set here take effect at the next call. The pan is stored in the
 * layout and passed on to the image. While sync is off, panning neither repaints nor reaches the
 * image through setPanX and setPanY.
 */
package com.velsavia.apps.jim;

import com.velsavia.display.NoSliceSelectedException;
import com.velsavia.util.WindowGeometry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * The panel that draws the slices of an image in a grid of panes, and converts between points on
 * the panel and points on the slices. It is a plain component, not a container, as its layout is
 * the grid of panes.
 */
class LayoutPanel extends Component
{
	/**
	 * The frame or dialog the panel stands in.
	 */
	private final Component frame;

	/**
	 * The image drawn, or null.
	 */
	private ViewableImage image = null;

	/**
	 * The grid of panes.
	 */
	private final ImageLayout layout = new ImageLayout();

	/**
	 * The number of rows and columns of the grid.
	 */
	private int nRows = 1;
	/**
	 * Kept apart from the layout's own grid and copied into it by getLayout.
	 */
	private int nCols = 1;

	/**
	 * The shape of the panes.
	 */
	private PaneAspectRatio aspectRatio = PaneAspectRatio.AUTO;

	/**
	 * Creates the panel of a frame or dialog.
	 *
	 * @param frame    the frame or dialog.
	 * @param geometry the size of the frame, or null.
	 */
	LayoutPanel(final Component frame, final WindowGeometry geometry)
	{
		this.frame = frame;
		this.setBackground(Color.BLACK);
		this.setFocusable(true);
		// The preferred size comes from MainDisplayFrame's default width and height.
		this.setPreferredSize(new Dimension(MainDisplayFrame.defaultWidth, MainDisplayFrame.defaultHeight));
	}

	/**
	 * Sets the image to draw.
	 *
	 * @param image the image, or null.
	 */
	void setImage(final ViewableImage image)
	{
		this.image = image;
		// The layout records the slice count and resets the pan to 0, so any pan set before this
		// is lost.
		this.layout.setImage(image);
		this.repaint();
	}

	/**
	 * Sets the grid of panes.
	 *
	 * @param rows the number of rows.
	 * @param cols the number of columns.
	 */
	void setGrid(final int rows, final int cols)
	{
		this.nRows = Math.max(1, rows);
		this.nCols = Math.max(1, cols);
		this.repaint();
	}

	/**
	 * Sets the shape of the panes.
	 *
	 * @param aspectRatio the shape.
	 */
	void setAspectRatio(final PaneAspectRatio aspectRatio)
	{
		this.aspectRatio = aspectRatio;
		this.repaint();
	}

	/**
	 * Returns the grid of panes, fitted to the panel's present size.
	 *
	 * @return the layout.
	 */
	ImageLayout getLayout()
	{
		// Called with the stored pan and clamping off, so the pan is kept as it is while the grid
		// and area are refreshed.
		this.layout.updateViewport(this.nCols, this.nRows, this.getWidth(), this.getHeight(),
			this.layout.getPanX(), this.layout.getPanY(), false);
		// AUTO gives 0, which fit treats as filling the area; any other shape reshapes the panes
		// that updateViewport just filled.
		final float aspect = this.aspectRatio == PaneAspectRatio.AUTO ? 0.0f
			: this.aspectRatio.computeAspect(this.getWidth(), this.getHeight());
		this.layout.fit(this.getWidth(), this.getHeight(), aspect);
		return this.layout;
	}

	@Override
	public void paint(final Graphics g)
	{
		g.setColor(this.getBackground());
		// The whole panel is cleared first, so the margins outside the centred grid stay in the
		// background colour, which the constructor sets to black.
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		if (this.image != null)
			this.image.paintSlices(g, this);
	}

	/**
	 * @return the component the image is drawn on.
	 */
	Component getCanvas()
	{
		return this;
	}

	int getNRows()
	{
		return this.nRows;
	}

	int getNCols()
	{
		return this.nCols;
	}

	/**
	 * @return the area of the panel the panes cover.
	 */
	Rectangle getDisplayBounds()
	{
		final ImageLayout l = this.getLayout();
		// Example: 300 x 200 panes on 2 columns and 3 rows at offsets 100 and 0 give a rectangle
		// of 600 x 600 at (100, 0).
		return new Rectangle(l.getXOffset(), l.getYOffset(), l.getPaneWidth() * l.getNCols(), l.getPaneHeight() * l.getNRows());
	}

	/**
	 * @return true if a slice of the image is selected.
	 */
	boolean hasSelectedSlice()
	{
		return this.image != null && this.image.isSliceSelected();
	}

	/**
	 * @return true if zoom and pan apply to every slice.
	 */
	boolean isLinkedZoomScroll()
	{
		// False when the panel stands in anything other than an ImageDisplayFrame.
		return this.frame instanceof ImageDisplayFrame && ((ImageDisplayFrame) this.frame).isLinkedZoom();
	}

	/**
	 * @return true if there is an image to zoom.
	 */
	boolean isZoomable()
	{
		return this.image != null;
	}

	/**
	 * Pans the image.
	 *
	 * @param x      the pan across, as a fraction of the image width.
	 * @param y      the pan down, as a fraction of the image height.
	 * @param linked true to pan every slice.
	 */
	void setPan(final double x, final double y, final boolean linked)
	{
		// The pan is stored even with no image, but setImage resets it to 0.
		this.layout.setOffsetX(x);
		this.layout.setOffsetY(y);
		if (this.image != null)
			this.image.setPan(x, y, linked);
		// While sync is off, no repaint happens; setSyncEnabled(true) repaints once.
		if (this.syncEnabled)
			this.repaint();
	}

	/**
	 * @return the pan across, as a fraction of the image width.
	 */
	double getPanX()
	{
		return this.layout.getPanX();
	}

	/**
	 * @return the pan down, as a fraction of the image height.
	 */
	double getPanY()
	{
		return this.layout.getPanY();
	}

	/**
	 * Sets the pan across without redrawing, for a linked frame.
	 *
	 * @param x the pan across, as a fraction of the image width.
	 */
	void setPanX(final double x)
	{
		// Unlike setPan, this neither passes the pan to the image nor repaints.
		this.layout.setOffsetX(x);
	}

	/**
	 * Sets the pan down without redrawing, for a linked frame.
	 *
	 * @param y the pan down, as a fraction of the image height.
	 */
	void setPanY(final double y)
	{
		this.layout.setOffsetY(y);
	}

	/**
	 * Turns the redrawing on pan changes on or off, while linked frames are set.
	 *
	 * @param enabled true to redraw.
	 */
	void setSyncEnabled(final boolean enabled)
	{
		this.syncEnabled = enabled;
		if (enabled)
			this.repaint();
	}

	/**
	 * Whether the panel redraws when panned.
	 */
	private boolean syncEnabled = true;

	/**
	 * Repaints an area of the panel.
	 *
	 * @param area the area.
	 */
	void repaint(final Rectangle area)
	{
		this.repaint(area.x, area.y, area.width, area.height);
	}

	/**
	 * Finds the slice drawn at a point of the panel.
	 *
	 * @param point the point.
	 * @return the slice index.
	 * @throws SliceOutOfRangeException if no slice is drawn there.
	 */
	int sliceAt(final Point point)
		throws SliceOutOfRangeException
	{
		if (this.image == null)
			throw new SliceOutOfRangeException();
		// Refits the shared layout to the present size before the image is asked; the returned
		// layout itself is not needed here.
		this.getLayout();
		return this.image.sliceIndexAt(point);
	}

	/**
	 * Converts a point of the panel to a pixel position on the selected slice.
	 *
	 * @param point the point.
	 * @return the position on the slice.
	 * @throws NoSliceSelectedException if no slice is selected, or the point is not on it.
	 */
	Point2D toImageCoords(final Point2D point)
		throws NoSliceSelectedException
	{
		// With no image, a null slice is passed on, and the next method throws for the missing
		// image.
		return this.toImageCoords(point, this.image == null ? null : this.image.getSelectedSlice());
	}

	/**
	 * Converts a point of the panel to a pixel position on a slice.
	 *
	 * @param point      the point.
	 * @param sliceIndex the slice.
	 * @return the position on the slice.
	 * @throws NoSliceSelectedException if there is no such slice, or the point is not on it.
	 */
	Point2D toImageCoords(final Point2D point, final Integer sliceIndex)
		throws NoSliceSelectedException
	{
		if (this.image == null)
			throw new NoSliceSelectedException("no image");
		// Two steps: the panel point first becomes a point on the slice's pane, and then that
		// point becomes pixel coordinates on the slice.
		return this.image.toSliceCoordinatesOnSlice(
			this.image.toSliceDisplayPoint(point.getX(), point.getY(), sliceIndex, true), sliceIndex);
	}

	/**
	 * Converts a point on the screen to a pixel position on a slice.
	 *
	 * @param point      the point.
	 * @param sliceIndex the slice.
	 * @return the position on the slice.
	 * @throws NoSliceSelectedException if the point is null or not on the slice.
	 */
	Point2D toImagePoint(final Point2D point, final int sliceIndex)
		throws NoSliceSelectedException
	{
		// A null point, such as toScreenPoint returns for a slice that is not shown, becomes the
		// same exception that is thrown for a point off the slice.
		if (point == null)
			throw new NoSliceSelectedException("slice is not shown");
		return this.toImageCoords(point, sliceIndex);
	}

	/**
	 * Converts a pixel position on a slice to a point of the panel.
	 *
	 * @param x          the position across the slice.
	 * @param y          the position down the slice.
	 * @param sliceIndex the slice.
	 * @param wrap       unused: points are always placed on the slice's pane.
	 * @return the point, or null if the slice is not shown.
	 */
	Point2D toScreenPoint(final double x, final double y, final int sliceIndex, final boolean wrap)
	{
		// Null when there is no image.
		return this.image == null ? null : this.image.toPanePoint(new Point2D.Double(x, y), sliceIndex);
	}
} // class LayoutPanel
