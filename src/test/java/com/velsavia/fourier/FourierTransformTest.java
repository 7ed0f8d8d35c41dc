/*
 * Transforms known signals forward and back in one, two and three dimensions. Results are read
 * from getComplexData or from getData, where real and imaginary parts are interleaved so the real
 * part of element i is at 2i.
 */
package com.velsavia.fourier;

import static org.junit.Assert.assertEquals;

import com.velsavia.image.DoubleComplex;

import org.junit.Test;

/**
 * Forward and inverse Fourier transforms in 1, 2 and 3 dimensions.
 */
public class FourierTransformTest
{
	@Test
	public void aCosineHasTwoSpectralPeaksAndTheInverseGivesItBack()
	{
		// 6 is not a power of two, and without zero-filling the transform keeps its length.
		for (int n : new int[]{8, 6})
		{
			final double[] signal = new double[n];
			for (int t = 0; t < n; t++)
				signal[t] = 3.0 * Math.cos(2.0 * Math.PI * t / n) + 1.0;
			final FourierTransform1D forward = new ForwardFourierTransform1D(signal);
			forward.transform(false);
			final DoubleComplex[] spectrum = forward.getComplexData();
			// The forward transform is unscaled: the offset 1 gives n at frequency 0, and the
			// cosine of amplitude 3 splits into 3n / 2 at frequencies 1 and n - 1.
			assertEquals(n, spectrum[0].getReal(), 1e-9);
			assertEquals(1.5 * n, spectrum[1].getReal(), 1e-9);
			assertEquals(1.5 * n, spectrum[n - 1].getReal(), 1e-9);
			assertEquals(0.0, spectrum[2].getMod(), 1e-9);
			final FourierTransform1D inverse = new InverseFourierTransform1D(spectrum);
			inverse.transform(false);
			for (int t = 0; t < n; t++)
				assertEquals(signal[t], inverse.getData()[2 * t], 1e-9);
		}
		// zero-filling pads a forward transform to a power of two, with the zero frequency at the centre
		final FourierTransform1D padded = new ForwardFourierTransform1D(new double[]{1, 1, 1}, ZeroFillMode.AT_END);
		// Three samples pad to 4, and the zero frequency sits at index 4 / 2 = 2, holding the sum
		// 3.
		padded.transform(true);
		assertEquals(4, padded.getComplexData().length);
		assertEquals(3.0, padded.getComplexData()[2].getReal(), 1e-12);
		assertEquals(8, FourierTransform1D.nextPowerOfTwo(5));
	}

	@Test
	public void twoAndThreeDimensionalTransformsAreUndoneByTheirInverses() throws Exception
	{
		// A 4-wide, 3-row image, row i / 4 and column i % 4, which the transform pads to 4 x 4.
		final float[] image = new float[4 * 3];
		for (int i = 0; i < image.length; i++)
			image[i] = (i * 5) % 7;
		final FourierTransform2D ft = new ForwardFourierTransform2D(image, 4);
		ft.transform();
		assertEquals(4 * 4 * 2, ft.getData().length);
		double sum = 0.0;
		for (float v : image)
			sum += v;
		// the zero frequency is at the centre, row 2 and column 2 of the zero-filled 4 x 4
		assertEquals(sum, ft.getData()[2 * (2 * 4 + 2)], 1e-9);
		final FourierTransform2D ift = new InverseFourierTransform2D(ft.getComplexData(), 4);
		ift.transform();
		final double[] back = ift.zeroFill(4, 3);
		// the inverse gives the image back with the origin shift, (-1)^(row+col)
		for (int i = 0; i < image.length; i++)
			assertEquals(((i / 4 + i % 4) % 2 == 0) ? image[i] : -image[i], back[2 * i], 1e-9);

		final double[] volume = new double[2 * 2 * 2];
		// Index 3 of the 2 x 2 x 2 volume; a lone voxel of 8 has magnitude 8 at every frequency.
		volume[3] = 8.0;
		final FourierTransform3D ft3 = new ForwardFourierTransform3D(volume, 2, 2);
		ft3.transform();
		// a single voxel has a flat magnitude spectrum
		for (DoubleComplex c : ft3.getComplexData())
			assertEquals(8.0, c.getMod(), 1e-9);
		final FourierTransform3D ift3 = new InverseFourierTransform3D(ft3.getComplexData(), 2, 2);
		ift3.transform();
		for (int i = 0; i < volume.length; i++)
			assertEquals(volume[i], ift3.getData()[2 * i], 1e-9);
	}
}
