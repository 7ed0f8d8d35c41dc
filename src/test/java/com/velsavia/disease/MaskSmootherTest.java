/*
 * Writes six NIfTI probability maps, each constant on either side of column 8, and runs
 * MaskSmoother's main on them in a child JVM. The WMOutOfPlace image it leaves in its working
 * directory is then read back. Values are checked on a row that crosses the second class's
 * boundary.
 */
package com.velsavia.disease;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Smoothing a mask boundary, through MaskSmoother's start.
 */
public class MaskSmootherTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int N = 16, N_SLICES = 8;

	private String image(final String name, final float inside, final float outside) throws Exception
	{
		// inside for columns 8 and up, outside below
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)N, (short)N, (short)N_SLICES);
		image.setPixelSpacing(new Float[] { 1.0F, 1.0F, 1.0F });
		final float[] slice = new float[N * N];
		for (int i = 0; i < slice.length; i++)
			slice[i] = i % N >= 8 ? inside : outside;
		for (int s = 0; s < N_SLICES; s++)
			image.putSlice(slice, s);
		final String base = new File(this.folder.getRoot(), name).getPath();
		image.write(base);
		image.close();
		return base + ".nii";
	}

	@Test
	public void theSecondClassIsWeightedByItsShareOfTheFirstNearItsBoundary() throws Exception
	{
		// first class 0.3 in each map everywhere; second class 0.2 in each map from column 8 on
		final String[] args = { image("a1", 0.3F, 0.3F), image("b1", 0.3F, 0.3F), image("c1", 0.3F, 0.3F),
			image("a2", 0.2F, 0.0F), image("b2", 0.2F, 0.0F), image("c2", 0.2F, 0.0F) };
		String[] command = new String[args.length + 4];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = MaskSmoother.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		// The working directory is the temporary folder because the result is read from there by
		// its bare name; output and errors are merged and read before waitFor so the child cannot
		// block and its messages show on failure.
		Process p = new ProcessBuilder(command).directory(this.folder.getRoot()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());

		final ReadableImage result = ImageUtils.getReadableImage(new File(this.folder.getRoot(), "WMOutOfPlace.nii"));
		final float[] pix = result.getPixelDataType().getPixelsAsFloat(result.getPix(true));
		// (4 * 16 + 8) * 16 = 1152 is column 0 of row 8 on slice 4, a middle slice, so pix[row +
		// c] is column c.
		final int row = (N_SLICES / 2 * N + N / 2) * N;
		// outside the second class nothing; well inside (0.2 + 0.2) / (0.3 + 0.3); at its edge less,
		// as half the kernel falls outside it
		assertEquals(0.0F, pix[row + 7], 0.0F);
		assertEquals(0.4F / 0.6F, pix[row + 12], 1.0e-4F);
		assertTrue(pix[row + 8] + "", pix[row + 8] > 0.4F && pix[row + 8] < 0.6F);
	}
}
