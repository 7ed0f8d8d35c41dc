package com.velsavia.apps.diffeoregister;

import com.velsavia.fourier.FitException;
import com.velsavia.fourier.FourierTransform1D;
import com.velsavia.fourier.FourierTransform2D;
import com.velsavia.fourier.FourierTransform3D;
import com.velsavia.fourier.ForwardFourierTransform2D;
import com.velsavia.fourier.ForwardFourierTransform3D;
import com.velsavia.fourier.InverseFourierTransform2D;
import com.velsavia.fourier.InverseFourierTransform3D;
import com.velsavia.fourier.SeriesDb;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Class to calculate velocity fields from 2D or 3D vector fields.
 * <p>
 * The calculation proceeds by:
 * </p>
 * <ol>
 *  <li>Calculating the momenta as P = L V which is a potentially large, sparse matrix operation,
 *  where L is the operator matrix, V is the vector of displacements, and P is the
 *  resulting vector of momenta. We perform this by a matrix multiplication in the image (spatial) domain.
 *  </li>
 *  <li>
 *      Calculating the velocities V as L<sup>-1</sup> P in the Fourier domain.
 *      We take the Fourier transform of the kernels implicit in the weights, invert the kernel matrix
 *      at each frequency, and multiply the Fourier transforms of the components of P by it.
 *      The kernels are constructed so that at the edges they wrap into the
 *      neighbouring pixels.
 *     </li>
 * </ol>
 *
 */
class VelocityFieldCalculator
{
	private final int cols;     // the x dimension of the field
	private final int rows;     // the y dimension of the field
	private final int slices;   // the z dimension of the field
	final int pixelCount;       // total pixels in a displacement field
	final int dimensions;		// 2 for 2D, 3 for 3D images
	
	/*
    	The weights applied to the derivatives in each direction.
	 */
	private final double weightX, weightY, weightZ;

    /*
		A very small amount of regularisation added to the centre term of the operator.
	 */
	private final double regularisation = 0.001D;
	
	/**
	 * The components of operator L that give the matrix to apply to the displacement-field components.
	 */
	// second-neighbour and cross-derivative components...
    private final double quadX, crossXY, quadY, crossXZ, crossYZ, quadZ;
    // row of x-component...
    private final double centreX, neighbourX, neighbourY, neighbourZ;
    // row of y-component...
    private final double centreY, yRowX, yRowY, yRowZ;
    // row of z-component...
    private final double centreZ, zRowX, zRowY, zRowZ;
    // non-diagonal components, common to all rows...
    private final double mixedTerm;

    /**
     * The inverse of the operator L in the Fourier domain, used to calculate V = L<sup>-1</sup> P, where
	 * P is a vector of momenta and V is a vector of velocities.
	 * <p>
	 * The outer two indices are the row and column of the operator matrix.
	 * The inner index is the pixel index.
     */
    final float[][][] operator;

