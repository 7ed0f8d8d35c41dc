package com.velsavia.apps.diffusion;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A panel for specifying the tract propagation accuracy.
 */
class TractPropagationPanel extends JPanel
  implements PreferencesSettable
{
    /**
     * Instantiate an instance of this class.
     * @param preferences a Preferences object to extract initial settings from.
     */
    TractPropagationPanel(final Preferences preferences)
    {
        // Each accuracy gets a radio button followed by an empty stretching panel, all in row 0,
        // one after another.
        this.setLayout(new GridBagLayout());
        this.setBorder(new TitledBorder("Tract propagation"));
        final ButtonGroup buttonGroup = new ButtonGroup();

        // get the saved option
        PropagationAccuracy selectedAccuracy = PropagationAccuracy.DEFAULT;
        try {
            // The preference holds the enum name written by savePreferences. An unrecognised
            // stored value leaves DEFAULT selected.
            selectedAccuracy = PropagationAccuracy.fromString(preferences.get("accuracy", PropagationAccuracy.DEFAULT.name()));
        } catch (InvalidArgumentException e) {
            // use default
        }

        // set up the radio buttons
        for (PropagationAccuracy accuracy : PropagationAccuracy.values()) {
            final JRadioButton radioButton = new JRadioButton(accuracy.toString());
            radioButton.setToolTipText("Set the tract propagation accuracy to " + accuracy.toString());
            // The enum constant is stored on the button so the getter and setter can map buttons
            // back to constants without parsing labels.
            radioButton.putClientProperty("Accuracy", accuracy); // store the enum constant with the button
            GridBagConstrainer.constrain(this,
                                         radioButton,
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.CENTER,
                                         0.0, 0.0,
                                         0, 0, 0, 0);
            // This filler has a horizontal weight of 1.0, so spare width is shared between the
            // gaps and the buttons stay at their natural size.
            GridBagConstrainer.constrain(this,
                                         new JPanel(),
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.CENTER,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
            buttonGroup.add(radioButton);

            // All buttons share one ButtonGroup, so at most one is selected. If no constant
            // matches, none is selected and the getter falls back to DEFAULT.
            if (accuracy == selectedAccuracy)
                radioButton.setSelected(true);
        }

    } // TractPropagationPanel constructor


    /**
     * Gets the the selected accuracy.
     *
     * @return an enum constant specifying the accuracy.
     */
    PropagationAccuracy getSelectedAccuracy()
    {
        // Scans the direct children; the filler panels fail the instanceof test and are skipped.
        final int nComponents = this.getComponentCount();
        for (int i = 0; i < nComponents; i++) {
            final Component component = this.getComponent(i);
            if (component instanceof JRadioButton) {
                JRadioButton radioButton = (JRadioButton)component;
                if (radioButton.isSelected())
                    return (PropagationAccuracy)radioButton.getClientProperty("Accuracy");
            }
        }

        // just in case - should never get here - return the default
        return PropagationAccuracy.DEFAULT;

    } // TractPropagationPanel.getSelectedAccuracy() method


    /**
     * Sets the selected accuracy.
     *
     * @param accuracy an enum constant specifying the accuracy.
     */
    void setSelectedAccuracy(final PropagationAccuracy accuracy)
    {
        final int nComponents = this.getComponentCount();
        for (int i = 0; i < nComponents; i++) {
            final Component component = this.getComponent(i);
            if (component instanceof JRadioButton) {
                JRadioButton radioButton = (JRadioButton)component;
                // Constants are matched by identity. If none matches, the current selection is
                // left as it is.
                if ((PropagationAccuracy)radioButton.getClientProperty("Accuracy") == accuracy) {
                    radioButton.setSelected(true);
                    return;
                }
            }
        }

        // just in case - should never get here!
    } // TractPropagationPanel.setSelectedAccuracy() method


    /**
     * Errors are not displayed by this panel.
     */
    @Override
    public void showError(String message)
    {

    } // showError()


    @Override
    public void savePreferences(Preferences preferences)
    {
        // The enum name is stored rather than the label, so the constructor can read it back with
        // fromString.
        preferences.put("accuracy", this.getSelectedAccuracy().name());
    } // savePreferences()


    @Override
    public void setDefaults()
    {
        // set the defaults
        this.setSelectedAccuracy(PropagationAccuracy.DEFAULT);
    } // setDefaults()

} // TractPropagationPanel
