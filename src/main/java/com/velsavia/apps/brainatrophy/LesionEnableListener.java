package com.velsavia.apps.brainatrophy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to handle when the lesion checkbox is selected or deselected.
 */
class LesionEnableListener implements ActionListener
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
    LesionEnableListener(BrainAtrophyFrame frame)
    {
        this.frame = frame;
    }

    /**
     * Shows the lesion settings when the lesion checkbox is selected and repacks the frame.
     *
     * @param e The Event.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Showing or hiding the settings changes the frame's preferred size.
        this.frame.lesionSettingsPanel.setVisible(this.frame.lesionCheckBox.isSelected());
        // Resizes the window to fit the settings panel's new state.
        this.frame.pack();
    }

}
