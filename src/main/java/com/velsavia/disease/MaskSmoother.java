package com.velsavia.disease;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.fourier.WindowFunctions;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;

import java.io.IOException;

/**
 * An application to smooth out a mask boundary to take partial volume averaging into account.
 * <p>
 * The mask is supplied as six inputs, being the tissue probability maps (3 classes) for each of two tissue types.
 * The tissue probability maps are weighted with a spherical kernel around each voxel. The output is saved
 * as <code>WMOutOfPlace</code>.
 */
public class MaskSmoother
{
	/**
	 * Smoothing kernel radius. To make it a sphere, it must be in physical units not voxels.
	 */
	private static final float kernelRadius = 2.0f;

	/**
	 * The first channel, first probability array.
	 */
	private final float[] firstChannelA;
	/**
	 * The first channel, second probability array.
	 */
	private final float[] firstChannelB;
	/**
	 * The first channel, third probability array.
	 */
	private final float[] firstChannelC;
	/**
	 * The second channel, first probability array.
	 */
	private final float[] secondChannelA;
	/**
	 * The second channel, second probability array.
	 */
	private final float[] secondChannelB;
	/**
	 * The second channel, third probability array.
	 */
	private final float[] secondChannelC;
	/**
	 * The first class mask.
	 */
	private final BitSet firstClassMask;
	/**
	 * The second class mask.
	 */
	private final BitSet secondClassMask;
	/**
	 * The number of columns in a slice.
	 */
	private final int nCols;
	/**
	 * The number of rows in a slice.
	 */
	private final int nRows;
	/**
	 * The number of slices in a 3D image.
	 */
	private final int nSlices;
	/**
	 * The number of voxels in a 3D image.
	 */
	private final int nVoxels;
	/**
	 * The X pixel size.
	 */
	private final float pixelXSize;
	/**
	 * The Y pixel size.
	 */
	private final float pixelYSize;
	/**
	 * The Z pixel size.
	 */
	private final float pixelZSize;

	/**
	 * An application to smooth out the boundary between two masks.
	 */
	public static void main(final String args[])
	{
		// The pixel sizes start at 1.0f so that an image without them is treated as having
		// unit-sized voxels.
		float[] firstChannelA = null;
		float[] firstChannelB = null;
		float[] firstChannelC = null;
		float[] secondChannelA = null;
		float[] secondChannelB = null;
		float[] secondChannelC = null;
		float pixelXSize = 1.0f;
		float pixelYSize = 1.0f;
		float pixelZSize = 1.0f;
		int nCols = 0;
		int nRows = 0;
		int nSlices = 0;

		try
		{
			// Only the first image supplies the dimensions and pixel sizes. All six images must
			// hold at least nCols * nRows * nSlices values, or the constructor reads past an
			// array's end.
			final ReadableImage readIm = ImageUtils.getReadableImage(args[0]);
			nCols = readIm.getNCols();
			nRows = readIm.getNRows();
			nSlices = readIm.getNSlices();
			try
			{
				pixelXSize = readIm.getPixelXSize();
			}
			catch (ParameterNotSetException e)
			{
				// have to go with 1.0f, no warning necessary
			}
			try
			{
				pixelYSize = readIm.getPixelYSize();
			}
			catch (ParameterNotSetException e)
			{
				// have to go with 1.0f, no warning necessary
			}
			try
			{
				pixelZSize = readIm.getPixelZSize();
			}
			catch (ParameterNotSetException e)
			{
				// have to go with 1.0f, no warning necessary
			}
			firstChannelA = readIm.getPixelDataType().getPixelsAsFloat(readIm.getPix(true) /* fast */);
			readIm.close();
			final ReadableImage readIm2 = ImageUtils.getReadableImage(args[1]);
			firstChannelB = readIm2.getPixelDataType().getPixelsAsFloat(readIm2.getPix(true) /* fast */);
			readIm2.close();
			final ReadableImage readIm3 = ImageUtils.getReadableImage(args[2]);
			firstChannelC = readIm3.getPixelDataType().getPixelsAsFloat(readIm3.getPix(true) /* fast */);
			readIm3.close();
			final ReadableImage readIm4 = ImageUtils.getReadableImage(args[3]);
			secondChannelA = readIm4.getPixelDataType().getPixelsAsFloat(readIm4.getPix(true) /* fast */);
			readIm4.close();
			final ReadableImage readIm5 = ImageUtils.getReadableImage(args[4]);
			secondChannelB = readIm5.getPixelDataType().getPixelsAsFloat(readIm5.getPix(true) /* fast */);
			readIm5.close();
			final ReadableImage readIm6 = ImageUtils.getReadableImage(args[5]);
			// The sixth image stays open because the output image is created from it. It is closed
			// only after the output is written.
			secondChannelC = readIm6.getPixelDataType().getPixelsAsFloat(readIm6.getPix(true) /* fast */);

			final MaskSmoother smoother = new MaskSmoother(firstChannelA,
					firstChannelB,
					firstChannelC,
					secondChannelA,
					secondChannelB,
					secondChannelC,
					nCols, nRows, nSlices,
					pixelXSize, pixelYSize, pixelZSize);
			final float[] output = smoother.smooth();

			// The output takes its geometry and header from the sixth input and is written under
			// the fixed name "WMOutOfPlace".
			final WritableImage writeIm = ImageUtils.getWritableImage(readIm6);
			writeIm.putPix(output, true);
			writeIm.write("WMOutOfPlace");
			writeIm.close();
			readIm6.close();
		}
		catch (InvalidImageException e)
		{
			System.err.println(e.getMessage());
			System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
		}
		catch (IOException e) // cannot read image
		{
			System.err.println(e.getMessage());
			System.exit(ExitStatus.IO_ERROR.getStatus());
		}
	} // main()

