/*
 * Shows or hides the advanced panel's extra panel and extra component together, following the
 * toggle's selected state, then repacks the frame so its size matches the new content.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.register.RegisterFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener for the advanced options panel toggle button.
 */
class ExtraPanelToggleListener implements ActionListener
{
    final RegisterFrame frame;
    final AdvancedPanel p;

    ExtraPanelToggleListener(final AdvancedPanel p,
                             final RegisterFrame frame)
    {
        this.p = p;
        this.frame = frame;
    } // constructor

    public void actionPerformed(final ActionEvent ae)
    {
        this.p.extraPanel.setVisible(this.p.extraPanelToggle.isSelected());
        this.p.extraComponent.setVisible(this.p.extraPanelToggle.isSelected());
        // Without pack the frame keeps its old size after the components change visibility.
        this.frame.pack();
    } // actionPerformed()

} // class ExtraPanelToggleListener
