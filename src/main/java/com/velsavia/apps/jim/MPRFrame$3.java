package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Tells the frame that the contrast settings have changed.
 */
class MPRFrame$3
implements ActionListener
{
    final MPRFrame frame;

    MPRFrame$3(MPRFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        // Unlike the image listeners, this is passed on whether or not an image is displayed.
        frame.contrastChanged();
    }
}