    /**
     * Constructor. The parameters lambdaV and lambdaID are used to weight the effects of the divergence and
	 * the identity.
	 * The number of pixels along each direction must be a power of 2.  Provide a larger number of pixels
	 * than those in the displacement field if necessary.
	 *
     * @param _weight0      the weight for the nearest-neighbour differences of the displacements.
     * @param _weight1      the weight for the second derivatives of the displacements.
     * @param _lambdaV      the weight for the divergence of the displacements.
     * @param _lambdaID     the weight for the difference with the identity transform.
     * @param _cols         the number of columns (X dimension) of the velocity field to calculate.
     *                      Must be a power of 2, even if the displacement field has a different number of columns.
     * @param _rows         the number of rows (Y dimension) of the velocity field to calculate.
     *                      Must be a power of 2, even if the displacement field has a different number of rows.
     * @param _slices       the number of slices (Z dimension) of the velocity field to calculate.
     *                      Must be a power of 2, even if the displacement field has a different number of
	 *                      slices or is 2D.
     * @param _xPixelSize   the X pixel size to be used in the diffeomorphic mapping.
     * @param _yPixelSize   the Y pixel size to be used in the diffeomorphic mapping.
     * @param _zPixelSize   the Z pixel size (slice width) to be used in the diffeomorphic mapping.
     * @param _pixelDepth   the pixel size in the slice direction; currently unused.
     *
     * @throws IllegalArgumentException     if a dimension is not a power of 2, or a pixel size is not positive.
     * @throws CancelledException           if the calculation of the operator is cancelled.
     */
    VelocityFieldCalculator(double _weight0, double _weight1, double _lambdaV, double _lambdaID,
							int _cols, int _rows, int _slices,
							float _xPixelSize, float _yPixelSize, float _zPixelSize, float _pixelDepth)
		throws CancelledException
	{
		// The Fourier transforms need power-of-2 sizes. A slice count of 1 selects the 2D path
		// below.
		if (!FourierTransform1D.isPowerOfTwo(_cols))
			throw new IllegalArgumentException("number of columns must be a power of 2 " +
					"(value=" + _cols + ")");
		if (!FourierTransform1D.isPowerOfTwo(_rows))
			throw new IllegalArgumentException("number of rows must be a power of 2 " +
					"(value=" + _rows + ")");
		if (!FourierTransform1D.isPowerOfTwo(_slices))
			throw new IllegalArgumentException("number of slices must be a power of 2 " +
					"(value=" + _slices + ")");

		this.cols = _cols;
		this.rows = _rows;
		this.slices = _slices;

		if (this.slices == 1)
			this.dimensions = 2;
		else
			this.dimensions = 3;
		// The product must fit in an int. For example, 1024^3 = 2^30 fits, but 2048^3 does not.
		this.pixelCount = this.cols * this.rows * this.slices;

		/*
			Ensure that the pixel sizes are valid.
		 */
		if (_xPixelSize <= 0.0F)
			throw new IllegalArgumentException("invalid pixel width: " + _xPixelSize);
		if (_yPixelSize <= 0.0F)
			throw new IllegalArgumentException("invalid pixel height: " + _yPixelSize);
		// The slice thickness is checked only in 3D, because the 2D inverse uses only the X and Y
		// pixel sizes.
		if (this.dimensions == 3)
		{
			if (_zPixelSize <= 0.0F)
				throw new IllegalArgumentException("invalid slice thickness: " + _zPixelSize);
		}


        // The direction weights are fixed at 1, so the divisions by them below leave the
        // coefficients unchanged.
        this.weightX = 1.0D;
        this.weightY = 1.0D;
        this.weightZ = 1.0D;

        /*
            Build the sparse matrix L for P = L V.
         */

        // 3x3 sub-matrices on the diagonal are arranged like this:
        //  [ A11, A12, A13 ]
        //  [ A12, A22, A23 ]
        //  [ A13, A23, A33 ]
        // and so we refer to those.

        /*
            The diagonal of the matrix.
         */
        double b11 = _weight1 * (   // common to all components
                6.0D * (this.weightX*this.weightX + this.weightY*this.weightY + this.weightZ*this.weightZ) +
                        8.0D * (this.weightX*this.weightY + this.weightX*this.weightZ + this.weightY*this.weightZ)
        ) +
                2.0D * _weight0 * (
                        this.weightX + this.weightY + this.weightZ
                ) + regularisation;
        // With all weights at 1, b11 above is 42 * _weight1 + 6 * _weight0 + 0.001, and this term
        // is -12 * _weight1 - _weight0. Main's 0.5 defaults give 24.001 and -6.5.
        double b12 = _weight1 * (  // common to all components
                -4.0D * this.weightX * (
                        this.weightX + this.weightY + this.weightZ
                )) - _weight0 * this.weightX;

        double b13 = _weight1 * (  // common to all components
                -4.0D * this.weightY * (
                        this.weightX + this.weightY + this.weightZ
                )) - _weight0 * this.weightY;

        double b14 = _weight1 * (  // common to all components
                -4.0D * this.weightZ * (
                        this.weightX + this.weightY + this.weightZ
                )) - _weight0 * this.weightZ;

        // Every coefficient field through mixedTerm must be assigned before buildKernel is called
        // at the end, because it reads them.
        this.quadX = _weight1 * this.weightX*this.weightX;
        this.quadY = _weight1 * this.weightY*this.weightY;
        this.quadZ = _weight1 * this.weightZ*this.weightZ;
        this.crossXY = _weight1 * 2.0D * this.weightX*this.weightY;
        this.crossXZ = _weight1 * 2.0D * this.weightX*this.weightZ;
        this.crossYZ = _weight1 * 2.0D * this.weightY*this.weightZ;

        /*
            And the three diagonal 3x3 terms in A11, A22, A33 remain independent:
         */

        this.centreX = 2.0D*_lambdaV*(2.0D*this.weightX + this.weightY + this.weightZ)/this.weightX +
            2.0D*_lambdaID + b11/this.weightX;
        // With unit weights, centreX above is 8 * _lambdaV + 2 * _lambdaID + b11. Main's defaults
        // give 4 + 0.2 + 24.001 = 28.201.
        this.neighbourX = -2.0D*_lambdaV - _lambdaID + b12/this.weightX;
        this.neighbourY = -_lambdaV*this.weightY/this.weightX + b13/this.weightX;
        this.neighbourZ = -_lambdaV*this.weightZ/this.weightX + b14/this.weightX;
	    this.centreY = 2.0D*_lambdaV*(this.weightX + 2.0D*this.weightY + this.weightZ)/this.weightY +
            2.0D*_lambdaID + b11/this.weightY;
        this.yRowX = -_lambdaV*this.weightX/this.weightY + b12/this.weightY;
        this.yRowY = -2.0D*_lambdaV - _lambdaID + b13/this.weightY;
        this.yRowZ = -_lambdaV*this.weightZ/this.weightY + b14/this.weightY;
        this.centreZ = 2.0D*_lambdaV*(this.weightX + this.weightY + 2.0D*this.weightZ)/this.weightZ +
            2.0D*_lambdaID + b11/this.weightZ;
        this.zRowX = -_lambdaV*this.weightX/this.weightZ + b12/this.weightZ;
        this.zRowY = -_lambdaV*this.weightY/this.weightZ + b13/this.weightZ;
        this.zRowZ = -2.0D*_lambdaV - _lambdaID + b14/this.weightZ;

        /*
        And the three off-diagonal 3x3 terms A12, A13 and A23 are:
         */
	    this.mixedTerm = 0.25D * _lambdaV + 0.25D * _lambdaID;

        /*
    	Build the kernel of the operator and invert it in the Fourier domain.
 		*/
		this.operator = this.inverseKernelTransform(this.buildKernel(
			        _cols, _rows, _slices),
					_xPixelSize, _yPixelSize, _zPixelSize);

        return;
	}

