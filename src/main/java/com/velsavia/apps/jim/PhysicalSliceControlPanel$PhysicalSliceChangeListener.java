package com.velsavia.apps.jim;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// updates the physical slice number on the display when the spinner changes

final class PhysicalSliceControlPanel$PhysicalSliceChangeListener
    implements ChangeListener
{
    final PhysicalSliceControlPanel panel;

    PhysicalSliceControlPanel$PhysicalSliceChangeListener(PhysicalSliceControlPanel panel)
    {
        // The panel supplies both the frame and the current 0-based index.
        this.panel = panel;
    }

    // called when the spinner has changed
    @Override
    public void stateChanged(ChangeEvent e)
    {
        // tell the display panels that the slice has changed
        this.panel.frame.setSliceIndex(this.panel.getSliceIndex());
    }
}
