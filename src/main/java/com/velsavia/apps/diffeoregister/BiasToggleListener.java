package com.velsavia.apps.diffeoregister;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener for the bias field correction selection box.
 */
class BiasToggleListener implements ActionListener
{
    final BiasCorrectionPanel panel;

    BiasToggleListener(final BiasCorrectionPanel panel)
    {
        this.panel = panel;
    } // BiasToggleListener constructor

    public void actionPerformed(final ActionEvent event)
    {
        // The order label and spinner appear only while correction is selected, matching the
        // visibility set in the constructor.
        this.panel.biasOrderLabel.setVisible(this.panel.biasCheckBox.isSelected());
        this.panel.biasOrderSpinner.setVisible(this.panel.biasCheckBox.isSelected());
    } // actionPerformed()

} // class BiasToggleListener
