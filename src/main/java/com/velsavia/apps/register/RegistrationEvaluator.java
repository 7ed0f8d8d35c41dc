package com.velsavia.apps.register;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.util.List;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.SingularMatrixException;

import lombok.SneakyThrows;

/**
 * An Evaluator class, to evaluate the registration cost function between a fixed and a moving image.
 * <p>
 * Evaluates the cost between the fixed image and the transformed moving image at fixed locations. The locations
 * are set up in the constructor, so as to make interpolation faster.
 *
 */
class RegistrationEvaluator implements com.velsavia.fourier.Evaluator
{
	// Private data
	private float[] pixelData;  /* the fixed image data pixels */
	final int cols;             /* the number of columns in the fixed image */
	final int rows;             /* the number of rows in the fixed image */
	final int slices;             /* the number of slices in the fixed image */
	final float pixelXSize;     /* the x dimension of pixels (mm) */
	final float pixelYSize;     /* the y dimension of pixels (mm) */
	final float pixelZSize;     /* the slice thickness (mm)       */
	final RegistrationLimits penalty; /* penalty function for going outside limits */
	final AffineParameters parameters; /* the affine parameters to optimize */
	final CostFunction costFunction; /* the cost function to optimize */
	final EdgeMatcher edgeMatcher;   /* for evaluating the edge matching cost function */

    final BitSet mask;               /* mask from the mask image (if set) */

	final float weight;             /* the weighting to use (usually 1.0) */
	final int nVars;                /* the number of variable parameters */
	float lastCost = 0.0F;          /* the last cost computed */
	final VolumeInterpolator interpolator;              /* object to carry out the interpolations */
	final VolumeInterpolator maskInterpolator;          /* object to carry out mask interpolations */
	final float[] points;              /* target points at which to sample the transformed image (mm) */
	final float[] transformedPoints;   /* transformed points (mm) */
	final float[] values; /* values calculated at target points */
	final float[] maskValues; /* mask values at the transformed points (if no edge ROIs are set) */
	float minA;                     /* the minimum value in the fixed image */
	float maxA;                     /* the maximum value in the fixed image */
	float minB;                     /* the minimum value in the moving image */
	float maxB;                     /* the maximum value in the moving image */

	private final MonitorWorker worker; /* the worker used to check for cancellation */
	private final boolean verbose;

