package com.velsavia.apps.diffusion;

import com.velsavia.image.InvalidImageException;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import javax.vecmath.Point3f;

/**
 * A TractPropagator thread is used to propagate a streamline from a seed point through the DTI data volume.
 *
 */
class TractPropagator extends CancellableThread
{
   /**
    * Seed position in mm, as computed by the worker.
    */
   private final Point3f seed;
   private final TractographyWorker owner;

   /**
    * In the worker's calls, parent and owner are the same worker, so both locks below use one
    * monitor.
    */
   final TractographyWorker parent;

   /**
    * Constructor.
    *
    * @param parent       the worker that holds the tracking settings and collects the tracts.
    * @param x            x-position of seed point.
    * @param y            y-position of seed point.
    * @param z            z-position of seed point.
    * @param tractCount   the number of this tract, used in the progress message.
    * @param owner        the object which created this CancellableThread, and also controls it.
    */
   TractPropagator(TractographyWorker parent,
                   float x, float y, float z,
                   int tractCount,
                   TractographyWorker owner)
           throws CancelledException
   {
      super();
      this.parent = parent;
      this.setName(this.getClass().getSimpleName());
      this.seed = new Point3f(x, y, z);
      this.owner = owner;
      // Runs on the creating thread before start. If it throws, the thread is never started.
      owner.checkCancelled("Propagating tract " + tractCount + " ...");
   }

   @Override
   public void run()
   {
      // propagate a tract from this seed point
      try
      {
         // Returns null when the tract misses the target area.
         FibreTract tract = this.parent.grid.propagateTract(this.seed,
                                                            this.parent.seedPoints,
                                                            this.parent.threshold,
                                                            this.parent.curvatureLimit,
                                                            this.parent.stepLength,
                                                            this.parent.stopAtBoundary,
                                                            this.parent.stopAtLowFA,
                                                            this.parent.stopAtHighAngle,
                                                            this.owner);
         if (tract != null)
         {
            // tract passed through target area ...
            tract.trim(this.parent.trimDistance);
            // The worker also locks itself while reading or copying the tract list.
            synchronized (this.owner)
            {
               this.parent.tracts.add(tract);
            }
         }
         if (this.parent.verbose)
         {
            // print the verbose output in a synchronized way so that output from threads is not interleaved
            synchronized (this.parent)
            {
               System.out.println(this.parent.getProgName() + ": for seed point at " + this.seed + ":");
               if (tract != null)
               {
                  // Index 0 is the negative direction and 1 is the positive direction.
                  System.out.println(this.parent.getProgName() + ": -ve part of tract terminated because " +
                                     tract.getTerminationReason(0) + ".");
                  System.out.println(this.parent.getProgName() + ": +ve part of tract terminated because " +
                                     tract.getTerminationReason(1) + ".");
                  System.out.println(this.parent.getProgName() + ": tract length=" + tract.getLength() + " mm.");
                  System.out.println(this.parent.getProgName() + ": mean tract Trace=" + tract.getMeanTrace() + ".");
                  System.out.println(this.parent.getProgName() + ": mean tract FA=" + tract.getMeanFA() + ".");
                  System.out.println(this.parent.getProgName() + ": mean tract RA=" + tract.getMeanRA() + ".");
               }
               else
                  System.out.println(this.parent.getProgName() + ": tract does not pass through target area; discarded.");
               System.out.println(this.parent.getProgName() + ":");
            }
         }
      }
      catch (InvalidImageException e)
      {
         assert false : e.getMessage(); // can't happen here
      }
      catch (TractTerminatedException e)
      {
         // No tract is added for this seed. The other propagators carry on.
         if (this.parent.verbose)
            System.out.println(this.parent.getProgName() + ": from seed point at " + this.seed +
                               " tract terminated unexpectedly: " + e.getMessage() + ".");
      }
      catch (CancelledException e)
      {
         // A cancelled tract is dropped silently.
         return;
      }
      catch (InstantiationException e)
      {
         assert false : e.getMessage(); // can't happen
      }
   }

}
