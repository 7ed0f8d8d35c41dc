package com.velsavia.apps.jim;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A change listener for the end frame spinner.
 */
final class EndFrameControlPanel$FrameEndChangeListener implements ChangeListener
{
    final EndFrameControlPanel panel;

    EndFrameControlPanel$FrameEndChangeListener(final EndFrameControlPanel p)
    {
        this.panel = p;
    }

    @Override
    public void stateChanged(ChangeEvent ce)
    {
        int endFrame = ((Integer) this.panel.frameModel.getValue()) - 1; // this event fires when sm is changed
        // The endFrame > 0 check below stops the start index going negative. For example, end
        // index 4 with start 4 moves the start to 3.
        this.panel.movieFrame.setEndFrame(endFrame);

        // keep the start frame before the end frame
        if ((this.panel.movieFrame.getStartFrame() >= endFrame) && (endFrame > 0))
            this.panel.movieFrame.setStartFrame(endFrame-1);

    } // end of stateChanged()

} // end of FrameEndChangeListener class
