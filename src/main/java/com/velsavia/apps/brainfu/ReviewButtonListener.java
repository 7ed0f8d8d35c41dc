/*
 * Passes a click on the review button to the frame's reviewResults; the frame creates this
 * listener only when it has an owner viewer, the only case in which the button exists.
 */
package com.velsavia.apps.brainfu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * To review the last results.
 */
class ReviewButtonListener implements ActionListener
{
    final BrainFollowUpFrame frame;

    ReviewButtonListener(BrainFollowUpFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        synchronized(this)
        {
			this.frame.reviewResults();
        }
    }
}
