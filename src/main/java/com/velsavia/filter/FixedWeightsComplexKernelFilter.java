package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.FloatComplex;
import com.velsavia.image.PixelDataType;

/**
 * A filter for processing complex-valued pixel data at a location by calculating a weighted sum of the local values in
 * the neighbourhood of the location. 2D and 3D kernels are supported.
 */
public class FixedWeightsComplexKernelFilter extends AbstractComplexKernelFilter implements SpatialFilter
{
	/**
	 * Every row holds twice as many floats as it has complex columns. The size getters read only
	 * the first slice and row, so all rows are assumed to be the same length.
	 */
	protected final float[][][] complexWeights; // complex weights array in the format [slices, rows, 2*cols], where the columns in each row are alternating real and imaginary parts.
	private final BoundaryCondition bc; // boundary condition

	/**
	 * Constructs a 1x1x1 identity filter with a fixed boundary condition.
	 */
	protected FixedWeightsComplexKernelFilter()
	{
		// One weight of 1+0i, which passes every pixel through unchanged.
		this.complexWeights = new float[][][]{{{1.0f, 0.0f}}};
		this.bc = BoundaryCondition.FIXED;
	}

	/**
	 * Constructs a 2D filter.
	 *
	 * @param complexWeights the weights to use, as an array in the format [rows][cols].
	 * @param normalize      if true, re-scale the weights so that they add up to 1.0, so that the mean intensity will be (roughly, depending on the boundary conditions) unchanged.
	 * @param bc             the boundary condition
	 */
	public FixedWeightsComplexKernelFilter(FloatComplex[][] complexWeights, boolean normalize, BoundaryCondition bc)
	{
		// A 2-D kernel is stored as a single slice.
		this(to3DArray(complexWeights), normalize, bc);
	}

	// turn the two-dimensional input into a 3D array
	private static FloatComplex[][][] to3DArray(FloatComplex[][] complexWeights2D)
	{
		// Sizes come from the first row. An empty outer array throws here, and longer rows are cut
		// to the first row's length.
		FloatComplex[][][] result = new FloatComplex[1][complexWeights2D.length][complexWeights2D[0].length];
		for (int row = 0; row < complexWeights2D.length; row++)
			for (int col = 0; col < complexWeights2D[0].length; col++)
				result[0][row][col] = complexWeights2D[row][col];
		return result;
	}

	/**
	 * Constructs a 3D filter. Null weights are treated as zero.
	 *
	 * @param complexWeights the weights to use, as an array in the format [slices, rows, columns].
	 * @param normalize      if true, re-scale the weights so that they add up to 1.0, so that the mean intensity will be (roughly, depending on the boundary conditions) unchanged.
	 * @param bc             the boundary condition
	 */
	public FixedWeightsComplexKernelFilter(FloatComplex[][][] complexWeights, boolean normalize, BoundaryCondition bc)
	{
		// The checks look only at the first slice and row. Odd sizes give each axis a centre
		// element, and an empty array has length 0, so it is rejected.
		this.bc = bc;

		// check for odd non-singleton dimensions
		if (complexWeights.length % 2 == 0)
			throw new IllegalArgumentException("invalid non-odd weights matrix size");

		if (complexWeights[0].length % 2 == 0)
			throw new IllegalArgumentException("invalid non-odd weights matrix size");

		if (complexWeights[0][0].length % 2 == 0)
			throw new IllegalArgumentException("invalid non-odd weights matrix size");

		this.complexWeights = new float[complexWeights.length][][];

		for (int sl = 0; sl < complexWeights.length; sl++)
		{
			this.complexWeights[sl] = new float[complexWeights[sl].length][];
			for (int row = 0; row < complexWeights[sl].length; row++)
			{
				// Column c goes to floats 2c and 2c+1; for example, column 2 fills floats 4 and 5.
				this.complexWeights[sl][row] = new float[2 * complexWeights[sl][row].length];
				for (int col = 0; col < complexWeights[sl][row].length; col++)
				{
					// A null entry keeps the array's default of 0.0f in both parts, which is a
					// zero weight.
					if (complexWeights[sl][row][col] != null)
					{
						this.complexWeights[sl][row][2 * col] = (float) complexWeights[sl][row][col].getReal();
						this.complexWeights[sl][row][2 * col + 1] = (float) complexWeights[sl][row][col].getImag();
					}
				}
			}
		}

		if (normalize)
			this.normaliseWeights();

	} // constructor

