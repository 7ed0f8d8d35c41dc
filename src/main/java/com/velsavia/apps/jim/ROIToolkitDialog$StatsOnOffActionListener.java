package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Turns ROI statistics display on or off from the stats toggle.
 */
final class ROIToolkitDialog$StatsOnOffActionListener implements ActionListener
{
    final ROIToolkitDialog dialog;

    ROIToolkitDialog$StatsOnOffActionListener ( ROIToolkitDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed ( ActionEvent event )
    {
        // Any other active tool is deselected before the stats state changes.
        if ( this.dialog.otherToolButton.isSelected() ) {
            this.dialog.deselectOtherTool();
        }

        // Turning stats on disables ROI operations. Turning stats off does not re-enable them
        // here.
        if ( this.dialog.statsToggle.isSelected() ) {
            this.dialog.setROIOperationsEnabled( false );
        }

        if ( !this.dialog.statsToggle.isSelected() ) {
            this.dialog.statsPanel.clearStats();
        } else {
            // The cursors are restored even if the stats update throws.
            try {
                this.dialog.frame.busyCursors();
                this.dialog.frame.updateROIStats();
            } finally {
                this.dialog.frame.readyCursors();
            }
        }

    }
}
