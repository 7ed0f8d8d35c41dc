package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A colour bar (or tape) in a JPanel component. 
 *
 */

class ColourBarPanel extends JPanel
{
	/**
	 * The extent of the longer axis of the panel.
	 */
	private final static int LONG_SIZE = 256;

	/**
	 * The extent of the shorter axis of the panel.
	 */
	private final static int SHORT_SIZE = 16;

	private final static int TICK_BASE = 2; // the unscaled length of a tick in pixels


	private final static Color WHITE = Color.white;
	private final static Color BLACK = Color.black;

	/**
	 * The default number of tick marks.
	 */
	private final static int DEFAULT_TICK_COUNT = 5;

	/**
	 * The parent colour bar dialog.
	 */
	ColourBarDialog dialog;

	/**
	 * The colour mapping to display.
	 */
	ColourMapping colourMapping = null;

	/**
	 * Whether to reverse the colour mapping in the display.
	 */
	boolean reverse = false;

	/**
	 * The minimum value in the colour range.
	 */
	Double min = null;

	/**
	 * The maximum value in the colour range.
	 */
	Double max = null;

	/**
	 * The image pixel data type.
	 */
	PixelDataType dataType = null;

	/**
	 * The complex display mode of the image.
	 */
	ComplexMode complexMode = null;

	/**
	 * The minimum number of data labels to display.
	 */
	final static int MIN_COUNT = 1;

	/**
	 * Font metrics for the string to be displayed in the data label.
	 */
	FontMetrics fontMetrics;

	/**
	 * The width of the displayed data labels in pixels.
	 */
	int labelWidth;

	/**
	 * The height of the displayed font in pixels.
	 */
	int fontHeight;

	/**
	 * The ascent of the font in pixels.
	 */
	int fontAscent;

	/**
	 * The extent of the ticks protruding from the colour range.
	 */
	int tickLength = UIScaling.scaleInt(TICK_BASE);

	/**
	 * The size of the top inset in pixels.
	 */
	int insetTop;

	/**
	 * The size of the left inset in pixels.
	 */
	int insetLeft;

	/**
	 * The size of the bottom inset in pixels.
	 */
	int insetBottom;

	/**
	 * The size of the right inset in pixels.
	 */
	int insetRight;

	/**
	 * The border colour of the colour bar.
	 */
	Color borderColour = BLACK;

	/**
	 * The default colour not covered by the LUT.
	 */
	Color defaultColour = WHITE;

	/**
	 * Creates a colour bar component.
	 *
	 * @param dialog        The parent ColourBarDialog.
	 * @param colourMapping The colour map to be displayed (null prevents painting).
	 * @param reverse       If true, the colour bar will be painted in reverse.
	 */
	public ColourBarPanel(final ColourBarDialog dialog,
								 final ColourMapping colourMapping,
								 final boolean reverse)
	{
		super();
		this.dialog = dialog;

		this.colourMapping = colourMapping;
		this.reverse = reverse;

		this.setBackground(WHITE);
		this.setOpaque(true);

		// create some font metrics so that we can position the ticks appropriately
		this.fontMetrics = this.getFontMetrics(this.getFont());
		// Label width comes from a wide sample value string, so the insets leave room for labels
		// before any range is set.
		this.labelWidth = this.fontMetrics.stringWidth("-0.00e-00");
		this.fontHeight = this.fontMetrics.getHeight();
		this.fontAscent = this.fontMetrics.getAscent();
	} // ColourBarPanel constructor


	/**
	 * Gets the preferred size of this component.
	 *
	 * @return the preferred size.
	 */
	public Dimension getPreferredSize()
	{
		// Preferred size is the scaled bar plus the insets for ticks and labels. For example, a
		// horizontal bar is scaled LONG_SIZE plus two copies of (1 + labelWidth/2) wide.
		Insets insets = this.computeInsets(this.dialog.getOrientation());

		if (this.dialog.getOrientation() == SwingConstants.HORIZONTAL)
		{
			return new Dimension(insets.left + UIScaling.scaleInt(LONG_SIZE) + insets.right,
										insets.top + UIScaling.scaleInt(SHORT_SIZE) + insets.bottom);
		}
		else  // SwingConstants.VERTICAL
		{
			return new Dimension(insets.left + UIScaling.scaleInt(SHORT_SIZE) + insets.right,
										insets.top + UIScaling.scaleInt(LONG_SIZE) + insets.bottom);
		}
	} // get preferred size