	/**
	 * Apply the operator L to a displacement field u, resulting in a vector of momenta.
	 * This is a matrix multiplication in the image domain, which is potentially a huge sparse
	 * matrix multiplication.
	 * <p>
	 * In terms of our operator:
	 * </p>
	 * <pre>
	 *     P = L u
	 * </pre>
	 *
	 * @param _field	A displacement field as a matrix. The outer index is the vector component (0=X, 1=Y, 2=Z).
	 *                  The internal index is the pixel index in row major format.
	 *                  Each element is the corresponding displacement component.
	 *
	 * @return the vector of momenta.
	 */
	private float[][] applyOperator(float[][] _field)
	{
		final float[] u = _field[0];
		final float[] v = _field[1];
		final float[] w;
		// In 2D a zero w makes every w term in the mixed sums vanish, and only two momentum
		// components are produced.
		if (this.dimensions == 2)
			w = new float[u.length];
		else
			w = _field[2];

		// Every input component must hold at least cols * rows * slices values. The output length
		// follows u.
		float[][] momenta = new float[this.dimensions][u.length];	// the momenta vector

		final int offSkip = this.cols * this.rows;	    // offset per slice
		int yOff, zOff, offset; 						// pixel offsets
		int lastY2, lastY1, nextY1, nextY2;		        // the row offsets
		int lastX2, lastX1, nextX1, nextX2;		        // the column indices
		int last2Off, last1Off, next1Off, next2Off;		// the slice offsets
		int colIndex, rowIndex, sliceIndex;             // the pixel indices

		/*
			A loop over all displacement pixels. All of them potentially contribute to the matrix multiplication.
		 */
		// first the slice...
		for (sliceIndex = 0, zOff = 0; sliceIndex < this.slices; sliceIndex++, zOff += offSkip)
		{
			/*
				boundary conditions using loop-around... calculate the slice offsets, wrapping round at the edges
			 */
			last2Off = wrapIndex(sliceIndex - 2, this.slices) * offSkip;
			// With slices == 1 every slice offset wraps to 0, the same as zOff. The z neighbour
			// differences below are then a pixel minus itself, so they contribute nothing in 2D.
			last1Off = wrapIndex(sliceIndex - 1, this.slices) * offSkip;
			next1Off = wrapIndex(sliceIndex + 1, this.slices) * offSkip;
			next2Off = wrapIndex(sliceIndex + 2, this.slices) * offSkip;
			// now rows...
			for (rowIndex = 0, yOff = 0; rowIndex < this.rows; rowIndex++, yOff += this.cols)
			{
				/*
					boundary conditions using loop-around... calculate the row offsets, wrapping round at the edges
				 */
				lastY2 = wrapIndex(rowIndex - 2, this.rows) * this.cols;
				lastY1 = wrapIndex(rowIndex - 1, this.rows) * this.cols;
				nextY1 = wrapIndex(rowIndex + 1, this.rows) * this.cols;
				nextY2 = wrapIndex(rowIndex + 2, this.rows) * this.cols;
				// now columns...
				for (colIndex = 0; colIndex < this.cols; colIndex++)
				{
					/*
						boundary conditions using loop-around... calculate the column index, wrapping round at the edges
					 */
					lastX2 = wrapIndex(colIndex - 2, this.cols);
					lastX1 = wrapIndex(colIndex - 1, this.cols);
					nextX1 = wrapIndex(colIndex + 1, this.cols);
					nextX2 = wrapIndex(colIndex + 2, this.cols);

					// Offsets are row-major. For example, on a 64x64 grid, slice 1, row 2, column
					// 3 is 4096 + 128 + 3 = 4227.
					offset = zOff + yOff + colIndex;

					/*
					    The X component.
					 */
					double x0 = (u[offset]);
					// Each term is written as a difference from the centre value, so a uniform
					// field gives only the regularisation part. For example, u = c everywhere and
					// v = w = 0 gives momenta[0] = 0.001 * c / weightX at every pixel.
					momenta[0][offset] = (float)(
						this.neighbourX*((u[zOff + yOff + lastX1] - x0) + (u[zOff + yOff + nextX1] - x0)) +
						this.neighbourY*((u[zOff + lastY1 + colIndex] - x0) + (u[zOff + nextY1 + colIndex] - x0)) +
						this.neighbourZ*((u[last1Off + yOff + colIndex] - x0) + (u[next1Off + yOff + colIndex] - x0)) +
						this.mixedTerm*(
							v[zOff + lastY1 + nextX1] - v[zOff + nextY1 + nextX1] +
							v[zOff + nextY1 + lastX1] - v[zOff + lastY1 + lastX1] +
							w[last1Off + yOff + nextX1] - w[next1Off + yOff + nextX1] +
							w[next1Off + yOff + lastX1] - w[last1Off + yOff + lastX1]
						) +
						(regularisation*x0 + this.crossXY*(
							(u[zOff + lastY1 + lastX1] - x0) + (u[zOff + lastY1 + nextX1] - x0) +
							(u[zOff + nextY1 + lastX1] - x0) + (u[zOff + nextY1 + nextX1] - x0)
						) +
						 this.crossXZ*(
							(u[last1Off + yOff + lastX1] - x0) + (u[last1Off + yOff + nextX1] - x0) +
							(u[next1Off + yOff + lastX1] - x0) + (u[next1Off + yOff + nextX1] - x0)
						) +
						 this.crossYZ*(
							(u[last1Off + lastY1 + colIndex] - x0) + (u[last1Off + nextY1 + colIndex] - x0) +
							(u[next1Off + lastY1 + colIndex] - x0) + (u[next1Off + nextY1 + colIndex] - x0)
							) +
						 this.quadX*((u[zOff + yOff + lastX2] - x0) + (u[zOff + yOff + nextX2] - x0)) +
						 this.quadY*((u[zOff + lastY2 + colIndex] - x0) + (u[zOff + nextY2 + colIndex] - x0)) +
						 this.quadZ*(
							(u[last2Off + yOff + colIndex] - x0) +
							(u[next2Off + yOff + colIndex] - x0)
						 ))/this.weightX
					);

					/*
						The Y component.
					 */
					double y0 = (v[offset]);
					momenta[1][offset] = (float)(
						this.yRowX*((v[zOff + yOff + lastX1] - y0) + (v[zOff + yOff + nextX1] - y0)) +
						this.yRowY*((v[zOff + lastY1 + colIndex] - y0) + (v[zOff + nextY1 + colIndex] - y0)) +
						this.yRowZ*((v[last1Off + yOff + colIndex] - y0) + (v[next1Off + yOff + colIndex] - y0)) +
						this.mixedTerm*(
							u[zOff + nextY1 + lastX1] - u[zOff + nextY1 + nextX1] +
							u[zOff + lastY1 + nextX1] - u[zOff + lastY1 + lastX1] +
							w[last1Off + nextY1 + colIndex] - w[next1Off + nextY1 + colIndex] +
							w[next1Off + lastY1 + colIndex] - w[last1Off + lastY1 + colIndex]
						) +
						(regularisation*v[offset] + this.crossXY*(
							(v[zOff + lastY1 + lastX1] - y0) + (v[zOff + lastY1 + nextX1] - y0) +
							(v[zOff + nextY1 + lastX1] - y0) + (v[zOff + nextY1 + nextX1] - y0)
						) +
						 this.crossXZ*(
							(v[last1Off + yOff + lastX1] - y0) + (v[last1Off + yOff + nextX1] - y0) +
							(v[next1Off + yOff + lastX1] - y0) + (v[next1Off + yOff + nextX1] - y0)
						) +
						 this.crossYZ*(
							(v[last1Off + lastY1 + colIndex] - y0) + (v[last1Off + nextY1 + colIndex] - y0) +
							(v[next1Off + lastY1 + colIndex] - y0) + (v[next1Off + nextY1 + colIndex] - y0)
						) +
						 this.quadX*((v[zOff + yOff + lastX2] - y0) + (v[zOff + yOff + nextX2] - y0)) +
						 this.quadY*((v[zOff + lastY2 + colIndex] - y0) + (v[zOff + nextY2 + colIndex] - y0)) +
						 this.quadZ*(
							(v[last2Off + yOff + colIndex] - y0) +
							(v[next2Off + yOff + colIndex] - y0)
						 ))/this.weightY
					);

					// Only 3D fields have a Z component. momenta has no third row in 2D.
					if (this.dimensions == 3)
					{
						/*
							The Z component.
						 */
						double z0 = (w[offset]);
					    momenta[2][offset] = (float)(
					   	    this.zRowX*((w[zOff + yOff + lastX1] - z0) + (w[zOff + yOff + nextX1] - z0)) +
						    this.zRowY*((w[zOff + lastY1 + colIndex] - z0) + (w[zOff + nextY1 + colIndex] - z0)) +
							this.zRowZ*((w[last1Off + yOff + colIndex] - z0) + (w[next1Off + yOff + colIndex] - z0)) +
							this.mixedTerm*(
							    u[next1Off + yOff + lastX1] - u[next1Off + yOff + nextX1] +
								u[last1Off + yOff + nextX1] - u[last1Off + yOff + lastX1] +
								v[next1Off + lastY1 + colIndex] - v[next1Off + nextY1 + colIndex] +
								v[last1Off + nextY1 + colIndex] - v[last1Off + lastY1 + colIndex]
							) +
							(regularisation*w[offset] + this.crossXY*(
								(w[zOff + lastY1 + lastX1] - z0) + (w[zOff + lastY1 + nextX1] - z0) +
								(w[zOff + nextY1 + lastX1] - z0) + (w[zOff + nextY1 + nextX1] - z0)
							) +
							 this.crossXZ*(
								(w[last1Off + yOff + lastX1] - z0) + (w[last1Off + yOff + nextX1] - z0) +
								(w[next1Off + yOff + lastX1] - z0) + (w[next1Off + yOff + nextX1] - z0)
							) +
							 this.crossYZ*(
								(w[last1Off + lastY1 + colIndex] - z0) + (w[last1Off + nextY1 + colIndex] - z0) +
								(w[next1Off + lastY1 + colIndex] - z0) + (w[next1Off + nextY1 + colIndex] - z0)
							) +
							 this.quadX*((w[zOff + yOff + lastX2] - z0) + (w[zOff + yOff + nextX2] - z0)) +
							 this.quadY*((w[zOff + lastY2 + colIndex] - z0) + (w[zOff + nextY2 + colIndex] - z0)) +
							 this.quadZ*(
								(w[last2Off + yOff + colIndex] - z0) +
								(w[next2Off + yOff + colIndex] - z0)
							 ))/this.weightZ
						);
					}
				}
			}
		}

		return momenta;
	}

