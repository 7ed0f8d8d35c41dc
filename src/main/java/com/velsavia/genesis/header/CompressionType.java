/*
 * Maps the numeric pixel compression codes of a Genesis header to named constants with display
 * text.
 */
package com.velsavia.genesis.header;

/**
 * The pixel data compression types of GE Genesis images.
 */
enum CompressionType
{
	/** Unknown compression code. */
	UNKNOWN(-1, "<unknown>"),
	/** Rectangular, uncompressed pixel data. */
	RECTANGULAR(1, "Rectangular"),
	/** Packed pixel data. */
	PACKED(2, "Packed"),
	/** Compressed pixel data. */
	COMPRESSED(3, "Compressed"),
	/** Compressed and packed pixel data. */
	COMPRESSED_PACKED(4, "Compressed+packed");

	private final int code;
	private final String description;

	CompressionType(final int code, final String description)
	{
		this.code = code;
		this.description = description;
	}

	/** Returns the compression type with the given code, or UNKNOWN; never null. */
	static CompressionType fromCode(final int code)
	{
		// A linear search over the constants. An unmatched code gives UNKNOWN, and so does -1
		// itself.
		for (CompressionType type : values())
			if (type.code == code)
				return type;
		return UNKNOWN;
	}

	@Override
	public String toString()
	{
		// toString shows the description, not the constant name.
		return this.description;
	}
}
