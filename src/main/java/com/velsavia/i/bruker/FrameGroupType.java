package com.velsavia.i.bruker;

// Frame Group type
enum FrameGroupType
{
	FG_COMPLEX,
	FG_SLICE,
	FG_CYCLE,
	FG_ECHO,
	FG_MOVIE,
	FG_CARDIAC_MOVIE,
	FG_RESP_MOVIE,
	FG_DIFFUSION,
	FG_DTI,
	FG_ISA,
	FG_UNKNOWN;


	/**
	 * Parses a frame group type from the given String.
	 * @param typeString the String to parse.
	 * @return the frame group type, or FrameGroupType.FG_UNKNOWN if could not parse the type from the String.
	 */
	static FrameGroupType parse( final String typeString )
	{
		final String s = typeString.trim();
		// " <FG_SLICE> " becomes "FG_SLICE", which is matched against the names without regard to
		// case. Any name not listed gives FG_UNKNOWN.
		final String typeName = s.substring(1, s.length()-1).trim(); // remove the enclosing brackets

		for (FrameGroupType frameGroupType : values())
			if (frameGroupType.name().equalsIgnoreCase(typeName))
				return frameGroupType;

		// if we get here, we've not found the frame group type from the string
		return FrameGroupType.FG_UNKNOWN;
	}
} // enum FrameGroupType
