/*
 * Follows the deformation check box of a DeformationPanel: while it is selected, the deformation
 * image selector and the invert box are shown and the frame's registration options are hidden, and
 * clearing the box reverses all three.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.register.RegisterFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener for the 'apply pre-computed deformation' selector.
 */
class DeformationToggleListener implements ActionListener
{
    final RegisterFrame parent;
    final DeformationPanel panel;

    DeformationToggleListener(final DeformationPanel panel,
                              final RegisterFrame parent)
    {
        this.panel = panel;
        this.parent = parent;
    } // DeformationToggleListener constructor

    public void actionPerformed(final ActionEvent event)
    {
        this.panel.deformationImageSelector.setVisible(this.panel.deformationCheckBox.isSelected());
        // DeformationPanel.setDefaults calls this listener by hand after clearing the box, so
        // restoring defaults also brings the registration options back.
        this.parent.setRegistrationOptionsVisible(!this.panel.deformationCheckBox.isSelected(), true);
        this.panel.invertCheckBox.setVisible(this.panel.deformationCheckBox.isSelected());
    } // actionPerformed()

} // class DeformationToggleListener
