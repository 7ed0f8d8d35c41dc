package com.velsavia.geom3d;

import java.awt.Color;

import javax.vecmath.Color3f;

/**
 * A Thread to set the the material in the 3D graphics.
 */
class IsoSurfaceSelectionDialog$MaterialSetterThread extends Thread {
    final IsoSurfaceSelectionDialog dialog;

    IsoSurfaceSelectionDialog$MaterialSetterThread(IsoSurfaceSelectionDialog dialog) {
        super();
        this.dialog = dialog;
    }
    /**
     * Set the the material.
     */
    @Override
    public void run() {
        // Only the material of the existing branch group changes; the geometry is kept. With no 3D
        // canvas nothing happens.
        if (dialog.parentFrame.imageDisplayCanvas3D != null) {
            try {
                dialog.busyCursors();
                // get material properties
                Color c = dialog.colorButton.getColor();
                float[] colorArray = c.getRGBColorComponents(null);
                float shininess = dialog.getShininess();
                dialog.parentFrame.imageDisplayCanvas3D.setMaterial(dialog.imageBranchGroup,
                        new Color3f(colorArray[0], colorArray[1], colorArray[2]),
                        shininess);
                dialog.showStatus("material set");
            } finally {
                // Cursors are restored even if reading the controls or setMaterial throws.
                dialog.readyCursors();
            }

        }
    }

}
