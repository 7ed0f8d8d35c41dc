package com.velsavia.apps.diffeoregister;

import com.velsavia.fourier.SplineEvaluator;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A class to perform iterative updates of a pair of vector fields, such that the warped images match.
 */
class DiffeoIterator
{
    /**
     * Runs one update of both vector fields, rewarps the fields and reports whether the metric has
     * stopped improving. Each call adds one value to the metric history; the constructor's initial
     * metric is not part of it.
     */
    public boolean hasConverged(int step)
        throws InvalidImageException, CancelledException, InvalidArgumentException, InstantiationException
    {
        // With a regularisation parameter of exactly 0 no update is done and the iteration counts
        // as converged at once.
        if (this.alpha == 0.0)
        {
            return true;
        }

        // do a single update step for both vector fields
        this.firstWarp.applyUpdate(this.optimiser, this.similarityMeasure, this.secondField, this.maskField, this.firstInverseMatrices, step, 1);
        // Both updates see the fields and mask from the previous call, because the fields are
        // rebuilt only after both updates. The inverse matrices read by these updates can
        // therefore only be reset after both have run; integrateParallel fills them again below.
        this.secondWarp.applyUpdate(this.optimiser, this.similarityMeasure, this.firstField, this.maskField, this.secondInverseMatrices, step, 0);

        // reset the forward and inverse matrices to identity
        for (int i = 0; i < this.numVoxels; i++)
        {
            // Each matrix has dimensions + 1 rows and columns, 3 by 3 in 2D and 4 by 4 in 3D.
            for (int y = 0; y < this.dimensions + 1; y++)
            {
                for (int x = 0; x < this.dimensions + 1; x++)
                {
                    if (x == y)
                    {
                        this.firstForwardMatrices[i][y][x] = 1.0f;
                        this.firstInverseMatrices[i][y][x] = 1.0f;
                        this.secondForwardMatrices[i][y][x] = 1.0f;
                        this.secondInverseMatrices[i][y][x] = 1.0f;
                    }
                    else
                    {
                        this.firstForwardMatrices[i][y][x] = 0.0f;
                        this.firstInverseMatrices[i][y][x] = 0.0f;
                        this.secondForwardMatrices[i][y][x] = 0.0f;
                        this.secondInverseMatrices[i][y][x] = 0.0f;
                    }
                } // for x
            } // for y
        } // for i

        // rebuild the fields using the updated vector fields
        this.firstField = this.firstWarp.integrateParallel(ZERO,
                                                           HALF,
                                                           this.numSteps / 2,
                                                           this.firstInterpolator,
                                                           this.firstForwardMatrices,
                                                           this.firstInverseMatrices);
        // Each field is integrated over 0 to 0.5 with half the configured steps; integer division
        // means 20 and 21 steps both give 10.
        this.secondField = this.secondWarp.integrateParallel(ZERO,
                                                             HALF,
                                                             this.numSteps / 2,
                                                             this.secondInterpolator,
                                                             this.secondForwardMatrices,
                                                             this.secondInverseMatrices);
        if (this.maskInterpolator != null)
        {
            // The mask follows the first field's warp and records no matrices, so the matrix
            // arrays only hold the two image warps.
            this.maskField = this.firstWarp.integrateParallel(ZERO,
                                                              HALF,
                                                              this.numSteps / 2,
                                                              this.maskInterpolator,
                                                              null,
                                                              null);
        }

        // check for divergence
        boolean diverged = true;
        // The loop stops at the first positive value. A field with no value above zero, whether
        // all zero or all negative, is treated as divergence and ends the registration with an
        // exception.
        for (float val : this.firstField)
        {
            if (val > ZERO)
            {
                diverged = false;
                break;
            }
        }
        if (diverged)
        {
            throw new InvalidImageException("divergence detected; try increasing regularisation");
        }
        diverged = true;
        for (float val : this.secondField)
        {
            if (val > ZERO)
            {
                diverged = false;
                break;
            }
        }
        if (diverged)
        {
            throw new InvalidImageException("divergence detected; try increasing regularisation");
        }

        // Rematching on every call keeps the two warped fields on comparable intensity scales
        // before the metric is taken, using the same arguments as the constructor.
        if (this.intensityMatchBins != null)
        {
            // intensity match the fields
            ImageUtils.intensityMatch(this.firstField,
                                      this.secondField,
                                      this.sizeX,
                                      this.sizeY,
                                      this.sizeZ,
                                      this.intensityMatchBins,
                                      0.0,
                                      Double.valueOf(2.0),
                                      false,
                                      null,
                                      false);
        } // intensityMatchBins not null

        // The metric is taken on the matched fields; maskField is null when no mask was given.
        this.similarityMeasure.setImages(this.firstField, this.secondField);
        this.currentMetric = this.similarityMeasure.getMetric(this.maskField);
        this.metricHistory.add(this.currentMetric);

        // Convergence is first tested at step 13, whatever the metric does before then, and fewer
        // history values would give the spline little to fit.
        if (step > MIN_STEPS_FOR_CONVERGENCE)
        {
            // work out how much the metric is changing
            float biggestValue = ZERO;
            int scaling = 1;
            if (this.similarityMeasure.isMaximising())
            {
                // Negating a maximised metric makes improvement a decrease in both cases, so one
                // test on the slope's sign serves every kind of measure.
                scaling = -1;
            }
            float[] metricHistoryArray = new float[this.metricHistory.size()];
            for (int i = 0; i < metricHistoryArray.length; i++)
            {
                metricHistoryArray[i] = scaling * this.metricHistory.get(i);
                if (Math.abs(metricHistoryArray[i]) > biggestValue)
                {
                    biggestValue = Math.abs(metricHistoryArray[i]);
                }
            }
            // The threshold is relative to the largest magnitude in the history: with a largest
            // value of 200 and a tolerance of 0.01 it is 2, so a slope of -1.5 at the latest step
            // counts as converged and -3 does not.
            float thresholdValue = biggestValue * this.tolerance;
            // The spline spans 0 to step over all recorded values. A slope at or above minus the
            // threshold, including any positive slope where the metric is getting worse, counts as
            // converged.
            SplineEvaluator splineEvaluator = new SplineEvaluator(0.0, step, metricHistoryArray, false);
            if (splineEvaluator.getDerivative(step) >= -thresholdValue)
            {
                return true;
            }
            return false;
        } // step > MIN_STEPS_FOR_CONVERGENCE

        return false;
    } // hasConverged()

