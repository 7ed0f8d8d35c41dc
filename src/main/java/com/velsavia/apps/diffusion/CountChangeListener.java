package com.velsavia.apps.diffusion;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listener for changes to the count of gradient vectors/b-matrices in the {@link GradientEditorDialog}.
 */
class CountChangeListener implements ChangeListener {
    /**
     * The outer JDialog.
     */
    final GradientEditorDialog owner;

    /**
     * The constructor.
     *
     * @param owner The outer {@link GradientEditorDialog}.
     */
    CountChangeListener(final GradientEditorDialog owner) {
        this.owner = owner;
    } 

    /**
     * Method to be invoked when the user has changed the number of gradient vectors/b-matrices in the spinner.
     *
     * @param evt the event.
     */
    @Override
    public void stateChanged(final ChangeEvent evt) {

        // The value is read from the spinner, not the event. The setValue inside setCount then
        // finds no change, so this listener is entered at most once more per change.
        this.owner.setCount((Integer)this.owner.countSpinner.getValue());

    } 
} // end of CountChangeListener class
