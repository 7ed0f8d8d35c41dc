/*
 * Builds a two-slice float image of three voxels per slice, then checks the binary masks the
 * thresholder returns with a threshold and without one, and that it returns null when given no
 * image.
 */
package com.velsavia.apps.mask;

import com.velsavia.image.PixelDataType;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Thresholding an image into a binary mask.
 */
public class ImageThresholderTest
{
	private static float[] maskOf(final WritableImage mask)
	{
		// The mask must be of the binary pixel type before its pixels are read as floats of 0 and
		// 1.
		assertEquals(PixelDataType.BINARY, mask.getPixelDataType());
		return mask.getPixelDataType().getPixelsAsFloat(mask.getPix(true));
	}

	@Test
	public void voxelsAtOrAboveTheThresholdOrNonZeroAreSet() throws Exception
	{
		NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)3, (short)1, (short)2);
		image.putSlice(new float[] { 0.0F, 99.9F, 100.0F }, 0);
		image.putSlice(new float[] { -5.0F, 250.0F, Float.NaN }, 1);

		// With a threshold of 100, 99.9 is off and 100 is on, so the test is at or above; -5 and
		// NaN are off.
		assertArrayEquals(new float[] { 0, 0, 1, 0, 1, 0 }, maskOf(ImageThresholder.threshold(image, 100.0)), 0.0F);
		// with no threshold every non-zero voxel, NaN included, is set
		assertArrayEquals(new float[] { 0, 1, 1, 1, 1, 1 }, maskOf(ImageThresholder.threshold(image, null)), 0.0F);
		assertNull(ImageThresholder.threshold(null, 1.0));
	}
}
