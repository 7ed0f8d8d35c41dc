/*
 * A dialog holding a PlotPanel, a one-line read-out of a point's values, a panel that subclasses
 * fill with controls, and an optional done button; closing it only hides it. setReadout fixes the
 * read-out's layout, then showXY(x, y, …) fills it and showXY() clears it. The static getters read
 * the look of every plot from the user preference node /com/velsavia/plot, each falling back to a
 * built-in default, so they work without a dialog.
 */
package com.velsavia.plot;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.DoneButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A window that shows a {@link PlotPanel}, with a read-out of the data under the cursor, a panel for extra
 * controls, and a done button.
 * <p>
 * The look of all plots (colours, font size, tick length, symbols) is set by user preferences, which the static
 * methods read.
 */
public class CursorListener extends JDialog
{
	private static final Preferences PREFS = Preferences.userRoot().node("/com/velsavia/plot");

	/**
	 * The plot.
	 */
	public final PlotPanel graphPanel;

	/**
	 * A panel below the plot for controls that a subclass adds.
	 */
	protected final JPanel extrasPanel = new JPanel();

	private final JLabel readout = new JLabel(" ");
	private final DoneButton doneButton;
	private boolean xOnly = false;
	private String xLabel = "x=";
	private String yLabel = "y=";
	private String xUnits = null;
	private String yUnits = null;

	/**
	 * @param title  the window title.
	 * @param parent the component the window belongs to (may be null).
	 */
	public CursorListener(final String title, final Component parent)
	{
		// The cast selects the Integer overload, giving a title with no slice.
		this(title, parent, (Integer)null);
	}

	/**
	 * @param title      the window title.
	 * @param parent     the component the window belongs to (may be null).
	 * @param sliceIndex the slice (from 0) that the plot is of, shown in the title; null for none.
	 */
	public CursorListener(final String title, final Component parent, final Integer sliceIndex)
	{
		this(title, parent, sliceIndex, true, true);
	}

	/**
	 * @param title          the window title.
	 * @param parent         the component the window belongs to (may be null).
	 * @param sliceIndex     the slice (from 0) that the plot is of, shown in the title; null for none.
	 * @param resizable      whether the user may resize the window.
	 * @param showDoneButton whether the window has a button that hides it.
	 */
	public CursorListener(final String title, final Component parent, final Integer sliceIndex,
						  final boolean resizable, final boolean showDoneButton)
	{
		// A null parent or a Window is used as it is; any other component is replaced by the
		// window that contains it. A slice index of 0 shows as slice 1.
		super(parent == null || parent instanceof Window ? (Window)parent : SwingUtilities.getWindowAncestor(parent),
			  sliceIndex == null ? title : title + " (slice " + (sliceIndex + 1) + ")");
		this.graphPanel = new PlotPanel(this);
		this.setResizable(resizable);
		// Hiding instead of disposing keeps the dialog and its data, so it can be shown again.
		this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		final JPanel bottom = new JPanel(new BorderLayout());
		final JPanel readoutPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		readoutPanel.add(this.readout);
		bottom.add(readoutPanel, BorderLayout.NORTH);
		bottom.add(this.extrasPanel, BorderLayout.CENTER);
		// The button is built even when it is not shown, so setDoneButtonToolTipText always has a
		// button to act on.
		this.doneButton = new DoneButton(this);
		if (showDoneButton)
		{
			final JPanel buttonPanel = new JPanel();
			buttonPanel.add(this.doneButton);
			bottom.add(buttonPanel, BorderLayout.SOUTH);
		}
		this.getContentPane().add(this.graphPanel, BorderLayout.CENTER);
		this.getContentPane().add(bottom, BorderLayout.SOUTH);
		// The dialog is sized to its content as it is now, so controls added to extrasPanel later
		// are not fitted until the dialog is packed again.
		this.pack();
	}

	/**
	 * Sets what the read-out shows.
	 *
	 * @param type   whether it shows x only, or x and y.
	 * @param xLabel the label before the x value.
	 * @param yLabel the label before the y value (may be null).
	 * @param xUnits the units after the x value (may be null).
	 * @param yUnits the units after the y value (may be null).
	 */
	public void setReadout(final ReadoutType type, final String xLabel, final String yLabel, final String xUnits,
						   final String yUnits)
	{
		// Any type other than X_ONLY shows both x and y. The read-out is then cleared, because a
		// value shown in the old layout would not match the new labels.
		this.xOnly = type == ReadoutType.X_ONLY;
		this.xLabel = xLabel;
		this.yLabel = yLabel;
		this.xUnits = xUnits;
		this.yUnits = yUnits;
		this.showXY();
	}

