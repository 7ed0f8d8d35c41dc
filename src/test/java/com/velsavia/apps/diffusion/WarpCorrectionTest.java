/*
 * Writes a series with two slice locations in which each weighted image shows a Gaussian blob
 * moved 3 rows times its gradient's y component. It runs WarpCorrection.run on the series and
 * finds the output in the temporary folder by its wc name prefix. For each weighted slice, the
 * intensity-weighted centre row must match the centre row of its location's unweighted slice to
 * within half a row, so the shifts must have been undone.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;

import javax.vecmath.Vector3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * WarpCorrection, run behind its licence check, on a diffusion series whose weighted images are shifted
 * along the phase-encoded direction in proportion to their gradients' y components.
 */
public class WarpCorrectionTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int N = 32;

	/** The mean row of the pixels of a slice, weighted by intensity. */
	private static double centreRow(final float[] pixels, final int slice)
	{
		// The centre row does not depend on brightness. This lets half-bright weighted slices and
		// the doubled second location be compared directly with the unweighted slice.
		double sum = 0.0, weighted = 0.0;
		for (int y = 0; y < N; y++)
			for (int x = 0; x < N; x++)
			{
				sum += pixels[slice * N * N + y * N + x];
				weighted += y * pixels[slice * N * N + y * N + x];
			}
		return weighted / sum;
	}

	@Test
	public void aShiftAlongThePhaseEncodedDirectionIsCorrected() throws Exception
	{
		float s = (float) Math.sqrt(0.5);
		// The zero gradient is the unweighted image. With s = sqrt(0.5), the shifts are 0, 3 or
		// about 2.12 rows.
		float[][] gradients = {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1}, {s, s, 0}, {0, s, s}, {s, 0, s}};
		int n = gradients.length;
		// 2 slice locations, the weightings of each together (-c), the gradients in the headers
		NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short) N, (short) N, (short) (2 * n));
		image.setPixelSpacing(new Float[] {1.0F, 1.0F, 1.0F});
		for (int location = 0; location < 2; location++)
			for (int w = 0; w < n; w++)
			{
				// a smooth blob, moved 3 * gy rows down, half as bright when weighted
				float[] slice = new float[N * N];
				// For gradient (s, s, 0), gy = 0.707, so the blob centre moves from row 15.5 to
				// about 17.6.
				double shift = 3.0 * gradients[w][1];
				for (int y = 0; y < N; y++)
					for (int x = 0; x < N; x++)
						slice[y * N + x] = (float) ((w == 0 ? 1000.0 : 500.0) * (1 + location) *
							Math.exp(-(Math.pow(x - 15.5, 2) / 40.0 + Math.pow(y - 15.5 - shift, 2) / 20.0)));
				// Index location * n + w puts location 1's weightings at slices 7 to 13.
				image.putSlice(slice, location * n + w);
				image.setSliceDWGradientVector(new Vector3f(gradients[w]), location * n + w);
			}
		String series = image.write(new File(this.folder.getRoot(), "dwi").getPath());
		image.close();
		assertEquals(ExitStatus.NORMAL, WarpCorrection.run(new String[] {"-w", Integer.toString(n), "-c", "-p",
			"vertical", "-s", "constant", series}));
		File corrected = null;
		// If several names start with wc, the last one listed is kept.
		for (File f : this.folder.getRoot().listFiles())
			if (f.getName().startsWith("wc"))
				corrected = f;
		assertNotNull("no corrected series", corrected);
		ReadableImage result = ImageUtils.getReadableImage(corrected);
		float[] pixels = result.getPixelDataType().getPixelsAsFloat(result.getPix(true));
		result.close();
		// Weighting 0 of each location is the reference, so w starts at 1.
		for (int location = 0; location < 2; location++)
			for (int w = 1; w < n; w++)
				assertEquals("weighting " + w, centreRow(pixels, location * n), centreRow(pixels, location * n + w), 0.5);
	}
}
