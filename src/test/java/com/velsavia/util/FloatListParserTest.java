/*
 * Parses comma-separated float lists, expecting spaces around values to be ignored and exponent
 * notation accepted. Syntax and range faults must show up as ParseException from getList, while a
 * blank list is refused already by the constructor with InvalidArgumentException.
 */
package com.velsavia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

/**
 * Parsing comma-separated values given on the command line and in tool fields.
 */
public class FloatListParserTest
{
	@Test
	public void parsesValuesWithinRange() throws Exception
	{
		assertArrayEquals(new float[] {1.0f, 2.5f, -0.3f},
			new FloatListParser(" 1, 2.5 ,-3e-1 ").getList(-Float.MAX_VALUE, Float.MAX_VALUE), 1e-6f);
	}

	@Test
	public void rejectsBadLists() throws Exception
	{
		// A trailing comma, an empty entry, a non-number, and 3000.5 above the upper limit of 3000
		// must each be refused.
		for (String list : new String[] {"1,2,", "1,,2", "1,x", "10,3000.5"})
			try
			{
				new FloatListParser(list).getList(0.0f, 3000.0f);
				fail(list + " was accepted");
			}
			catch (ParseException expected)
			{
			}
		try
		{
			new FloatListParser("  ");
			fail("an empty list was accepted");
		}
		catch (InvalidArgumentException expected)
		{
		}
	}
}
