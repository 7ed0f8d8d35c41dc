package com.velsavia.apps.cord;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.fourier.SplineEvaluator;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import javax.vecmath.Point2d;

/**
 * Computes one vector of an update step for the {@link CordFinder3} class.
 */
class VectorUpdater extends Thread {

     /**
      * The vector index.
      */
   private final int i;

     /**
      * The index of the history buffer to use.
      */
  private final int hi;

     /**
      * The link length.
      */
  private final int linkLength;

     /**
      * The history of the snake coordinates.
      */
  private final double[][] points_history;

     /**
      * The output array.
      */
  private final double[] out;

      /**
       * The maximum value in the image.
       */
   private final float max;

     /**
      * The scaling factor.
      */
  private final float scaleFactor;

      /**
       * The previous coordinates of the point in the image space.
       */
   private final Point2d[] imPoints;

      /**
       * The primary direction field.
       */
   private final SplineEvaluator eV;

      /**
       * The secondary direction field.
       */
   private final SplineEvaluator eV2;

      /**
       * The x interpolator.
       */
   private final VolumeInterpolator xInterpolator;

      /**
       * The y interpolator.
       */
   private final VolumeInterpolator yInterpolator;

      /**
       * The z interpolator.
       */
   private final VolumeInterpolator zInterpolator;

   /**
    * Constructor.
    *
    * @param i a vector index in the snake coordinate array.
    * @param hi the index of the coordinate array history to use.
    * @param linkLength the link length.
    * @param points_history the history of the snake coordinates.
    * @param out the output array.
    * @param scaleFactor the scaling factor.
    * @param imPoints the snake coordinates.
    * @param max the maximum value in the image.
    * @param eV the primary vector field.
    * @param eV2 the secondary vector field.
    * @param xInterpolator the x-interpolator.
    * @param yInterpolator the y-interpolator.
    * @param zInterpolator the z-interpolator.
    */
   VectorUpdater(int i,
                 int hi,
                 int linkLength,
                 double[][] points_history,
                 double[] out,
                 float max,
                 float scaleFactor,
                 Point2d[] imPoints,
                 SplineEvaluator eV,
                 SplineEvaluator eV2,
                 VolumeInterpolator xInterpolator,
                 VolumeInterpolator yInterpolator,
                 VolumeInterpolator zInterpolator)
     {
      super();

      // Every instance gets the same thread name, the simple class name, so threads of this kind
      // can be recognised but not told apart by name.
      this.setName(this.getClass().getSimpleName());

      this.i = i;
      this.hi = hi;
      this.linkLength = linkLength;
      this.points_history = points_history;
      this.out = out;
      this.max = max;
      this.scaleFactor = scaleFactor;
      this.imPoints = imPoints;
      this.eV = eV;
      this.eV2 = eV2;
      this.xInterpolator = xInterpolator;
      this.yInterpolator = yInterpolator;
      this.zInterpolator = zInterpolator;
   } // constructor

   @Override
   public void run()
   {
      try
      {
         // This fills out[0] to out[63], so out and points_history[i-hi] must each hold at least
         // 64 values, and i-hi must index an existing history row.
         for (int j = 0; j < 64; j++)
         {
            // The update term for component j comes from CordFinder3.gradientForce, which reads the shared
            // snake state; this thread writes only into out.
            float bj = CordFinder3.gradientForce(i, hi, linkLength, j, this.scaleFactor, this.imPoints, this.points_history, this.max,
                                      this.eV, this.eV2, this.xInterpolator, this.yInterpolator, this.zInterpolator);

            // The step is damped to 80% of bj. For example, a history value of 10.0 with bj = 5
            // gives vj = 4.0 and out[j] = 14.0.
            double vj = 0.80F * bj;
            // out is the caller's array and is written in place, so the caller must join this
            // thread before reading the results.
            this.out[j] = this.points_history[i-hi][j] + vj;

            // Negative results are floored at zero: a history value of 2.0 with bj = -5 gives 2.0
            // - 4.0 = -2.0, which is stored as 0.0.
            if (this.out[j] < 0.0)
               this.out[j] = 0.0;
            if (this.out[j] > 4.0F*this.max)
               this.out[j] = this.max;
         } // for j
      }
      catch (InvalidImageException e) {
         // Thread.run cannot throw checked exceptions, so each failure is rethrown as an
         // InternalError carrying the original message. This ends only this thread.
         throw new InternalError(e.getMessage());
      }
      catch (CancelledException e) {
         throw new InternalError(e.getMessage());
      }
      catch (InvalidArgumentException e) {
         throw new InternalError(e.getMessage());
      }
   } // run()

} // class VectorUpdater
