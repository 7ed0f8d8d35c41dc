/*
 * Exercises ImageUtils on a small NIfTI volume. It exports all slices side by side into one PNG,
 * crops the volume to its nonzero block, and copies a multi-frame image into the UNC format.
 * blockImage supplies the shared volume, and the checks are written so that a flip of rows or
 * columns during export cannot change them.
 */
package com.velsavia.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.UNC.UNCImage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An image exported to a picture with a colour mapping and contrast, a volume cropped to its content, and a
 * dynamic image copied into another format.
 */
public class ImageExportTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Three 4 x 5 slices (1 mm pixels), zero but for a block of value 100 (slices 1-2, rows 1-2, columns 1-3) with
	 * one pixel of 50 in it. The block is symmetric, so that the image's orientation does not matter.
	 */
	private static NIFTIImage blockImage() throws Exception
	{
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.getInstance(PixelDataType.SHORT), (short)5, (short)4,
												(short)3);
		final short[] pix = new short[60];
		for (int z = 1; z < 3; z++)
			for (int y = 1; y < 3; y++)
				for (int x = 1; x < 4; x++)
					pix[(z * 4 + y) * 5 + x] = 100;
		pix[(1 * 4 + 1) * 5 + 2] = 50;
		image.putPix(pix, true);
		image.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
		return image;
	}

	@Test
	public void slicesAreExportedAsAMosaicPicture() throws Exception
	{
		final File png = new File(this.folder.getRoot(), "mosaic.png");
		ImageUtils.export(blockImage(), "PNG", png.getPath(), ColourMapping.MONOCHROME2, 0.0, 100.0,
						  (ComplexMode)null, 3);
		final BufferedImage picture = ImageIO.read(png);
		// Three 5-column tiles side by side give a picture 15 wide and 4 high.
		assertEquals(15, picture.getWidth());
		assertEquals(4, picture.getHeight());
		// slice 1 is the middle tile: the block is white but for one mid-grey pixel; the rest is black
		assertEquals(Color.BLACK.getRGB(), picture.getRGB(5, 0));
		assertEquals(Color.BLACK.getRGB(), picture.getRGB(2, 1));
		// The 50 pixel sits at row 1 of a 4-row slice, which lands on picture row 1 or row 2
		// depending on a vertical flip. Summing the green of both rows gives white plus mid grey,
		// 255 + 128, either way, because 50 in a 0 to 100 window is about half scale.
		final int above = new Color(picture.getRGB(5 + 2, 1)).getGreen();
		final int below = new Color(picture.getRGB(5 + 2, 2)).getGreen();
		assertEquals(255 + 128, above + below, 1);
		assertEquals(Color.WHITE.getRGB(), picture.getRGB(5 + 1, 1));
	}

	@Test
	public void aVolumeIsCroppedToItsContent() throws Exception
	{
		final WritableImage cropped = ImageUtils.autoCrop(blockImage());
		// Dims are slices, rows and columns, matching the 2 x 2 x 3 block.
		assertArrayEquals(new int[]{2, 2, 3}, cropped.getDims());
		int sum = 0;
		for (short v : (short[])cropped.getPix())
			sum += v;
		assertEquals(11 * 100 + 50, sum);
	}

	@Test
	public void everyFrameIsCopiedIntoAnotherFormat() throws Exception
	{
		// The image has 4 columns, 3 rows, 2 slices and 2 frames, so slice index 3 is the last
		// slice of the last frame.
		final NIFTIImage dynamic = new NIFTIImage((short)4, (short)3, (short)2, (short)2, ANZPixFormat.SHORT);
		final short[] last = new short[12];
		java.util.Arrays.fill(last, (short)7);
		// A clone is passed so that last stays a separate array from the one handed to the image.
		dynamic.putSlice(last.clone(), 3);
		final WritableImage copy = ImageUtils.getWritableImage(dynamic, UNCImage.class);
		assertArrayEquals(last, (short[])copy.getSlice(3));
	}
}
