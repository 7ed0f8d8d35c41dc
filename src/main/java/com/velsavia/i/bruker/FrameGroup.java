package com.velsavia.i.bruker;

import java.text.ParseException;

/**
 * Frame group information.
 */
class FrameGroup
{
	private static final String DIM_KEY = "VisuFGOrderDescDim";
	private static final String DESC_KEY = "VisuFGOrderDesc";

	/** The dimension of the frame group. */
	final int dimension;
	/** The type of the frame group. */
	final FrameGroupType type;
	/** The description of the frame group. */
	final String description;

	private FrameGroup(final int dimension,
					   final FrameGroupType type,
					   final String desc)
	{
		this.dimension = dimension;
		this.type = type;
		this.description = desc;
	}

	@Override
	public String toString()
	{
		return "Frame Grp: dim=" + this.dimension + " type=" + this.type + " desc=\"" + this.description + "\"";
	}

	/**
	 * Parses frame groups from the given text.
	 * @param text the text to parse.
	 * @return the frame groups, or null if they could not be parsed.
	 */
	static FrameGroup[] parseFrameGroups( final String text)
	{
		FrameGroup[] frameGroups;
		try
		{
			// get the expected number of frame groups
			final int frameGroupsCount = BrukerImage.parseIntParam(text, DIM_KEY);
			// The array length comes from the Dim parameter. The Desc array must match it exactly.
			frameGroups = new FrameGroup[frameGroupsCount];

			// read the array of frame group strings, and parse them into frame groups
			final String[] frameGroupsStrings = findParamArray(text, DESC_KEY);

			// if we have frame groups, parse them
			if (frameGroupsStrings != null)
			{
				// check that the number of frame groups matches
				if (frameGroupsStrings.length != frameGroupsCount)
					throw new ParseException("mismatched number of frame groups", 0);

				for (int i=0; i<frameGroupsCount; i++)
					frameGroups[i] = parseFrameGroup(frameGroupsStrings[i]);
			} // frame groups found
		}
		catch (NumberFormatException | ParseException ex)
		{
			// no frame groups found
			frameGroups = null;
		}

		return frameGroups;

	} // parseFrameGroups()


	/**
	 * Parses a single frame group from the given string with surrounding parentheses.
	 * @param source the string to parse.
	 * @return the corresponding frame group.
	 * @throws ParseException if the parsing failed.
	 */
	static FrameGroup parseFrameGroup(final String source) throws ParseException
	{
		// source string should start and end with parentheses, and the fields
		// should be separated by commas.

		final String strippedSource = source.substring(1, source.length()-1);
		// A group such as "(10, <FG_MOVIE>, <>, 0, 1)" must split into exactly five
		// comma-separated fields. A description containing a comma is rejected. Only dimension,
		// type and description are kept.
		final String[] fields  = strippedSource.split(",");
		if (fields.length == 5)
		{
			// (dim, type, desc, ...)
			final int dim = Integer.parseInt(fields[0].trim());
			final FrameGroupType frameGroupType = FrameGroupType.parse(fields[1]);
			final String desc = stripParens(fields[2].trim());

			return new FrameGroup(dim, frameGroupType, desc);
		}
		else
			throw new ParseException("could not parse frame group from " + strippedSource, 0);

	} // parseFrameGroup()


	/**
	*  Removes the first and last characters (the enclosing brackets), leaving the contained string.
	*  For example:
	*  <pre>
	*  stripParens("&lt;2dseq&gt;") => "2dseq"
	*  </pre>
	* @param s  The string to process. Whitespace outside the brackets
	*           is removed.
	* @return  The string inside the brackets.
	*/
	private static String stripParens(final String s)
	{
		final String tmp = s.trim();		// clear up extra whitespace
		// The string is assumed to hold at least its two bracket characters. "<>" yields "".
		return tmp.substring(1, tmp.length()-1);
	}


