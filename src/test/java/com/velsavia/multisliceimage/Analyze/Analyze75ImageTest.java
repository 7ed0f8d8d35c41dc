/*
 * Writes Analyze 7.5 images and reads them back. roundTrip builds a 6 x 5 x 4 image of shorts with
 * pixel sizes and an orientation, writes it in the given byte order under a base name, reopens it
 * and compares byte order, dimensions, spacing and every slice. One test checks that files renamed
 * to upper-case .HDR and .IMG are still found and opened for writing. Another runs the main
 * self-checks of two classes with standard output captured.
 */
package com.velsavia.multisliceimage.Analyze;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Writes Analyze 7.5 images in both byte orders and reads them back; runs the self-checks.
 */
public class Analyze75ImageTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void roundTrip(final ByteOrder order)
			throws Exception
	{
		// Arguments are columns, rows and slices; getDims later reports them in reverse, as 4, 5,
		// 6.
		Analyze75Header header = new Analyze75Header(ANZPixFormat.SHORT, (short) 6, (short) 5, (short) 4);
		// Set before the image is built, so the file is written in this order and the reader has
		// to detect it.
		header.byteOrder = order;
		header.setOrient((byte) 1);
		Analyze75Image image = new Analyze75Image(header);
		image.setPixelSpacing(new Float[]{1.25f, 1.5f, 5.0f});
		short[][] slices = new short[4][30];
		for (int s = 0; s < 4; s++)
		{
			for (int i = 0; i < 30; i++)
				slices[s][i] = (short) (300 * s - 11 * i + 1);
			image.putSlice(slices[s], s);
		}
		// The byte order in the name keeps the files of the two round trips apart in the folder.
		String base = new File(this.folder.getRoot(), "scan" + order).getPath();
		image.write(base);
		image.close();
		try (Analyze75Image read = new Analyze75Image(base, "r"))
		{
			assertEquals(order, read.getByteOrder());
			assertArrayEquals(new int[]{4, 5, 6}, read.getDims());
			assertEquals(1.25f, read.getPixelXSize(), 0.0f);
			assertEquals(5.0f, read.getPixelZSize(), 0.0f);
			assertEquals(1, read.getOrient());
			for (int s = 0; s < 4; s++)
				assertArrayEquals(slices[s], (short[]) read.getSlice(s));
		}
	}

	@Test
	public void bigEndianImageReadsBackEqual()
			throws Exception
	{
		this.roundTrip(ByteOrder.BIG_ENDIAN);
	}

	@Test
	public void littleEndianImageReadsBackEqual()
			throws Exception
	{
		this.roundTrip(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	public void upperCaseFilesAreOpenedForWriting()
			throws Exception
	{
		Analyze75Image image = new Analyze75Image(new Analyze75Header(ANZPixFormat.SHORT, (short) 3, (short) 2, (short) 1));
		short[] pixels = {1, -2, 3, -4, 5, -6};
		image.putSlice(pixels, 0);
		String base = new File(this.folder.getRoot(), "SCAN").getPath();
		image.write(base);
		image.close();
		for (String extension : new String[]{".hdr", ".img"})
			assertTrue(new File(base + extension).renameTo(new File(base + extension.toUpperCase())));
		try (Analyze75Image read = new Analyze75Image(base + ".HDR", "rw"))
		{
			assertArrayEquals(pixels, (short[]) read.getSlice(0));
		}
		// Opening the upper-case pair with "rw" must not create a lower-case .img beside it.
		assertFalse(new File(base + ".img").exists());
	}

	@Test
	public void selfChecksPass()
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			ANZPixFormat.main(new String[0]);
			Analyze75Image.main(new String[0]);
		}
		finally
		{
			System.setOut(stdout);
		}
		// One self-check prints its class's simple name before ": PASSED", the other its full
		// name.
		assertTrue(out.toString().contains(ANZPixFormat.class.getSimpleName() + ": PASSED"));
		assertTrue(out.toString().contains(Analyze75Image.class.getName() + ": PASSED"));
	}
}
