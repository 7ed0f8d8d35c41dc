package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the "load b-matrices" button on the {@link GradientEditorDialog}.  It enables the user to
 * load a set of b-matrices from an ASCII file.
 */
class BMatrixButtonListener implements ActionListener {
    /**
     * The outer JDialog.
     */
    final GradientEditorDialog owner;

    /**
     * The constructor.
     *
     * @param owner The outer {@link GradientEditorDialog}.
     */
    BMatrixButtonListener(final GradientEditorDialog owner) {
        // The owner receives every click. This listener keeps no state of its own.
        this.owner = owner;
    } 

    /**
     * Method that is invoked when user clicks the "load b-matrices" button.
     * <p>
     * This loads a set of b-matrices from a 6 column ASCII file.
     *
     * @param e the event.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // The dialog expects a six-column table whose row count equals the current count.
        this.owner.loadBMatrices();
    } 
} // end of BMatrixButtonListener class