	/**
	 * Apply the inverse operator to a 2D or a 3D vector field in the Fourier domain, e.g. to get the velocities
	 * from the momenta. Each component is Fourier transformed, multiplied pixel by pixel by the inverse operator,
	 * and transformed back to the image domain.
	 *
	 * @param _field the input field. The outer index is the vector component (0=X, 1=Y, 2=Z).
	 *               The internal index is the pixel index in row major format.
	 *
	 * @return The transformed field as a matrix. The outer index is the vector component (0=X, 1=Y, 2=Z).
	 *         The internal index is the pixel index in row major format.
	 *
	 * @throws CancelledException	if the process is interrupted before completion.
	 */
	float[][] forwardTransform(float[][] _field)
		throws CancelledException
	{
		/*
			Get the Fourier transforms of the inputs.
		 */
		DoubleComplex[][] fts = new DoubleComplex[this.dimensions][];
		if (this.dimensions == 2)
		{
			for (int component = 0; component < this.dimensions; component++)
			{
				// Each component is transformed separately. The complex results are kept per
				// component for the per-pixel multiplication.
				FourierTransform2D ft2D = new ForwardFourierTransform2D(_field[component], this.cols);
				ft2D.transform();
				fts[component] = ft2D.getComplexData();
			}
		}
		else	// 3D image
		{
			for (int component = 0; component < this.dimensions; component++)
			{
				FourierTransform3D ft3D =
					new ForwardFourierTransform3D(_field[component], this.cols, this.rows);
				ft3D.transform();
				fts[component] = ft3D.getComplexData();
			}
		}

		/*
			Now we have the Fourier transforms of all the components of the input vector,
			which are complex images. We now calculate the pixel-by-pixel matrix
			multiplication in Fourier space, resulting in complex values for each component.
		 */
		float[][] ftMomenta = new float[this.dimensions][this.pixelCount];

		/*
			Now do the matrix multiplication in the frequency domain.
		 */
		final int processors = Runtime.getRuntime().availableProcessors();

		// how many pixels per thread? At least one...
		int rowsPerThread = this.pixelCount/processors;
		// This counts pixels, not rows. For example, 100 pixels on 8 processors gives 12 each.
		if (rowsPerThread < 1)
			rowsPerThread = 1;
	    ExecutorService threadPool = Executors.newFixedThreadPool(processors);

	    Thread thread;	// a transform thread
	    int threadID; // an individual thread
	    int start, end;
	    // end points

	    // loop through each thread...
	    for (threadID = 0; threadID < processors; threadID++)
	    {
			start = threadID * rowsPerThread;
		    // The last thread takes the remainder, so with 100 pixels on 8 processors, thread 7
		    // covers 84 to 100.
		    if ( threadID == (processors-1) )
			    end = this.pixelCount;
		    else
 			    end = start + rowsPerThread;
		    // The workers are given fts itself. The inverse transforms below read fts, so the
		    // per-pixel products reach the output only through that shared array.
		    thread = new ComplexMatrixRowThread(this, start, end, fts);
		    thread.setUncaughtExceptionHandler(ErrorReporter.uncaughtExceptionHandler);
		    threadPool.submit(thread);
	    } // for each thread

	    // wait for the workers to finish
		threadPool.shutdown();
		try
		{
			// This waits at most 600 seconds. An interrupt while waiting becomes a
			// CancelledException.
			threadPool.awaitTermination(600, TimeUnit.SECONDS);
		}
		catch (InterruptedException ie)
		{
			// interrupted. Throw the CancelledException
			throw new CancelledException("interrupted");
		}

		// This must run only after the pool has drained, because it reads the fts arrays that the
		// workers fill in.
		for (int component = 0; component < this.dimensions; component++)
		{
			int offset = 0;
			if (this.dimensions == 2)		// 2D FT
			{
				FourierTransform2D ift2D = new InverseFourierTransform2D(fts[component], this.cols);
				ift2D.transform();
				// The data are interleaved real and imaginary parts, so the real part of pixel n
				// is at index 2n. The imaginary part is discarded.
				double[] interleaved = ift2D.getData();
				for (int rowIndex = 0; rowIndex < this.rows; rowIndex++)
				{
					for (int colIndex = 0; colIndex < this.cols; colIndex++)
					{
						ftMomenta[component][offset] = (float)interleaved[2*offset];
						// Negating the pixels where row + col is odd undoes a half-grid shift of
						// the origin. For example, (row 0, col 1) is negated and (row 1, col 1) is
						// not.
						if ((rowIndex + colIndex) % 2 == 1)	// correct for the origin shift
							ftMomenta[component][offset] *= -1.0F;
						offset++;
					}
				}
			}
			else	// 3D FT
			{
				FourierTransform3D ift3D = new InverseFourierTransform3D(fts[component], this.cols, this.rows);
				ift3D.transform();
				double[] interleaved = ift3D.getData();
				for (int sliceIndex = 0; sliceIndex < this.slices; sliceIndex++)
				{
					for (int rowIndex = 0; rowIndex < this.rows; rowIndex++)
					{
						for (int colIndex = 0; colIndex < this.cols; colIndex++)
						{
							ftMomenta[component][offset] = (float)interleaved[2*offset];
							if ((rowIndex + colIndex + sliceIndex) % 2 == 1)	// correct for the origin shift
								ftMomenta[component][offset] *= -1.0F;
							offset++;
						}
					}
				}
			}
		}

		return ftMomenta;
	}

