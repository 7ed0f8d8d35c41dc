/*
 * Maps the three Laterality codes to enum constants, parsing either a code or a constant name, and
 * prints each constant back as its code.
 */
package com.velsavia.dicom;

import com.velsavia.util.InvalidArgumentException;

/**
 * The side of the body imaged, with its DICOM Laterality (0020,0060) code.
 */
public enum Laterality
{
	LEFT("L"), RIGHT("R"), BOTH("B");

	private final String code;

	Laterality(String code)
	{
		this.code = code;
	}

	/**
	 * Finds a laterality from its code ("L", "R", "B") or its name, ignoring case.
	 *
	 * @param name the code or name.
	 * @return the laterality.
	 * @throws InvalidArgumentException if no laterality has that name.
	 */
	public static Laterality forName(String name) throws InvalidArgumentException
	{
		// The input is trimmed and compared, ignoring case, with both the code and the name, so "
		// left " and "l" both give LEFT. A null name skips the loop and throws like any unknown
		// name.
		if (name != null)
			for (Laterality l : values())
				if (l.code.equalsIgnoreCase(name.trim()) || l.name().equalsIgnoreCase(name.trim()))
					return l;
		throw new InvalidArgumentException("\"" + name + "\" is not a known laterality");
	}

	/**
	 * Finds a laterality, as {@link #forName(String)}.
	 *
	 * @param name the code or name.
	 * @return the laterality.
	 * @throws InvalidArgumentException if no laterality has that name.
	 */
	public static Laterality fromString(String name) throws InvalidArgumentException
	{
		return forName(name);
	}

	/**
	 * Finds a laterality, as {@link #forName(String)}.
	 *
	 * @param name the code or name.
	 * @return the laterality.
	 * @throws InvalidArgumentException if no laterality has that name.
	 */
	public static Laterality getInstance(String name) throws InvalidArgumentException
	{
		return forName(name);
	}

	/**
	 * Gets the DICOM code of this laterality.
	 *
	 * @return the code.
	 */
	@Override
	public String toString()
	{
		// Printing a constant gives its one-letter code, such as "R", rather than its name, so the
		// result is the text stored in the element.
		return this.code;
	}
}
