package com.velsavia.apps.diffeoregister;

import com.velsavia.fourier.SeriesDb;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.util.CancelledException;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Point3f;

/**
 * A vector field defined on a regular grid of voxels.
 * This class stores the displacement components of the field, together with
 * {@link VolumeInterpolator}s for each component and for the spatial derivatives
 * (Jacobian components) of each component.
 * <p>
 * Points are moved along the field using an embedded Runge-Kutta integrator,
 * which can optionally also carry augmented Jacobian matrices along with each point.
 */
public class VectorField
       {
   /**
	* Factor applied to the pixel spacing to give the scale of each update step.
	*/
   private static final float STEP_SCALE = 0.01f;

   /**
    * 2 when depth is 1, otherwise 3. This sets the number of displacement components and the size
    * of the Jacobian blocks, which are (dimensions+1) square when augmented.
    */
   final int dimensions;  // the dimensions of each vector
   final int width;
   final int height;
   final int depth;
   final int voxelCount;  // total number of vectors
   final float xSpacing;
   final float ySpacing;
   final float zSpacing;
   /**
    * Indexed [component][voxel], with voxel index x + width*(y + height*z). After changing it,
    * rebuildInterpolators must run before the field is sampled again, as applyUpdate and the
    * resampling constructor do.
    */
   final float[][] displacement;
   /**
    * Three floats per voxel, in the same voxel order as displacement. These are the start points
    * that IntegrationThread integrates from.
    */
   final float[] positions;

   private final VolumeInterpolator[] interpolators;
   /**
    * Indexed [component][direction]: the derivative of one displacement component along one axis,
    * filled by JacobianThread.
    */
   final VolumeInterpolator[][] jacobianInterpolators;

   private final float errorScale;  // scale applied to each update of the displacements

   static final String INTEGRATION_STEPS_KEY = "Number of integration steps";

   /**
    * Constructor for an empty vector field.
    * @param width   the width of the field.
    * @param height  the height of the field.
    * @param depth   the depth of the field.
    * @param xSpacing  the spacing in x (mm).
    * @param ySpacing  the spacing in y (mm).
    * @param zSpacing  the spacing in z (mm).
    * @param halfErrorScale whether to use half the normal error scaling
    *        (i.e. half the typical step size).
    * @throws CancelledException if we were cancelled while instantiating the Jacobian interpolators.
    * @throws InstantiationException if there was a problem instantiating the Jacobian interpolators.
    */
   VectorField(final int width,
               final int height,
               final int depth,
               final float xSpacing,
               final float ySpacing,
               final float zSpacing,
               final boolean halfErrorScale)
          throws CancelledException,
                 InstantiationException
   {
      this.width = width;
      this.height = height;
      this.depth = depth;
      this.voxelCount = width*height*depth;
      // A single slice is treated as a 2D field with only x and y components.
      if ( depth == 1 )
         this.dimensions = 2;
      else
         this.dimensions = 3;

      this.xSpacing = xSpacing;
      this.ySpacing = ySpacing;
      this.zSpacing = zSpacing;

      this.displacement = new float[this.dimensions][width*height*depth];
      this.positions = new float[3*width*height*depth];  // always 3D (with 2D images, the z dim is 0)

      // work out the positions' locations
      int index = 0;
      // Each axis starts at the coordinate that ROI.pixPosToMm gives for pixel position 0.5, then
      // advances by one spacing per voxel.
      float zPos = (float)ROI.pixPosToMm(0.5, this.depth, zSpacing);
      for ( int zIndex = 0; zIndex < this.depth; zIndex++ )
      {
         float yPos = (float)ROI.pixPosToMm(0.5, this.height, ySpacing);
         for ( int yIndex = 0; yIndex < this.height; yIndex++ )
         {
            float xPos = (float)ROI.pixPosToMm(0.5, this.width, xSpacing);
            for ( int xIndex = 0; xIndex < this.width; xIndex++ )
            {
               // x varies fastest, then y, then z, matching the displacement layout and the slices
               // written by toImage.
               this.positions[3*index] = xPos;
               this.positions[3*index+1] = yPos;
               this.positions[3*index+2] = zPos;
               index++;
               xPos += xSpacing;
            }
            yPos += ySpacing;
         }
         zPos += zSpacing;
      }

      this.interpolators = new VolumeInterpolator[this.dimensions];
      this.jacobianInterpolators = new VolumeInterpolator[this.dimensions][this.dimensions];

      // This needs the spacings, sizes and interpolator arrays set first. Here it runs on all-zero
      // displacements.
      this.rebuildInterpolators();

      float spacingScale;
      if ( this.dimensions == 2 )
         spacingScale = (float)Math.pow(xSpacing*ySpacing, 0.5);
      else
         spacingScale = (float)Math.pow(xSpacing*ySpacing*zSpacing, 0.333);

      if ( halfErrorScale )
         this.errorScale = STEP_SCALE*spacingScale/2/(float)Math.sqrt(depth);
      else
         this.errorScale = STEP_SCALE*spacingScale/(float)Math.sqrt(depth);
   }

   /**
    * Constructor for a vector field resampled from another vector field onto a new grid.
    * @param other  The vector field to resample.
    * @param width   the width of the field.
    * @param height  the height of the field.
    * @param depth   the depth of the field.
    * @param xSpacing  the spacing in x (mm).
    * @param ySpacing  the spacing in y (mm).
    * @param zSpacing  the spacing in z (mm).
    * @param halfErrorScale whether to use half the normal error scaling
    *        (i.e. half the typical step size).
    * @throws CancelledException if we were cancelled while instantiating the Jacobian interpolators.
    * @throws InstantiationException if there was a problem instantiating the Jacobian interpolators.
    */
   VectorField(final VectorField other,
               final int width,
               final int height,
               final int depth,
               final float xSpacing,
               final float ySpacing,
               final float zSpacing,
               final boolean halfErrorScale)
          throws CancelledException,
                 InstantiationException
   {
      // This builds the grid and interpolators for zero displacement. They are rebuilt at the end,
      // once the resampled values are in.
      this(width, height, depth, xSpacing, ySpacing, zSpacing, halfErrorScale);

      int index = 0;
      float[] pos = new float[3];
      float[] value = new float[1];
      // Walks the new voxel positions in the same order as the positions array, so index lines up
      // with displacement.
      pos[2] = (float)ROI.pixPosToMm(0.5, this.depth, zSpacing);
      for ( int zIndex = 0; zIndex < this.depth; zIndex++ )
      {
         pos[1] = (float)ROI.pixPosToMm(0.5, this.height, ySpacing);
         for ( int yIndex = 0; yIndex < this.height; yIndex++ )
         {
            pos[0] = (float)ROI.pixPosToMm(0.5, this.width, xSpacing);
            for ( int xIndex = 0; xIndex < this.width; xIndex++ )
            {
               // Only this field's components are sampled, so other must have at least as many.
               for ( int dim = 0; dim < this.dimensions; dim++ )
               {
                  // The other field's interpolators are periodic, so points outside its extent
                  // wrap around.
                  other.interpolators[dim].interpolate(pos, value);
                  this.displacement[dim][index] = value[0];
               }
               index++;
               pos[0] += xSpacing;
            }
            pos[1] += ySpacing;
         }
         pos[2] += zSpacing;
      }
      this.rebuildInterpolators();
   }

   /**
    * For every voxel, integrates its position backwards along the vector field and samples
    * the given interpolator at the resulting position.
    * This version runs in parallel threads to speed up the calculation.
    * @param timeA time to integrate from.
    * @param timeB time to integrate to.
    * @param steps number of integration steps to take between timeA and timeB.
    * @param sampler the interpolator for the values to be sampled.
    * @param sliceA array (one element per voxel) of augmented Jacobian matrices
    *               to be integrated along with each point, or <code>null</code>.
    * @param sliceB array (one element per voxel) of augmented inverse Jacobian matrices
    *               to be integrated along with each point, or <code>null</code>.
    * @return the sampled values, one per voxel.
    * @throws CancelledException if interrupted.
    */
   float[] integrateParallel(float timeA,
                             final float timeB,
                             final int steps,
                             final VolumeInterpolator sampler,
                             final float[][][] sliceA,
                             final float[][][] sliceB)
           throws CancelledException
   {
      final int sliceSize = this.width*this.height;
      final int cores = Runtime.getRuntime().availableProcessors();
      // The last worker also takes the remainder. For example, 10 voxels on 4 cores gives chunks
      // [0,2), [2,4), [4,6) and [6,10).
      int chunkSize = this.voxelCount/cores;
      if ( chunkSize < 1 )
         chunkSize = 1; // just a few voxels to do!
      final float[] results = new float[this.voxelCount];

      ExecutorService service = Executors.newFixedThreadPool(cores);
      // IntegrationThread negates this, so points move against the field, starting at timeA.
      float stepSize = (timeB-timeA)/steps;

      for ( int t = 0; t < cores; t++ )
      {
         final int start = t*chunkSize;
         final int end;
         if ( t == cores-1 )
            end = this.voxelCount;
         else
            end = start + chunkSize;
         // Workers write disjoint ranges of results, so results needs no locking. Each worker
         // updates the sliceA and sliceB entries of its own voxels in place.
         final Thread thread = new IntegrationThread(this, start, end, timeA, sliceA, sliceB, steps, stepSize, results, sampler);
         thread.setUncaughtExceptionHandler(ErrorReporter.UNCAUGHT_EXCEPTION_HANDLER);
         service.submit(thread);
      }
      service.shutdown();
      try
      {
         if ( !service.awaitTermination(600, TimeUnit.SECONDS) )
         {
            service.shutdownNow();
            throw new CancelledException("timed out");
         }
      }
      catch (final InterruptedException e)
      {
         // An interrupt while waiting is reported as cancellation.
         throw new CancelledException("interrupted");
      }
      return results;
   }

   /**
    * Method to transform a point using the vector field at a given time.
    * @param startTime the time that the point is in.
    * @param endTime   the time to transform to.
    * @param steps     the number of steps to take between start and endTime times.
    * @param p         the point to transform.
    * @return the mapped  point.
    */
   public Point3f transformPoint(float startTime,
                                 float endTime,
                                 int   steps,
                                 Point3f p)
   {
      // If steps is 0 or negative, the loop does not run and the point comes back unchanged.
      float  stepSize = (endTime-startTime)/steps;
      float  t = startTime;
      float[] positions = new float[3];
      positions[0] = p.x;
      positions[1] = p.y;
      positions[2] = p.z;
      for ( int step = 0; step < steps; step++ )
      {
         // Each step returns a new 3-element array. For a 2D field its z is always 0.
         positions = this.dormandPrinceStep(positions, stepSize, null, null);
         t += stepSize;
      }
      return new Point3f(positions);
   }

   /**
    * Applies an update to the displacement components of this vector field.
    * The update is computed from the gradient of the similarity measure, transformed by
    * the calculator, and scaled by the error scale, after which the interpolators are rebuilt.
    * @param calculator the calculator used to transform the gradient.
    * @param measure measure of image similarity.
    * @param coords coordinates to evaluate the gradient at.
    * @param transform transform being calculated.
    * @param jacs Jacobian image (one element for each voxel).
    * @param timeIndex the index of the time step of the vector fields.
    * @param steps the number of integration steps.
    * @throws CancelledException if the calculation was cancelled.
    * @throws InstantiationException if there was a problem rebuilding the interpolators.
    */
   void applyUpdate(final VelocityFieldCalculator calculator,
                    final SimilarityMeasure measure,
                    final float[] coords,
                    final float[] transform,
                    final float[][][] jacs,
                    final int timeIndex,
                    final int steps)
           throws CancelledException,
                  InstantiationException
   {
      // The update is indexed [dim][voxel], the same layout as displacement.
      float[][] update = calculator.forwardTransform(measure.gradient(coords, jacs, transform, steps));

      for ( int i = 0; i < this.voxelCount; i++ )
         for ( int dim = 0; dim < this.dimensions; dim++ )
            this.displacement[dim][i] += update[dim][i]*this.errorScale;

      // Without this, sampling and integration would keep using the previous field and its
      // derivatives.
      this.rebuildInterpolators();
   } // applyUpdate

   /**
    * Utility method to rebuild all the interpolators.
    * Rebuilds the vector field value and Jacobian interpolators.
    * @throws CancelledException if we were interrupted while building the Jacobian interpolators.
    * @throws InstantiationException if there was a problem building the Jacobian interpolators.
    */
   private void rebuildInterpolators()
           throws CancelledException,
                  InstantiationException
   {
      // Periodic boundaries make samples outside the grid wrap around, for both values and
      // derivatives.
      for ( int dim = 0; dim < this.dimensions; dim++ )
         this.interpolators[dim] =
              VolumeInterpolator.getInstance(this.displacement[dim],
                                             PixelDataType.FLOAT,
                                             this.width,
                                             this.height,
                                             this.depth,
                                             this.xSpacing,
                                             this.ySpacing,
                                             this.zSpacing,
                                             BoundaryCondition.PERIODIC,
                                             (Float)null,
                                             InterpolationType.LINEAR);

      // rebuild the Jacobian interpolators, one thread per component and direction
      final ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
      // This is shared by all Jacobian tasks. Each failure replaces its contents, so only the last
      // failure's message is reported.
      final StringBuilder messages = new StringBuilder();
      for ( int component = 0; component < this.dimensions; component++ )
      {
         for ( int direction = 0; direction < this.dimensions; direction++ )
         {
            // Clearing the slot first means a task that fails leaves it null, which the check
            // below detects.
            this.jacobianInterpolators[component][direction] = null;
            Thread t = new JacobianThread(this, direction, component, messages);
            t.setUncaughtExceptionHandler(ErrorReporter.UNCAUGHT_EXCEPTION_HANDLER);
            service.submit(t);
         }
      }
      service.shutdown();
      try
      {
         // A task that has not finished within 600 s has normally not filled its slot, so it is
         // reported as a failure below.
         service.awaitTermination(600, TimeUnit.SECONDS);
      }
      catch (final InterruptedException e)
      {
         throw new CancelledException("interrupted");
      }

      // make sure all interpolators were successfully created
      for ( int component = 0; component < this.dimensions; component++ )
         for ( int direction = 0; direction < this.dimensions; direction++ )
            if ( this.jacobianInterpolators[component][direction] == null )
               throw new InstantiationException("could not create interpolators for Jacobians: " + messages.toString());
   } // rebuildInterpolators()

   /**
    * Utility method to sample the vector field at a given set of positions.
    * To avoid repeated allocation of memory for the output (when this method is called
    * inside an inner loop), we optionally allow reuse of previously allocated
    * memory.
    * @param positions the spatial position to sample the vector field at, in mm.
    * @param results the memory set aside to contain the results of the interpolation,
    *                or <code>null</code> to allocate new memory for the results.
    * @return vectors of interpolated values for each position.
    */
   private float[] sampleField(float[] positions, float[] results)
   {
      // Positions hold xyz triples, so the point count is length/3.
      final int voxelCount = positions.length/3;
      final float[][] interpolatedDisplacements =
                          new float[3][voxelCount];  // note dimension always 3

      // A supplied results array must hold points*dimensions values. computeStep passes 3-element
      // arrays for a single point.
      if ( results == null )
         results = new float[voxelCount*this.dimensions];
      for ( int dim = 0; dim < this.dimensions; dim++ )
      {
         this.interpolators[dim].interpolate(positions, interpolatedDisplacements[dim]);
         for ( int point = 0; point < voxelCount; point++ )
         {
            // Results are interleaved per point. For example, with 2 dimensions, point 1 and dim 0
            // go to index 2.
            results[point*this.dimensions+dim] = interpolatedDisplacements[dim][point];
         }
      }

      return results;

   } // sampleField()

   /**
    * Take one integration step along the vector field.
    * This method optionally also updates the given augmented Jacobian and inverse
    * Jacobian matrices along with the point.
    * @param point position vector to integrate.
    * @param stepSize the step size (may be negative).
    * @param jac optional augmented ((dimensions+1) square) Jacobian matrix
    *            to update, or <code>null</code> to just integrate the vector field.
    * @param jacInv optional augmented ((dimensions+1) square) inverse Jacobian matrix
    *               to update; required if <code>jac</code> is not <code>null</code>.
    * @return an array of <code>float</code> xyz positions.
    */
   float[] dormandPrinceStep(float[] point,
                             float stepSize, // may be -ve
                             float[][] jac,
                             float[][] jacInv)
   {
      final float[] p_1 = new float[3];  // allocate 3, rather than dimensions, so that we always return xyz, even on a z slice
      // The embedded error estimate is computed into a scratch array and discarded, so no
      // step-size adaptation takes place here.
      this.computeStep(point, stepSize, p_1, jac, jacInv, new float[3]);
      return p_1;
   } // dormandPrinceStep

   /**
    * Take one integration step, calculating the embedded error estimate at the same time.
    * This method optionally also updates the given augmented Jacobian and inverse
    * Jacobian matrices along with the point.
    * @param point position vector to integrate.
    * @param stepSize the step size (may be -ve).
    * @param p_1 xyz result of the step; allocated by caller.
    * @param jac optional augmented ((dimensions+1) square) Jacobian matrix
    *            to update, or <code>null</code> to just integrate the vector field.
    * @param jacInv optional augmented ((dimensions+1) square) inverse Jacobian matrix
    *               to update; required if <code>jac</code> is not <code>null</code>.
    * @param t_1 xyz result of the embedded error estimate; allocated by caller.
    */
   private void computeStep(final float[] point,
                            final float   stepSize,  // may be -ve
                            final float[] p_1,
                            final float[][] jac,
                            final float[][] jacInv,
                            final float[] t_1)
   {  // embedded Runge-Kutta method
      // All arrays have 3 elements. In 2D only x and y are written, so z stays 0 in tempPoint and
      // in p_1.
      final float[] k1 = new float[3],
                    k2 = new float[3],
                    k3 = new float[3],
                    k4 = new float[3],
                    k5 = new float[3],
                    k6 = new float[3],
                    tempPoint = new float[3];

      // The field does not depend on time; every stage samples the same interpolators.
      this.sampleField(point, k1);
      for ( int dim = 0; dim < this.dimensions; dim++ )
         tempPoint[dim] = point[dim] + RK_C2*stepSize*k1[dim];
      this.sampleField(tempPoint, k2);
      for ( int dim = 0; dim < this.dimensions; dim++ )
         tempPoint[dim] = point[dim] + stepSize*(RK_A31*k1[dim] + RK_A32*k2[dim]);
      this.sampleField(tempPoint, k3);
      for ( int dim = 0; dim < this.dimensions; dim++ )
         tempPoint[dim] = point[dim] + stepSize*(RK_A41*k1[dim] + RK_A42*k2[dim] + RK_A43*k3[dim]);
      this.sampleField(tempPoint, k4);
      for ( int dim = 0; dim < this.dimensions; dim++ )
         tempPoint[dim] = point[dim] + stepSize*(RK_A51*k1[dim] + RK_A52*k2[dim] + RK_A53*k3[dim] + RK_A54*k4[dim]);
      this.sampleField(tempPoint, k5);
      for ( int dim = 0; dim < this.dimensions; dim++ )
         tempPoint[dim] = point[dim] + stepSize*(RK_A61*k1[dim] + RK_A62*k2[dim] + RK_A63*k3[dim] + RK_A64*k4[dim] + RK_A65*k5[dim]);
      this.sampleField(tempPoint, k6);

      // the 5th order step is the actual integrator
      for ( int dim = 0; dim < this.dimensions; dim++ )
         p_1[dim] = point[dim] + stepSize*(RK_B1*k1[dim] + RK_B3*k3[dim] + RK_B4*k4[dim] + RK_B6*k6[dim]);

      // this is the embedded error estimate
      for ( int dim = 0; dim < this.dimensions; dim++ )
         t_1[dim] = stepSize*(RK_E1*k1[dim] + RK_E3*k3[dim] + RK_E4*k4[dim] + RK_E5*k5[dim] + RK_E6*k6[dim]);

      // jac and jacInv are overwritten in place. Both must be (dimensions+1) square, and jacInv
      // must be non-null when jac is.
      if ( jac != null ) // also integrate the Jacobians
      {
         // first we make the augmented matrix for the displacement in time
         float[][] jInvTime = new float[this.dimensions+1][this.dimensions+1];
         // This is an identity matrix whose last column holds point - p_1, the negative of this
         // step's movement.
         for ( int i = 0; i < this.dimensions+1; i++ )
            jInvTime[i][i] = 1.0f;
         for ( int dim = 0; dim < this.dimensions; dim++ )
            jInvTime[dim][this.dimensions] = point[dim] - p_1[dim];
         // The translation is applied in front of the existing Jacobian.
         float[][] jTime = SeriesDb.multiply(jInvTime, jac);

         // now make the augmented matrix for the derivative wrt space
         float[][] jp = new float[this.dimensions+1][this.dimensions+1];
         float[] singleValue = new float[1];
         for ( int comp = 0; comp <= this.dimensions; comp++ )
            for ( int dim = 0; dim <= this.dimensions; dim++ )
            {
               // This builds I - stepSize*J, where J is the field's spatial derivative sampled at
               // the start point only. The augmented last row and column keep the identity.
               if ( comp == dim )
                  jp[comp][dim] = 1.0F;

               if ( comp < this.dimensions && dim < this.dimensions )
                  jp[comp][dim] -= this.jacobianInterpolators[comp][dim].interpolate(point, singleValue)[0]*stepSize;
            }

         // This is inverted after multiplying by the old jac.
         float[][] jSpace = SeriesDb.invert(SeriesDb.multiply(jp, jac));

         // update the inverse Jacobian
         float[][] jmInvTime = SeriesDb.multiply(jSpace, jacInv);

         // copy to the return values:
         for ( int comp = 0; comp <= this.dimensions; comp++ )
         {
            // The copy comes after all the products, because jTime and jSpace both read the old
            // jac.
            for ( int dim = 0; dim <= this.dimensions; dim++ )
            {
               jac[comp][dim] = jTime[comp][dim];
               jacInv[comp][dim] = jmInvTime[comp][dim];
            }
         }

      } // if ( jac != null )


   } // computeStep()

   /**
    * Construct a single 4D (5D for 3D fields) image containing the vector field as a sequence
    * of time frames.
    * Copies the image information from a given template image.
    * @param image template image to copy dimension etc. information from.
    * @param vectorFields the vector fields to write.
    * @param steps the number of integration steps that any subsequent method is expected to use.
    * @return a new image, with all the vector fields added as 2D or 3D frames.
    * @throws IOException if the image data could not be transferred.
    */
   static WritableImage toImage(final ReadableImage image,
                                final VectorField[] vectorFields,
                                final int steps)
          throws IOException
   {
      // Every field is assumed to share the grid of vectorFields[0]. An empty array throws
      // ArrayIndexOutOfBoundsException.
      final int timeFrames = vectorFields.length;
      final int[] dims;
      // The dims order is {time, component, [depth,] height, width}, which fromImage relies on.
      if ( vectorFields[0].dimensions == 2 ) // 2D images
      {
         dims = new int[] // single z slice
                        {
                           timeFrames,
                           vectorFields[0].dimensions,
                           vectorFields[0].height,
                           vectorFields[0].width
                        };
      }
      else // 3D images
      {
         dims = new int[] // multiple z slices
                        {
                           timeFrames,
                           vectorFields[0].dimensions,
                           vectorFields[0].depth,
                           vectorFields[0].height,
                           vectorFields[0].width
                        };
      }
      // The image has 4 dimensions for 2D fields and 5 for 3D fields.
      WritableImage vectorFieldsImage = ImageUtils.getWritableImage(image,
                                                                    ImageUtils.getWritableImageClass(image.getClass()),
                                                                    vectorFields[0].dimensions+2, // "+2" for time as well
                                                                    dims,
                                                                    PixelDataType.FLOAT);
      // The step count is only kept by images that can store info; fromImage reads it back under
      // the same key.
      if ( vectorFieldsImage instanceof InfoStorer )
         ((InfoStorer)vectorFieldsImage).putInfo(INTEGRATION_STEPS_KEY, Integer.toString(steps));
      final int sliceSize = vectorFields[0].width*vectorFields[0].height;
      for ( int t = 0; t < timeFrames; t++ ) // for each time index
      {
         for ( int vd = 0; vd < vectorFields[0].dimensions; vd++ ) // vector element; 2D or 3D
         {
            for ( int sliceIndex = 0; sliceIndex < vectorFields[0].depth; sliceIndex++ ) // for each slice
            {
               // Slice number = t*dimensions*depth + component*depth + slice. For example, with 3
               // components and 10 slices, t=1, component 2, slice 4 gives slice 54.
               vectorFieldsImage.putSlice(
                     Arrays.copyOfRange(vectorFields[t].displacement[vd],
                                        sliceIndex*sliceSize,
                                        (sliceIndex+1)*sliceSize),
                     t*vectorFields[0].dimensions*vectorFields[0].depth +        // 3D slices for each time point
                     vd*vectorFields[0].depth +                                  // the slices of each vector component
                     sliceIndex);                                                // the slice within the current component
            } // for all slices
         }
      }

      return vectorFieldsImage;
   } // toImage()

   /**
    * Construct the vector fields from a single 5D (or 4D) image of
    * vector fields over time.
    * @param image image that contains the vector fields as a sequence of times, as
    *              x, y, z slices (3D) or just the x and y slices (2D).
    * @param steps single-element array that receives the number of integration steps
    *              stored in the image, or -1 if not known.
    * @param reversed <code>true</code> if we want to extract the vector fields in the reverse
    *                 order, otherwise extract in the forward order.
    * @return the two vector fields.
    * @throws InvalidImageException if the image is invalid.
    */
   public static VectorField[] fromImage(final ReadableImage image,
                                         final int[] steps,
                                         final boolean reversed)
           throws InvalidImageException
   {
      // The float[] cast on slices below depends on this check.
      if ( image.getPixelDataType() != PixelDataType.FLOAT )
         throw new InvalidImageException("vector fields image does not have the expected floating-point data type");

      int nDim = image.getNDim();
      int[] dims = image.getDims();
      int width = image.getNCols();
      int height = image.getNRows();
      int depth;
      // In a 5D image, depth is dims[nDim-3], following the order written by toImage.
      if ( nDim == 5 ) // multi-slice image
      {
         depth = dims[nDim-3];
      }
      else if ( nDim == 4 ) // single slice image
      {
         depth = 1;
      }
      else
         throw new InvalidImageException("cannot reconstruct vector fields; invalid image dimensionality " + nDim);
      // Spacings that are not set default to 1 mm.
      float xSpacing = 1.0f;
      try
      {
         xSpacing = image.getPixelXSize();
      }
      catch (final ParameterNotSetException ignored){}
      float ySpacing = 1.0f;
      try
      {
         ySpacing = image.getPixelYSize();
      }
      catch (final ParameterNotSetException ignored){}
      float zSpacing = 1.0f;
      try
      {
         zSpacing = image.getPixelZSize();
      }
      catch (final ParameterNotSetException ignored){}

      steps[0] = -1;
      if ( image instanceof InfoStorer )
      {
         try
         {
            steps[0] = Integer.parseInt(((InfoStorer)image).getInfo(INTEGRATION_STEPS_KEY));
            // Odd values become -1 and are then raised to 2, so any odd value or value below 2
            // ends up as 2, and values above 64 become 64. For example, 7 gives 2, 100 gives 64
            // and 16 stays 16. steps stays -1 only when the info is absent, not a number, or the
            // image cannot store info.
            if ( steps[0] % 2 != 0 )
               steps[0] = -1;
            if ( steps[0] < 2 )
               steps[0] = 2;
            if ( steps[0] > 64 )
               steps[0] = 64;
         }
         catch (final InfoNotFoundException | NumberFormatException e){ /* ignore - leave steps as -1 */}
      }

      try
      {
         // Only the first two time frames are read. reversed swaps which frame goes into which
         // slot.
         final VectorField[] vectorFields = new VectorField[2];
         final int sliceSize = width*height;
         for ( int vectorFieldIndex = 0; vectorFieldIndex < 2; vectorFieldIndex++ )
         {
            vectorFields[vectorFieldIndex] = new VectorField(width, height, depth, xSpacing, ySpacing, zSpacing, false);
            int vfIndex = vectorFieldIndex;
            if (reversed)
               vfIndex = 1-vectorFieldIndex;
            for ( int dim = 0; dim < vectorFields[vectorFieldIndex].dimensions; dim++ )
            {
               for ( int sliceIndex = 0; sliceIndex < depth; sliceIndex++ )
               {
                  // This uses the same slice numbering as toImage, so toImage output can be read
                  // back here.
                  final float[] slice = (float[])image.getSlice(vfIndex*vectorFields[vectorFieldIndex].dimensions*depth + dim*depth + sliceIndex);
                  for ( int i = 0; i < vectorFields[vectorFieldIndex].width*vectorFields[vectorFieldIndex].height; i++ )
                     vectorFields[vectorFieldIndex].displacement[dim][sliceIndex*sliceSize + i] = slice[i];
               } // for each slice in 3D image
            } // for each vector component (displacement in an orthogonal direction)
         } // for each vector field

         return vectorFields;
      }
      catch (final InstantiationException | CancelledException e)
      {
         // Construction failures are reported as an invalid image.
         throw new InvalidImageException("cannot reconstruct vector fields: " + e.getMessage());
      }
   } // fromImage()

   /**
    * Write each vector field component to a new file.
    * @param prefix filename prefix for each vector field component.
    * @param data vector field data.
    * @param width width of each image in pixels.
    * @param height height of each image in pixels.
    * @param depth depth of each image in pixels.
    */
   private static void writeNiftiFiles(final String prefix,
                                       final float[][] data,
                                       final int width,
                                       final int height,
                                       final int depth)
   {
      try
      {
         // The written spacing is always 1 mm, whatever the field's actual spacing.
         final Float pixdims[] = {1.0f,1.0f,1.0f};

         // Sizes are cast to short, so values above 32767 do not survive.
         NIFTIImage zeroImage = new NIFTIImage(ANZPixFormat.FLOAT,
                                               (short)width,
                                               (short)height,
                                               (short)depth,
                                               (short)1);
         zeroImage.setPixelSpacing(pixdims);
         NIFTIImage oneImage = new NIFTIImage(ANZPixFormat.FLOAT,
                                              (short)width,
                                              (short)height,
                                              (short)depth,
                                              (short)1);
         oneImage.setPixelSpacing(pixdims);
         NIFTIImage twoImage = null;
         // A z component is written only when depth > 1. data then needs a third row.
         if ( depth > 1 )
         {
            twoImage = new NIFTIImage(ANZPixFormat.FLOAT,
                                      (short)width,
                                      (short)height,
                                      (short)depth,
                                      (short)1);
            twoImage.setPixelSpacing(pixdims);
         }
         float[] pix = new float[width*height*depth];

         for ( int i = 0; i < width*height*depth; i++ )
            pix[i] = data[0][i];
         zeroImage.putPix(pix, true);

         for ( int i = 0; i < width*height*depth; i++ )
            pix[i] = data[1][i];
         oneImage.putPix(pix, true);

         if ( depth > 1 )
         {
            for ( int i = 0; i < width*height*depth; i++ )
               pix[i] = data[2][i];
            twoImage.putPix(pix, true);
         }

         // Components go to files named prefix + "x", "y" and "z".
         zeroImage.write(prefix + "x");
         zeroImage.close();

         oneImage.write(prefix + "y");
         oneImage.close();

         if ( depth > 1 )
         {
            twoImage.write(prefix + "z");
            twoImage.close();
         }
      }
      catch (final Exception e)
      {
         // Any failure ends the JVM with status -1.
         e.printStackTrace();
         System.exit(-1);
      }
   } // writeNiftiFiles

   // embedded Runge-Kutta method coefficients

   private static final float RK_C2 = 0.2F;
   /**
    * Each row of A coefficients sums to its stage's node: 0.075+0.225 = 0.3, 0.3-0.9+1.2 = 0.6,
    * row 5 sums to 1.0 and row 6 to about 0.875.
    */
   private static final float RK_A31 = 0.075F;
   private static final float RK_A32 = 0.225F;
   private static final float RK_A41 = 0.3F;
   private static final float RK_A42 = -0.9F;
   private static final float RK_A43 = 1.2F;
   private static final float RK_A51 = -0.2037037F;
   private static final float RK_A52 = 2.5F;
   private static final float RK_A53 = -2.5925925F;
   private static final float RK_A54 = 1.2962962F;
   private static final float RK_A61 = 0.029495804F;
   private static final float RK_A62 = 0.34179688F;
   private static final float RK_A63 = 0.04159433F;
   private static final float RK_A64 = 0.4003454F;
   private static final float RK_A65 = 0.061767578F;
   /**
    * The B weights sum to 1 (0.0978836+0.40257648+0.21043772+0.2891022), so a constant field moves
    * a point by exactly stepSize times the field. Stages 2 and 5 have weight 0.
    */
   private static final float RK_B1 = 0.0978836F;
   private static final float RK_B3 = 0.40257648F;
   private static final float RK_B4 = 0.21043772F;
   private static final float RK_B6 = 0.2891022F;
   /**
    * The E weights sum to about 0, so a constant field gives a zero error estimate.
    */
   private static final float RK_E1 = -0.004293777F;
   private static final float RK_E3 = 0.018668562F;
   private static final float RK_E4 = -0.034155026F;
   private static final float RK_E5 = -0.019321987F;
   private static final float RK_E6 = 0.039102197F;

} // class VectorField
