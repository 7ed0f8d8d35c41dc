/*
 * Extends the library bit set so that its size is the bit count given at construction, and so that
 * taking a range gives another set of this kind.
 */
package com.velsavia.util;

/**
 * A set of bits, such as the pixels of a binary image or a mask, of a fixed number of bits given when it
 * is created: its size is that number, and a range taken from it is a set of the range's length.
 */
public class BitSet extends java.util.BitSet
{
	private static final long serialVersionUID = 1L;

	/**
	 * The number of bits.
	 */
	private final int nBits;

	/**
	 * Creates a set of bits, all clear.
	 *
	 * @param nBits the number of bits.
	 */
	public BitSet(int nBits)
	{
		super(nBits);
		this.nBits = nBits;
	}

	/**
	 * Gets the number of bits.
	 *
	 * @return the number of bits the set was created with.
	 */
	@Override
	public int size()
	{
		// The library's size counts allocated storage in multiples of 64: a set made for 100 bits
		// would report 128 there but reports 100 here.
		return this.nBits;
	}

	/**
	 * Gets a range of the bits, as a new set of the range's length.
	 *
	 * @param fromIndex the first bit of the range.
	 * @param toIndex   the bit after the last of the range.
	 * @return the bits of the range.
	 */
	@Override
	public BitSet get(int fromIndex, int toIndex)
	{
		// For example, get(10, 20) returns a set of size 10 whose bit 0 is bit 10 of this set.
		BitSet result = new BitSet(toIndex - fromIndex);
		result.or(super.get(fromIndex, toIndex));
		return result;
	}

	/**
	 * Sets every bit of the set.
	 */
	public void set()
	{
		// Sets bits 0 to nBits - 1 and leaves any bit beyond nBits as it was.
		this.set(0, this.nBits);
	}
}
