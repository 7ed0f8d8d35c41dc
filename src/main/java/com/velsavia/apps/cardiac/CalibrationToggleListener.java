/*
 * Attached to the calibration radio, this re-derives the same enabled states as the blood-T1
 * radio's listener does.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CalibrationToggleListener implements ActionListener
{
    final PerfusionSettingsPanel panel;

    CalibrationToggleListener(final PerfusionSettingsPanel panel)
    {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Checking bloodT1Radio is enough, because the shared ButtonGroup has just deselected it,
        // so the calibration pair ends up enabled.
        this.panel.bloodT1Label.setEnabled(this.panel.bloodT1Radio.isSelected());
        this.panel.bloodT1Spinner.setEnabled(this.panel.bloodT1Radio.isSelected());
        this.panel.calibrationLabel.setEnabled(!this.panel.bloodT1Radio.isSelected());
        this.panel.calibrationField.setEnabled(!this.panel.bloodT1Radio.isSelected());
    }
}
