package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for the defaults button.
 */
final class DisplayCharacteristicsDialog$DefaultsActionListener implements ActionListener
{
    final DisplayCharacteristicsDialog dialog;

    DisplayCharacteristicsDialog$DefaultsActionListener(final DisplayCharacteristicsDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Fills the fields only; the display does not change until Apply. These values are inside
        // the parse ranges, and min is below max.
        dialog.minLuminanceField.setText(Float.toString(1.0f));

        dialog.maxLuminanceField.setText(Float.toString(300.0f));

        dialog.gammaField.setText(Float.toString(2.6f));

    } // end of actionPerformed()

} // end of DefaultsActionListener class
