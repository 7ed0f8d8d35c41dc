package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;

import javax.vecmath.Point3f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

/**
 * Moves the centre of the resampling cuboid by a drag in one of the views.
 */
class MPRFrame$CentreMover
{
    final MPRFrame frame;
    final Vector3f dragXAxis, dragYAxis;

    /**
     * The constructor.
     *
     * @param frame the frame whose resampling cuboid is moved.
     * @param dragXAxis weights of the cuboid axes for a drag along the x-axis of the displayed slice.
     * @param dragYAxis weights of the cuboid axes for a drag along the y-axis of the displayed slice.
     */
    MPRFrame$CentreMover(final MPRFrame frame, final Vector3f dragXAxis, final Vector3f dragYAxis)
    {
        this.frame = frame;
        this.dragXAxis = dragXAxis;
        this.dragYAxis = dragYAxis;
    }


    /**
     * Moves the centre of the resampling cuboid in the current view.
     *
     * @param dragVector the vector by which to move the centre on the current view slice.
     * @param drawInMPR  if true, draw the MPR views now.
     */
    void moveCentre(final Vector2f dragVector, boolean drawInMPR)
    {
        // Changes are made on a clone, and the frame's cuboids are replaced only by the set calls
        // below.
        Cuboid resamplingCuboidClone = frame.resamplingCuboid.clone();
        if (resamplingCuboidClone != null)
        {
            // convert the mouse motion into motion along the slice orientations:
            Vector3f[] dirns = resamplingCuboidClone.getDirCos(); // get the direction cosines of the volume
            Vector3f dragX = dirns[0];
            dragX.normalize();
            // Each axis moves by its weighted share of both drag components: with dragXAxis
            // (1,0,0), dragYAxis (0,1,0) and drag (3,2), axis 0 moves 3 and axis 1 moves 2.
            dragX.scale(dragXAxis.x * dragVector.x + dragYAxis.x * dragVector.y);
            Vector3f dragY = new Vector3f(dirns[1]);
            dragY.normalize();
            dragY.scale(dragXAxis.y * dragVector.x + dragYAxis.y * dragVector.y);
            Vector3f dragZ = new Vector3f(dirns[2]);
            dragZ.normalize();
            dragZ.scale(dragXAxis.z * dragVector.x + dragYAxis.z * dragVector.y);
            Vector3f dragVec = new Vector3f(dragX);
            dragVec.add(dragY);
            dragVec.add(dragZ);

            // now just add the mouse motion vector to the centre of the resampling cuboid:
            Point3f centre = resamplingCuboidClone.getCentre();
            centre.add(dragVec);
            resamplingCuboidClone.setCentre(centre);
            // When not drawing, only the view cuboid changes; DrawViewThread draws it in
            // preference to the resampling cuboid.
            if (drawInMPR)
                frame.setResamplingCuboid(resamplingCuboidClone);
            else // don't draw now - just move the view cuboid
                frame.setViewCuboid(resamplingCuboidClone);
            frame.updateCuboidFields();
            frame.imageViewer.repaint();
        }
    }

}
