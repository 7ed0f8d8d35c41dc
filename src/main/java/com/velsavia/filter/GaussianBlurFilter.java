/*
 * Builds a separable Gaussian kernel from one-dimensional profiles, one per axis. Each full width
 * at half maximum is first converted to pixels by dividing it by that axis's pixel size. The
 * profiles are multiplied into a three-dimensional weight array, with a single slice in 2-D, and
 * the base constructor normalises it to sum to 1 and reflects at the edges. getPixelSizes is
 * shared with the Laplacian and Sobel filters, so all of them read an image's spacing the same
 * way.
 */
package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.InvalidArgumentException;

/**
 * A Gaussian blur: a kernel filter whose weights, normalised to sum to 1, follow a Gaussian of a given full width
 * at half maximum (FWHM) along each dimension. The kernel reaches three standard deviations either side.
 * Edges are reflected.
 */
public class GaussianBlurFilter extends FixedWeightsKernelFilter
{
	/** The ratio of a Gaussian's FWHM to its standard deviation. */
	private static final double FWHM_PER_SIGMA = 2.0 * Math.sqrt(2.0 * Math.log(2.0));

	private GaussianBlurFilter(final float[][][] weights)
	{
		super(weights, true, BoundaryCondition.REFLECT);
	}

	/**
	 * Creates a 2-D (two widths) or 3-D (three widths) Gaussian blur.
	 *
	 * @param pixelSizes the pixel size along x, y (and z).
	 * @param fwhm       the FWHM along x, y (and z), in the units of the pixel sizes.
	 * @return the filter.
	 * @throws InvalidArgumentException if there are not two or three widths, with as many pixel sizes.
	 */
	public static GaussianBlurFilter newInstance(final float[] pixelSizes, final float[] fwhm)
		throws InvalidArgumentException
	{
		if ((fwhm.length != 2 && fwhm.length != 3) || pixelSizes.length < fwhm.length)
			throw new InvalidArgumentException("a Gaussian blur needs 2 or 3 widths, and as many pixel sizes");
		final float[] x = profile(fwhm[0] / pixelSizes[0]);
		final float[] y = profile(fwhm[1] / pixelSizes[1]);
		// In 2-D the z profile is the single weight 1, so the kernel has one slice and the outer
		// product leaves the in-plane weights unchanged.
		final float[] z = fwhm.length == 3 ? profile(fwhm[2] / pixelSizes[2]) : new float[]{1.0f};
		final float[][][] weights = new float[z.length][y.length][x.length];
		for (int k = 0; k < z.length; k++)
			for (int j = 0; j < y.length; j++)
				for (int i = 0; i < x.length; i++)
					weights[k][j][i] = z[k] * y[j] * x[i];
		return new GaussianBlurFilter(weights);
	}

	/**
	 * Creates a 2-D (two widths) or 3-D (three widths) Gaussian blur for an image, from its pixel sizes (1 where
	 * they are not set).
	 *
	 * @param image the image.
	 * @param fwhm  the FWHM along x, y (and z), in the units of the pixel sizes.
	 * @return the filter.
	 * @throws InvalidArgumentException if there are not two or three widths.
	 */
	public static GaussianBlurFilter newInstance(final ReadableImage image, final float[] fwhm)
		throws InvalidArgumentException
	{
		return newInstance(getPixelSizes(image), fwhm);
	}

	/**
	 * The unnormalised Gaussian weights along one dimension, for a FWHM in pixels.
	 */
	private static float[] profile(final float fwhmPixels)
	{
		// Worked example: a FWHM of 4 pixels gives sigma near 1.70, so half is ceil(5.10) = 6 and
		// the profile has 13 weights, with 1 at the centre.
		final double sigma = Math.abs(fwhmPixels) / FWHM_PER_SIGMA;
		final int half = (int)Math.ceil(3.0 * sigma);
		final float[] w = new float[2 * half + 1];
		// A zero width gives sigma 0 and a single weight of 1, so that axis is left unblurred
		// rather than dividing by zero in the exponent.
		for (int i = -half; i <= half; i++)
			w[i + half] = sigma > 0.0 ? (float)Math.exp(-0.5 * i * i / (sigma * sigma)) : 1.0f;
		return w;
	}

	/**
	 * Returns an image's pixel sizes along x, y and z; 1 for any that are not set (or zero).
	 *
	 * @param image the image.
	 * @return {x, y, z} sizes.
	 */
	static float[] getPixelSizes(final ReadableImage image)
	{
		final float[] sizes = {1.0f, 1.0f, 1.0f};
		try
		{
			sizes[0] = Math.abs(image.getPixelXSize());
		}
		catch (ParameterNotSetException e)
		{
			; // keep 1
		}
		try
		{
			sizes[1] = Math.abs(image.getPixelYSize());
		}
		catch (ParameterNotSetException e)
		{
			; // keep 1
		}
		try
		{
			sizes[2] = Math.abs(image.getPixelZSize());
		}
		catch (ParameterNotSetException e)
		{
			; // keep 1
		}
		// A zero size would give an infinite width in pixels when divided into a FWHM, so it is
		// treated like an unset one; negative sizes were already made positive above.
		for (int i = 0; i < 3; i++)
			if (sizes[i] == 0.0f)
				sizes[i] = 1.0f;
		return sizes;
	}
}
