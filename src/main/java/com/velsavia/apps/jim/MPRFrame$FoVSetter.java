package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * An object to set the Field of View along one axis of the resampling cuboid.
 */
class MPRFrame$FoVSetter
{
    final MPRFrame frame;
    final int axis;
    final boolean flip;

    /**
     * The constructor.
     *
     * @param frame the frame whose resampling cuboid is changed.
     * @param axis the axis to set the field of view for: 0 for x, 1 for y and 2 for z.
     * @param flip set to true to flip the axis.
     */
    MPRFrame$FoVSetter(final MPRFrame frame, final int axis, final boolean flip)
    {
        this.frame = frame;
        this.axis = axis;
        this.flip = flip;
    }

    /**
     * Change the Field of View.
     *
     * @param startPos the position of the first slice in the axis, in mm.
     * @param finishPos the position of the last slice in the axis, in mm.
     * @param drawInMPR if true, draw the MPR views now.
     */
    void setFieldOfView(float startPos, float finishPos, boolean drawInMPR)
    {
        // if the "flip" boolean value is set, we reverse the sense of the axis
        if (this.flip)
        {
            // reverse the axis
            finishPos *= -1.0F;
            startPos *= -1.0F;
        }

        if (frame.resamplingCuboid != null)
        {
            Cuboid resamplingCuboidClone = frame.resamplingCuboid.clone();

            // work out the offset of the centre of the volume from the origin of the axis:
            float centreOffset = (startPos + finishPos) / 2.0F;

            // work out the normalized direction cosine for the relevant axis:
            Vector3f[] dirns = resamplingCuboidClone.getDirCos(); // get the direction cosines of the volume
            // The axis must be 0, 1 or 2, since it indexes both the direction cosines and the
            // pixel sizes.
            Vector3f dirnVector = dirns[axis];
            dirnVector.normalize();
            dirnVector.scale(centreOffset);
            // move the centre of the resampling cuboid along the axis:
            Point3f centre = resamplingCuboidClone.getCentre();
            // The positions are relative to the current centre, so each call shifts it by
            // centreOffset rather than setting it.
            centre.add(dirnVector);
            resamplingCuboidClone.setCentre(centre);

            // calculate the number of post-resample slices for the relevant axis:
            int nSamples = Math.round((finishPos - startPos) / resamplingCuboidClone.getPixelSizes()[this.axis]);
            if (nSamples < 0)
                nSamples *= -1;
            if (nSamples < 1)
                nSamples = 1;
            resamplingCuboidClone.setNSamples(this.axis, nSamples);
            // Without drawing, only the view cuboid is replaced, leaving the resampling cuboid as
            // it was.
            if (drawInMPR)
                frame.setResamplingCuboid(resamplingCuboidClone);
            else // don't draw now - just move the view cuboid
                frame.setViewCuboid(resamplingCuboidClone);
            frame.updateCuboidFields();
        }
    }

}