	/**
	 * Calculate the inverse in the Fourier domain of a matrix of MxM kernels for M=2 or 3.
	 *
	 * @param _isTransform  the MxM matrix of kernels in the image domain.
	 *
	 * @return the inverse of the kernel matrix at each frequency, scaled by the pixel sizes.
	 */
	private final float[][][] inverseKernelTransform(double[][][] _isTransform,
										       float _xPixelSize, float _yPixelSize, float _zPixelSize)
		throws CancelledException
	{
		// The kernel transforms are stored as a dimensions x dimensions matrix, with one value per
		// frequency.
		double[][][] ft = new double[this.dimensions][this.dimensions][this.pixelCount];

		// forward transform the matrix of kernels to k-space...
		for (int colIndex = 0; colIndex < this.dimensions; colIndex++)
		{
			for (int rowIndex = 0; rowIndex < this.dimensions; rowIndex++)
			{

				double[] interleavedReals;
				
				// The 2D or 3D transform is chosen by the slice count that the constructor fixed.
				if (this.dimensions == 2)
				{
					FourierTransform2D ftk = new ForwardFourierTransform2D(
							_isTransform[colIndex][rowIndex], this.cols);
					ftk.transform();
					
					interleavedReals = ftk.getData();
				}
				else // 3D kernel
				{
					FourierTransform3D ftk = new ForwardFourierTransform3D(
							_isTransform[colIndex][rowIndex], this.cols, this.rows);
					ftk.transform();
										
					interleavedReals = ftk.getData();
				}

			    // Only the even, real entries are kept, one per pixel, so ft has pixelCount values
			    // per kernel.
			    for (int index = 0; index < _isTransform[colIndex][rowIndex].length; index++)
			    	ft[colIndex][rowIndex][index] = interleavedReals[2*index];	// drop imaginary bits
			}
		}

		// get the pixel sizes for scaling the Fourier coefficients
	    float[] pixelSize = null;
	    // In 2D, pixelSize has two entries, so _zPixelSize has no effect there.
	    if (this.dimensions == 2)
	    {
	    	pixelSize = new float[] { _xPixelSize, _yPixelSize };
	    }
	    else	// 3D
	    {
	    	pixelSize = new float[] { _xPixelSize, _yPixelSize, _zPixelSize };
	    }

	    /*
	        And now invert the kernel matrix at each frequency.
	     */
	    float[][][] invTransform = new float[this.dimensions][this.dimensions][this.pixelCount];
		// Kft is reused for every pixel and is inverted in place, so it is rebuilt from ft before
		// each inversion.
		double[][] Kft = new double[this.dimensions][this.dimensions];

		// for each transform pixel....
		for (int offset = 0; offset < this.pixelCount; offset++)
		{
			// compose the kernel matrix from the transforms...
			for (int colIndex = 0; colIndex < this.dimensions; colIndex++)
			{
				for (int rowIndex = 0; rowIndex < this.dimensions; rowIndex++)
				{
					Kft[colIndex][rowIndex] = ft[colIndex][rowIndex][offset];
				}
			}

			/* invert the 2x2 or 3x3 matrix in place. */
			try
			{
				// In 2D only the upper-left 2x2 of the 3x3 kernel matrix is transformed and
				// inverted. The kernels that involve z are built but never read.
				if (this.dimensions == 2)
					SeriesDb.invert2x2(Kft);
				else
					SeriesDb.invert3x3(Kft);

				// multiply by the pixel size in each direction; the inverse transform divides by the number of pixels
				for (int colIndex = 0; colIndex < this.dimensions; colIndex++)
					for (int rowIndex = 0; rowIndex < this.dimensions; rowIndex++)
					{
				        // Each entry is multiplied by the pixel sizes of its row and column. For
				        // example, with 2 mm pixels every entry is multiplied by 4.
				        invTransform[colIndex][rowIndex][offset] = (float)Kft[colIndex][rowIndex]
				            *pixelSize[colIndex]*pixelSize[rowIndex];
					}
			}
			catch (FitException ie)
			{
				// A frequency whose matrix cannot be inverted gets zeros, so that frequency adds
				// nothing to the result. The stack trace is printed once per failing pixel.
				ie.printStackTrace();
		        // just set the value to 0 if we had some kind of problem (e.g. singular matrix)...
				for (int colIndex = 0; colIndex < this.dimensions; colIndex++)
					for (int rowIndex = 0; rowIndex < this.dimensions; rowIndex++)
					{
				        invTransform[colIndex][rowIndex][offset] = 0.0F;
					}
			}
		}

		return invTransform;
	}

