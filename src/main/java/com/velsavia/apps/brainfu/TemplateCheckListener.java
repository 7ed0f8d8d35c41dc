package com.velsavia.apps.brainfu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener to turn the template image panel on and off.
 */
class TemplateCheckListener implements ActionListener
{
    final BrainFollowUpFrame frame;

    TemplateCheckListener(BrainFollowUpFrame frame)
    {
        this.frame = frame;
    }

    /**
     * Enables the template panel only while the specify-template box is ticked. Its file setting
     * is kept either way.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        this.frame.templateImagePanel.setEnabled(this.frame.specifyTemplateCheck.isSelected());
    }
}