    float getCurrentMetric()
    {
        return this.currentMetric;
    }

    /**
     * Constructor.
     *
     * @param initialVectorFields  an array of two initialised VectorField objects that should contain starting
     *                             values for the vector fields. This array can be null, in which case the vector
     *                             fields will be initialised to zero.
     * @param move                 the data for the field to move
     * @param st                   the data for the field to stay
     * @param mk                   the mask (can be null if no masking is required)
     * @param sizeX                the x-dimensional size of the two fields
     * @param sizeY                the y-dimensional size of the two fields
     * @param sizeZ                the z-dimensional size of the two fields
     * @param integrationSteps     the number of integration steps for warping
     * @param toleranceVal         the desired tolerance for detecting convergent behaviour
     * @param symmetric            true for symmetric warping
     * @param deltaX               the voxel size of the fields in x
     * @param deltaY               the voxel size of the fields in y
     * @param deltaZ               the voxel size of the fields in z
     * @param optim                the VelocityFieldCalculator controlling the spatial optimisation
     * @throws InstantiationException   if one of the vector fields couldn't be initialised properly
     * @throws InvalidArgumentException if one of the fields is badly formed
     * @throws CancelledException       if the worker was cancelled during the operation
     */
    DiffeoIterator(VectorField[] initialVectorFields,
                   float[] move,
                   float[] st,
                   BitSet mk,
                   int sizeX,
                   int sizeY,
                   int sizeZ,
                   int integrationSteps,
                   float toleranceVal,
                   boolean symmetric,
                   float deltaX,
                   float deltaY,
                   float deltaZ,
                   VelocityFieldCalculator optim,
                   Integer intensityMatchBinCount,
                   CostFunction costFunction,
                   double regularisationParameter)
        throws CancelledException, InvalidArgumentException, InstantiationException
    {

        // A single slice is treated as 2D, which shrinks every per-voxel matrix from 4 by 4 to 3
        // by 3. Four matrices are kept per voxel, so a 256 by 256 by 1 field holds 4 × 65536 × 9
        // floats.
        if (sizeZ == 1)
        {
            this.dimensions = 2;
        }
        else
        {
            this.dimensions = 3;
        }
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.numVoxels = this.sizeX * this.sizeY * this.sizeZ;
        this.numSteps = integrationSteps;
        this.tolerance = toleranceVal;
        this.isSymmetric = symmetric;
        this.voxelSizeX = deltaX;
        this.voxelSizeY = deltaY;
        this.voxelSizeZ = deltaZ;
        this.optimiser = optim;

        // create the two interpolators
        this.firstInterpolator = VolumeInterpolator.getInstance(move,
                                                                PixelDataType.FLOAT,
                                                                sizeX,
                                                                sizeY,
                                                                sizeZ,
                                                                deltaX,
                                                                deltaY,
                                                                deltaZ,
                                                                BoundaryCondition.PERIODIC,
                                                                Float.valueOf(ZERO),
                                                                InterpolationType.LINEAR);
        // PERIODIC boundaries wrap samples taken past one edge round to the opposite edge; both
        // images use the same size, voxel size and linear interpolation so their warps stay
        // comparable.
        this.secondInterpolator = VolumeInterpolator.getInstance(st,
                                                                 PixelDataType.FLOAT,
                                                                 sizeX,
                                                                 sizeY,
                                                                 sizeZ,
                                                                 deltaX,
                                                                 deltaY,
                                                                 deltaZ,
                                                                 BoundaryCondition.PERIODIC,
                                                                 Float.valueOf(ZERO),
                                                                 InterpolationType.LINEAR);
        if (mk != null)
        {
            // The mask is sampled as binary data but interpolated linearly like the images, so
            // warped mask values need not be exactly 0 or 1.
            this.maskInterpolator = VolumeInterpolator.getInstance(mk,
                                                                   PixelDataType.BINARY,
                                                                   sizeX,
                                                                   sizeY,
                                                                   sizeZ,
                                                                   deltaX,
                                                                   deltaY,
                                                                   deltaZ,
                                                                   BoundaryCondition.PERIODIC,
                                                                   Float.valueOf(ZERO),
                                                                   InterpolationType.LINEAR);
        }
        else
        {
            this.maskInterpolator = null;
        }

        // initialise the fields
        this.firstField = Arrays.copyOf(move, move.length);
        // The fields are copies, so warping and intensity matching never write into move or st.
        this.secondField = Arrays.copyOf(st, st.length);
        if (mk != null)
        {
            // maskField is 1.0 where mk is set and 0.0 elsewhere, as the warped masks are.
            this.maskField = new float[move.length];
            for (int index = 0; index < this.numVoxels; index++)
            {
                // set to 1 where the mask is set
                if (mk.get(index))
                {
                    this.maskField[index] = 1.0f;
                }
            } // for index
        } // mk != null

        // initialise the matrices that will be used to store the warped image affine transforms
        this.firstForwardMatrices = new float[this.numVoxels][this.dimensions + 1][this.dimensions + 1];
        this.secondForwardMatrices = new float[this.numVoxels][this.dimensions + 1][this.dimensions + 1];
        this.firstInverseMatrices = new float[this.numVoxels][this.dimensions + 1][this.dimensions + 1];
        this.secondInverseMatrices = new float[this.numVoxels][this.dimensions + 1][this.dimensions + 1];
        // Java zero-fills new arrays, so setting only the diagonal gives identity matrices.
        for (int i = 0; i < this.numVoxels; i++)
        {
            for (int j = 0; j < this.dimensions + 1; j++)
            {
                // make identity matrices initially
                this.firstForwardMatrices[i][j][j] = 1.0f;
                this.firstInverseMatrices[i][j][j] = 1.0f;
                this.secondForwardMatrices[i][j][j] = 1.0f;
                this.secondInverseMatrices[i][j][j] = 1.0f;
            } // for j
        } // for i

        // now create the vector fields
        if (initialVectorFields == null)
        {
            // create the vector fields with zero values
            this.firstWarp = new VectorField(sizeX, sizeY, sizeZ, deltaX, deltaY, deltaZ, symmetric);
            this.secondWarp = new VectorField(sizeX, sizeY, sizeZ, deltaX, deltaY, deltaZ, symmetric);
        }
        else
        {
            // we've got the vector fields supplied already, so we just need to use them and update the move and st fields
            this.firstWarp = new VectorField(initialVectorFields[0], sizeX, sizeY, sizeZ, deltaX, deltaY, deltaZ, symmetric);
            // Element 0 drives the moving data and element 1 the staying data, so the array needs
            // at least two fields. The fields are warped straight away so the first metric below
            // reflects the supplied warps.
            this.secondWarp = new VectorField(initialVectorFields[1], sizeX, sizeY, sizeZ, deltaX, deltaY, deltaZ, symmetric);
            // warp all the fields forward
            this.firstField = this.firstWarp.integrateParallel(ZERO,
                                                               HALF,
                                                               this.numSteps / 2,
                                                               this.firstInterpolator,
                                                               this.firstForwardMatrices,
                                                               this.firstInverseMatrices);
            this.secondField = this.secondWarp.integrateParallel(ZERO,
                                                                 HALF,
                                                                 this.numSteps / 2,
                                                                 this.secondInterpolator,
                                                                 this.secondForwardMatrices,
                                                                 this.secondInverseMatrices);
            if (this.maskInterpolator != null)
            {
                this.maskField = this.firstWarp.integrateParallel(ZERO,
                                                                  HALF,
                                                                  this.numSteps / 2,
                                                                  this.maskInterpolator,
                                                                  null,
                                                                  null);
            }

        } // initialVectorFields != null

        // intensity match the fields
        this.intensityMatchBins = intensityMatchBinCount;
        // intensityMatchBins must be assigned before the check below and before any call to
        // hasConverged. alpha is the same regularisation parameter that the similarity measure
        // receives as a float.
        this.alpha = regularisationParameter;
        if (this.intensityMatchBins != null)
        {
            ImageUtils.intensityMatch(this.firstField, this.secondField, sizeX, sizeY, sizeZ, this.intensityMatchBins, 0.0, Double.valueOf(2.0), false, null, false);
        } // intensityMatchBins != null

        // create the similarity measure
        this.similarityMeasure = SimilarityMeasure.getInstance(costFunction, sizeX, sizeY, sizeZ, deltaX, deltaY, deltaZ, (float) regularisationParameter);
        // The measure is built after matching and any initial warp, so the first metric sees the
        // fields in their starting state.
        this.similarityMeasure.setImages(this.firstField, this.secondField);
        this.currentMetric = this.similarityMeasure.getMetric(this.maskField);

    } // constructor

