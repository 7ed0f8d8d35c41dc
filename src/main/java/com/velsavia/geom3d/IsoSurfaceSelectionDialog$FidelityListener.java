package com.velsavia.geom3d;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sets the fidelity when an action is performed.
 */
class IsoSurfaceSelectionDialog$FidelityListener
        implements ActionListener {
    final IsoSurfaceSelectionDialog dialog;
    IsoSurfaceSelectionDialog$FidelityListener(IsoSurfaceSelectionDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        // The event is not passed on; setFidelity takes no arguments, so every action is handled
        // alike.
        dialog.setFidelity();
    }
}