	/**
	 * Constructor.
	 *
	 * @param firstChannelA  the first channel, first probability array.
	 * @param firstChannelB  the first channel, second probability array.
	 * @param firstChannelC  the first channel, third probability array.
	 * @param secondChannelA the second channel, first probability array.
	 * @param secondChannelB the second channel, second probability array.
	 * @param secondChannelC the second channel, third probability array.
	 * @param nCols          the number of columns in a slice.
	 * @param nRows          the number of rows in a slice.
	 * @param nSlices        the number of slices.
	 * @param pixelXSize     the X pixel size.
	 * @param pixelYSize     the Y pixel size.
	 * @param pixelZSize     the Z pixel size.
	 */
	public MaskSmoother(final float[] firstChannelA,
						final float[] firstChannelB,
						final float[] firstChannelC,
						final float[] secondChannelA,
						final float[] secondChannelB,
						final float[] secondChannelC,
						final int nCols, final int nRows, final int nSlices,
						final float pixelXSize, final float pixelYSize, final float pixelZSize)
	{
		this.firstChannelA = firstChannelA;
		this.firstChannelB = firstChannelB;
		this.firstChannelC = firstChannelC;
		this.secondChannelA = secondChannelA;
		this.secondChannelB = secondChannelB;
		this.secondChannelC = secondChannelC;
		this.nCols = nCols;
		this.nRows = nRows;
		this.nSlices = nSlices;
		// All six arrays are indexed with x fastest, then y, then z.
		this.nVoxels = nCols * nRows * nSlices;
		this.pixelXSize = pixelXSize;
		this.pixelYSize = pixelYSize;
		this.pixelZSize = pixelZSize;

		this.firstClassMask = new BitSet(this.nVoxels);
		this.secondClassMask = new BitSet(this.nVoxels);
		for (int i = 0; i < this.nVoxels; i++)
		{
			// A voxel joins a class when that class's three probabilities sum to more than 0.5.
			// For example, 0.2 + 0.2 + 0.2 = 0.6 is set, but 0.5 alone is not.
			if (firstChannelA[i] + firstChannelB[i] + firstChannelC[i] > 0.5f)
			{
				this.firstClassMask.set(i);
			}
			if (secondChannelA[i] + secondChannelB[i] + secondChannelC[i] > 0.5f)
			{
				this.secondClassMask.set(i);
			}
		} // for ...

		return;
	} // constructor