	@Override
	public int getNKernelCols()
	{
		return this.complexWeights[0][0].length / 2;
	}

	@Override
	public int getNKernelRows()
	{
		return this.complexWeights[0].length;
	}

	@Override
	public int getNKernelSlices()
	{
		return this.complexWeights.length;
	}

	// scale the filter weights
	// Parameters
	// f		the factor by which to scale the weights
	public void scale(float f)
	{
		// This walks both parts of every column, so each complex weight is multiplied by the real
		// factor f.
		for (int sl = 0; sl < this.complexWeights.length; sl++)
			for (int row = 0; row < this.complexWeights[0].length; row++)
				for (int col = 0; col < this.complexWeights[0][0].length; col++)
					this.complexWeights[sl][row][col] *= f;
	}

	// re-scale the weights so that they add up to 1.0, so that the mean intensity will be (roughly, depending on the
	// boundary conditions) unchanged
	private void normaliseWeights()
	{
		float sumWeights = this.sumWeights();
		// An all-zero kernel is left as it is rather than divided by zero. The sum is of
		// magnitudes, so after this the moduli add to 1, not the complex values: a single weight
		// of 3+4i becomes 0.6+0.8i.
		if (sumWeights != 0.0f)
			this.scale(1.0f / sumWeights);

	} // normaliseWeights()

	// return the sum of the magnitudes of the weights
	public float sumWeights()
	{
		float result = 0.0f;
		for (int sl = 0; sl < this.complexWeights.length; sl++)
			for (int row = 0; row < this.complexWeights[0].length; row++)
				for (int col = 0; col < this.complexWeights[0][0].length / 2; col++)
					result += Math.sqrt(this.complexWeights[sl][row][2 * col] * this.complexWeights[sl][row][2 * col]
						+ this.complexWeights[sl][row][2 * col + 1] * this.complexWeights[sl][row][2 * col + 1]);

		return result;

	} // sumWeights()

	@Override
	AbstractKernelFilter getRealFilter()
	{
		// Normalisation is off here so that the real and imaginary parts keep the same relative
		// scale.
		float[][][] realWeights = new float[this.complexWeights.length][this.complexWeights[0].length][this.complexWeights[0][0].length / 2];
		for (int sl = 0; sl < this.complexWeights.length; sl++)
			for (int row = 0; row < this.complexWeights[0].length; row++)
				for (int col = 0; col < this.complexWeights[0][0].length / 2; col++)
					realWeights[sl][row][col] = this.complexWeights[sl][row][2 * col];

		return new FixedWeightsKernelFilter(realWeights, false, this.bc);
	}

	@Override
	AbstractKernelFilter getImaginaryFilter()
	{
		float[][][] imagWeights = new float[this.complexWeights.length][this.complexWeights[0].length][this.complexWeights[0][0].length / 2];
		for (int sl = 0; sl < this.complexWeights.length; sl++)
			for (int row = 0; row < this.complexWeights[0].length; row++)
				for (int col = 0; col < this.complexWeights[0][0].length / 2; col++)
					imagWeights[sl][row][col] = this.complexWeights[sl][row][2 * col + 1];

		return new FixedWeightsKernelFilter(imagWeights, false, this.bc);
	}

