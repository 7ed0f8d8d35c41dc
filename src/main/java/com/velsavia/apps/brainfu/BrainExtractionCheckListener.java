package com.velsavia.apps.brainfu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener to turn the brain extraction threshold panel and the mask difference images check box on and off.
 */
class BrainExtractionCheckListener implements ActionListener
{
    final BrainFollowUpFrame frame;

    BrainExtractionCheckListener(BrainFollowUpFrame frame)
    {
        this.frame = frame;
    }

    /**
     * Masking uses the brain mask found by extraction, so the mask check box follows the
     * extraction box, just like the threshold panel.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        this.frame.brainExtractionPanel.setEnabled(this.frame.useBrainFinderCheck.isSelected());
        this.frame.maskDifferenceCheck.setEnabled(this.frame.useBrainFinderCheck.isSelected());
    }
}
