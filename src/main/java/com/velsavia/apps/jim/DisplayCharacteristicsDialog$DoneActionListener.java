package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for the done button.
 */
final class DisplayCharacteristicsDialog$DoneActionListener implements ActionListener
{
    final DisplayCharacteristicsDialog dialog;

    DisplayCharacteristicsDialog$DoneActionListener(final DisplayCharacteristicsDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Hides rather than disposes, so the same dialog can be shown again with its text left as
        // it was.
        dialog.setVisible(false);
    } // end of actionPerformed()

} // end of DoneActionListener class