    /**
     * Minimum number of steps to consider for convergence metric.
     */
    static final int MIN_STEPS_FOR_CONVERGENCE = 12;

    /**
     * Zero.
     */
    private static final float ZERO = 0.0f;

    /**
     * Half.
     */
    private static final float HALF = 0.5f;

    /**
     * Max number of dimensions.
     */
    private static final int MAX_DIMENSIONS = 3;

    /**
     * Number of dimensions.
     */
    private final int dimensions;

    /**
     * Size of fields in x-direction.
     */
    private final int sizeX;

    /**
     * Size of fields in y-direction.
     */
    private final int sizeY;

    /**
     * Size of fields in z-direction.
     */
    private final int sizeZ;

    /**
     * Total number of voxels.
     */
    private final int numVoxels;

    /**
     * Voxel size in x-direction.
     */
    private final float voxelSizeX;

    /**
     * Voxel size in y-direction.
     */
    private final float voxelSizeY;

    /**
     * Voxel size in z-direction.
     */
    private final float voxelSizeZ;

    /**
     * Number of steps to use in integration.
     */
    private final int numSteps;

    /**
     * Tolerance for convergence.
     */
    private final float tolerance;

    /**
     * Symmetric warping?
     */
    private final boolean isSymmetric;

    /**
     * First field interpolation method.
     */
    private final VolumeInterpolator firstInterpolator;