	/**
	 * Computes the smoothed output.
	 *
	 * @return the smoothed output values.
	 */
	public float[] smooth()
	{
		// Voxels outside the second class mask are never visited and stay at 0.
		final float[] output = new float[this.nVoxels];
		final int sliceStep = this.nCols * this.nRows;
		// The kernel extent in voxels differs per axis so that it covers the same physical radius.
		// For example, 2.0 / 0.9 rounds to 2 voxels, and 2.0 / 0.75 rounds to 3.
		final int xRadiusVoxels = Math.round(kernelRadius / this.pixelXSize);
		final int yRadiusVoxels = Math.round(kernelRadius / this.pixelYSize);
		final int zRadiusVoxels = Math.round(kernelRadius / this.pixelZSize);
		int voxelCount = 0;
		float weightSum = 0.0f;

		// find out the kernel weight sum
		for (int z = -zRadiusVoxels; z <= zRadiusVoxels; z++)
		{
			for (int y = -yRadiusVoxels; y <= yRadiusVoxels; y++)
			{
				for (int x = -xRadiusVoxels; x <= xRadiusVoxels; x++)
				{
					final float xd = x * this.pixelXSize;
					final float yd = y * this.pixelYSize;
					final float zd = z * this.pixelZSize;
					final double radius = Math.sqrt(xd * xd + yd * yd + zd * zd);
					if (radius <= kernelRadius)
					{
						// The kernel weight is 1 minus the taper of radius / kernelRadius scaled
						// to 0..PI. The same formula must be used in the main loop for the
						// normalisation to hold.
						double thisWeight = WindowFunctions.taper(radius / kernelRadius * Math.PI);
						thisWeight = -thisWeight + 1.0;
						weightSum += thisWeight;
					} // if
				} // for ...
			} // for ...
		} // for ...

		for (int z = 0; z < this.nSlices; z++)
		{
			for (int y = 0; y < this.nRows; y++)
			{
				for (int x = 0; x < this.nCols; x++)
				{
					// for each pixel in the output mask which is the second class...
					if (this.secondClassMask.get(voxelCount))
					{
						// find out sum of the probabilities for the second class, weighted by kernel, but only for pixels which
						// are in both classes in the input
						for (int z2 = z - zRadiusVoxels; z2 <= z + zRadiusVoxels; z2++)
						{
							// Out-of-range neighbours are skipped rather than wrapped, so no row
							// or slice bleeds into the next.
							if (z2 < 0 || z2 >= this.nSlices)
							{
								continue;
							} // if
							final float zd = (z2 - z) * this.pixelZSize;
							for (int y2 = y - yRadiusVoxels; y2 <= y + yRadiusVoxels; y2++)
							{
								if (y2 < 0 || y2 >= this.nRows)
								{
									continue;
								} // if
								final float yd = (y2 - y) * this.pixelYSize;
								for (int x2 = x - xRadiusVoxels; x2 <= x + xRadiusVoxels; x2++)
								{
									if (x2 < 0 || x2 >= this.nCols)
									{
										continue;
									}
									// This index must follow the same x, y, z ordering as
									// voxelCount.
									final int thisVoxel = z2 * sliceStep + y2 * this.nCols + x2;
									// Only neighbours set in both class masks contribute.
									if (!this.secondClassMask.get(thisVoxel) || !this.firstClassMask.get(thisVoxel))
									{
										continue;
									} // if
									final float xd = (x2 - x) * this.pixelXSize;
									final double radius = Math.sqrt(xd * xd + yd * yd + zd * zd);
									if (radius <= kernelRadius)
									{
										double thisWeight = WindowFunctions.taper(radius / kernelRadius * Math.PI);
										thisWeight = -thisWeight + 1.0;
										// The ratio is taken only when its divisor is positive,
										// which avoids division by zero. Only the A and C arrays
										// enter the value; the B arrays affect only the masks.
										if (this.firstChannelA[thisVoxel] + this.firstChannelC[thisVoxel] > 0.0f)
										{
											output[voxelCount] +=
													(thisWeight * (this.secondChannelA[thisVoxel] + this.secondChannelC[thisVoxel])
													/ (this.firstChannelA[thisVoxel] + this.firstChannelC[thisVoxel]) / weightSum);
										}
										else
											// no probability in the first channel, so add pro-rata contribution
										{
											// This branch does not use thisWeight. Every in-radius
											// neighbour here adds the same amount.
											output[voxelCount] += 1.0f / weightSum;
										} // if/else...
									} // if
								} // for ...
							} // for ...
						} // for ...
					} // if

					// Incremented for every voxel, masked or not, so it always equals z *
					// sliceStep + y * nCols + x.
					voxelCount++;
				} // for ...
			} // for ...
		} // for ...

		return output;
	} // smooth()

} // class MaskSmoother
