package com.velsavia.apps.brainatrophy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to handle when the pipeline stage selection is changed.
 */
class StageChangeListener implements ActionListener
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
    StageChangeListener(BrainAtrophyFrame frame)
    {
        this.frame = frame;
    }

    /**
     * Enables the classification controls when the classification stage is selected.
     *
     * @param e the event.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Both stage radio buttons share this listener. The four calls match the constructor's
        // initial setup, so the classification controls follow whichever stage is selected.
        this.frame.thresholdPanel.setEnabled(this.frame.classificationRadio.isSelected());
        this.frame.thresholdSlider.setEnabled(this.frame.classificationRadio.isSelected());
        this.frame.thresholdField.setEnabled(this.frame.classificationRadio.isSelected());
        this.frame.classPanel.setEnabled(this.frame.classificationRadio.isSelected());
    }

}
