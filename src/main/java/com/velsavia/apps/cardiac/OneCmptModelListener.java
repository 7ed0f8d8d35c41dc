/*
 * Attached to the one-compartment radio, this still tests fermiRadio, which the shared ButtonGroup
 * has just deselected, so the frame controls become disabled.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OneCmptModelListener implements ActionListener
{
    final PerfusionSettingsPanel panel;

    OneCmptModelListener(final PerfusionSettingsPanel panel)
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
