package com.velsavia.apps.brainatrophy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to handle changes to the classification threshold fraction value.
 */
final class ThresholdFieldListener implements ActionListener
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
    ThresholdFieldListener(final BrainAtrophyFrame frame)
    {
        this.frame = frame;
    }

    /**
     * Applies the threshold typed in the text field, or restores the slider value if it is not a number.
     *
     * @param e the event.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Blank text is ignored, leaving the slider unchanged.
        String thresholdText = this.frame.thresholdField.getText().trim();
        if (!thresholdText.isEmpty())
        {
            try
            {
                Float threshold = Float.parseFloat(thresholdText);
                // Out-of-range numbers are clamped by the display update; for example, typing 2
                // shows 0.999.
                this.frame.setThresholdDisplay(threshold);
            }
            catch (NumberFormatException nfe)
            {
                // Unparsable text is replaced by the slider's current value, for example "0.420".
                this.frame.setThresholdDisplay(this.frame.getLesionThresholdFraction());
            }
        }
    }
}
