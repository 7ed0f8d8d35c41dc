package com.velsavia.apps.jim;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.WindowGeometry;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Create a scrollable display with bars and some methods to reposition them.
 */
final class ScrollableDisplay extends JPanel
{
	/**
	 * The maximum value of each bar.
	 */
	static final int SCROLL_RANGE = 128 * 1024;

	/**
	 * The actual display panel.
	 */
	private final LayoutPanel layoutPanel;

	/**
	 * The horizontal scrollbar.
	 */
	public final JScrollBar horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, SCROLL_RANGE, 0, SCROLL_RANGE);

	/**
	 * The vertical scrollbar.
	 */
	public final JScrollBar verticalBar = new JScrollBar(JScrollBar.VERTICAL, 0, SCROLL_RANGE, 0, SCROLL_RANGE);

	/**
	 * The scroll change listener.
	 */
	private final ImageScrollChangeListener changeListener;

	/**
	 * Constructor for the scrolling view - makes room for the bars etc.
	 *
	 * @param parentFrame the parent frame.
	 * @param geometry    the view's geometry.
	 */
	public ScrollableDisplay(ImageDisplayFrame parentFrame,
							 WindowGeometry geometry)
	{
		super();

		this.layoutPanel = new LayoutPanel(parentFrame, geometry);

		// The layout panel resizes with the display:
		this.setLayout(new GridBagLayout());
		// The layout panel has weight 1.0 in both directions and takes all spare space. The bars
		// have zero weight and keep only their thickness.
		GridBagConstrainer.constrain(this, this.layoutPanel,
		                             0, 0, 1, 1,
		                             GridBagConstraints.BOTH, GridBagConstraints.SOUTHEAST,
		                             1.0, 1.0,
		                             0, 0, 0, 0);

		// the vertical scroll bar on the right:
		GridBagConstrainer.constrain(this, this.verticalBar,
		                             GridBagConstraints.RELATIVE, 0, 1, 1,
		                             GridBagConstraints.VERTICAL, GridBagConstraints.SOUTHWEST,
		                             0.0, 0.0,
		                             0, 0, 0, 0);

		// the horizontal scroll bar on the bottom:
		GridBagConstrainer.constrain(this, this.horizontalBar,
		                             0, GridBagConstraints.RELATIVE, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHEAST,
		                             0.0, 0.0,
		                             0, 0, 0, 0);

		this.changeListener = new ImageScrollChangeListener(parentFrame);

		// The listener is attached to the model, so programmatic setValue calls notify it too,
		// subject to setListening.
		this.horizontalBar.getModel().addChangeListener(this.changeListener);
		this.horizontalBar.addMouseWheelListener(new ScrollableDisplay.MouseScrollListener(this.horizontalBar));

		this.verticalBar.getModel().addChangeListener(this.changeListener);
		this.verticalBar.addMouseWheelListener(new ScrollableDisplay.MouseScrollListener(this.verticalBar));

	} // ScrollableDisplay() constructor

	/**
	 * Allow/prevent scroll change listening
	 *
	 * @param state true to allow scroll change listening, false otherwise.
	 */
	void setScrollListening(boolean state)
	{
		this.changeListener.setListening(state);
	}

	/**
	 * Returns the centre of the horizontal scrollbar's current position.
	 *
	 * @return a value in the range -0.5..0.5
	 */
	public double getHorizontalPosition()
	{
		// Maps the thumb centre to -0.5..0.5. For example, value 32768 with extent 65536 gives
		// (32768 + 32768) / 131072 - 0.5 = 0.0, which is centred.
		return ((this.horizontalBar.getValue() +
		         this.horizontalBar.getVisibleAmount() / 2.0) / (double) SCROLL_RANGE) - 0.5;
	}

	/**
	 * Sets the centre of the horizontal scrollbar to the given position.
	 *
	 * @param newPoint a value in the range -0.5..0.5
	 */
	public void setHorizontalPosition(double newPoint)
	{
		int extent = horizontalBar.getVisibleAmount();
		// The inverse of getHorizontalPosition; the cast truncates. The bar's model keeps value +
		// extent within 0..SCROLL_RANGE, so out-of-range points are clamped.
		horizontalBar.setValue((int) ((SCROLL_RANGE *
		                               (newPoint + 0.5)) -
		                              (extent / 2.0)));
	}

	/**
	 * Returns the centre of the vertical scrollbar's current position.
	 *
	 * @return a value in the range -0.5..0.5
	 */
	public double getVerticalPosition()
	{
		return ((this.verticalBar.getValue() +
		         this.verticalBar.getVisibleAmount() / 2.0) / (double) SCROLL_RANGE) - 0.5;
	}

	/**
	 * Sets the centre of the vertical scrollbar to the given position.
	 *
	 * @param newPoint a value in the range -0.5..0.5
	 */
	public void setVerticalPosition(double newPoint)
	{
		int extent = verticalBar.getVisibleAmount();
		// The inverse of getVerticalPosition, clamped in the same way by the model.
		verticalBar.setValue((int) ((SCROLL_RANGE *
		                             (newPoint + 0.5)) -
		                            (extent / 2.0)));
	}

	/**
	 * Scrolls horizontally by a given multiple of the scroll bar's visible extent.
	 * Does not change the scroll bar's scrolling extent size.
	 *
	 * @param amount a value of 1.0 scrolls by one visible extent, 2.0 by 2, and so on.
	 *               Negative numbers scroll 'left'.
	 */
	public void scrollHorizontalBy(float amount)
	{
		double oldh = this.horizontalBar.getValue();
		double extent = this.horizontalBar.getVisibleAmount();
		// Rounded to the nearest unit. For example, amount 0.5 with extent 65536 moves 32768
		// units.
		this.horizontalBar.setValue((int) Math.round(oldh + (extent * amount)));
	}

	/**
	 * Scrolls vertically by a given multiple of the scroll bar's visible extent.
	 * Does not change the scroll bar's scrolling extent size.
	 *
	 * @param amount a value of 1.0 scrolls by one visible extent, 2.0 by 2, and so on.
	 */
	public void scrollVerticalBy(float amount)
	{
		int oldV = this.verticalBar.getValue();
		int extent = this.verticalBar.getVisibleAmount();
		this.verticalBar.setValue(Math.round(oldV + (extent * amount)));
	}

	/**
	 * Resets the scroll bars to the full viewing range.
	 */
	public void resetRange()
	{
		// A full-range extent fills the bar, leaving nothing to scroll.
		this.horizontalBar.setValues(0, SCROLL_RANGE,
		                             0, SCROLL_RANGE);
		this.verticalBar.setValues(0, SCROLL_RANGE,
		                           0, SCROLL_RANGE);
	}

	/**
	 * Set the scrolling extent of the view.
	 *
	 * @param viewWidth    the width of the view in pixels.
	 * @param viewHeight   the height of the view in pixels.
	 * @param imageWidth   the width of the image in pixels.
	 * @param imageHeight  the height of the image in pixels.
	 * @param xCentre      the centre (x) of the currently viewed image expressed
	 *                     as a proportion of the image.
	 * @param yCentre      the centre (y) of the currently viewed image expressed
	 *                     as a proportion of the image.
	 * @param listening    true to allow the scroll pane to respond if the scroll position
	 *                     is changed, false otherwise.
	 */
	public void updateExtents(int viewWidth, int viewHeight,
	                          int imageWidth, int imageHeight,
	                          double xCentre, double yCentre,
	                          boolean listening)
	{
		double h, v, extent, val;
		// The caller's listening state is saved here and restored at the end. The listening
		// argument applies only while these bars are updated.
		boolean listeningStatus = this.changeListener.isListening();
		this.changeListener.setListening(listening);

		// Set up horizontal scroll bar
		if (imageWidth < viewWidth)
		{
			h = this.getHorizontalPosition(); // not used

			// set extent
			extent = ((double) imageWidth / (double) viewWidth);
			// The extent is a fraction of the range. Unit steps are 1/50 of it and block steps
			// 1/5. For example, 400 in 800 gives extent 0.5, unit 1310 and block 13107.
			this.horizontalBar.setUnitIncrement((int) (SCROLL_RANGE * extent) / 50);
			this.horizontalBar.setBlockIncrement((int) (SCROLL_RANGE * extent / 5.0));

			// set value, but make sure we don't scroll beyond the limits of the
			// image.
			val = xCentre - (extent / 2.0) + 0.5;
			// Keeps the thumb inside 0..1. For example, xCentre 0.4 with extent 0.5 gives val
			// 0.65, which is clamped back to 0.5.
			if (val < 0.0)
				val = 0.0;
			if ((val + extent) > 1.0)
				val = 1.0 - extent;

			// Finally set the scroll bar values
			this.horizontalBar.setValues((int) Math.round(val * SCROLL_RANGE),
			                             (int) Math.round(extent * SCROLL_RANGE),
			                             0,
			                             SCROLL_RANGE);
		}
		else
			this.horizontalBar.setValues(0, SCROLL_RANGE, 0, SCROLL_RANGE);

		// Set up vertical scroll bar
		if (imageHeight < viewHeight)
		{
			v = this.getVerticalPosition(); // not used

			// set extent (scroller size is proportional to image size)
			extent = ((double) imageHeight / (double) viewHeight);
			// Same scaling as the horizontal bar: unit steps are 1/50 of the extent and block
			// steps 1/5.
			this.verticalBar.setUnitIncrement((int) (SCROLL_RANGE * extent) / 50);
			this.verticalBar.setBlockIncrement((int) (SCROLL_RANGE * extent / 5.0));

			// set value, but make sure we don't scroll beyond the limits of the
			// image.
			val = yCentre - (extent / 2.0) + 0.5;
			// Same clamping as horizontal, keeping val + extent within 1.0.
			if (val < 0.0)
				val = 0.0;
			if ((val + extent) > 1.0)
				val = 1.0 - extent;

			// Finally set the scroll bar values
			this.verticalBar.setValues((int) Math.round(val * SCROLL_RANGE),
			                           (int) Math.round(extent * SCROLL_RANGE),
			                           0,
			                           SCROLL_RANGE);
		}
		else
			this.verticalBar.setValues(0, SCROLL_RANGE, 0, SCROLL_RANGE);

		// Restores the listening state saved on entry.
		this.changeListener.setListening(listeningStatus);

	} // updateExtents

	/**
	 * Enables or disables both bars together.
	 */
	public void setScrollEnabled(boolean enabledStatus)
	{
		this.horizontalBar.setEnabled(enabledStatus);
		this.verticalBar.setEnabled(enabledStatus);
	}


	public LayoutPanel getLayoutPanel()
	{
		return this.layoutPanel;
	}

	/**
	 * Listen for mouse wheel scrolling events
	 */
	final static class MouseScrollListener implements MouseWheelListener
	{
		private final JScrollBar scrollBar;

		MouseScrollListener(JScrollBar scrollBar)
		{
			this.scrollBar = scrollBar;
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent mouseWheelEvent)
		{
	        int notches = mouseWheelEvent.getWheelRotation();

			// increment or decrement the scroll bar, depending on how
			// far the wheel has rotated.
			int oldValue = this.scrollBar.getValue();
			// Each notch moves by one unit increment. A negative rotation, away from the user, moves
			// towards lower values, and setValue clamps to the model range.
			int newValue = oldValue + (notches * this.scrollBar.getUnitIncrement());
			this.scrollBar.setValue(newValue);
		} // mouseWheelMoved()
	} // MouseScrollListener class

} // ScrollableDisplay
