package com.velsavia.apps.fuzzy;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens for changes to a slider and passes the scaled value to the target frame.
 */
final class FuzzySliderListener implements ChangeListener
{
    final MSLesionFinderFrame target;

    /**
     * Constructs a change listener for the slider.
     *
     * @param frame the target frame
     */
    FuzzySliderListener(MSLesionFinderFrame frame)
    {
        this.target = frame;
    }

    /**
     * this method is called whenever the slider value is changed.
     * <p>
     * The method retrieves a reference to the slider, gets the new slider value, divides it by 20, and informs
     * the target frame of the new value.
     *
     * @param event The slider change event. 
     */
    @Override
    public void stateChanged(ChangeEvent event)
    {
        // get reference to the slider
        JSlider slider = (JSlider)event.getSource();
        // Converting to float first makes the division below floating point, not integer.
        float value = slider.getValue();
        // The slider's integer position is scaled down by 20, so a position of 10 gives a prior
        // weight of 0.5 and 20 gives 1.0.
        float realvalue = value / 20.0F;
        // inform the target frame that the slider value has changed
        target.setPriorWeight(realvalue);

    } // stateChanged()
}
