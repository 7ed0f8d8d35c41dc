/*
 * Samples colour volumes at arbitrary points by nearest-neighbour or trilinear lookup. interpolate
 * turns each point into fractional column, row and slice indices centred on the volume. It gathers
 * channel values into a reused rgb buffer through getColour, which applies the boundary condition
 * and reads the volume's colour layout. It then rounds, clamps and writes each pixel in that same
 * layout.
 */
package com.velsavia.image;

import java.awt.Color;

/**
 * Samples a colour volume (RGB interlaced, RGB by plane or colour packed) at arbitrary points, each colour channel
 * separately. Points are given in sample space, as for {@link VolumeInterpolator}; the output is in the colour
 * layout of the volume, one pixel a point.
 */
public class ColourVolumeInterpolator
{
	private final byte[] pix;
	private final PixelDataType dataType;
	private final int nCols;
	private final int nRows;
	private final int nSlices;
	private final float pixelXSize;
	private final float pixelYSize;
	private final float pixelZSize;
	private final BoundaryCondition bc;
	private final Color fixedValue;
	private final InterpolationType interpolation;

	/**
	 * Constructor.
	 *
	 * @param pix           the pixels.
	 * @param dataType      the colour pixel data type.
	 * @param nCols         the number of columns.
	 * @param nRows         the number of rows.
	 * @param nSlices       the number of slices.
	 * @param pixelXSize    the column spacing.
	 * @param pixelYSize    the row spacing.
	 * @param pixelZSize    the slice spacing.
	 * @param bc            the boundary condition.
	 * @param fixedValue    the colour outside the volume for a FIXED boundary condition (null for black).
	 * @param interpolation NEAREST_NEIGHBOUR, or LINEAR for any other type.
	 * @throws IllegalArgumentException if the pixel type is not a colour type.
	 */
	public ColourVolumeInterpolator(final byte[] pix, final PixelDataType dataType, final int nCols, final int nRows,
									final int nSlices, final float pixelXSize, final float pixelYSize,
									final float pixelZSize, final BoundaryCondition bc, final Color fixedValue,
									final InterpolationType interpolation)
	{
		if (!dataType.isColourType())
			throw new IllegalArgumentException(dataType + " is not a colour pixel type");
		this.pix = pix;
		this.dataType = dataType;
		this.nCols = nCols;
		this.nRows = nRows;
		this.nSlices = nSlices;
		this.pixelXSize = pixelXSize;
		this.pixelYSize = pixelYSize;
		this.pixelZSize = pixelZSize;
		this.bc = bc;
		// A null fixed colour becomes black here, so getColour can read the fixed colour without a
		// null check.
		this.fixedValue = fixedValue == null ? Color.BLACK : fixedValue;
		this.interpolation = interpolation;
	}

	/**
	 * Samples the volume at points.
	 *
	 * @param sampleSpacePoints x, y and z in turn for each point.
	 * @param out               an array for the colours, used if it is of the right length (may be null).
	 * @return the colour at each point, in the layout of the volume.
	 */
	public byte[] interpolate(final float[] sampleSpacePoints, final byte[] out)
	{
		final int n = sampleSpacePoints.length / 3;
		final int e = this.dataType.getArrayElementsPerPixel();
		final byte[] result = (out != null && out.length == n * e) ? out : new byte[n * e];
		// The sample-space origin sits at the volume centre: with 5 columns cx is 2, so x = 1.5
		// with spacing 0.5 gives gx = 5, one past the last column.
		final float cx = (this.nCols - 1) / 2f;
		final float cy = (this.nRows - 1) / 2f;
		final float cz = (this.nSlices - 1) / 2f;
		final float[] rgb = new float[3];
		for (int i = 0; i < n; i++)
		{
			final float gx = sampleSpacePoints[3 * i] / this.pixelXSize + cx;
			final float gy = sampleSpacePoints[3 * i + 1] / this.pixelYSize + cy;
			final float gz = sampleSpacePoints[3 * i + 2] / this.pixelZSize + cz;
			if (this.interpolation == InterpolationType.NEAREST_NEIGHBOUR)
			{
				// Nearest neighbour sets rgb outright from one voxel, so the weight passed here is
				// not used.
				this.getColour(Math.round(gx), Math.round(gy), Math.round(gz), 1.0f, rgb, true);
			}
			else
			{
				final int x0 = (int)Math.floor(gx);
				final int y0 = (int)Math.floor(gy);
				final int z0 = (int)Math.floor(gz);
				final float fx = gx - x0;
				final float fy = gy - y0;
				final float fz = gz - z0;
				rgb[0] = rgb[1] = rgb[2] = 0.0f;
				for (int c = 0; c < 8; c++)
				{
					final int dx = c & 1;
					final int dy = (c >> 1) & 1;
					final int dz = (c >> 2) & 1;
					// Each corner's weight is the product of per-axis fractions; with fx = 0.25
					// the corner at x0 gets 0.75 and the one at x0 + 1 gets 0.25, and the eight
					// weights sum to 1.
					final float w = (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy) * (dz == 0 ? 1 - fz : fz);
					// Zero-weight corners are skipped, so a point exactly on a voxel reads only
					// that voxel.
					if (w != 0.0f)
						this.getColour(x0 + dx, y0 + dy, z0 + dz, w, rgb, false);
				}
			}
			for (int c = 0; c < 3; c++)
			{
				// Rounds and clamps to 0..255 before narrowing; 255 becomes byte -1, which reads
				// back as 255 under & 0xff.
				final byte b = (byte)Math.max(0, Math.min(255, Math.round(rgb[c])));
				// By-plane output holds whole planes of n pixels, with channel c starting at c *
				// n; other layouts interleave e bytes a pixel.
				if (this.dataType == PixelDataType.RGB_BY_PLANE)
					result[c * n + i] = b;
				else
					result[e * i + c] = b;
			}
			// A fourth byte, where the layout has one, is set to 0xff.
			if (e == 4)
				result[e * i + 3] = (byte)0xff;
		}
		return result;
	}

	/**
	 * Adds the weighted colour of a pixel (after the boundary condition) to rgb, or sets it.
	 */
	private void getColour(final int col, final int row, final int slice, final float weight, final float[] rgb,
						   final boolean set)
	{
		// Indices still outside the volume after the boundary condition take the fixed colour.
		final int x = this.bc.getIndex(col, this.nCols);
		final int y = this.bc.getIndex(row, this.nRows);
		final int z = this.bc.getIndex(slice, this.nSlices);
		final float[] c = new float[3];
		if (x < 0 || x >= this.nCols || y < 0 || y >= this.nRows || z < 0 || z >= this.nSlices)
		{
			c[0] = this.fixedValue.getRed();
			c[1] = this.fixedValue.getGreen();
			c[2] = this.fixedValue.getBlue();
		}
		else
		{
			// Voxels run slice by slice and row by row; by-plane data offsets the linear index p
			// by one whole plane of nPixels a channel.
			final int p = (z * this.nRows + y) * this.nCols + x;
			final int nPixels = this.nCols * this.nRows * this.nSlices;
			final int e = this.dataType.getArrayElementsPerPixel();
			for (int k = 0; k < 3; k++)
				c[k] = this.pix[this.dataType == PixelDataType.RGB_BY_PLANE ? k * nPixels + p : e * p + k] & 0xff;
		}
		for (int k = 0; k < 3; k++)
			rgb[k] = set ? c[k] : rgb[k] + weight * c[k];
	}
}