	/**
	 * Adds the weights from another filter (pixelwise - i.e. the kernel sizes must be identical).
	 *
	 * @param other the other filter to add to this one.
	 * @throws IllegalArgumentException if the kernel size of the other filter does not agree with that of this filter.
	 */
	public void add(FixedWeightsComplexKernelFilter other)
	{
		// Only the first slice and row lengths are compared.
		if (this.complexWeights.length != other.complexWeights.length)
			throw new IllegalArgumentException("mismatched filter size");

		if (this.complexWeights[0].length != other.complexWeights[0].length)
			throw new IllegalArgumentException("mismatched filter size");

		if (this.complexWeights[0][0].length != other.complexWeights[0][0].length)
			throw new IllegalArgumentException("mismatched filter size");

		for (int sl = 0; sl < this.complexWeights.length; sl++)
			for (int row = 0; row < this.complexWeights[0].length; row++)
				for (int col = 0; col < this.complexWeights[0][0].length; col++)
					this.complexWeights[sl][row][col] += other.complexWeights[sl][row][col];
	}

	/**
	 * Adds the weights from two filters (pixelwise - i.e. the kernel sizes must be identical). The result takes the
	 * boundary condition of the first filter.
	 *
	 * @param filter1 the first filter to add.
	 * @param filter2 the second filter to add.
	 * @return a new FixedWeightsComplexKernelFilter containing the sum of the two filters.
	 * @throws IllegalArgumentException if the kernel sizes of the two filters do not agree.
	 */
	public static FixedWeightsComplexKernelFilter add(FixedWeightsComplexKernelFilter filter1, FixedWeightsComplexKernelFilter filter2)
	{
		// All entries are null, so the result starts as a zero kernel of filter1's size before the
		// two sums are added in.
		FloatComplex[][][] newWeights = new FloatComplex[filter1.complexWeights.length][filter1.complexWeights[0].length][filter1.complexWeights[0][0].length / 2];
		FixedWeightsComplexKernelFilter result = new FixedWeightsComplexKernelFilter(newWeights, false, filter1.bc);
		result.add(filter1);
		result.add(filter2);
		return result;
	}


	/**
	 * Returns a copy of this filter, with weights resized to the supplied sizes.
	 *
	 * @param sizes     the required filter sizes, in the order columns, rows, slices. Each element must be odd.
	 *                  If the number of elements is longer than 3, only the first three are used as sizes.
	 * @param normalize if true, normalise the weights so that they sum to one.
	 * @return an appropriately resized filter.
	 * @throws IllegalArgumentException if fewer than three sizes are given, or one of the kernel sizes is not odd.
	 */
	public FixedWeightsComplexKernelFilter copyResize(int[] sizes, boolean normalize)
	{
		// Every element is checked for oddness, including any beyond the third, which are
		// otherwise ignored.
		if (sizes.length < 3)
			throw new IllegalArgumentException("illegal kernel size specifier length " + sizes.length + " (must be 3 or more)");

		for (int size : sizes)
			if (size % 2 == 0)
				throw new IllegalArgumentException("invalid non-odd kernel size " + size);

		final FloatComplex[][][] newKernel = new FloatComplex[sizes[2]][sizes[1]][sizes[0]];
		// A positive offset crops the kernel about its centre, and a negative one pads it. Going
		// from 3 to 7 columns gives (3-7)/2 = -2, so new columns 2..4 take source columns 0..2.
		// Both sizes are odd, so the division is exact.
		final int slOffset = (complexWeights.length - newKernel.length) / 2;
		final int rowOffset = (complexWeights[0].length - newKernel[0].length) / 2;
		final int colOffset = (complexWeights[0][0].length / 2 - newKernel[0][0].length) / 2;

		for (int krSl = 0; krSl < newKernel.length; krSl++)
		{
			final int srcSlice = slOffset + krSl;
			// Positions outside the source stay null, and the constructor turns them into zero
			// weights.
			if (srcSlice < 0 || srcSlice >= complexWeights.length)
				continue;

			for (int krRow = 0; krRow < newKernel[0].length; krRow++)
			{
				final int srcRow = rowOffset + krRow;
				if (srcRow < 0 || srcRow >= complexWeights[0].length)
					continue;

				for (int krCol = 0; krCol < newKernel[0][0].length; krCol++)
				{
					final int srcCol = colOffset + krCol;
					if (srcCol < 0 || srcCol >= complexWeights[0][0].length / 2)
						continue;

					newKernel[krSl][krRow][krCol] = new FloatComplex(this.complexWeights[srcSlice][srcRow][2 * srcCol], this.complexWeights[srcSlice][srcRow][2 * srcCol + 1]);

				}
			}
		}
		return new FixedWeightsComplexKernelFilter(newKernel, normalize, this.bc);
	}

