/*
 * Integrates each voxel in the range [start, end) backwards along the owning field and samples an
 * interpolator where it lands. For each index it reads the voxel's xyz position from
 * owner.positions and takes steps Dormand-Prince steps of size -stepSize. It then stores the
 * sampler's value in results[index]. Threads share the results array, but each writes only its own
 * index range.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.image.VolumeInterpolator;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.util.CancelledException;

/**
 * Worker thread that integrates the positions of a range of voxels back along a
 * {@link VectorField} and samples an interpolator at the resulting positions.
 */
class IntegrationThread extends Thread
{
   final int start;
   final int end;
   final float time;
   final float[][][] sliceA;
   final float[][][] sliceB;
   final int steps;
   final float stepSize;
   final float[] results;
   final VectorField owner;
   final VolumeInterpolator sampler;

   /**
    * Sole constructor.
    * For parameter explanations see {@link VectorField#integrateParallel(float, float, int, VolumeInterpolator, float[][][], float[][][])}.
    */
   IntegrationThread(final VectorField owner,
                     final int start,
                     final int end,
                     final float time,
                     final float[][][] sliceA,
                     final float[][][] sliceB,
                     final int steps,
                     final float stepSize,
                     final float[] results,
                     final VolumeInterpolator sampler)
   {
      this.owner = owner;
      this.start = start;
      this.end = end;
      this.time = time;
      this.sliceA = sliceA;
      this.sliceB = sliceB;
      this.steps = steps;
      this.stepSize = stepSize;
      this.results = results;
      this.sampler = sampler;
   }

   @Override
   public void run()
   {
      try
      {
         int index;
         float[] p = new float[3];
         float[][]  jac = null,
                    jacInv = null;
         float[] result = new float[1];
         // Also bounded by voxelCount, so an end past the array is clipped.
         for ( index = this.start; index < this.end && index < owner.voxelCount; index++)
         {
            p[0] = owner.positions[3*index];
            p[1] = owner.positions[3*index+1];
            p[2] = owner.positions[3*index+2];
            float t = this.time;
            // When sliceA is null, jac stays null and only the position is integrated.
            if ( this.sliceA != null )
               jac = this.sliceA[index];
            if ( this.sliceB != null )
               jacInv = this.sliceB[index];
            for ( int step = 0; step < this.steps; step++ )
            {
               // The negated step runs backwards; with stepSize (timeB-timeA)/steps, e.g. 1/4 =
               // 0.25, each step moves back 0.25. The matrices are updated in place, so the slice
               // arrays hold the accumulated result.
               p = owner.dormandPrinceStep(p, (-this.stepSize), jac, jacInv);
               t += this.stepSize;
            }

            // The one-element buffer is reused for every voxel.
            this.results[index] = this.sampler.interpolate(p, result)[0];
         }
      }
      catch (final CancelledException e)
      {
         // On cancellation, results from this index onwards keep their initial values.
         System.err.println(e.getMessage());
      }
      catch (final Throwable t)
      {
         ErrorReporter.reportError(t);
      }
   }
} // class IntegrationThread
