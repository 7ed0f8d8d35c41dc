/*
 * Re-runs the frame's updateSetupVisibility each time the image grid reports a change in its
 * column count, so the iteration and template panels show only above two time points.
 */
package com.velsavia.apps.brainfu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for the image grid column count.
 */
class ColumnCountListener implements ActionListener
{
    final BrainFollowUpFrame frame;

    ColumnCountListener(BrainFollowUpFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        this.frame.updateSetupVisibility();
    }
}
