package com.velsavia.apps.brainatrophy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to respond to changes in the number of rows.
 */
class NRowsChangeListener implements ActionListener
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
    NRowsChangeListener(BrainAtrophyFrame frame)
    {
        this.frame = frame;
    }

    /**
     * Updates the visibility of the lesion and Brain Finder controls.
     *
     * @param e the event.
     */
    public void actionPerformed(ActionEvent e)
    {
        // The row count decides whether lesion options appear (more than one row) and, together
        // with the columns, whether Brain Finder is shown.
        this.frame.updateLesionPanelVisibility();
        this.frame.updateBrainFinderVisibility();
    }
}
