package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the "load gradients" button on the {@link GradientEditorDialog}.  It enables the user to
 * load a set of gradient vectors from an ASCII file.
 */
class GradientButtonListener implements ActionListener {
    /**
     * The outer JDialog.
     */
    final GradientEditorDialog owner;

    /**
     * The constructor.
     *
     * @param owner The outer {@link GradientEditorDialog}.
     */
    GradientButtonListener(final GradientEditorDialog owner) {
        // The listener holds no state beyond the dialog it acts on.
        this.owner = owner;
    } 

    /**
     * Method that is invoked when user clicks the "load gradient vectors" button.
     * <p>
     * It enables the user to select and open an ASCII file containing gradient vectors, which it loads into
     * the gradient table.
     *
     * @param e the event.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // File selection, reading, the row-count check and error reporting all happen in the
        // dialog.
        this.owner.loadGradients();
    } 
} // end of GradientButtonListener class
