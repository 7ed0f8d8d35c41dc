package com.velsavia.video;

import com.velsavia.geom3d.ImageDisplayFrame3D;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener to apply the selected size to the display.
 */
@SuppressWarnings("serial")
class ApplySizeListener implements ActionListener
{
    /**
     * The control panel.
     */
    final VideoSizePanel panel;

    /**
     * The main image display.
     */
    final ImageDisplayFrame3D display;

    /**
     * Constructor for the {@code ApplySizeListener} class.
     * @param panel   the parameters control panel.
     * @param display the main image display.
     */
    ApplySizeListener(final VideoSizePanel panel,
                      final ImageDisplayFrame3D display)
    {
        this.panel = panel;
        this.display = display;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // getVideoSize also stores the choice in the preferences, so applying a size makes it the
        // default next time.
        final VideoSize videoSize = this.panel.getVideoSize();

        // For a custom size, this applies the spinner values; otherwise it applies the preset's
        // fixed dimensions.
        this.display.setCanvasSize(videoSize.width, videoSize.height);
    }
}
