/*
 * Enables the manual lag entry only while the lag check box is ticked, matching getLag's null
 * otherwise.
 */
package com.velsavia.apps.cardiac;

class LagToggleListener implements java.awt.event.ActionListener
{
    final PerfusionSettingsPanel panel;

    LagToggleListener(final PerfusionSettingsPanel panel)
    {
        super();
        this.panel = panel;
    }

    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        this.panel.lagField.setEnabled(this.panel.lagCheckBox.isSelected());
    }
}
