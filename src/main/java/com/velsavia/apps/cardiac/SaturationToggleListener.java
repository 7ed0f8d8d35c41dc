/*
 * Shows the saturation settings panel only while its check box is ticked.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaturationToggleListener implements ActionListener
{
    final PerfusionSettingsPanel panel;

    SaturationToggleListener(final PerfusionSettingsPanel panel)
    {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e)
    {
        this.panel.saturationPanel.setVisible(this.panel.saturationCheckBox.isSelected());
        // Repacking the parent frame resizes it to fit the panel now shown or hidden.
        this.panel.parentFrame.pack();
    }
}
