/*
 * Applies the eddy-current warp model to one diffusion-weighted volume at a time. The constructor
 * fixes the grid size, the phase direction and the slice polynomial. resample is then called once
 * per weighting, with that volume's gradient and the fitted parameters, and fills dest slice by
 * slice. Each output pixel is a linear interpolation between two neighbours on its phase-encoded
 * line, scaled by the Jacobian.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.util.InvalidArgumentException;

/**
 * Undoes, or applies, the eddy-current warp of a diffusion-weighted volume. Along the phase-encoded
 * direction u, the pixel at (u, w) of the corrected image is taken from u + shift + shear * w + scale * u
 * of the acquired one (u and w in pixels from the centre, w the other in-plane direction), and multiplied by
 * 1 + scale, the warp's Jacobian. Shift, shear and scale are each the dot product of the diffusion gradient
 * with three parameters, summed over the terms of the slice polynomial (1, z, z squared, z the slice's
 * position from the centre as a fraction of the number of slices): nine parameters a term.
 */
class WarpResampler
{
	private final int nCols, nRows, nSlices;
	private final PhaseEncodedDirection direction;
	private final SliceCorrection sliceCorrection;

	/**
	 * Creates a resampler.
	 *
	 * @param nCols           the number of columns.
	 * @param nRows           the number of rows.
	 * @param nSlices         the number of slices.
	 * @param pixelXSize      the pixel width (the warp is in pixels, so not used).
	 * @param pixelYSize      the pixel height (not used).
	 * @param pixelZSize      the slice spacing (not used).
	 * @param direction       the phase-encoded direction.
	 * @param sliceCorrection the slice polynomial.
	 * @param transforms      the motion of each weighting; not used here, as motion is corrected after the
	 *                        warps (WarpCorrectionWorker.applyMotion).
	 */
	WarpResampler(final int nCols, final int nRows, final int nSlices, final float pixelXSize, final float pixelYSize,
		final float pixelZSize, final PhaseEncodedDirection direction, final SliceCorrection sliceCorrection,
		final AffineTransform3D[] transforms)
	{
		this.nCols = nCols;
		this.nRows = nRows;
		this.nSlices = nSlices;
		this.direction = direction;
		this.sliceCorrection = sliceCorrection;
	}

	/**
	 * Corrects the warp of a volume.
	 *
	 * @param src      the acquired volume, slice after slice.
	 * @param nCols    the number of columns.
	 * @param nRows    the number of rows.
	 * @param gradient the diffusion gradient of the volume (gx, gy, gz).
	 * @param index    the weighting of the volume.
	 * @param params   the warp parameters, nine for each term of the slice polynomial.
	 * @param dest     receives the corrected volume.
	 * @throws InvalidArgumentException if the sizes of the arrays are wrong.
	 */
	void resample(final float[] src, final int nCols, final int nRows, final float[] gradient, final int index,
		final float[] params, final float[] dest) throws InvalidArgumentException
	{
		// terms is the number of polynomial terms. params holds nine values per term, laid out
		// term by term as shift, shear and scale triples of (gx, gy, gz) weights, so the triple
		// for term t and quantity k starts at index 9t + 3k.
		int terms = this.sliceCorrection.getParameterCount();
		int area = this.nCols * this.nRows;
		if (nCols != this.nCols || nRows != this.nRows || src.length < area * this.nSlices ||
			dest.length < area * this.nSlices || params.length < 9 * terms)
			throw new InvalidArgumentException("the image or warp parameters don't match the resampler");
		// u runs along the phase-encoded direction and w across it, so for VERTICAL u is the row
		// and w the column; both index the same row-major slice.
		boolean horizontal = this.direction == PhaseEncodedDirection.HORIZONTAL;
		int nu = horizontal ? this.nCols : this.nRows, nw = horizontal ? this.nRows : this.nCols;
		double cu = (nu - 1) / 2.0, cw = (nw - 1) / 2.0;
		for (int z = 0; z < this.nSlices; z++)
		{
			// This is the slice's offset from the centre divided by nSlices: with 10 slices, z = 0
			// gives (0 - 4.5) / 10 = -0.45 and z = 9 gives 0.45.
			double zt = (z - (this.nSlices - 1) / 2.0) / this.nSlices;
			double[] warp = new double[3]; // shift, shear, scale
			for (int t = 0, p = 0; t < terms; t++)
			{
				double power = Math.pow(zt, t);
				for (int k = 0; k < 3; k++, p += 3)
					warp[k] += power * (params[p] * gradient[0] + params[p + 1] * gradient[1] + params[p + 2] * gradient[2]);
			}
			int offset = z * area;
			for (int w = 0; w < nw; w++)
				for (int u = 0; u < nu; u++)
				{
					// Example: nu = 128 (so cu = 63.5), u = 0, shift 2, shear 0 and scale 0.01
					// give source = -63.5 * 1.01 + 2 + 63.5 = 1.365. Then i0 = 1 and f = 0.365, so
					// the value is 0.635 * src[1] + 0.365 * src[2], which is then multiplied by
					// 1.01.
					double source = (u - cu) * (1.0 + warp[2]) + warp[0] + warp[1] * (w - cw) + cu;
					int i0 = (int) Math.floor(source);
					double f = source - i0;
					double value = 0.0;
					// A neighbour that falls outside the line adds nothing, so a pixel that maps
					// past an edge gets zero, or a weighted part of the one neighbour inside.
					if (i0 >= 0 && i0 < nu)
						value += (1.0 - f) * src[offset + (horizontal ? w * this.nCols + i0 : i0 * this.nCols + w)];
					if (i0 + 1 >= 0 && i0 + 1 < nu)
						value += f * src[offset + (horizontal ? w * this.nCols + i0 + 1 : (i0 + 1) * this.nCols + w)];
					dest[offset + (horizontal ? w * this.nCols + u : u * this.nCols + w)] = (float) (value * (1.0 + warp[2]));
				}
		}
	}
}
