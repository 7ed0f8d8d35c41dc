package com.velsavia.util;

/**
 * A set of bits, such as the pixels of a binary image or a mask, that is created with its number of bits.
 */
public class BitSet extends java.util.BitSet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a set of bits, all clear.
	 *
	 * @param nBits the number of bits.
	 */
	public BitSet(int nBits)
	{
		super(nBits);
	}

	/**
	 * Creates an empty set of bits.
	 */
	public BitSet()
	{
		super();
	}
}
