/*
 * Builds a synthetic volume with known tissue and lesion positions and runs LesionBelief on it,
 * with the priors also passed as the probabilities. It then checks white and grey matter lesion
 * belief at chosen voxels. Voxel index is (slice * n + row) * n + column throughout.
 */
package com.velsavia.disease;

import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Lesion belief of bright voxels in white matter.
 */
public class LesionBeliefTest
{
	@Test
	public void aBrightSpotInWhiteMatterIsBelievedALesionAndTheEndSlicesAreNot() throws Exception
	{
		// GM (60) in columns 0 to 5, CSF (20) in 6 and 7, WM (100) from 8 on, noise s.d. 3; a
		// lesion of 150 at columns and rows 13 to 15 of slices 0, 5 and 6
		final int n = 20, nSlices = 10, nVoxels = n * n * nSlices;
		final Random random = new Random(7);
		final float[] image = new float[nVoxels];
		final float[][] priors = new float[3][nVoxels]; // GM, WM, CSF; also the probabilities
		for (int s = 0, i = 0; s < nSlices; s++)
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++, i++)
				{
					// Tissue codes index the intensity array {60, 100, 20}: 0 is GM, 1 WM, 2 CSF.
					final int tissue = x < 6 ? 0 : x < 8 ? 2 : 1;
					final boolean lesion = (s == 0 || s == 5 || s == 6) && x >= 13 && x <= 15 && y >= 13 && y <= 15;
					image[i] = (lesion ? 150.0F : new float[] { 60.0F, 100.0F, 20.0F }[tissue]) +
						3.0F * (float)random.nextGaussian();
					for (int c = 0; c < 3; c++)
						priors[c][i] = c == tissue ? 0.8F : 0.1F;
				}
		final LesionBelief belief = new LesionBelief(image, priors[0], priors[1], priors[2], priors[0], priors[1],
			priors[2], n, n, nSlices);
		final float[] wm = belief.wmLesionBelief();

		// full belief (the WM prior) in the lesion on the middle slices, none on the lowest slice
		final int lesion = (5 * n + 14) * n + 14;
		assertEquals(0.8F, wm[lesion], 0.01F);
		assertEquals(0.8F, wm[lesion + n * n], 0.01F);
		assertEquals(0.0F, wm[14 * n + 14], 0.0F);
		// and little in the normal WM of the middle slices
		double sum = 0.0;
		int count = 0;
		// Slices 4 to 7, rows 0 to 11 and the WM columns 8 to 19 stay clear of the lesion rows 13
		// to 15: 4 * 12 * 12 = 576 voxels.
		for (int s = 4; s <= 7; s++)
			for (int y = 0; y < 12; y++)
				for (int x = 8; x < n; x++)
				{
					sum += wm[(s * n + y) * n + x];
					count++;
				}
		assertTrue(sum / count + "", sum / count < 0.05);
		// grey matter belief: only the GM prior in the lesion, far above the GM mean, and none in
		// dark CSF
		assertEquals(0.1F, belief.gmLesionBelief()[lesion], 0.01F);
		// Slice 5, row 3, column 7 lies in a CSF column, intensity near 20.
		assertEquals(0.0F, belief.gmLesionBelief()[(5 * n + 3) * n + 7], 0.0F);
	}
}
