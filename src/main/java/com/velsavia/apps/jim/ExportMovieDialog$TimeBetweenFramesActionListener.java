package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * An action listener for the time between frames text field.
 */
final class ExportMovieDialog$TimeBetweenFramesActionListener implements ActionListener
{
    private final JSlider slider;
    private final MovieFrame movieFrame;

    public ExportMovieDialog$TimeBetweenFramesActionListener(final JSlider slider,
                                                             final MovieFrame movieFrame)
    {
        this.slider = slider;
        this.movieFrame = movieFrame;
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        JTextField source = (JTextField) ae.getSource();
        int sliderValue = 0;
        try
        {
            sliderValue = Integer.parseInt(source.getText().trim());
        }
        catch (NumberFormatException nfe)
        {
            this.movieFrame.showError("enter an integer: " + source.getText().trim() + " is an invalid time between frames");
            // Leaves both the slider and the typed text unchanged.
            return;
        }

        // Clamps to the slider's 0 to 1000 range, e.g. 1500 becomes 1000 and -20 becomes 0.
        if (sliderValue < 0)
            sliderValue = 0;
        if (sliderValue > 1000)
            sliderValue = 1000;
        // Writes the clamped value back so the field matches. Setting the slider then fires its
        // change listener, which writes the same text again.
        source.setText(Integer.toString(sliderValue));
        this.slider.setValue(sliderValue);
    } // end of actionPerformed()

} // end of TimeBetweenFramesActionListener class