    /**
     * Second field interpolation method.
     */
    private final VolumeInterpolator secondInterpolator;

    /**
     * Mask interpolation method.
     */
    private final VolumeInterpolator maskInterpolator;

    /**
     * First moving field, which aims to match the second field.
     */
    private float[] firstField;

    /**
     * Second field.
     */
    private float[] secondField;

    /**
     * Mask field (if one is applied).
     */
    private float[] maskField;

    /**
     * Solver for finding optimum changes to vector field.
     */
    private final VelocityFieldCalculator optimiser;

    /**
     * Forward transformation matrices for the first field.
     */
    private final float[][][] firstForwardMatrices;

    /**
     * Forward transformation matrices for the second field.
     */
    private final float[][][] secondForwardMatrices;

    /**
     * Affine transformation matrices for the reverse warps.
     */
    private final float[][][] firstInverseMatrices, secondInverseMatrices;

    /**
     * Vector field for the first image.
     */
    VectorField firstWarp;

    /**
     * Vector field for the second image.
     */
    VectorField secondWarp;

    /**
     * SimilarityMeasure object that performs metric calculation.
     */
    private final SimilarityMeasure similarityMeasure;

    /**
     * Make images have similar intensity profiles based on this many bins.
     */
    private final Integer intensityMatchBins;

    /**
     * Regularisation parameter.
     */
    private final double alpha;

    /**
     * The current value of the metric.
     */
    private float currentMetric = ZERO;

    /**
     * A history of the metric values.
     */
    private final List<Float> metricHistory = new LinkedList<Float>();

} // class DiffeoIterator
