package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A listener for the export and cancel buttons.
 */
final class ExportMovieDialog$ExportActionListener implements ActionListener
{
    private final ExportMovieDialog dialog;
    private final MovieFrame movieFrame;

    public ExportMovieDialog$ExportActionListener(final ExportMovieDialog dialog,
                                                  final MovieFrame movieFrame)
    {
        this.dialog = dialog;
        this.movieFrame = movieFrame;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // One listener serves both buttons. A JButton's action command defaults to its label, so
        // any command other than "Export" is treated as Cancel.
        JButton button = (JButton) e.getSource(); // get the action command

        if (button.getActionCommand().equals("Export"))
        {
            // Stays 1.0 if no scale button is selected.
            double scale = 1.0;
            try
            {

                if (this.dialog.quarterScaleButton.isSelected())
                    scale = 0.25;
                else if (this.dialog.halfScaleButton.isSelected())
                    scale = 0.5;
                else if (this.dialog.fullScaleButton.isSelected())
                    scale = 1.0;
                else if (this.dialog.doubleScaleButton.isSelected())
                    scale = 2.0;
                else if (this.dialog.quadrupleScaleButton.isSelected())
                    scale = 4.0;
                this.dialog.setVisible(false);
                // The time is parsed here from the field text. A non-integer throws before
                // exportAnimatedGif runs and is reported by the catch below.
                this.movieFrame.exportAnimatedGif(this.dialog.loopCheckBox.isSelected(),
                        Integer.parseInt(this.dialog.timeField.getText().trim()),
                        scale);
            }
            catch (NumberFormatException nfe)
            {
                movieFrame.showError("enter an integer: " + this.dialog.timeField.getText().trim() + " is an invalid time between frames");
            }
        }
        else // assume cancel
            this.dialog.setVisible(false);

    } // end of actionPerformed()

} // end of ExportActionListener class
