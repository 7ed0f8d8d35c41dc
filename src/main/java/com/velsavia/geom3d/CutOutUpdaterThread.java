package com.velsavia.geom3d;

import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import java.util.Enumeration;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;

/**
 * A thread that updates the cut-out of all of the BranchGroups
 * in a canvas3D.
 */
class CutOutUpdaterThread extends CancellableThread {

    private final Point3f cutOutPoint;
    private final CutOutType cutOutType;

    final ImageDisplayCanvas3D canvas;

    /**
     * Create a cut-out updater thread.
     *
     * @param canvas      the canvas on which the images are to be cut out.
     * @param cutOutPoint the cut-out point.
     * @param cutOutType  the type of cut-out.
     */
    CutOutUpdaterThread(final ImageDisplayCanvas3D canvas,
                        final Point3f cutOutPoint,
                        final CutOutType cutOutType) {
        super();
        this.canvas = canvas;
        this.setName(this.getClass().getSimpleName());
        this.cutOutPoint = cutOutPoint;
        this.cutOutType = cutOutType;
    } // constructor

    @Override
    public void run() {
        // Every child of imageObjectGroup is cast to BranchGroup below, so only BranchGroups may
        // be added to it.
        Enumeration branchGroupEnum = this.canvas.imageObjectGroup.getAllChildren();

        // The frame may be null, so both the busy and ready cursor calls are guarded.
        if (this.canvas.parentFrame != null)
            this.canvas.parentFrame.busyCursors();
        try {
            // search for image display BranchGroups
            if (branchGroupEnum != null) {
                // loop over all BranchGroups
                while (branchGroupEnum.hasMoreElements()) {
                    BranchGroup group = (BranchGroup) branchGroupEnum.nextElement(); // next BranchGroup
                    // get the user data that was associated with this BranchGroup
                    Object userData = group.getUserData();
                    // Groups whose user data is not a GeometryGenerator, including null user data,
                    // are left unchanged.
                    if (userData instanceof GeometryGenerator) {
                        // we have an image display
                        GeometryGenerator imageDisplay = (GeometryGenerator) userData;

                        // find the Appearance, and the old Shape3D
                        Appearance appearance = null;
                        BranchGroup oldShapeBranchGroup = null;
                        // loop over all children in the BranchGroup
                        Enumeration shapeBranchGroupEnum = group.getAllChildren();
                        while (shapeBranchGroupEnum.hasMoreElements()) {
                            BranchGroup tmpBranchGroup = (BranchGroup) shapeBranchGroupEnum.nextElement();
                            // Only the first child of each sub-group is checked. If several
                            // sub-groups hold a Shape3D, the last one found supplies the
                            // appearance and is the one replaced.
                            if (tmpBranchGroup.getChild(0) instanceof Shape3D) {
                                // found it - its capabilities should allow it to be changed
                                Shape3D oldImageShape = (Shape3D) tmpBranchGroup.getChild(0);
                                appearance = oldImageShape.getAppearance();
                                oldShapeBranchGroup = tmpBranchGroup;
                            }
                        }

                        try {
                            // generate the new geometry
                            List<Geometry> geometry = imageDisplay.getGeometry(this.cutOutPoint, this.cutOutType, this.flag);

                            // create the new Shape3D objects, and add them into a BranchGroup
                            BranchGroup parentBranchGroup = new BranchGroup();
                            // ALLOW_CHILDREN_READ lets a later run call getChild(0) on this group
                            // once it is live, because this group then becomes the old shape
                            // group. ALLOW_DETACH lets it be taken out again.
                            parentBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
                            parentBranchGroup.setCollidable(false);
                            parentBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
                            // Each generated Geometry becomes its own Shape3D, and all of them
                            // share the one Appearance taken from the old shape.
                            for (Geometry geom : geometry) {
                                Shape3D newImageShape = new Shape3D(geom, appearance);
                                // With these capabilities the shape's geometry and appearance can
                                // still be read and replaced after it is part of the live scene.
                                newImageShape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                                newImageShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
                                newImageShape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
                                newImageShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
                                parentBranchGroup.addChild(newImageShape);
                            }

                            // add the branch group back in to the master branch group
                            group.addChild(parentBranchGroup);
                            // remove the old shape branch group
                            group.removeChild(oldShapeBranchGroup);
                        } catch (CancelledException ce) {
                            // A cancel stops the remaining groups. Groups already updated keep
                            // their new cut-out, and the finally block still restores the cursor.
                            return;
                        }
                    }
                }
            }
        } finally {
            // This runs on every exit path, including cancellation and exceptions, so the busy
            // cursor set above is always cleared.
            if (this.canvas.parentFrame != null)
                this.canvas.parentFrame.readyCursors();
        }
    } // run
} // CutOutUpdaterThread
