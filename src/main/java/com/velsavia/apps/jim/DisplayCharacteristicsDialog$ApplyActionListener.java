package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for the apply button.
 */
final class DisplayCharacteristicsDialog$ApplyActionListener implements ActionListener
{
    final DisplayCharacteristicsDialog dialog;

    DisplayCharacteristicsDialog$ApplyActionListener(final DisplayCharacteristicsDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The dialog reports its own validation errors, so this listener has nothing to handle.
        dialog.applySettings();
    } // end of actionPerformed()

} // end of ApplyActionListener class
