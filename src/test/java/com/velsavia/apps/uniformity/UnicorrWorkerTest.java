/*
 * Builds a NIFTI volume of three tissue intensities under a known smooth multiplicative bias plus
 * noise, writes it, runs UnicorrWorker, then reads back the bias field and the corrected image
 * written beside it. cv measures spread relative to each voxel's true tissue value, so lower means
 * flatter. The test checks the field's overall variation, its values along one row, and that
 * correction lowers cv by at least a fifth.
 */
package com.velsavia.apps.uniformity;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Uniformity correction of a flat volume under a smooth multiplicative bias.
 */
public class UnicorrWorkerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * @return the coefficient of variation of the image's voxels, each divided by its tissue's
	 * true intensity (by 1 if tissue is null).
	 */
	private static double cv(final File file, final double[] tissue)
	{
		final ReadableImage image = ImageUtils.getReadableImage(file);
		final float[] pix = image.getPixelDataType().getPixelsAsFloat(image.getPix(true));
		double sum = 0.0, sum2 = 0.0;
		for (int i = 0; i < pix.length; i++)
		{
			// Dividing by the true tissue value puts all three tissues on one scale, so only bias
			// and noise remain in the spread.
			final double p = pix[i] / (tissue == null ? 1.0 : tissue[i]);
			sum += p;
			sum2 += p * p;
		}
		final double mean = sum / pix.length;
		// Population standard deviation, as the square root of the mean of squares less the
		// squared mean, divided by the mean.
		return Math.sqrt(sum2 / pix.length - mean * mean) / mean;
	}

	@Test
	public void aSmoothBiasIsEstimatedAndRemoved() throws Exception
	{
		// three tissues (60 outside, 100 in a shell, 140 in the core) times a bias rising 30%
		// across the columns and 10% down the rows, plus noise of s.d. 2
		final int n = 32, nSlices = 8;
		// A fixed seed gives the same noise on every run, so the tolerances in the assertions hold
		// each time.
		final Random random = new Random(1);
		final double[] truth = new double[n * n * nSlices];
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)n, (short)n, (short)nSlices);
		image.setPixelSpacing(new Float[] { 2.0F, 2.0F, 2.0F });
		for (int s = 0; s < nSlices; s++)
		{
			final float[] slice = new float[n * n];
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++)
				{
					// Slice distance counts four times, so a slice 2 from the middle is already at
					// r 8, past the core.
					final double r = Math.hypot(Math.hypot(x - n / 2.0, y - n / 2.0), 4.0 * (s - nSlices / 2.0));
					final double tissue = r < 7.0 ? 140.0 : r < 12.0 ? 100.0 : 60.0;
					truth[(s * n + y) * n + x] = tissue;
					// The bias at column x is 1 + 0.3 (x - 16) / 32: 0.85 at x = 0, 1 at x = 16
					// and about 1.14 at x = 31, the values the last assertions look for.
					slice[y * n + x] = (float)(tissue * (1.0 + 0.3 * (x - n / 2.0) / n + 0.1 * (y - n / 2.0) / n) +
						2.0 * random.nextGaussian());
				}
			image.putSlice(slice, s);
		}
		final File input = new File(this.folder.getRoot(), "biased.nii");
		// write takes the base name and adds .nii, which is why input is named biased.nii.
		image.write(new File(this.folder.getRoot(), "biased").getPath());
		// Closed before the worker opens the file.
		image.close();

		final UnicorrWorker worker = new UnicorrWorker(ImageUtils.getReadableImage(input), true, null, 2, null,
			null, null, UnicorrWorker.defaultIterations, false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());

		// the bias put in varies by about 9%: the field written beside the input matches it, and
		// dividing it out leaves the image flatter: the spread of each voxel over its tissue's
		// true intensity falls
		assertEquals(0.091, cv(new File(this.folder.getRoot(), "biased_Bias.nii"), null), 0.02);
		// Both are measured against truth, so tissue contrast does not count as spread.
		final double before = cv(input, truth);
		final double after = cv(new File(this.folder.getRoot(), "bcbiased.nii"), truth);
		assertTrue("before " + before + " after " + after, after < 0.8 * before);
		// across the middle row of the middle slice the field runs from 0.85 through 1 to 1.14
		final ReadableImage field = ImageUtils.getReadableImage(new File(this.folder.getRoot(), "biased_Bias.nii"));
		final float[] f = field.getPixelDataType().getPixelsAsFloat(field.getPix(true));
		// Index of column 0 in row 16 of slice 4: (4 * 32 + 16) * 32 = 4608.
		final int row = (nSlices / 2 * n + n / 2) * n;
		assertEquals(0.85, f[row], 0.03);
		assertEquals(1.0, f[row + n / 2], 0.03);
		assertEquals(1.14, f[row + n - 1], 0.03);
	}
}