	/**
	 * Determines the size of the Insets for this object, using the orientation of the parent dialog.
	 *
	 * @param orientation the orientation of the colour bar (one of
	 *                    SwingConstants.HORIZONTAL or SwingConstants.VERTICAL).
	 */
	Insets computeInsets(int orientation)
	{
		// initially give ourself an inset to show the evenly spaced labels
		this.insetTop = 1;
		this.insetLeft = 1;
		this.insetBottom = 1;
		this.insetRight = 1;

		if (this.dialog.getOrientation() == SwingConstants.HORIZONTAL)
		{
			// Horizontal bar: half a label width on each side lets the first and last centred
			// labels fit. The bottom inset holds the tick, a one-pixel gap and one text line.
			this.insetLeft += this.labelWidth / 2;
			this.insetBottom += this.tickLength + 1 + this.fontHeight;
			this.insetRight = this.insetLeft;
		}
		else
		{
			// Vertical bar: half a font height at top and bottom keeps the end labels, centred on
			// their ticks, from being clipped. The right inset holds the tick, the gap and a
			// label.
			this.insetTop += (this.fontHeight / 2) + 1;
			this.insetRight = this.tickLength + 1 + this.labelWidth;
			this.insetBottom = this.insetTop;
		}

		return new Insets(this.insetTop, this.insetLeft, this.insetBottom, this.insetRight);
	} // computeInsets method


	/**
	 * Sets the size for a particular orientation.
	 *
	 * @param orientation the orientation of the colour bar (one of
	 *                    SwingConstants.HORIZONTAL or SwingConstants.VERTICAL).
	 */
	public void setSizeForOrientation(int orientation)
	{
		if (orientation == SwingConstants.HORIZONTAL)
			this.setSize(UIScaling.scaleInt(LONG_SIZE), UIScaling.scaleInt(SHORT_SIZE));
		else
			this.setSize(UIScaling.scaleInt(SHORT_SIZE), UIScaling.scaleInt(LONG_SIZE));
		// Packing makes the dialog resize around the new component size.
		this.dialog.pack();
	} // setSizeForOrientation method


	/**
	 * Clear the range for tick mark values.
	 */
	public synchronized void clearRange()
	{
		// With min or max null, paintComponent still draws the bar but skips all ticks and labels.
		this.min = null;
		this.max = null;
	} // clearRange method


	/**
	 * Sets the range for tick mark values.
	 *
	 * @param min       minimum value.
	 * @param max       maximum value.
	 * @param dataType  The pixel data type.
	 * @param cm        The complex display mode.
	 */
	public synchronized void setRange(final double min, final double max, final PixelDataType dataType,
												 final ComplexMode cm)
	{
		this.min = min;
		this.max = max;
		this.dataType = dataType;
		this.complexMode = cm;
	} // setRange method


	/**
	 * Set the colour mapping.
	 *
	 * @param colourMapping the new colour mapping.
	 * @param reverse       if true, the colour mapping will be reversed.
	 */
	public synchronized void setColourMapping(ColourMapping colourMapping, boolean reverse)
	{
		this.colourMapping = colourMapping;
		this.reverse = reverse;
	} // setColourMapping method


	/**
	 * Paints this component.
	 *
	 * @param g the graphics context to paint with.
	 */
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// Until a mapping is set, only the white background is painted.
		if (this.colourMapping == null)
			return;

		// else we have something to display
		Insets insets = this.computeInsets(this.dialog.getOrientation());

		Dimension size = this.getSize();
		int nSlots = this.colourMapping.getNSlots();
		int width = size.width - insets.left - insets.right;
		int height = size.height - insets.top - insets.bottom;

		// now draw the colour bar
		if (this.dialog.getOrientation() == SwingConstants.HORIZONTAL)
		{
			for (int i = insets.left; i < insets.left + width; i++)
			{
				// Maps a column to a LUT slot. With width 256 and 128 slots, column offset 100
				// gives slot 50. Reversing maps slot k to nSlots - 1 - k.
				short index = (short) ((float) (i - insets.left) / (float) width * (float) nSlots);
				if (this.reverse)
					index = (short) (nSlots - index - 1);
				g.setColor(this.colourMapping.getColour(index));
				g.drawLine(i, insets.top, i, insets.top + height);
			} // for columns
			// draw the border line along the bottom of the colour bar
			g.setColor(this.borderColour);
			g.drawLine(insets.left, insets.top + height, insets.left + width - 1, insets.top + height);
		}
		else  // Orientation is SwingConstants.VERTICAL
		{
			for (int i = insets.top; i < insets.top + height; i++)
			{
				// Slots are counted up from the bottom, so high slots sit at the top. With height
				// 256 and 256 slots, the row 192 below the top gives slot 63.
				short index = (short) ((float) (insets.top + height - 1 - i) / (float) height * (float) nSlots);
				if (this.reverse)
					index = (short) (nSlots - index - 1);
				g.setColor(this.colourMapping.getColour(index));
				g.drawLine(insets.left, i, insets.left + width, i);
			}
			// draw the border line along the right side of the colour bar
			g.setColor(this.borderColour);
			g.drawLine(insets.left + width, insets.top,
							 insets.left + width, insets.top + height - 1);
		} // end Orientation is SwingConstants.VERTICAL

		if ((this.min == null) || (this.max == null))
			return;

