/*
 * Splits the bytes of a multi-valued string at each backslash when it is built. It then hands the
 * pieces out in order, one per getValues call. The values stay as raw bytes, with no trimming or
 * character decoding.
 */
package com.velsavia.dicom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits the bytes of a string value at its backslashes into the separate values of a
 * multi-valued element, and hands them out one at a time.
 */
class ValueDelimiter
{
	private final List<byte[]> values = new ArrayList<>();
	private int next = 0;

	/**
	 * Splits the bytes of a string value.
	 *
	 * @param bytes  the bytes of all the values.
	 * @param vendor the vendor of the data set.
	 */
	ValueDelimiter(byte[] bytes, Vendor vendor)
	{
		int start = 0;
		// The loop runs one step past the end so the last value is added. "A\B" gives "A" and "B",
		// an empty array gives one empty value, and "A\" gives "A" and an empty value.
		for (int i = 0; i <= bytes.length; i++)
		{
			if (i == bytes.length || bytes[i] == ValueRepresentation.BACKSLASH)
			{
				this.values.add(Arrays.copyOfRange(bytes, start, i));
				start = i + 1;
			}
		}
	}

	/**
	 * Gets the number of values.
	 *
	 * @return the number of values.
	 */
	int count()
	{
		return this.values.size();
	}

	/**
	 * Gets the next value; each call gives the value after the one before.
	 *
	 * @return the bytes of the next value.
	 */
	byte[] getValues()
	{
		// Each call moves the cursor on. Calling more than count() times makes the list throw
		// IndexOutOfBoundsException.
		return this.values.get(this.next++);
	}
}
