/*
 * Turns numbers into text that does not depend on the default locale, because every format is
 * built with US symbols. The three pixel-value methods share one private format method. It picks a
 * whole-number format, a fixed-decimal format or an exponent format from the pixel data type and
 * the size of the value. The formats are shared static instances, so format locks the one it uses.
 */
package com.velsavia.util;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number formats that write the same text whatever the user's locale, with '.' as the decimal point and
 * no grouping, so that what they write can be read back.
 */
public final class LocaleIndependentFormats
{
	/** The symbols of all these formats. */
	private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.US);

	/** No decimal places. */
	public static final DecimalFormat NO_DP_FORMAT = new DecimalFormat("0", SYMBOLS);
	/** One decimal place. */
	public static final DecimalFormat ONE_DP_FORMAT = new DecimalFormat("0.0", SYMBOLS);
	/** Two decimal places. */
	public static final DecimalFormat TWO_DP_FORMAT = new DecimalFormat("0.00", SYMBOLS);
	/** Three decimal places. */
	public static final DecimalFormat THREE_DP_FORMAT = new DecimalFormat("0.000", SYMBOLS);
	/** Four decimal places. */
	public static final DecimalFormat FOUR_DP_FORMAT = new DecimalFormat("0.0000", SYMBOLS);
	/** Six decimal places. */
	public static final DecimalFormat SIX_DP_FORMAT = new DecimalFormat("0.000000", SYMBOLS);
	/** Two decimal places with an exponent. */
	public static final DecimalFormat TWO_DP_EXP_FORMAT = new DecimalFormat("0.00E0", SYMBOLS);
	/** Four decimal places with an exponent. */
	public static final DecimalFormat FOUR_DP_EXP_FORMAT = new DecimalFormat("0.0000E0", SYMBOLS);
	/** Six decimal places with an exponent. */
	public static final DecimalFormat SIX_DP_EXP_FORMAT = new DecimalFormat("0.000000E0", SYMBOLS);
	/** A fraction as a percentage with no decimal places. */
	public static final DecimalFormat NO_DP_PERCENTAGE_FORMAT = new DecimalFormat("0%", SYMBOLS);
	/** A fraction as a percentage with one decimal place. */
	public static final DecimalFormat ONE_DP_PERCENTAGE_FORMAT = new DecimalFormat("0.0%", SYMBOLS);
	/** A fraction as a percentage with four decimal places. */
	public static final DecimalFormat FOUR_DP_PERCENTAGE_FORMAT = new DecimalFormat("0.0000%", SYMBOLS);

	/**
	 * Not instantiable: the class only holds constants and static methods.
	 */
	private LocaleIndependentFormats()
	{
	}

	/**
	 * Formats a pixel value in full: integer types without decimals, other types with six decimal places,
	 * or an exponent for very large or small values.
	 *
	 * @param value       the value.
	 * @param dataType    the pixel data type of the image the value comes from.
	 * @param complexMode how complex values were made real, or null.
	 * @return the formatted value.
	 */
	public static String getPixelValueString(double value, PixelDataType dataType, ComplexMode complexMode)
	{
		// Gives full precision with six decimals, in the mantissa when an exponent is used. For
		// example, 3.14159265 from a float image gives "3.141593".
		return format(value, dataType, SIX_DP_FORMAT, SIX_DP_EXP_FORMAT);
	}

	/**
	 * Formats a pixel value for display.
	 *
	 * @param value       the value.
	 * @param dataType    the pixel data type of the image the value comes from.
	 * @param complexMode how complex values were made real, or null.
	 * @return the formatted value.
	 */
	public static String getValueString(double value, PixelDataType dataType, ComplexMode complexMode)
	{
		// Gives exactly the same text as getPixelValueString.
		return getPixelValueString(value, dataType, complexMode);
	}

	/**
	 * Formats a pixel value briefly, for labels on axes and colour bars.
	 *
	 * @param value       the value.
	 * @param dataType    the pixel data type of the image the value comes from.
	 * @param complexMode how complex values were made real, or null.
	 * @return the formatted value.
	 */
	public static String getShortPixelValueString(double value, PixelDataType dataType, ComplexMode complexMode)
	{
		// Gives two decimals. For a float image, 1234567.0 gives "1.23E6" and 0.5 gives "0.50".
		return format(value, dataType, TWO_DP_FORMAT, TWO_DP_EXP_FORMAT);
	}

	private static String format(double value, PixelDataType dataType, DecimalFormat decimal, DecimalFormat exponent)
	{
		DecimalFormat format;
		// A whole value from an integer image gets no decimals, so 42.0 gives "42". A fractional
		// value of an integer type, or any value with a null data type, falls through to the size
		// test below.
		if (dataType != null && dataType.isIntegerType() && value == Math.rint(value))
			format = NO_DP_FORMAT;
		else
		{
			double abs = Math.abs(value);
			// Zero is kept out of the exponent branch. Other values below 0.001 or from a million
			// upward use the exponent: 0.0005 with two decimals gives "5.00E-4", while 999999.5
			// stays decimal. NaN fails both comparisons and takes the decimal format.
			format = (abs != 0.0 && (abs < 0.001 || abs >= 1.0e6)) ? exponent : decimal;
		}
		// DecimalFormat keeps state while it formats, and these instances are shared by every
		// thread, so each call locks the chosen format for its duration.
		synchronized (format)
		{
			return format.format(value);
		}
	}
}