		// else display spaced out numeric data points on the colour bar
		int tickCount = ColourBarPanel.DEFAULT_TICK_COUNT;
		float tickSpacing;
		double range = this.max - this.min;
		// For a whole-number range there are no more ticks than integer values. A range of 3 gives
		// 4 ticks, and a range of 0 gives a single tick.
		if (Math.round(range) == range)
		{
			if (Math.abs(range) < tickCount)
			{
				tickCount = (int) Math.abs(range) + 1;
			}
			if (tickCount < ColourBarPanel.MIN_COUNT)
				tickCount = ColourBarPanel.MIN_COUNT;
		}
		else
			tickCount = ColourBarPanel.DEFAULT_TICK_COUNT;

		// find out how far apart the ticks will be:
		if (tickCount > 1)
		{
			// Spacing spans width - 1 so the last tick lands on the final column. For example,
			// width 257 with 5 ticks gives a spacing of 64.
			if (this.dialog.getOrientation() == SwingConstants.HORIZONTAL)
				tickSpacing = (float) (width - 1) / (float) (tickCount - 1);
			else  // orientation is SwingConstants.VERTICAL
				tickSpacing = (float) (height - 1) / (float) (tickCount - 1);
		}
		else
			tickSpacing = Float.MAX_VALUE;

		// check these ticks-positions against the size of the text string
		// to see if we will be able to display all the text.
		int textWidth = this.fontMetrics.stringWidth(Integer.toString(this.max.intValue()));
		// With a single tick the spacing is Float.MAX_VALUE, so neither overlap check below
		// changes it.
		if (this.dialog.getOrientation() == SwingConstants.HORIZONTAL)
		{
			// If labels would collide, the spacing widens to the text width and the count drops to
			// what fits. For example, width 256 and text width 65 give spacing 64 and 5 ticks.
			if (textWidth - 1 >= tickSpacing)
			{
				tickSpacing = textWidth - 1;
				tickCount = (int) Math.floor((float) width / tickSpacing) + 1;
			}
		}
		else  // Orientation is SwingConstants.VERTICAL
		{
			// Vertical case: rows are checked against the font height instead of the text width.
			if (this.fontHeight >= tickSpacing)
			{
				tickSpacing = this.fontHeight - 1;
				tickCount = (int) Math.floor((float) height / tickSpacing) + 1;
			}
		} // check text height

		if (tickCount > 0)
		{
			// draw the tick marks
			float valueIncrement;
			// The value step spreads the range over the gaps between ticks. For example, min 0,
			// max 100 and 5 ticks give a step of 25.
			if (tickCount > 1)
				valueIncrement = (float) (this.max - this.min) / (float) (tickCount - 1);
			else
				valueIncrement = Float.MAX_VALUE;
			// next bit depends on orientation of colour bar:
			float pos;
			float value;
			if (this.dialog.getOrientation() == SwingConstants.HORIZONTAL)
			{
				pos = insets.left;
				value = this.min.floatValue();
			}
			else
			{
				// orientation is SwingConstants.VERTICAL
				pos = insets.top;
				// Vertical ticks start at the top with max and step down, matching the bar, whose
				// high values are drawn at the top.
				value = this.max.floatValue();
			}
			for (int i = 0; i < tickCount; i++)
			{
				int ipos = Math.round(pos);
				if (this.dialog.getOrientation() == SwingConstants.HORIZONTAL)
					g.drawLine(ipos, size.height - insets.bottom,
									 ipos, size.height - insets.bottom + this.tickLength);
				else    // orientation is SwingConstants.VERTICAL
					g.drawLine(size.width - insets.right, ipos,
									 size.width - insets.right + this.tickLength, ipos);

				// draw the text associated with this tick mark
				int textX, textY;
				if (this.dialog.getOrientation() == SwingConstants.HORIZONTAL)
				{
					// position the text centred below this tick
					textX = ipos - this.fontMetrics.stringWidth(LocaleIndependentFormats.getShortPixelValueString(value, this.dataType, complexMode)) / 2;
					// Adding the ascent puts the top of the glyphs one pixel below the end of the
					// tick.
					textY = size.height - this.insetBottom
									+ this.tickLength + 1 + this.fontMetrics.getAscent();
				}
				else    // orientation is SwingConstants.VERTICAL
				{
					// position the text centred to the right of this tick
					textX = insets.left + width + this.tickLength + 1;
					// A baseline half a font height below the tick roughly centres the label on
					// it.
					textY = ipos + (this.fontHeight / 2) - 1;
				}

				// put the text in
				g.drawString(LocaleIndependentFormats.getShortPixelValueString(value, this.dataType, complexMode),
								 textX, textY);

				// increment the tick and string values
				pos += tickSpacing;
				if (this.dialog.getOrientation() == SwingConstants.HORIZONTAL)
					value += valueIncrement;
				else
					value -= valueIncrement;

			} // for ticks
		} // if ticks
	} // paintComponent method


} // ColourBarPanel class
