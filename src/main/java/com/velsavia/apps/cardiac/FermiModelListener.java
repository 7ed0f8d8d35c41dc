/*
 * Enables the first-pass-minimum frame label and spinner only while the Fermi model is selected.
 * This matches getAifMinFrame, which reads that spinner only then.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FermiModelListener implements ActionListener
{
    final PerfusionSettingsPanel panel;

    FermiModelListener(final PerfusionSettingsPanel panel)
    {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (this.panel.fermiRadio.isSelected())
        {
            this.panel.aifMinFrameLabel.setEnabled(true);
            this.panel.aifMinFrameSpinner.setEnabled(true);
        }
        else
        {
            this.panel.aifMinFrameLabel.setEnabled(false);
            this.panel.aifMinFrameSpinner.setEnabled(false);
        }
    }
}
