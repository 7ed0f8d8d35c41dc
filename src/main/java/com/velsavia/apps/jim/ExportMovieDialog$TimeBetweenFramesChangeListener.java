package com.velsavia.apps.jim;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A change listener for the time between frames slider.
 */
final class ExportMovieDialog$TimeBetweenFramesChangeListener implements ChangeListener
{
    private final JTextField textField;

    public ExportMovieDialog$TimeBetweenFramesChangeListener(final JTextField textField)
    {
        this.textField = textField;
    }

    @Override
    public void stateChanged(ChangeEvent ce)
    {
        // Attached only to the time slider. Runs on every value change, including during a drag
        // and when the field's listener sets the slider.
        JSlider source = (JSlider) ce.getSource();
        int timeVal = source.getValue();
        this.textField.setText(Integer.toString(timeVal));
    } // end of stateChanged()

} // end of TimeBetweenFramesChangeListener class
