package com.velsavia.apps.brainatrophy;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listen to changes to the classification threshold value.
 */
final class ThresholdSliderListener implements ChangeListener
{
    /**
     * The parent BrainAtrophyFrame.
     */
    final BrainAtrophyFrame frame;

    /**
     * Constructor.
     *
     * @param frame the parent frame.
     */
    ThresholdSliderListener(final BrainAtrophyFrame frame)
    {
        this.frame = frame;
    }

    /**
     * Updates the threshold display from the slider value.
     *
     * @param e the event.
     */
    public void stateChanged(ChangeEvent e)
    {
        // A slider value of 420 gives 0.42. Redisplaying sets the slider to the same value, which
        // fires no further change event, so this does not loop.
        float thresholdValue = ((JSlider) e.getSource()).getValue() / 1000.0F;
        this.frame.setThresholdDisplay(thresholdValue);
    }
}
