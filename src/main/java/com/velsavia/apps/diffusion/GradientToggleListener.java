package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to the gradient vector check box, which toggles the visibility of the gradient vector panel.
 */
class GradientToggleListener implements ActionListener {
    /**
     * The outer JDialog.
     */
    final GradientEditorDialog owner;

    /**
     * The constructor.
     *
     * @param owner The outer {@link GradientEditorDialog}.
     */
    GradientToggleListener(final GradientEditorDialog owner) {
        this.owner = owner;
    } 

    /**
     * When the user toggles the gradient check box, we must update the visibility of the
     * gradient panel.
     * 
     * @param e the event.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {

        // The panel, the table and the load button follow the checkbox together. Hidden table data
        // is kept, but getGradients and getBValue ignore it while unselected.
        this.owner.gradientPanel.setVisible(this.owner.gradientCheckBox.isSelected());
        this.owner.gradientScroll.setVisible(this.owner.gradientCheckBox.isSelected());
        this.owner.loadGradientsButton.setEnabled(this.owner.gradientCheckBox.isSelected());
        // pack resizes the dialog to take or release the space of the components just shown or
        // hidden.
        this.owner.pack();

    } 
} // end of GradientToggleListener class
