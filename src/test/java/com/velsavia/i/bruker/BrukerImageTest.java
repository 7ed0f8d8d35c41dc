/*
 * Builds a miniature ParaVision scan folder in a temporary directory, with text parameter files
 * beside a raw 2dseq pixel file, then opens the 2dseq through BrukerImage. The tests check sizes,
 * spacing, pixel values, slice and frame order, the printed summary from main and the rejection of
 * bad input. Every test calls study first, which lays out the folder shape that BrukerImage finds
 * from the 2dseq path. A test may then add or rewrite parameter files before it constructs the
 * image.
 */
package com.velsavia.i.bruker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Reads a ParaVision study folder (acqp, method, reco and 2dseq) made for the test.
 */
public class BrukerImageTest
{
	/**
	 * A fresh folder per test keeps the fixed study/5 path from clashing, since study asserts that
	 * mkdirs creates it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void write(final File file, final String text)
			throws Exception
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Makes study/5/pdata/1/2dseq: 2 slices of 4 x 3 little-endian signed 16-bit pixels, a field of
	 * view of 0.6 x 0.45 cm and 1.5 mm slices; returns the 2dseq file.
	 */
	private File study(final short[] pixels, final String wordType)
			throws Exception
	{
		File scan = new File(this.folder.getRoot(), "study/5");
		File pdata = new File(scan, "pdata/1");
		assertTrue(pdata.mkdirs());
		write(new File(scan, "acqp"), "##TITLE=Parameter List\n##$NECHOES=1\n##END=\n");
		write(new File(scan, "method"), "##$Method=FLASH\n##$PVM_SPackArrNSlices=( 1 )\n2 \n##$PVM_SliceThick=1.5 \n##END=\n");
		// The pixel spacing the tests expect comes from these values: 0.6 cm over 4 columns and
		// 0.45 cm over 3 rows are both 0.15 cm, that is 1.5 mm, which matches the 1.5 mm slice
		// thickness in the method file.
		write(new File(pdata, "reco"), "##$RECO_size=( 2 )\n4 3 \n##$RECO_transposition=( 1 )\n0 \n" +
									   "##$RECO_fov=( 2 )\n0.6 0.45 \n##$RECO_wordtype=" + wordType + "\n" +
									   "##$RECO_byte_order=littleEndian\n##END=\n");
		// The buffer is little-endian to match RECO_byte_order and always uses two bytes per
		// pixel, whatever word type is named, so a test with an unknown word type still gets a
		// well-formed file.
		ByteBuffer b = ByteBuffer.allocate(2 * pixels.length).order(ByteOrder.LITTLE_ENDIAN);
		for (short v : pixels)
			b.putShort(v);
		File data = new File(pdata, "2dseq");
		Files.write(data.toPath(), b.array());
		return data;
	}

	@Test
	public void studyFolderIsReadWithItsSizeSpacingAndPixels()
			throws Exception
	{
		short[] pixels = new short[24];
		for (int i = 0; i < 24; i++)
			pixels[i] = (short) (i * 10 - 50);
		File data = this.study(pixels, "_16BIT_SGN_INT");
		BrukerImage image = new BrukerImage(data, Boolean.TRUE);
		assertEquals(4, image.getNCols());
		assertEquals(3, image.getNRows());
		assertEquals(2, image.getNSlices());
		assertEquals(1, image.getNFrames());
		assertArrayEquals(new float[]{1.5f, 1.5f, 1.5f}, image.getPixelSpacing(), 1e-6f);
		for (int s = 0; s < 2; s++)
		{
			// With 2 slices of 4 x 3 pixels, slice s holds stored pixels 12s to 12s + 11.
			short[] slice = (short[]) image.getSlice(s);
			for (int i = 0; i < 12; i++)
				assertEquals(pixels[12 * s + i], slice[i]);
		}

		// main prints to System.out, so its output is captured in a buffer, and the original
		// stream is restored in finally even if main throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			BrukerImage.main(new String[]{data.getPath()});
		}
		finally
		{
			System.setOut(stdout);
		}
		assertTrue(out.toString().startsWith("File: " + data.getPath()));
	}

	@Test
	public void complexSlicesAndFramesAreReorderedWithTheirPixels()
			throws Exception
	{
		// 2 slices x 2 frames, real parts then imaginary parts, frames varying fastest in the file
		short[] pixels = new short[96];
		// Each stored 4 x 3 image k holds 100k plus the pixel index, so a value names both the
		// stored image and the pixel within it.
		for (int i = 0; i < 96; i++)
			pixels[i] = (short) (100 * (i / 12) + i % 12);
		File data = this.study(pixels, "_16BIT_SGN_INT");
		// The image type line is appended to the reco that study wrote, so the data are read as
		// complex.
		Files.write(new File(data.getParentFile(), "reco").toPath(), "##$RECO_image_type=COMPLEX_IMAGE\n".getBytes(StandardCharsets.US_ASCII),
					java.nio.file.StandardOpenOption.APPEND);
		// The movie group is listed first with 2 frames, then the slice group with 2 slices, so
		// stored real image k is frame k mod 2 of slice k / 2, and the four imaginary images
		// follow the four real ones.
		write(new File(data.getParentFile(), "visu_pars"), "##$VisuFGOrderDescDim=2\n##$VisuFGOrderDesc=( 2 )\n" +
														  "(2, <FG_MOVIE>, <>, 0, 1) (2, <FG_SLICE>, <>, 1, 2)\n##END=\n");
		BrukerImage image = new BrukerImage(data, Boolean.TRUE);
		assertEquals(2, image.getNFrames());
		// slice 1 of frame 0 is stored image 2, with its imaginary part in image 6
		float[] slice = (float[]) image.getSlice(1);
		for (int i = 0; i < 12; i++)
		{
			// A complex slice comes back as interleaved real and imaginary floats, so pixel i sits
			// at 2i and 2i + 1.
			assertEquals(200 + i, slice[2 * i], 0.0f);
			assertEquals(600 + i, slice[2 * i + 1], 0.0f);
		}
	}

	@Test
	public void filesOtherThan2dseqAndUnknownWordTypesAreRejected()
			throws Exception
	{
		File data = this.study(new short[24], "_12BIT_ODD");
		try
		{
			new BrukerImage(new File(data.getParentFile(), "reco"), Boolean.FALSE);
			fail("a reco file was read as image data");
		}
		catch (com.velsavia.image.InvalidImageException e)
		{
			// expected
		}
		try
		{
			new BrukerImage(data, Boolean.TRUE);
			fail("an unknown word type was read");
		}
		catch (com.velsavia.image.InvalidImageException e)
		{
			// expected
		}
	}
}
