package com.velsavia.geom3d;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Passes state changes on to the dialog.
 */
class IsoSurfaceSelectionDialog$ChangeListener
        implements ChangeListener {
    final IsoSurfaceSelectionDialog dialog;
    IsoSurfaceSelectionDialog$ChangeListener(IsoSurfaceSelectionDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void stateChanged(ChangeEvent e) {
        // Every state change is forwarded to IsoSurfaceSelectionDialog.access$200; the event
        // itself is not used.
        IsoSurfaceSelectionDialog.access$200(dialog);
    }
}
