/*
 * Taking bits 100 to 199 of a 200-bit mask gives a 100-bit mask whose bit 5 is the volume's bit
 * 105, and flipping all 100 bits leaves 99 set.
 */
package com.velsavia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Masks as bit sets: a slice taken from a volume mask is a mask of the slice's size.
 */
public class BitSetTest
{
	@Test
	public void rangeIsAMaskOfItsLength()
	{
		BitSet volume = new BitSet(200);
		volume.set(105);
		BitSet slice = volume.get(100, 200);
		assertEquals(100, slice.size());
		assertEquals(true, slice.get(5));
		slice.flip(0, slice.size());
		assertEquals(99, slice.cardinality());
	}
}
