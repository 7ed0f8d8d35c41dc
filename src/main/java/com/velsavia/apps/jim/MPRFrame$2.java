package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Tells the frame that the overlay image has changed, if an image is displayed.
 */
class MPRFrame$2
implements ActionListener
{
    final MPRFrame frame;

    MPRFrame$2(MPRFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        // Without a displayed image there is nothing to redraw, so the change is ignored.
        if (frame.imageViewer.getDisplayedImage() != null)
            frame.overlayImageChanged();
    }
}
