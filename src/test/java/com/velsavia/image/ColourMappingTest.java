/*
 * Checks ColourMapping, which turns pixel values into slot indices or packed ARGB colours through
 * a contrast window. It also covers colour lookup of single slots, the RGB pixel layouts and the
 * text form of a mapping. Window bounds are in pixel units, and results are compared as unsigned
 * bytes or ARGB ints.
 */
package com.velsavia.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.velsavia.util.BitSet;

import java.awt.Color;

import org.junit.Test;

/**
 * Intensities mapped to colours by the colour scales, with a contrast window.
 */
public class ColourMappingTest
{
	@Test
	public void greyScaleMapsTheWindowOntoTheSlots()
	{
		final short[] pixels = {-5, 0, 120, 255, 400, 100};
		final byte[] indices = new byte[6];
		// Starting one element in, the five pixels 0, 120, 255, 400 and 100 map one to one onto
		// the 256 slots of the 0 to 255 window, with 400 clamped to 255. The sixth output byte is
		// never written, so it stays 0.
		ColourMapping.MONOCHROME2.colourLookup(5, 1, pixels, 1, PixelDataType.SHORT, indices, 0.0, 255.0, false,
											   (BitSet)null, false, (ComplexMode)null);
		assertArrayEquals(new int[]{0, 120, 255, 255, 100, 0}, unsigned(indices));
		assertEquals(Color.WHITE, ColourMapping.MONOCHROME2.getColour((short)255));
		assertEquals(Color.BLACK, ColourMapping.MONOCHROME1.getColour((short)255));
		// inverted, masked and doubled
		final BitSet mask = new BitSet(2);
		mask.set(1);
		final byte[] doubled = new byte[8];
		// Two pixels fill eight output bytes, so each pixel takes 2 x 2 bytes, and every byte ends
		// up at slot 0.
		ColourMapping.MONOCHROME2.colourLookup(2, 1, new short[]{100, 100}, 0, PixelDataType.SHORT, doubled, 0.0,
											   100.0, true, mask, true, (ComplexMode)null);
		assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, 0}, unsigned(doubled));
		// complex pixels are shown by the complex mode: magnitude 5, imaginary part 4
		final float[] complex = {3.0f, 4.0f};
		final byte[] one = new byte[1];
		ColourMapping.MONOCHROME2.colourLookup(1, 1, complex, 0, PixelDataType.COMPLEX, one, 0.0, 255.0, false, null,
											   false, null);
		// With no complex mode, the magnitude of 3 + 4i, which is 5, is shown.
		assertEquals(5, one[0] & 0xff);
		ColourMapping.MONOCHROME2.colourLookup(1, 1, complex, 0, PixelDataType.COMPLEX, one, 0.0, 255.0, false, null,
											   false, ComplexMode.IMAGINARY);
		assertEquals(4, one[0] & 0xff);
	}

	@Test
	public void colourScalesAndColourPixels()
	{
		// The rainbow scale gives different colours at a low and a high slot, yet ends in white.
		assertNotEquals(ColourMapping.RBOW2.getColour((short)64), ColourMapping.RBOW2.getColour((short)192));
		assertEquals(Color.WHITE, ColourMapping.RBOW2.getColour((short)255));
		final int[] argb = new int[2];
		// In the 0 to 100 window, 0, 50 and 100 become 0, about 128 and 255, giving (0, 128, 255).
		// The second pixel is all 100, so it maps to opaque white, which is -1 as an int.
		ColourMapping.colourLookupRGBInterlaced(2, 1, new byte[]{0, 50, 100, 100, 100, 100}, 0, argb, (short)0,
												(short)100, false, null, false, (byte)255, true);
		assertEquals(new Color(0, 128, 255).getRGB(), argb[0]);
		assertEquals(-1, argb[1]);
		// A 0 to 255 window leaves the bytes unchanged, so the expected colour is read straight
		// from the input bytes.
		ColourMapping.colourLookupRGBByPlane(1, 1, new byte[]{10, 20, 30, 40, 50, 60}, 1, argb, (short)0, (short)255,
											 false, null, false, (byte)255, false);
		assertEquals(new Color(20, 40, 60).getRGB(), argb[0]);
		// an all-black pixel is transparent when zero is transparent
		ColourMapping.colourLookupColourPacked(1, 1, new byte[]{0, 0, 0, 0}, 0, argb, (short)0, (short)255, false,
											   null, false, (byte)255, true);
		assertEquals(0, argb[0]);
	}

	@Test
	public void mappingsAreStoredAsEntryStrings() throws Exception
	{
		// The three arrays hold red, green and blue for each slot. (byte)200 is negative as a Java
		// byte but is expected back as 200, so the entries are read unsigned.
		final ColourMapping m = ColourMapping.getInstance(new byte[]{0, 10, (byte)200}, new byte[]{1, 11, 21},
														  new byte[]{2, 12, 22});
		final ColourMapping back = ColourMapping.newInstance(m.getEntriesString());
		assertEquals(3, back.getNSlots());
		assertEquals(new Color(200, 21, 22), back.getColour((short)2));
		// The three inputs are a list of only two values, a non-number, and a value too large for
		// a byte.
		for (String bad : new String[]{"1,2", "1,2,x", "1,2,300"})
			try
			{
				ColourMapping.newInstance(bad);
				fail("accepted " + bad);
			}
			catch (InvalidColourMappingException e)
			{
				// expected
			}
		try
		{
			ColourMapping.setDisplaySettings(10.0f, 5.0f, 2.2f);
			fail("accepted a maximum luminance below the minimum");
		}
		catch (InvalidColourMappingException e)
		{
			// expected
		}
	}

	/**
	 * Converts signed bytes to their 0 to 255 values so they can be compared with slot numbers.
	 */
	private static int[] unsigned(final byte[] b)
	{
		final int[] r = new int[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = b[i] & 0xff;
		return r;
	}
}
