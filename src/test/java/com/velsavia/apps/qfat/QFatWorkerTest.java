/*
 * Makes a 4 by 4, six-echo complex image in which each voxel is water plus the fat spectrum of
 * FatSpectrum.DEFAULT_SPECTRUM, turned by the phase of a field offset. It writes the image, runs
 * QFatWorker on it and reads back the fatFraction, water and B0 maps written next to the input
 * under suffixed names.
 */
package com.velsavia.apps.qfat;

import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Separates a multi-echo complex image made from known water and fat fractions and field offsets, as the fat-water
 * window starts it (the Larmor frequency in Hz, the echo times in seconds).
 */
public class QFatWorkerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final double LARMOR = 63.87e6; // Hz, 1.5 T
	/**
	 * Six echoes 1.2 ms apart.
	 */
	private static final float[] TE = {0.0012F, 0.0024F, 0.0036F, 0.0048F, 0.0060F, 0.0072F};

	@Test
	public void fatFractionsAndFieldComeBack() throws Exception
	{
		// fat fraction by column, field offset (Hz) by row
		final double[] fractions = {0.0, 0.3, 0.6, 0.9};
		final double[] fields = {-40.0, 0.0, 20.0, 60.0};
		final FatSpectrum spectrum = FatSpectrum.DEFAULT_SPECTRUM;
		// Complex pixels are stored as real, imaginary pairs, hence 32 floats for 16 voxels.
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.COMPLEX, (short)4, (short)4, (short)1, (short)TE.length);
		image.setPixelSpacing(new Float[] {1.0F, 1.0F, 1.0F});
		for (int e = 0; e < TE.length; e++)
		{
			final float[] pixels = new float[32];
			for (int v = 0; v < 16; v++)
			{
				// Water adds only to the real part, at zero phase.
				double re = 1000.0 * (1.0 - fractions[v % 4]), im = 0.0;
				for (int k = 0; k < spectrum.shifts.length; k++)
				{
					// The shift in ppm times the Larmor frequency over 1e6 is in Hz; 1 ppm is
					// 63.87 Hz, which at 1.2 ms turns by 2*pi*0.0766, about 0.48 rad.
					final double phase = 2.0 * Math.PI * spectrum.shifts[k] * LARMOR / 1.0e6 * TE[e];
					re += 1000.0 * fractions[v % 4] * spectrum.amplitudes[k] * Math.cos(phase);
					im += 1000.0 * fractions[v % 4] * spectrum.amplitudes[k] * Math.sin(phase);
				}
				// Multiplying by exp(i*p) applies the field offset; 60 Hz at 7.2 ms is 0.432 of a
				// turn.
				final double p = 2.0 * Math.PI * fields[v / 4] * TE[e];
				pixels[2 * v] = (float)(re * Math.cos(p) - im * Math.sin(p));
				pixels[2 * v + 1] = (float)(re * Math.sin(p) + im * Math.cos(p));
			}
			image.putSlice(pixels, e);
		}
		final File file = new File(this.folder.getRoot(), "echoes.nii");
		image.write(file.getPath());
		image.close();

		final QFatWorker worker = new QFatWorker(new ReadableImage[] {new NIFTIImage(file.getPath(), "r")}, LARMOR, TE,
			spectrum, 6.0, B0Smoothness.NONE, 1, null, null, false, false, false, false, false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		final float[] fatFraction = slice(file, "fatFraction"), water = slice(file, "water"), b0 = slice(file, "B0");
		for (int v = 0; v < 16; v++)
		{
			// The fat fraction map is in percent, and water keeps the amplitude 1000*(1 -
			// fraction).
			assertEquals("voxel " + v, 100.0 * fractions[v % 4], fatFraction[v], 0.5);
			assertEquals("voxel " + v, 1000.0 * (1.0 - fractions[v % 4]), water[v], 5.0);
			assertEquals("voxel " + v, fields[v / 4], b0[v], 2.0); // the field is searched in steps of 1.9 Hz
		}
	}

	private static float[] slice(final File input, final String suffix) throws Exception
	{
		// The output names come from the input name, with "_" and the suffix put before ".nii".
		try (NIFTIImage image = new NIFTIImage(input.getPath().replace(".nii", "_" + suffix + ".nii"), "r"))
		{
			return (float[])image.getSlice(0);
		}
	}
}
