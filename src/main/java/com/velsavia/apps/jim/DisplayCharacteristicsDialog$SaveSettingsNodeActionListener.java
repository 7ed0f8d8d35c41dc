package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for the apply and save button.
 */
final class DisplayCharacteristicsDialog$SaveSettingsNodeActionListener implements ActionListener
{
    final DisplayCharacteristicsDialog dialog;

    DisplayCharacteristicsDialog$SaveSettingsNodeActionListener(final DisplayCharacteristicsDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Applies the fields first, then asks ColourMapping to store its current settings as
        // preferences.
        dialog.applySettings();
        ColourMapping.savePreferences();
    } // end of actionPerformed()

} // end of SaveSettingsNodeActionListener class