	/**
	 * Sets what the read-out shows; see {@link #setReadout(ReadoutType, String, String, String, String)}.
	 *
	 * @param mode   whether it shows x only, or x and y.
	 * @param xLabel the label before the x value.
	 * @param yLabel the label before the y value (may be null).
	 * @param xUnits the units after the x value (may be null).
	 * @param yUnits the units after the y value (may be null).
	 */
	public void setReadout(final ReadoutMode mode, final String xLabel, final String yLabel, final String xUnits,
						   final String yUnits)
	{
		// X_ONLY maps to X_ONLY, and every other mode maps to XY.
		this.setReadout(mode == ReadoutMode.X_ONLY ? ReadoutType.X_ONLY : ReadoutType.XY, xLabel, yLabel, xUnits,
						yUnits);
	}

	/**
	 * Shows the values of a point in the read-out.
	 *
	 * @param x           the x value.
	 * @param y           the y value.
	 * @param dataType    the type of the plotted data: integer types show whole numbers.
	 * @param complexMode the complex mode of the plotted data (not used).
	 */
	public void showXY(final double x, final double y, final PixelDataType dataType, final ComplexMode complexMode)
	{
		final StringBuilder sb = new StringBuilder();
		// x is always formatted with no data type, so it is never rounded to a whole number. A
		// null label is left out rather than shown as null.
		sb.append(this.xLabel == null ? "" : this.xLabel).append(format(x, null));
		if (this.xUnits != null)
			sb.append(' ').append(this.xUnits);
		// With X_ONLY, y and its units are left out. For labels x= and y=, x units mm, x 2.5 and a
		// floating y of 100.25, the text is x=2.500 mm   y=100.3.
		if (!this.xOnly)
		{
			sb.append("   ").append(this.yLabel == null ? "" : this.yLabel).append(format(y, dataType));
			if (this.yUnits != null)
				sb.append(' ').append(this.yUnits);
		}
		this.readout.setText(sb.toString());
	}

	/**
	 * Clears the read-out.
	 */
	public void showXY()
	{
		// A single space rather than empty text keeps the label's height, so the layout does not
		// shrink when the read-out is cleared.
		this.readout.setText(" ");
	}

	private static String format(final double value, final PixelDataType dataType)
	{
		// Integer data is rounded to the nearest whole number, so 3.6 becomes 4. Everything else
		// gets four significant digits: 3.14159 shows as 3.142 and 12345.6 as 1.235e+04, with the
		// default locale's decimal separator.
		if (dataType != null && dataType.isIntegerType())
			return Long.toString(Math.round(value));
		return String.format("%.4g", value);
	}

	/**
	 * @param text the tool tip of the done button.
	 */
	public void setDoneButtonToolTipText(final String text)
	{
		this.doneButton.setToolTipText(text);
	}

	/**
	 * Rescales the plot to show all its data.
	 */
	public void setVisibleRange()
	{
		this.graphPanel.setFixedRange(null);
		this.graphPanel.repaint();
	}

	/**
	 * Removes all data from the plot.
	 */
	public void removeAllDataSets()
	{
		this.graphPanel.clear();
		// The read-out is cleared too, since it may show a point of the removed data.
		this.showXY();
	}

	private static Color getColor(final String key, final Color defaultColor)
	{
		// Colours are stored as ARGB ints, and the true flag keeps the stored alpha; the defaults
		// are all opaque, with alpha 255.
		return new Color(PREFS.getInt(key, defaultColor.getRGB()), true);
	}

	/** @return the colour of plot lines. */
	public static Color getPreferredLineColor()
	{
		return getColor("lineColor", Color.BLUE);
	}

	/** @return the colour of plot symbols. */
	public static Color getPreferredSymbolColor()
	{
		return getColor("symbolColor", Color.RED);
	}

	/** @return the size of plot symbols, in pixels. */
	public static int getPreferredSymbolSize()
	{
		return PREFS.getInt("symbolSize", 5);
	}

	/** @return the background colour of plots. */
	public static Color getPreferredBackgroundColor()
	{
		return getColor("backgroundColor", Color.WHITE);
	}

	/** @return the font size of plot text. */
	public static int getPreferredFontSize()
	{
		return PREFS.getInt("fontSize", 11);
	}

	/** @return the length of axis ticks, in pixels. */
	public static int getPreferredTickLength()
	{
		return PREFS.getInt("tickLength", 4);
	}

	/** @return the colour of plot axes. */
	public static Color getPreferredAxisColor()
	{
		return getColor("axisColor", Color.BLACK);
	}

	/** @return the colour of plot text. */
	public static Color getPreferredTextColor()
	{
		return getColor("textColor", Color.BLACK);
	}

	/** @return the colour of the highlight line. */
	public static Color getPreferredHighlightColor()
	{
		return getColor("highlightColor", Color.ORANGE);
	}
}