	/**
	 * Constructor, for image registration.
	 * <p>
	 * Allocates objects to carry out interpolation.
	 *
	 * @param fixedImage   the fixed image data.
	 * @param movingImage  the movingImage data (i.e. the image that gets moved).
	 * @param parameters   the variable parameters associated with the transformation to be applied.
	 * @param costFunction the registration cost function to be used.
	 * @param rois         if not null, use these edge contours for the registration (only).
	 * @param triangles    the surfaces for the contours in 3D.
	 * @param inType       the type of interpolation to use for registration.
	 * @param maskImage    if not null, this is a mask to constrain where the cost function is evaluated.
	 * @param penalty      if not null, a penalty function to keep the registration within certain limits.
	 * @param weight       the weighting to apply to the interpolated values (usually 1);
	 * @param worker       the worker that is checked for cancellation during eval().
	 * @param verbose      whether to print progress information.
	 */
	RegistrationEvaluator(final ReadableImage fixedImage,
						  final ReadableImage movingImage,
						  final AffineParameters parameters,
						  final CostFunction costFunction,
						  final List<ROI> rois,
						  final IndexedTriangleArray triangles,
						  final InterpolationType inType,
						  final ReadableImage maskImage,
						  final RegistrationLimits penalty,
						  final float weight,
						  final MonitorWorker worker,
						  final boolean verbose)
			throws InvalidImageException, ParameterNotSetException, InvalidArgumentException
	{
		// Cached so eval can reject a parameter array of the wrong length.
		this.nVars = parameters.getNVars();

		// condition and load the fixed image pixel data
		float[] pixels =
				fixedImage.getPixelDataType().getPixelsAsFloat(fixedImage.getPix(true));
		this.pixelData = pixels;
		this.cols = fixedImage.getNCols();
		this.rows = fixedImage.getNRows();
		this.slices = fixedImage.getNSlices();
		this.pixelXSize = fixedImage.getPixelXSize();
		this.pixelYSize = fixedImage.getPixelYSize();
		this.pixelZSize = fixedImage.getPixelZSize();

		// set up the parameters and the fixed points
		this.parameters = parameters;
		this.costFunction = costFunction;

		// Edge matching: only non-zero fixed-image pixels are sampled. pixelData is compacted to
		// those pixels so that pixelData[i] pairs with point i and values[i].
		if (rois != null) {
			// for non-zero values in this image, set up both the points and this.pixelData array

			// the edge matcher uses the moving image dimensions
			edgeMatcher = new EdgeMatcher(movingImage,
					rois,
					triangles,
					movingImage.getNCols(), movingImage.getNRows(), movingImage.getNSlices(),
					movingImage.getPixelXSize(), movingImage.getPixelYSize(), movingImage.getPixelZSize(),
					parameters, verbose);
			// A counting pass comes first so the point and value arrays can be sized exactly
			// before they are filled.
			int nNonZero = 0;
			for (float element : this.pixelData)
				if (element != 0.0F)
					nNonZero++;
			// now nNonZero is the number of non zero pixels

			// allocate the arrays with that number of non zero pixels
			this.values = new float[nNonZero];
			this.points = new float[nNonZero * 3];
			this.transformedPoints = new float[nNonZero * 3];

			// pixelIndex advances with columns fastest, then rows, then slices, so the pixel array
			// must be stored in that order.
			int pixelIndex = 0;  // pixel index in the original array of pixels
			int pointIndex = 0;  // point index in the non zero pixel array
			float[] tmpPixels = new float[nNonZero];
			// Each axis starts at the millimetre position ROI.pixPosToMm gives for pixel 0, and
			// each further pixel adds one pixel size. For example, with pixelXSize 2 the x
			// positions are x0, x0+2, x0+4 and so on.
			float zMm = (float) ROI.pixPosToMm(0.0, this.slices, this.pixelZSize);
			for (int s = 0; s < this.slices; s++) {
				float yMm = (float) ROI.pixPosToMm(0.0, this.rows, this.pixelYSize);
				for (int r = 0; r < this.rows; r++) {
					float xMm = (float) ROI.pixPosToMm(0.0, this.cols, this.pixelXSize);
					for (int c = 0; c < this.cols; c++) {
						if (this.pixelData[pixelIndex] != 0.0F) {
							this.points[(pointIndex * 3) + 0] = xMm;
							this.points[(pointIndex * 3) + 1] = yMm;
							this.points[(pointIndex * 3) + 2] = zMm;
							tmpPixels[pointIndex] = this.pixelData[pixelIndex];
							pointIndex++;
						}
						xMm += this.pixelXSize;
						pixelIndex++;
					}
					yMm += this.pixelYSize;
				}
				zMm += this.pixelZSize;
			}
			// From here on pixelData has nNonZero entries, matching values.
			this.pixelData = tmpPixels;

			// The cost functions receive null mask values when edge matching is used.
			this.maskValues = null;      // not used in this case

		} else {
			this.edgeMatcher = null;
			// One sample per fixed-image pixel, with three floats for each point. For example,
			// 64x64x10 pixels gives 40960 values and 122880 point coordinates.
			this.transformedPoints = new float[this.cols * this.rows * this.slices * 3];
			this.values = new float[this.cols * this.rows * this.slices];
			this.maskValues = new float[this.cols * this.rows * this.slices];
			this.points = null;      // not used in this case
		}

		// Bit i is set only where the mask is non-zero at sample i.
		if (maskImage != null) {
			float[] fixedPixels = pixels;
			// get the image mask as floats
			pixels = maskImage.getPixelDataType().getPixelsAsFloat(maskImage.getPix(true));
			// and store them more efficiently
			if (rois != null) {
				mask = new BitSet(this.values.length);
				int j = 0;
				for (int i = 0; i < fixedPixels.length; i++)
					if (fixedPixels[i] != 0.0F) {
						if (i < pixels.length && pixels[i] != 0.0F)
							mask.set(j);
						j++;
					}
			} else {
				mask = new BitSet(pixels.length);

				for (int i = 0; i < pixels.length; i++)
					if (pixels[i] != 0.0F)
						mask.set(i);
			}
		} else
			mask = null;

		this.penalty = penalty;
		this.worker = worker;
		this.verbose = verbose;

		// set up the object that does the interpolation
		Object movingFrameArray = movingImage.getPix(true);

		// get max and min values for histogram-based cost functions
		if (costFunction == CostFunction.CORRELATION_RATIO || costFunction == CostFunction.MUTUAL_INFO) {
			// get max and min values
			double[] minMax =
					Histogram.getMinMax(this.pixelData, PixelDataType.FLOAT, (ComplexMode) null);
			this.minA = (float) minMax[0];
			this.maxA = (float) minMax[1];
			minMax = Histogram.getMinMax(movingFrameArray, movingImage.getPixelDataType(), (ComplexMode) null);
			this.minB = (float) minMax[0];
			this.maxB = (float) minMax[1];
		}

        int movingFrameCols = movingImage.getNCols();
        int movingFrameRows = movingImage.getNRows();
        int movingFrameSlices = movingImage.getNSlices();

        try {
			this.interpolator =
					VolumeInterpolator.getInstance(movingFrameArray,
					                               movingImage.getPixelDataType(),
							movingFrameCols, movingFrameRows, movingFrameSlices,
					                               movingImage.getPixelXSize(),
					                               movingImage.getPixelYSize(),
					                               movingImage.getPixelZSize(),
					                               BoundaryCondition.FIXED,
							           rois == null ? Float.MIN_VALUE : 0.0F,
							           inType);
		} catch (InstantiationException ex) {
			// Rethrown as InvalidArgumentException, one of the exceptions this constructor
			// declares.
			throw new InvalidArgumentException(ex.getMessage(), ex);
		}

		// set up the object that does the mask interpolation
		if (rois == null)  {
			// The taper mask is built at the moving-image dimensions and interpolated linearly, at
			// the same transformed points as the image.
			byte[] taperMask = RegisterWorker.createTaperMask(movingFrameCols, movingFrameRows, movingFrameSlices);
			try {
				this.maskInterpolator =
						VolumeInterpolator.getInstance(taperMask,
						                               PixelDataType.UBYTE,
								movingFrameCols, movingFrameRows, movingFrameSlices,
						                               movingImage.getPixelXSize(),
						                               movingImage.getPixelYSize(),
						                               movingImage.getPixelZSize(),
						                               BoundaryCondition.FIXED,
								0.0F,
								InterpolationType.LINEAR);
			} catch (InstantiationException ex) {
				throw new InvalidArgumentException(ex.getMessage(), ex);
			}
		}
		else {
			// Without a mask interpolator, eval starts only the image interpolation thread.
			this.maskInterpolator = null; // not used
		}

		this.weight = weight;
	}

