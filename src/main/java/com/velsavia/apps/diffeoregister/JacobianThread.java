package com.velsavia.apps.diffeoregister;

import com.velsavia.filter.SobelFilter;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.util.Arrays;

/**
 * Worker thread to build a Jacobian component interpolator for a {@link VectorField}.
 */
class JacobianThread extends Thread
{
   /**
    * 0, 1 and 2 stand for x, y and z. The result is the derivative of displacement component along
    * direction.
    */
   final int direction;
   final int component;
   final StringBuilder messages;
   final VectorField owner;

   /**
    * Sole constructor.
    * Initialises the thread by copying the parameter values to member variables.
    * @param direction <code>0</code> for <code>x</code>,
    *                  <code>1</code> for <code>y</code>,
    *                  <code>2</code> for <code>z</code>.
    * @param component <code>0</code> for <code>x</code>,
    *                  <code>1</code> for <code>y</code>,
    *                  <code>2</code> for <code>z</code>.
    * @param messages message to be returned in the event of a problem. This
    *                 is synchronized, and should be cleared and replaced with
    *                 an explanatory message only in case of an exception.
    */
   JacobianThread(final VectorField owner,
                  final int direction,
                  final int component,
                  final StringBuilder messages)
   {
      this.owner = owner;
      this.direction = direction;
      this.component = component;
      this.messages = messages;
   }

   @Override
   public void run()
   {
      try
      {
         final SobelFilter sobelFilter;
         // Case 2 is only reached for 3D fields, because rebuildInterpolators only loops
         // directions below dimensions.
         switch ( this.direction )
         {
            case 0:
               if ( owner.dimensions == 2 )
                  sobelFilter = SobelFilter.new2DXInstance(owner.xSpacing);
               else
                  sobelFilter = SobelFilter.new3DXInstance(owner.xSpacing);
               break;
            case 1:
               if ( owner.dimensions == 2 )
                  sobelFilter = SobelFilter.new2DYInstance(owner.ySpacing);
               else
                  sobelFilter = SobelFilter.new3DYInstance(owner.ySpacing);
               break;
            case 2:
               sobelFilter = SobelFilter.new3DZInstance(owner.zSpacing);
               break;
            default:
               throw new InternalError("unexpected switch in case: " + this.direction);
         }
         // This scale normalises the Sobel weights. For the usual kernel, the 1,2,1 smoothing sums
         // to 4 per extra axis and the central difference spans two voxels, giving 4*2 = 8 in 2D
         // and 4*4*2 = 32 in 3D.
         if ( owner.dimensions == 2 )
            sobelFilter.scale(1/8f);
         else
            sobelFilter.scale(1/32f);

         // The filter works in place, so it runs on a copy to keep the displacement untouched.
         float[] pixels = Arrays.copyOf(owner.displacement[this.component], owner.displacement[this.component].length);
         sobelFilter.filterInPlaceFloat(pixels, owner.width, owner.height, owner.depth, (MonitorWorker)null, false);

         // The slot is filled only on success. The same periodic, linear interpolation is used as
         // for the value interpolators.
         owner.jacobianInterpolators[this.component][this.direction] =
              VolumeInterpolator.getInstance(pixels,
                                             PixelDataType.FLOAT,
                                             owner.width,
                                             owner.height,
                                             owner.depth,
                                             owner.xSpacing,
                                             owner.ySpacing,
                                             owner.zSpacing,
                                             BoundaryCondition.PERIODIC,
                                             (Float)null,
                                             InterpolationType.LINEAR);
      }
      catch (final CancelledException e)
      {
         // On failure the slot stays null, which rebuildInterpolators reports. Several threads
         // share messages, so it is replaced under its lock, and the last failure wins.
         synchronized(this.messages)
         {
            this.messages.setLength(0);
            this.messages.append(e.getMessage());
         }
      }
      catch (final OutOfMemoryError e)
      {
         synchronized(this.messages)
         {
            this.messages.setLength(0);
            this.messages.append("out of memory");
         }
      }
      catch (final Throwable t)
      {
         synchronized(this.messages)
         {
            this.messages.setLength(0);
            this.messages.append(t.getMessage());
         }
      }
   } // run

}
