/*
 * Keeps the blood-T1 and calibration inputs of a PerfusionSettingsPanel exclusive. The selected
 * radio's label and input are enabled and the other pair is disabled.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BloodT1ToggleListener implements ActionListener
{
    final PerfusionSettingsPanel panel;

    BloodT1ToggleListener(final PerfusionSettingsPanel panel)
    {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e)
    {
        this.panel.bloodT1Label.setEnabled(this.panel.bloodT1Radio.isSelected());
        this.panel.bloodT1Spinner.setEnabled(this.panel.bloodT1Radio.isSelected());
        // Reading bloodT1Radio alone works because both radios share one ButtonGroup.
        this.panel.calibrationLabel.setEnabled(!this.panel.bloodT1Radio.isSelected());
        this.panel.calibrationField.setEnabled(!this.panel.bloodT1Radio.isSelected());
    }
}
