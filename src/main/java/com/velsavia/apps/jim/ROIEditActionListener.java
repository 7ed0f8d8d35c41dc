/*
 * Routes ROI edit menu commands to the display frame that owns this listener, or reports on its
 * status line that no image is loaded.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener to handle ROI edit actions.
 */
final class ROIEditActionListener implements ActionListener
{
    private final MainDisplayFrame frame;

    public ROIEditActionListener(final MainDisplayFrame frame)
    {
        this.frame = frame;
    }

    /**
     * Responds to ROI edit menu selections.
     */
    @Override
    public void actionPerformed(final ActionEvent evt)
    {
        if (this.frame.getImage() != null)
        {
            this.frame.performROIEdit(evt.getActionCommand());
            // Returns keyboard focus to the frame once the edit is done.
            this.frame.requestFocus();
        }
        else
            this.frame.showStatus("no image is loaded");
    }
}
