/*
 * Maps the one-byte slice_code of a NIfTI-1 header to enum constants and back. getInstance scans
 * values() linearly, so any byte outside 0 to 6 reads as UNSET, which getCode then returns as 0.
 */
package com.velsavia.multisliceimage.Analyze;

/**
 * The NIfTI-1 slice acquisition orders (slice_code).
 */
public enum SliceOrder
{
	/** Order not set. */
	UNSET((byte) 0),
	/** Sequential, increasing. */
	SEQ_INC((byte) 1),
	/** Sequential, decreasing. */
	SEQ_DEC((byte) 2),
	/** Alternating, increasing, starting at the first slice. */
	ALT_INC((byte) 3),
	/** Alternating, decreasing, starting at the last slice. */
	ALT_DEC((byte) 4),
	/** Alternating, increasing, starting at the second slice. */
	ALT_INC2((byte) 5),
	/** Alternating, decreasing, starting at the last but one slice. */
	ALT_DEC2((byte) 6);

	private final byte code;

	SliceOrder(final byte code)
	{
		// Kept as a byte so that getInstance can compare it directly with the header byte.
		this.code = code;
	}

	/** Returns the slice order with the given code; unknown codes give UNSET. */
	static SliceOrder getInstance(final byte code)
	{
		for (SliceOrder order : values())
			if (order.code == code)
				return order;
		return UNSET;
	}

	/** Returns the code stored in a header. */
	byte getCode()
	{
		return this.code;
	}
}
