package com.velsavia.apps.brainatrophy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to handle when the Brain Finder checkbox is selected or deselected.
 */
class BrainFinderEnableListener implements ActionListener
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
    BrainFinderEnableListener(BrainAtrophyFrame frame)
    {
        this.frame = frame;
    }


    /**
     * Enables the brain extraction panel when the Brain Finder checkbox is selected.
     *
     * @param e the event.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Sets the enable state only. Whether the panel is shown at all depends on the grid size,
        // and the threshold is read only when the box is selected.
        this.frame.brainExtractionPanel.setEnabled(this.frame.brainFinderCheckBox.isSelected());
    }
}