	/**
	 * Build the operator L as a matrix of convolution kernels in the image domain.
	 *
	 * @return the kernels as a 3x3 matrix. The outer indices represent matrix position. The inner index is pixel number.
	 */
    private double[][][] buildKernel(int _cols, int _rows, int _slices)
	{

   		/*
   			Build the kernel in row-major order.
   		 */
   		final int lastZOff2, lastZOff1, nextZOff1, nextZOff2;
   		final int lastRowOff2, lastRowOff1, nextRowOff1, nextRowOff2;
   		final int lastColIndex2, lastColIndex1, nextColIndex1, nextColIndex2;

   		// a calculation of the z offsets
   	    lastZOff2 = wrapIndex(-2, _slices)*_cols*_rows;
        // The kernel is centred on index 0, so negative offsets wrap to the far end. For example,
        // with 8 slices, lastZOff1 is slice 7 and lastZOff2 is slice 6.
        lastZOff1 = wrapIndex(-1, _slices)*_cols*_rows;	// nearest neighbour by loop around to end...
        nextZOff1 = wrapIndex(+1, _slices)*_cols*_rows;	// nearest neighbour by loop around to beginning...
        nextZOff2 = wrapIndex(+2, _slices)*_cols*_rows;

        // a calculation of the row offsets
   	    lastRowOff2 = wrapIndex(-2, _rows)*_cols;
   	    lastRowOff1 = wrapIndex(-1, _rows)*_cols;	// nearest neighbour by loop around to end...
   	    nextRowOff1 = wrapIndex(+1, _rows)*_cols;	// nearest neighbour by loop around to beginning...
   	    nextRowOff2 = wrapIndex(+2, _rows)*_cols;

   	    // a calculation of the column offsets
   	    lastColIndex2 = wrapIndex(-2, _cols);
        lastColIndex1 = wrapIndex(-1, _cols);	// nearest neighbour by loop around to end...
        nextColIndex1 = wrapIndex(+1, _cols);	// nearest neighbour by loop around to beginning...
        nextColIndex2 = wrapIndex(+2, _cols);

        // the output is a 3x3xpixelCount matrix
        final int pixelCount = _cols*_rows*_slices;
	    // Each kernel starts at zero, and only the entries named below receive weights.
	    double[] k11 = new double[pixelCount];
	    double[] k21 = new double[pixelCount];
	    double[] k31 = new double[pixelCount];
	    double[] k12 = new double[pixelCount];
	    double[] k22 = new double[pixelCount];
	    double[] k32 = new double[pixelCount];
	    double[] k13 = new double[pixelCount];
	    double[] k23 = new double[pixelCount];
	    double[] k33 = new double[pixelCount];

	    // and now we build the kernel matrix...
        // the centre terms and nearest-neighbour terms on the diagonal...
        k11[0] += centreX;
        // The += is needed because offsets can coincide on small grids. With cols == 2,
        // lastColIndex1 and nextColIndex1 are both 1, and lastColIndex2 and nextColIndex2 both
        // land on the centre, 0.
        k11[lastColIndex1] += neighbourX;
        k11[nextColIndex1] += neighbourX;
        k11[lastRowOff1] += neighbourY;
        k11[nextRowOff1] += neighbourY;
        // With slices == 1 both z offsets are 0, so in 2D the z neighbour weights are added onto
        // the centre term.
        k11[lastZOff1] += neighbourZ;
        k11[nextZOff1] += neighbourZ;

        k22[0] += centreY;
        k22[lastColIndex1] += yRowX;
        k22[nextColIndex1] += yRowX;
        k22[lastRowOff1] += yRowY;
        k22[nextRowOff1] += yRowY;
        k22[lastZOff1] += yRowZ;
        k22[nextZOff1] += yRowZ;

        k33[0] += centreZ;
        k33[lastColIndex1] += zRowX;
        k33[nextColIndex1] += zRowX;
        k33[lastRowOff1] += zRowY;
        k33[nextRowOff1] += zRowY;
        k33[lastZOff1] += zRowZ;
        k33[nextZOff1] += zRowZ;

        // and the divergence terms of the first row
        k12[nextColIndex1 + lastRowOff1] += mixedTerm;
        k12[nextColIndex1 + nextRowOff1] -= mixedTerm;
        k12[lastColIndex1 + lastRowOff1] -= mixedTerm;
        k12[lastColIndex1 + nextRowOff1] += mixedTerm;
        k13[nextColIndex1 + lastZOff1] += mixedTerm;
        k13[nextColIndex1 + nextZOff1] -= mixedTerm;
        k13[lastColIndex1 + lastZOff1] -= mixedTerm;
        k13[lastColIndex1 + nextZOff1] += mixedTerm;

        // cross-derivative and second-neighbour terms of the x component
        k11[lastColIndex1 + lastRowOff1] += crossXY/weightX;
        k11[nextColIndex1 + lastRowOff1] += crossXY/weightX;
        k11[lastColIndex1 + nextRowOff1] += crossXY/weightX;
        k11[nextColIndex1 + nextRowOff1] += crossXY/weightX;
        k11[lastColIndex1 + lastZOff1] += crossXZ/weightX;
        k11[nextColIndex1 + lastZOff1] += crossXZ/weightX;
        k11[lastColIndex1 + nextZOff1] += crossXZ/weightX;
        k11[nextColIndex1 + nextZOff1] += crossXZ/weightX;
        k11[lastRowOff1 + lastZOff1] += crossYZ/weightX;
        k11[nextRowOff1 + lastZOff1] += crossYZ/weightX;
        k11[lastRowOff1 + nextZOff1] += crossYZ/weightX;
        k11[nextRowOff1 + nextZOff1] += crossYZ/weightX;
        // The second neighbours wrap the same way. With cols == 4, lastColIndex2 and nextColIndex2
        // are both 2, so the two quadX additions accumulate on one pixel.
        k11[lastColIndex2] += quadX/weightX;
        k11[nextColIndex2] += quadX/weightX;
        k11[lastRowOff2] += quadY/weightX;
        k11[nextRowOff2] += quadY/weightX;
        k11[lastZOff2] += quadZ/weightX;
        k11[nextZOff2] += quadZ/weightX;

        // second row
        k21[nextColIndex1 + lastRowOff1] += mixedTerm;
        k21[nextColIndex1 + nextRowOff1] -= mixedTerm;
        k21[lastColIndex1 + lastRowOff1] -= mixedTerm;
        k21[lastColIndex1 + nextRowOff1] += mixedTerm;
        k23[nextRowOff1 + lastZOff1] += mixedTerm;
        k23[nextRowOff1 + nextZOff1] -= mixedTerm;
        k23[lastRowOff1 + lastZOff1] -= mixedTerm;
        k23[lastRowOff1 + nextZOff1] += mixedTerm;
        k22[lastColIndex1 + lastRowOff1] += crossXY/weightY;
        k22[nextColIndex1 + lastRowOff1] += crossXY/weightY;
        k22[lastColIndex1 + nextRowOff1] += crossXY/weightY;
        k22[nextColIndex1 + nextRowOff1] += crossXY/weightY;
        k22[lastColIndex1 + lastZOff1] += crossXZ/weightY;
        k22[nextColIndex1 + lastZOff1] += crossXZ/weightY;
        k22[lastColIndex1 + nextZOff1] += crossXZ/weightY;
        k22[nextColIndex1 + nextZOff1] += crossXZ/weightY;
        k22[lastRowOff1 + lastZOff1] += crossYZ/weightY;
        k22[nextRowOff1 + lastZOff1] += crossYZ/weightY;
        k22[lastRowOff1 + nextZOff1] += crossYZ/weightY;
        k22[nextRowOff1 + nextZOff1] += crossYZ/weightY;
        k22[lastColIndex2] += quadX/weightY;
        k22[nextColIndex2] += quadX/weightY;
        k22[lastRowOff2] += quadY/weightY;
        k22[nextRowOff2] += quadY/weightY;
        k22[lastZOff2] += quadZ/weightY;
        k22[nextZOff2] += quadZ/weightY;

        // third row
        k31[lastColIndex1 + nextZOff1] += mixedTerm;
        k31[nextColIndex1 + nextZOff1] -= mixedTerm;
        k31[lastColIndex1 + lastZOff1] -= mixedTerm;
        k31[nextColIndex1 + lastZOff1] += mixedTerm;
        k32[lastRowOff1 + nextZOff1] += mixedTerm;
        k32[nextRowOff1 + nextZOff1] -= mixedTerm;
        k32[lastRowOff1 + lastZOff1] -= mixedTerm;
        k32[nextRowOff1 + lastZOff1] += mixedTerm;
        k33[lastColIndex1 + lastRowOff1] += crossXY/weightZ;
        k33[nextColIndex1 + lastRowOff1] += crossXY/weightZ;
        k33[lastColIndex1 + nextRowOff1] += crossXY/weightZ;
        k33[nextColIndex1 + nextRowOff1] += crossXY/weightZ;
        k33[lastColIndex1 + lastZOff1] += crossXZ/weightZ;
        k33[nextColIndex1 + lastZOff1] += crossXZ/weightZ;
        k33[lastColIndex1 + nextZOff1] += crossXZ/weightZ;
        k33[nextColIndex1 + nextZOff1] += crossXZ/weightZ;
        k33[lastRowOff1 + lastZOff1] += crossYZ/weightZ;
        k33[nextRowOff1 + lastZOff1] += crossYZ/weightZ;
        k33[lastRowOff1 + nextZOff1] += crossYZ/weightZ;
        k33[nextRowOff1 + nextZOff1] += crossYZ/weightZ;
        k33[lastColIndex2] += quadX/weightZ;
        k33[nextColIndex2] += quadX/weightZ;
        k33[lastRowOff2] += quadY/weightZ;
        k33[nextRowOff2] += quadY/weightZ;
        k33[lastZOff2] += quadZ/weightZ;
        k33[nextZOff2] += quadZ/weightZ;

        // The caller reads only the first dimensions x dimensions entries of this matrix.
        return new double[][][] {
            {   // first matrix index
                k11, k12, k13  // second and third matrix indices
            },
            { k21, k22, k23 },
            { k31, k32, k33 }
        };
    } // buildKernel()