	/**
	 * Convolve this filter with another filter.
	 * <p>
	 * If this filter has kernel sizes (W, H, D) and the other filter has kernel sizes (w, h, d), then the resulting
	 * filter will have kernel sizes (W + w - 1, H + h - 1, D + d - 1).
	 *
	 * @param other the filter to convolve with this one.
	 * @return a new FixedWeightsComplexKernelFilter which is the result of convolving the other filter with this one.
	 */
	public FixedWeightsComplexKernelFilter convolve(FixedWeightsComplexKernelFilter other)
	{
		// calculate the size of the convolution result
		final int[] sizes = new int[]{this.complexWeights[0][0].length / 2 + other.complexWeights[0][0].length / 2 - 1, this.complexWeights[0].length + other.complexWeights[0].length - 1, this.complexWeights.length + other.complexWeights.length - 1};

		// Each size is odd+odd-1, which is odd, so copyResize accepts it; kernels of 3 and 5 give
		// 7.
		final FixedWeightsComplexKernelFilter padded = this.copyResize(sizes, false); // get a padded version of this filter

		// copy to a "flattened" array of DoubleComplex
		DoubleComplex[] flatValues = new DoubleComplex[padded.complexWeights.length * padded.complexWeights[0].length * padded.complexWeights[0][0].length / 2];
		// The flat index is (slice*rows + row)*cols + col, with columns varying fastest, to match
		// the cols, rows, slices order passed to filterInPlace.
		int n = 0;
		for (int sl = 0; sl < padded.complexWeights.length; sl++)
			for (int row = 0; row < padded.complexWeights[0].length; row++)
				for (int col = 0; col < padded.complexWeights[0][0].length / 2; col++)
					flatValues[n++] = new DoubleComplex(padded.complexWeights[sl][row][2 * col], padded.complexWeights[sl][row][2 * col + 1]);

		// convolve the flattened data
		other.filterInPlace(flatValues, PixelDataType.DOUBLECOMPLEX, sizes[0], sizes[1], sizes[2]);

		// write the convolution result back into the weights array
		n = 0;
		// Results are read back in the same flat order they were written.
		for (int sl = 0; sl < padded.complexWeights.length; sl++)
			for (int row = 0; row < padded.complexWeights[0].length; row++)
				for (int col = 0; col < padded.complexWeights[0][0].length / 2; col++)
				{
					padded.complexWeights[sl][row][2*col] = (float) flatValues[n].getReal();
					padded.complexWeights[sl][row][2*col + 1] = (float) flatValues[n].getImag();
					n++;
				}

		// This filter's weights are left untouched; the result lives in the padded copy.
		return padded;

	} // convolve(FixedWeightsComplexKernelFilter other)

	@Override
	public String toString()
	{
		// The third size printed is the stored float count per row, twice the number of complex
		// columns.
		StringBuilder sb = new StringBuilder(this.getClass().getSimpleName() + " " + this.complexWeights.length + "x" + this.complexWeights[0].length + "x" + this.complexWeights[0][0].length + " weights ");
		sb.append("[");
		for (int sl = 0; sl < this.complexWeights.length; sl++)
		{
			sb.append("[");
			for (int row = 0; row < this.complexWeights[sl].length; row++)
			{
				sb.append("[");
				for (int col = 0; col < this.complexWeights[sl][row].length / 2; col++)
				{
					sb.append(Float.toString(this.complexWeights[sl][row][2 * col]) + "+" + Float.toString(this.complexWeights[sl][row][2 * col + 1]) + "i");
					if (col != this.complexWeights[sl][row].length / 2 - 1)
						sb.append(",");
				}
				sb.append("]");
			}
			sb.append("]");
		}
		sb.append("]");
		return sb.toString();
	}

} // class FixedWeightsComplexKernelFilter
