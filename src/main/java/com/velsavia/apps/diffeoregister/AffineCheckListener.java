/*
 * Keeps the affine-registration and apply-transform check boxes of an AffinePanel from both being
 * selected, shows the transform file selector only while applying is selected, and repacks the
 * parent frame so the layout fits.
 */
package com.velsavia.apps.diffeoregister;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * An action listener for the affine panel selectors.
 */
class AffineCheckListener implements ActionListener
{
    final AffinePanel panel;

    AffineCheckListener(final AffinePanel panel)
    {
        this.panel = panel;
    } // AffineCheckListener constructor

    public void actionPerformed(final ActionEvent event)
    {
        final JCheckBox cb = (JCheckBox) event.getSource();

        // Selecting either box clears the other, but clearing a box leaves the other unchanged, so
        // both may end unselected.
        if (cb == this.panel.affineCheckBox)
            if (this.panel.affineCheckBox.isSelected())
                this.panel.applyCheckBox.setSelected(false);

        if (cb == this.panel.applyCheckBox)
            if (this.panel.applyCheckBox.isSelected())
                this.panel.affineCheckBox.setSelected(false);

        this.panel.transformFileSelector.setVisible(this.panel.applyCheckBox.isSelected());
        this.panel.parent.pack();
    } // actionPerformed()

} // class AffineCheckListener
