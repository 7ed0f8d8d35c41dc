/*
 * Builds four shared Commons CLI options, each taking one argument: comment, pixel size, field of
 * view and slice thickness. It also parses their list-valued arguments into float arrays.
 */
package com.velsavia.apps.rawconvert;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * The options for describing raw image data that other converters share, and the parsing of
 * their values.
 */
public class RawConverter
{
	/**
	 * Option for the comment stored in the image.
	 */
	public static final Option COMMENT_OPTION;

	/**
	 * Option for the pixel sizes.
	 */
	public static final Option PIXEL_SIZE_OPTION;

	/**
	 * Option for the field-of-view sizes.
	 */
	public static final Option FOV_OPTION;

	/**
	 * Option for the slice thickness.
	 */
	public static final Option SLICE_THICKNESS_OPTION;

	static
	{
		// OptionBuilder keeps its settings in static state that create() consumes and resets. Each
		// option's calls must therefore run together, just before its own create, or settings
		// would carry over to the wrong option.
		OptionBuilder.hasArg(true);
		OptionBuilder.withArgName("comment");
		OptionBuilder.withDescription("The comment to store in the image.");
		OptionBuilder.withLongOpt("comment");
		COMMENT_OPTION = OptionBuilder.create("c");

		OptionBuilder.hasArg(true);
		OptionBuilder.withArgName("width,height");
		OptionBuilder.withDescription("The pixel sizes in mm, e.g. 0.5,0.5.");
		OptionBuilder.withLongOpt("pixel-size");
		PIXEL_SIZE_OPTION = OptionBuilder.create("Z");

		OptionBuilder.hasArg(true);
		OptionBuilder.withArgName("width,height");
		OptionBuilder.withDescription("The field-of-view sizes in mm, e.g. 240,240.");
		OptionBuilder.withLongOpt("fov");
		FOV_OPTION = OptionBuilder.create("F");

		OptionBuilder.hasArg(true);
		OptionBuilder.withArgName("thickness");
		OptionBuilder.withDescription("The slice thickness in mm.");
		OptionBuilder.withLongOpt("slice-thickness");
		SLICE_THICKNESS_OPTION = OptionBuilder.create("T");
	}

	/**
	 * Parses a list of numbers separated by commas, 'x' or spaces, such as "0.5,0.5" or "240x240".
	 *
	 * @param entry the list.
	 * @return the numbers; empty if any of them is not a number.
	 */
	public static float[] parseFloats(final String entry)
	{
		// Trimming first stops a leading separator from making an empty first field. For example,
		// " 240x240 " splits into "240" and "240" and gives {240, 240}.
		String[] fields = entry.trim().split("[,x\\s]+");
		float[] values = new float[fields.length];
		try
		{
			for (int i = 0; i < fields.length; i++)
				values[i] = Float.parseFloat(fields[i]);
		}
		catch (NumberFormatException e)
		{
			// Any field that fails to parse gives an empty array rather than a partial one. An
			// empty entry splits into one empty field, which fails to parse, so it also gives an
			// empty array.
			return new float[0];
		}
		return values;
	}
}