    /**
     * Wraps an index round a stack.
     * If the index is non-negative, the modulo is applied to deal with going off the
     * right hand side of the stack.
     * If it's negative, the length is added before applying the modulo.
     *
     * @param _index    coordinate to wrap.
     * @param _stackMax length of the stack to wrap round.
     *
     * @return the index in the stack.
     */
    static int wrapIndex(int _index, int _stackMax)
    {
        // This is valid only for _index >= -_stackMax. Callers pass offsets from -2 to +2, and the
        // smallest stack is 1. For example, wrapIndex(-1, 8) = 7, wrapIndex(9, 8) = 1 and
        // wrapIndex(-2, 1) = 0.
        if (_index >= 0)
            return _index % _stackMax;

        return (_index + _stackMax) % _stackMax;	// wrap from the end of the image
    }

    /**
     * Tests the calculator on an image.
     */
    public static void main(String[] _argv)
	{
		// the default weights
		double weight0 = 0.5D;
		double weight1 = 0.5D;
		double lambdaV = 0.5D;
		double lambdaIDi = 0.1D;
		
		try
		{
			ReadableImage image = ImageUtils.getReadableImage(_argv[0]);
			
			// check for image dimensions
			int cols = image.getNCols();
			int rows = image.getNRows();
			int slices = image.getNSlices();
			
			// check for correct dimensions
		    if ( (FourierTransform1D.nextPowerOfTwo(cols) != cols) ||
		       	 (FourierTransform1D.nextPowerOfTwo(rows) != rows) ||
		       	 (FourierTransform1D.nextPowerOfTwo(slices) != slices) )
		    {
		       	// Each dimension is raised to the next power of 2 so the constructor's checks
		       	// pass.
		       	final int newCols = FourierTransform1D.nextPowerOfTwo(cols);
		       	final int newRows = FourierTransform1D.nextPowerOfTwo(rows);
		       	final int newSlices = FourierTransform1D.nextPowerOfTwo(slices);

		        // resample the input so that its dimensions are a power of 2.
		        final int[] sizes;
		        // Sizes are given outermost first, as slices, rows, columns. A 2D image gets no
		        // slice entry.
		        if (newSlices == 1) // 2D
		           	sizes = new int[] { newRows, newCols };
		        else		// 3D
		      	  	sizes = new int[] { newSlices, newRows, newCols };

		        System.out.println("Resampling input image to " + newCols + "x" + newRows + "x" + newSlices);
		        image = ImageUtils.reSample(
		          	image,
		          	sizes,
		          	InterpolationType.SINC, (SubSampleType) null, (MonitorWorker) null,
		          	false
		        );
		        
			    // reset the dimensions of the images
		        cols = newCols;
		        rows = newRows;
		        slices = newSlices;
		    }
		    int dimensions = 3;
		    if (slices == 1)
		    	dimensions = 2;
		    
		    int pixelCount = cols*rows*slices;
		    // A pixel size stays at 1 when the image does not set it, and a warning is printed.
		    float xPixelSize = 1.0F, yPixelSize = 1.0F, zPixelSize = 1.0F;
		    try
		    {
		    	xPixelSize = image.getPixelXSize();
		    }
		    catch (ParameterNotSetException pnse)
		    {
		    	System.out.println("WARNING: " + pnse.getMessage() + ".");
		    }
		    try
		    {
		    	yPixelSize = image.getPixelYSize();
		    }
		    catch (ParameterNotSetException pnse)
		    {
		    	System.out.println("WARNING: " + pnse.getMessage() + ".");
		    }
		    try
		    {
		    	zPixelSize = image.getPixelZSize();
		    }
		    catch (ParameterNotSetException pnse)
		    {
		    	System.out.println("WARNING: " + pnse.getMessage() + ".");
		    }
			System.out.println("Pixel sizes are " + xPixelSize + "x" + yPixelSize + "x" + zPixelSize);

			float[][] img = new float[3][];
			// Only the X component comes from the image. The others stay zero, which in 3D removes
			// all of their contributions to momenta[0] except through the mixed terms, and those
			// are zero too.
			img[0] = image.getPixelDataType().getPixelsAsFloat(image.getPix(true));
			// the other components are zero
			img[1] = new float[pixelCount];
			// In 2D, img[2] stays null. applyOperator reads a third component only when the field
			// is 3D.
			if (dimensions > 2)
				img[2] = new float[pixelCount];

			try
			{
				VelocityFieldCalculator diffeomorphicField =
		    	new VelocityFieldCalculator(weight0, weight1, lambdaV, lambdaIDi,
				        cols, rows, slices,
						xPixelSize, yPixelSize, zPixelSize, (xPixelSize+yPixelSize+zPixelSize)/3.0F);

				// The momenta from the image domain feed the Fourier-domain inverse below, giving
				// P = L u followed by L^-1 P.
				float[][] momentaField = diffeomorphicField.applyOperator(img);

		    	// The (short) casts need each dimension below 32768. Only the X component of each
		    	// result is written.
		    	NIFTIImage niftiOutput = new NIFTIImage("Momenta", ANZPixFormat.FLOAT, (short)cols, (short)rows, (short)slices, (short)1);
		    	niftiOutput.setPixelSpacing(new Float[] { xPixelSize, yPixelSize, zPixelSize } );
		    	niftiOutput.putPix(momentaField[0], true);
		    	niftiOutput.close();

		    	// and get the velocities from the momenta...
				float[][] velocities = diffeomorphicField.forwardTransform(momentaField);

		    	niftiOutput = new NIFTIImage("Velocities", ANZPixFormat.FLOAT, (short)cols, (short)rows, (short)slices, (short)1);
		    	niftiOutput.setPixelSpacing(new Float[] { xPixelSize, yPixelSize, zPixelSize } );
		    	niftiOutput.putPix(velocities[0], true);
		    	niftiOutput.close();
			}
			catch (CancelledException ce)
			{
				System.err.println("Cancelled: " + ce.getMessage());
			}

		}
		catch (InvalidArgumentException iae)
		{
			System.err.println("ERROR: " + iae.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (InvalidImageException iie)
		{
			System.err.println("ERROR: " + iie.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (IOException ioe)
		{
			System.err.println("ERROR: " + ioe.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (CancelledException ce)
		{
			System.err.println("ERROR: " + ce.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
	
    } // end main()

} // class VelocityFieldCalculator
