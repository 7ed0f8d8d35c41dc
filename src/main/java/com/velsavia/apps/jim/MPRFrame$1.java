package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Tells the frame that the background image has changed, if an image is displayed.
 */
class MPRFrame$1
implements ActionListener
{
    final MPRFrame frame;

    MPRFrame$1(MPRFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        // Without a displayed image there is nothing to redraw, so the change is ignored.
        if (frame.imageViewer.getDisplayedImage() != null)
            frame.backgroundImageChanged();
    }
}
