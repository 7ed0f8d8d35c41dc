/*
 * Builds a number formatter in a static helper, because the super call must come first, and then
 * shows the given value.
 */
package com.velsavia.util;

import java.awt.Dimension;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JFormattedTextField;
import javax.swing.text.NumberFormatter;

/**
 * A text field for a number, read and written with '.' as the decimal point whatever the locale. Its
 * value keeps the class of the number it is created with (a <code>Float</code> field gives
 * <code>Float</code> values).
 */
public class VelsaviaFormattedTextField extends JFormattedTextField
{
	/**
	 * Creates the field.
	 *
	 * @param value the number shown at first.
	 */
	public VelsaviaFormattedTextField(Number value)
	{
		super(formatter(value));
		this.setValue(value);
	}

	private static NumberFormatter formatter(Number value)
	{
		// Locale.US symbols fix '.' as the decimal point. The pattern has no grouping, at least
		// one integer digit and at most six decimals, so 1/3 shows as 0.333333 and 0.5 shows as
		// 0.5.
		DecimalFormat format = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
		NumberFormatter formatter = new NumberFormatter(format);
		// Edited text is converted back to this class. The value must not be null, because its
		// class is read here.
		formatter.setValueClass(value.getClass());
		return formatter;
	}

	/**
	 * Sets the width the field asks for.
	 *
	 * @param width the width in pixels.
	 */
	public void setPreferredWidth(int width)
	{
		// Only the width changes; the current preferred height is kept.
		this.setPreferredSize(new Dimension(width, this.getPreferredSize().height));
	}
}
