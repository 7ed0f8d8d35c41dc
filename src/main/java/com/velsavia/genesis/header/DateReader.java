/*
 * Converts a header time stamp in seconds to a Date.
 */
package com.velsavia.genesis.header;

import java.util.Date;

/**
 * Converts the dates of GE Genesis headers, stored as seconds since 1 January 1970 UTC.
 */
final class DateReader
{
	private DateReader()
	{
	}

	/** Returns the date of a Genesis time stamp. */
	static Date toDate(final int seconds)
	{
		// The mask reads the int as unsigned, so -1 becomes 4294967295 seconds rather than one
		// second before the epoch.
		return new Date((seconds & 0xffffffffL) * 1000L);
	}
}
