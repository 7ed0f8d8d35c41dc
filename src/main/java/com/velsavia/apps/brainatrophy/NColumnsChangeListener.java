package com.velsavia.apps.brainatrophy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to respond to changes in the number of columns.
 */
class NColumnsChangeListener implements ActionListener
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
    NColumnsChangeListener(BrainAtrophyFrame frame)
    {
        this.frame = frame;
    }

    /**
     * Updates the visibility of the template and Brain Finder controls.
     *
     * @param e The Event.
     */
    public void actionPerformed(ActionEvent e)
    {
        // The column count is the number of time points. It decides both the template option (more
        // than two) and the Brain Finder panel (more than one image).
        this.frame.updateTemplateVisibility();
        this.frame.updateBrainFinderVisibility();
    }

}
