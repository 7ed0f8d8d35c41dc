/*
 * Writes a small UNC image in every pixel format, with an image-wide information item and an item
 * tied to one slice, and reads each back through newInstance. Pixel data is made and filled
 * through the format's PixelDataType, so one loop serves all formats. Further tests check the
 * mapping between formats, pixel types and stored codes, and that a file of zeros is refused.
 */
package com.velsavia.multisliceimage.UNC;

import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.InfoNotFoundException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayInputStream;
import java.util.Objects;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Writes UNC images of every pixel format, with information items, and reads them back.
 */
public class UNCImageTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void everyPixelFormatReadsBackWithItsInfo()
			throws Exception
	{
		for (UNCPixFormat format : UNCPixFormat.values())
		{
			// UNKNOWN has no pixel type to write, so it is skipped.
			if (format == UNCPixFormat.UNKNOWN)
				continue;
			PixelDataType type = format.getPixelDataType();
			UNCImage image = new UNCImage(format, 3, new int[]{2, 3, 4});
			Object[] slices = new Object[2];
			for (int s = 0; s < 2; s++)
			{
				// Dimensions 2, 3, 4 give 2 slices of 3 x 4 = 12 pixels; getPixels returns the
				// array that is filled next.
				slices[s] = type.getPixels(null, 12);
				for (int i = 0; i < 12; i++)
					type.setValue(slices[s], i, 20 * s + i + 1);
				image.putSlice(slices[s], s);
			}
			image.putInfo("Scanner", "unit test");
			// This item belongs to slice 1 only; asking for it on slice 0 must throw.
			image.putSliceInfo("Echo", "2", 1);
			File file = new File(this.folder.getRoot(), format.name() + ".unc");
			image.write(file.getPath());
			image.close();

			try (UNCImage read = UNCImage.newInstance(file, "r"))
			{
				assertSame(format, read.getPixformat());
				assertEquals(3, read.getNDim());
				for (int s = 0; s < 2; s++)
					assertTrue(format + " slice " + s, Objects.deepEquals(slices[s], read.getSlice(s)));
				assertEquals("unit test", read.getInfo("Scanner"));
				assertEquals("2", read.getSliceInfo("Echo", 1));
				try
				{
					read.getSliceInfo("Echo", 0);
					fail("an item of another slice was found");
				}
				catch (InfoNotFoundException e)
				{
					// expected
				}
			}
		}
	}

	@Test
	public void pixelFormatCodesAndTypesMapBothWays()
			throws Exception
	{
		assertSame(UNCPixFormat.REAL, UNCPixFormat.getInstance(PixelDataType.DOUBLE));
		assertSame(UNCPixFormat.COLORPACKED, UNCPixFormat.getInstance(PixelDataType.RGB_BY_PLANE));
		assertSame(UNCPixFormat.UNKNOWN, UNCPixFormat.getInstance(PixelDataType.UNDEFINED));
		// DataInputStream reads the four bytes as the big-endian int 7, which no format uses, and
		// that maps to UNKNOWN rather than failing.
		assertSame(UNCPixFormat.UNKNOWN,
				   UNCPixFormat.getInstance(new DataInputStream(new ByteArrayInputStream(new byte[]{0, 0, 0, 7}))));
	}

	@Test
	public void nonUNCFileIsRejected()
			throws Exception
	{
		File junk = this.folder.newFile("junk.unc");
		try (FileOutputStream out = new FileOutputStream(junk))
		{
			// 64 zero bytes; the refusal may come as either exception.
			out.write(new byte[64]);
		}
		try
		{
			UNCImage.newInstance(junk, "r");
			fail("a file of zeros was opened as a UNC image");
		}
		catch (com.velsavia.image.InvalidImageException | java.io.IOException e)
		{
			// expected
		}
	}
}
