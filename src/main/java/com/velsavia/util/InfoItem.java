/*
 * An immutable name and value pair, made by InfoList when iterating over its items; toString gives
 * the same "name: value" form as one line of the list's text.
 */
package com.velsavia.util;

/**
 * One item of information about an image: a name and its value.
 */
public final class InfoItem
{
	private final String name;

	private final String value;

	/**
	 * Creates an item.
	 *
	 * @param name  the name.
	 * @param value the value.
	 */
	public InfoItem(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value.
	 */
	public String getValue()
	{
		return this.value;
	}

	@Override
	public String toString()
	{
		return this.name + ": " + this.value;
	}
}
