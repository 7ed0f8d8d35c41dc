package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Updates the displayed image when the sequence is changed.
 */
class MPRFrame$4
implements ActionListener
{
    final MPRFrame frame;

    MPRFrame$4(MPRFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        ViewableImage theImage = frame.imageViewer.getDisplayedImage();
        if (theImage != null)
        {
            theImage.sequenceChanged();
            frame.imageViewer.updateDisplay();
            // The display has just been rebuilt for the new sequence, so it is marked unmodified.
            frame.imageViewer.setModified(false);
        }
    }
}
