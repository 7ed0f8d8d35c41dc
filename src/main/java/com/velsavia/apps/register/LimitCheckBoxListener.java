/*
 * Enables or disables one limit's label, spinner and unit label to match the check box that fired
 * the action, delegating to RegistrationLimits.setLimitControlsEnabled.
 */
package com.velsavia.apps.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;

class LimitCheckBoxListener implements ActionListener
{
    private final JLabel enabledLabel;
    private final JSpinner spinner;
    private final JLabel unitLabel;

    LimitCheckBoxListener(JLabel enabledLabel, JSpinner spinner, JLabel unitLabel)
    {
        this.enabledLabel = enabledLabel;
        this.spinner = spinner;
        this.unitLabel = unitLabel;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        // The cast assumes this listener is registered only on a JCheckBox; any other event source
        // throws ClassCastException.
        JCheckBox selectBox = (JCheckBox)actionEvent.getSource();
        RegistrationLimits.setLimitControlsEnabled(selectBox, this.enabledLabel, this.spinner, this.unitLabel);
    }
}