	/**
	 * Find a particular parameter array.
	 * <p>
	 * The format for the array is as follows:
	 * <br>##$&lt;paramName&gt;=( &lt;dim&gt; )item1 item2&lt;newline&gt;item 3 item 4&lt;newline&gt;...
	 * <br>where &lt;paramName&gt; is the array name
	 * <br>and &lt;dim&gt; is the number of array elements
	 * @param pvm the parameter text to read.
	 * @param arrayName the name of the array's parameter.
	 * @return the array's contents as an array of Strings.
	 * @throws java.text.ParseException if the string could not be parsed.
	 */
	private static String[] findParamArray(final String pvm,
										   final String arrayName)
		throws ParseException
	{
		if (pvm == null || arrayName == null)
			throw new ParseException("key " + arrayName + " not found", 0);

		final String key = "##$" + arrayName;

		// find the key ...
		int index = pvm.indexOf(key);
		// This key is also a prefix of "##$VisuFGOrderDescDim", so indexOf may land on that line
		// first. The search for "(" then skips ahead to the Desc array's "( n )", because the Dim
		// line holds no parenthesis.
		if (index >= 0)
		{ // found a parameter
			// strip the string up until the key ...
			String keyString = pvm.substring(index+key.length());

			// now we can parse the parameter array
			index = keyString.indexOf("(");
			int index2 = keyString.indexOf(")");
			if (index < 0 || index2 <= index)
				throw new ParseException("number of frame groups=0", 0);
			final String dimString = keyString.substring(index+1, index2).trim();
			final int dim = Integer.parseInt(dimString.trim());

			if (dim <= 0)
				throw new ParseException("number of frame groups=0", 0);

			// strip all the text up until the end parenthesis
			keyString = keyString.substring(index2+1, keyString.length());

			// parse the items into an array of Strings
			final String[] items = new String[dim];
			String rest = keyString;
			int itemNo = 0;
			int item_start;
			int item_end;
			// Each item runs from a "(" to the next ")", so items cannot contain nested
			// parentheses. At most dim items are taken, and if fewer are found the rest stay null.
			while ((item_start = rest.indexOf("(")) >= 0
				&& (item_end = rest.indexOf(")")) > item_start && itemNo < dim)
			{
				items[itemNo++] = rest.substring(item_start, item_end+1);
				rest = rest.substring(item_end+1, rest.length());
			}

			return items;
		} // found the key
		else
		{ // couldn't find the key
			throw new ParseException("key " + key + " not found", 0);
		}

	} // findParamArray()


	/**
	 * Checks whether the first frame group with a dimension greater than one is other than FG_SLICE.
	 * @param frameGroups the array of frame groups to check.
	 * @return true if the first frame group with a dimension greater than one is not FG_SLICE, false otherwise.
	 */
	static boolean hasNonSliceGroups(final FrameGroup[] frameGroups)
	{
		// Only the first group with dimension above one decides, and groups of dimension one are
		// skipped. For example, [FG_MOVIE dim 10, FG_SLICE dim 3] gives true. If every group has
		// dimension one or less, the result is false.
		for (FrameGroup fg : frameGroups)
			if (fg.dimension > 1)
				if (fg.type == FrameGroupType.FG_SLICE)
					return false;
				else
					return true;
		return false;
	} // hasNonSliceGroups()


	/**
	 * For testing only.
	 * @param args command line arguments.
	 */
	public static void main(String[] args)
	{
		// This is the sample from which two groups, FG_MOVIE with dimension 10 and FG_SLICE with
		// dimension 3, are parsed.
		final String test = "##$VisuFGOrderDescDim=2\n" +
							"##$VisuFGOrderDesc=( 2 )\n" +
							"(10, <FG_MOVIE>, <>, 0, 1) (3, <FG_SLICE>, <>, 1, 2)\n";

		final FrameGroup[] frameGroups = FrameGroup.parseFrameGroups(test);
		for (FrameGroup frameGroup : frameGroups)
			System.out.println("Read " + frameGroup.toString());

	} // main()

} // class FrameGroup
