package com.velsavia.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An image exported to a picture with a colour mapping and contrast, and a volume cropped to its content.
 */
public class ImageExportTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Three 4 x 5 slices (1 mm pixels), zero but for a 2 x 2 x 2 block of value 100 and one pixel of 50. */
	private static NIFTIImage blockImage() throws Exception
	{
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.getInstance(PixelDataType.SHORT), (short)5, (short)4,
												(short)3);
		final short[] pix = new short[60];
		for (int z = 1; z < 3; z++)
			for (int y = 1; y < 3; y++)
				for (int x = 2; x < 4; x++)
					pix[(z * 4 + y) * 5 + x] = 100;
		pix[(1 * 4 + 1) * 5 + 1] = 50;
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
		assertEquals(15, picture.getWidth());
		assertEquals(4, picture.getHeight());
		// slice 1 is the middle tile: the block is white, the single pixel mid-grey, the rest black
		assertEquals(Color.WHITE.getRGB(), picture.getRGB(5 + 2, 1));
		assertEquals(Color.BLACK.getRGB(), picture.getRGB(5, 0));
		assertEquals(128, new Color(picture.getRGB(5 + 1, 1)).getGreen(), 1);
		assertEquals(Color.BLACK.getRGB(), picture.getRGB(2, 1));
	}

	@Test
	public void aVolumeIsCroppedToItsContent() throws Exception
	{
		final WritableImage cropped = ImageUtils.autoCrop(blockImage());
		assertArrayEquals(new int[]{2, 2, 3}, cropped.getDims());
		final short[] pix = (short[])cropped.getPix();
		assertEquals(50, pix[0]);
		assertEquals(100, pix[1]);
	}
}
