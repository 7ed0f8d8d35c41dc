package com.velsavia.geom3d;

import com.velsavia.image.InvalidImageException;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Color;

import javax.vecmath.Color3f;

/**
 * A Thread to load the 3D graphics in the iso-surface algorithm.
 */
final class IsoSurfaceSelectionDialog$IsoSurfaceLoaderThread extends CancellableThread {
    private final IsoSurfaceSelectionDialog selectionDialog;
    private final float level;
    private final int nSmoothingIterations;

    /**
     * Creates an object which, when launched, will load the 3D graphics in the iso-surface algorithm.
     *
     * @param level                 the iso-surface level to choose.
     * @param nSmoothingIterations  the number of smoothing iterations to perform.
     * @throws InvalidArgumentException if no image is loaded.
     */
    IsoSurfaceSelectionDialog$IsoSurfaceLoaderThread(IsoSurfaceSelectionDialog selectionDialog,
                                                            final float level,
                                                            final int nSmoothingIterations)
            throws InvalidArgumentException {
        this.setName(this.getClass().getSimpleName());
        // This check runs before any field is set. With no generator, no thread is built and the
        // VRML menu item keeps its state.
        if (selectionDialog.isoSurfaceGenerator == null)
            throw new InvalidArgumentException("no image is loaded");
        this.level = level;
        this.nSmoothingIterations = nSmoothingIterations;
        this.selectionDialog = selectionDialog;

        // prevent VRML save while we are constructing the surface
        selectionDialog.saveVRMLMenuItem.setEnabled(false);
    }

    /**
     * Builds the iso-surface and replaces the displayed geometry.
     */
    @Override
    public void run() {
        //  set the new ISO surface level and shape it to graphics
        if (selectionDialog.parentFrame.imageDisplayCanvas3D != null) {
            // With no 3D canvas nothing runs, and VRML save stays disabled from the constructor.
            selectionDialog.busyCursors();
            try {
                selectionDialog.isoSurfaceGenerator.setLevel(this.level,
                        this.nSmoothingIterations,
                        this);
                // set any cut-out
                CutOutType cutOutType = selectionDialog.parentFrame.controlPanel3D.getCutOutType();
                // An unchecked cut-out box overrides the control panel's choice.
                if (!selectionDialog.cutOutCheckBox.isSelected())
                    cutOutType = CutOutType.NONE;
                // get material properties
                Color c = selectionDialog.colorButton.getColor();
                // Passing null makes a new array of red, green and blue in 0..1; the colour's
                // alpha is dropped.
                float[] colorArray = c.getRGBColorComponents(null);
                Color3f color = new Color3f(colorArray[0], colorArray[1], colorArray[2]);
                float shininess = selectionDialog.getShininess();
                // Alpha becomes transparency, e.g. alpha 0.75 gives transparency 0.25.
                float transparency = 1.0f - selectionDialog.alphaPanel.getAlpha();
                int fillMode = selectionDialog.getFillMode();
                // add a new scene graph
                selectionDialog.imageBranchGroup = selectionDialog.parentFrame.imageDisplayCanvas3D.replaceGeometry(
                        selectionDialog.imageBranchGroup,
                        selectionDialog.isoSurfaceGenerator,
                        color,
                        shininess,
                        transparency,
                        fillMode,
                        this);
                // VRML save is enabled again only on success. After an image error or a cancel it
                // stays disabled.
                selectionDialog.saveVRMLMenuItem.setEnabled(true);
            } catch (InvalidImageException e) {
                selectionDialog.showStatus(e.getMessage());
            } catch (CancelledException ce) {
                selectionDialog.showStatus("cancelled");
            } finally {
                // Cursors are restored even when setting the level or replacing the geometry fails
                // or is cancelled.
                selectionDialog.readyCursors();
            }
        }
    }

}