    /**
     * Get the number of variable parameters to optimise.
     *
     * @return the number of variable parameters.
     * @see #eval
     */
    public int getNVars()
    {
        return this.nVars;
    }

    /**
     * Returns the evaluated cost function for a given set of variables.
     * <p>
     * This method calculates the registration cost function.
     *
     * @param params the values of the variable parameters.
     *
     * @return the evaluated cost function, as a <code>float</code>.
     *
     * @see #getNVars
     */
    @SneakyThrows
    public float eval(float[] params, boolean verbose)
    {
        // Gives other threads a chance to run on every evaluation.
        Thread.yield();

        // params must hold exactly nVars values.
        if (params.length != this.nVars)
            throw new IllegalArgumentException("number of supplied arguments (" + params.length +
                                               ") does not match number expected (" + this.nVars +
                                               ") in RegistrationEvaluator.eval()");

        // set up the parameters
        try {
            // Each call overwrites the shared parameters, the point and value arrays, and
            // lastCost.
            this.parameters.setValues(params);
            // calculate the inverse transform
            AffineTransform3D inverseTransform = new AffineTransform3D();
            // The moving image is sampled at fixed-image locations, so points are mapped with the
            // inverse of the current transform.
            inverseTransform.invert(this.parameters.getTransform());
            // transform the points required
            if (this.points != null)   // edge matching
                inverseTransform.transform(this.points, this.transformedPoints);
            else
                // transform all the pixel positions of the fixed image
                inverseTransform.transform(this.cols, this.rows, this.slices, this.pixelXSize, this.pixelYSize, this.pixelZSize,
                                           this.transformedPoints);

            // start off the interpolation threads, for both image and mask
            InterpolationThread interpThread = new InterpolationThread(this.interpolator, this.transformedPoints, this.values);
            // Both threads read the same transformedPoints but write to separate arrays, values
            // and maskValues.
            interpThread.start();

			InterpolationThread maskInterpThread = null;
			if (this.maskInterpolator != null) {
				maskInterpThread =
						new InterpolationThread(this.maskInterpolator, this.transformedPoints, this.maskValues);
				maskInterpThread.start();
			}

			// wait for threads to finish
			try {
				interpThread.join();
                this.worker.checkCancelled();
				if (maskInterpThread != null) // because maskInterpolator will be null for edge matching
					maskInterpThread.join();
			}
			catch (InterruptedException e) {
				// Interruption is reported as cancellation; @SneakyThrows lets this checked
				// exception leave eval, which declares none.
				throw new CancelledException("interrupted!");
			}
			this.worker.checkCancelled();

			// weight values if necessary
			if (this.weight != 1.0F) {
				// The weight scales only the interpolated moving-image values, not the fixed
				// pixels.
				for (int i = 0; i < this.values.length; i++)
					this.values[i] *= this.weight;
			}
            this.worker.checkCancelled();

            // calculate the cost (note negative sign for some of them, as we aim to minimise cost)
            float cost;
            // Similarity measures are negated so that a lower cost is always better; RMS
            // difference already decreases as the match improves.
            switch (this.costFunction) {
                case RMS_DIFF:
                    cost = RegisterWorker.rmsDifference(this.pixelData, this.values, this.maskValues, this.mask);
                    break;
                case NORMALISED_CORRELATION:
                    cost = -RegisterWorker.correlationCoefficient(this.pixelData, this.values, this.maskValues, this.mask);
                    break;
                case CORRELATION_RATIO:
                    cost = -RegisterWorker.correlationRatio(this.pixelData, this.values, this.maskValues,
                                                            this.minA, this.maxA, this.minB, this.maxB, this.mask);
                    break;
                case MUTUAL_INFO:
                    cost = -RegisterWorker.mutualInformation(this.pixelData, this.values, this.maskValues,
                                                            this.minA, this.maxA, this.minB, this.maxB, this.mask);
                    break;
                default:
                    throw new IllegalArgumentException("cost function " + costFunction + " is not implemented");
            }

            // if we are doing edge matching as well then modify the cost function here
            if (this.edgeMatcher != null)
                cost *= this.edgeMatcher.distance(inverseTransform);

			// The cost is printed before the penalty is added, so the printed value excludes it.
			if (this.verbose && verbose)
				System.out.println(this.parameters.getDescription()
				                   + (cost < 0 ? " " : "  ") + cost);

			// if penalties have been requested, add in the penalties
			if (this.penalty != null) {
				// The penalty is added after any edge-matching scaling, so it is never multiplied
				// by the edge distance.
				cost += this.penalty.distance(this.parameters);
			}

            // lastCost includes the penalty.
            this.lastCost = cost;

            return cost;
        }
        catch (SingularMatrixException e) {
            // A transform that cannot be inverted is reported as an illegal argument.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        catch (InvalidArgumentException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
