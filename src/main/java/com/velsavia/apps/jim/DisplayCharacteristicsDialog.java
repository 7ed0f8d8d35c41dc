/*
 * Shows a modal dialog with three text fields for minimum luminance, maximum luminance and gamma,
 * filled from the static ColourMapping settings when the dialog is built. Four buttons drive it
 * through nested listeners that each hold a reference back to the dialog: Set Defaults only
 * rewrites the field text, Apply and Apply & Save both go through applySettings, and Done hides
 * the dialog. applySettings parses each field with its own range check and requires the minimum to
 * be below the maximum. It then pushes the values into ColourMapping and asks the owning frame to
 * update its colour mapping. Parse and mapping failures end in a beep and an error message box
 * instead of propagating.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A Class to allow the user to set the display characteristics of the display.
 * <p>
 * The dialog fields are initialised from the current colour mapping settings.
 */
final class DisplayCharacteristicsDialog extends JDialog
{
    /**
     * Package-private so the nested listener classes can read and rewrite them; each holds the
     * text of one setting, which is only parsed when applySettings runs.
     */
    final JTextField minLuminanceField = new JTextField(8);
    final JTextField maxLuminanceField = new JTextField(8);
    final JTextField gammaField = new JTextField(8);

    /* Owner of this dialog. */
    private final MasterMainDisplayFrame owner;

    /**
     * Constructor.
     *
     * @param masterDisplayFrame The owner of this dialog.
     */
    public DisplayCharacteristicsDialog(MasterMainDisplayFrame masterDisplayFrame)
    {
        // Modal, so the owner frame is blocked while this is visible; the fields are filled from
        // ColourMapping only here, so showing the same instance again shows whatever text was last
        // left in them.
        super(masterDisplayFrame, "Display Characteristics", true); // construct modal dialog

        // store the owner
        this.owner = masterDisplayFrame;

        // initialise the minimum luminance field
        this.minLuminanceField.setText(Float.toString(ColourMapping.getMinLuminance()));
        this.minLuminanceField.setToolTipText("The display luminance when displaying pure black under ambient light");

        // initialise the maximum luminance field
        this.maxLuminanceField.setText(Float.toString(ColourMapping.getMaxLuminance()));
        this.maxLuminanceField.setToolTipText("The display luminance when displaying pure white under ambient light");

        // initialise the gamma field
        this.gammaField.setText(Float.toString(ColourMapping.getGamma()));
        this.gammaField.setToolTipText("The gamma value for the display");

        // build the buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());

        JButton defaultsButton = new JButton("Set Defaults");
        defaultsButton.setToolTipText("Click to put the defaults in the fields");
        defaultsButton.addActionListener(new DisplayCharacteristicsDialog.DefaultsActionListener(this));
        defaultsButton.setMargin(ComponentUtils.NULL_INSETS);

        JButton applyButton = new JButton("Apply");
        applyButton.setToolTipText("Click to apply the settings");
        applyButton.addActionListener(new DisplayCharacteristicsDialog.ApplyActionListener(this));
        applyButton.setMargin(ComponentUtils.NULL_INSETS);

        JButton applySaveButton = new JButton("Apply & Save");
        applySaveButton.setToolTipText("Click to save the display settings for this computer");
        applySaveButton.addActionListener(new DisplayCharacteristicsDialog.SaveSettingsNodeActionListener(this));
        applySaveButton.setMargin(ComponentUtils.NULL_INSETS);

        JButton doneButton = new JButton("Done");
        doneButton.setToolTipText("Click to finish");
        doneButton.addActionListener(new DisplayCharacteristicsDialog.DoneActionListener(this));
        doneButton.setMargin(ComponentUtils.NULL_INSETS);

        // Spacer panels with weight 1.0 at both ends and 0.2 between buttons share the spare
        // width, keeping the buttons centred with small gaps; for example 260 spare pixels split
        // over a total weight of 2.6 give 100 to each end spacer and 20 to each of the three gaps.
        GridBagConstrainer.constrain(buttonPanel, new JPanel(),
                0, 0, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0,
                0, 0, 0, 0);
        // RELATIVE x places each component just after the previous one in row 0, so the order of
        // these calls sets the left-to-right order of buttons and spacers.
        GridBagConstrainer.constrain(buttonPanel, defaultsButton,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0,
                5, 0, 5, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(),
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER, 0.2, 0.2,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, applyButton,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0,
                5, 0, 5, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(),
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER, 0.2, 0.2,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, applySaveButton,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0,
                5, 0, 5, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(),
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER, 0.2, 0.2,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, doneButton,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0,
                5, 0, 5, 0);

        GridBagConstrainer.constrain(buttonPanel, new JPanel(),
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.EAST, 1.0, 1.0,
                0, 0, 0, 0);

        // build the dialog
        Container contentPane = this.getContentPane();
        // Each row of the content pane holds a name label, the field and a unit label; the gridy
        // of 0 to 2 picks the row and RELATIVE fills the columns left to right.
        contentPane.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(contentPane,
                new JLabel("Min. luminance"),
                0, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0,
                0, 10, 0, 5);
        GridBagConstrainer.constrain(contentPane,
                this.minLuminanceField,
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
                5, 0, 5, 0);
        GridBagConstrainer.constrain(contentPane,
                new JLabel("<html>Cd / m<sup>2</sup>"),
                GridBagConstraints.RELATIVE, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
                5, 0, 5, 0);

        GridBagConstrainer.constrain(contentPane,
                new JLabel("Max. luminance"),
                0, 1, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0,
                0, 10, 0, 5);
        GridBagConstrainer.constrain(contentPane,
                this.maxLuminanceField,
                GridBagConstraints.RELATIVE, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
                5, 0, 5, 0);
        GridBagConstrainer.constrain(contentPane,
                new JLabel("<html>Cd / m<sup>2</sup>"),
                GridBagConstraints.RELATIVE, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
                5, 0, 5, 0);

        GridBagConstrainer.constrain(contentPane,
                new JLabel("Gamma"),
                0, 2, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0,
                0, 5, 0, 5);
        GridBagConstrainer.constrain(contentPane,
                this.gammaField,
                GridBagConstraints.RELATIVE, 2, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
                5, 0, 5, 5);
        // An empty label fills the unit column of the gamma row, which has no unit, so all three
        // rows keep the same column structure.
        GridBagConstrainer.constrain(contentPane,
                new JLabel(""),
                GridBagConstraints.RELATIVE, 2, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
                5, 0, 5, 0);

        GridBagConstrainer.constrain(contentPane,
                buttonPanel,
                0, 3, 0, 1, // gridwidth zero => REMAINDER
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
                5, 0, 5, 0);

        // pack gives the dialog its final size first, which centring over the owner frame then
        // uses.
        this.pack();

        FrameUtils.centreComponent(this, masterDisplayFrame);
    } // end of constructor

    /**
     * Applies the settings in the fields to the display.
     */
    final void applySettings()
    {
        // Parses in the order minimum, maximum, gamma, so when several fields are bad only the
        // first failing one is reported; nothing reaches ColourMapping unless all three pass their
        // range checks.
        try
        {
            float newMinLum = this.parseMinLuminance();
            float newMaxLum = this.parseMaxLuminance();
            float newGamma = this.parseGamma();
            // Equal values are rejected too: 100 and 100 fail here, while 100 and 100.5 pass.
            // Throwing NumberFormatException routes this case to the outer catch, which shows it
            // the same way as a parse error.
            if (newMinLum >= newMaxLum)
                throw new NumberFormatException("max luminance must be greater than min");
            else
                try
                {
                    ColourMapping.setDisplaySettings(newMinLum, newMaxLum, newGamma);
                    // Reached only when setDisplaySettings returns without throwing, so the owner
                    // is asked to update only after ColourMapping has accepted the new values.
                    this.owner.updateColourMapping();
                }
                catch (InvalidColourMappingException e)
                {
                    Beep.boop();
                    JOptionPane.showMessageDialog(this,
                            "Error: " + e.getMessage() + ".", "Not Set!", JOptionPane.ERROR_MESSAGE);
                }
        }
        catch (NumberFormatException e)
        {
            Beep.boop();
            // For example an empty minimum field shows "Error: minimum luminance is invalid."
            JOptionPane.showMessageDialog(this,
                    "Error: " + e.getMessage() + ".", "NotSet!", JOptionPane.ERROR_MESSAGE);
        }
    } // end of applySettings()

    /**
     * Parse the minimum luminance from the text field.
     *
     * @return The new value for the minimum luminance.
     * @exception NumberFormatException if the result cannot be read.
     */
    private float parseMinLuminance()
    {
        float newMinLum;
        try
        {
            // trim allows surrounding spaces, so " 2.5 " reads as 2.5; an empty or non-numeric
            // field throws, and the exception is replaced by one whose message names this field.
            newMinLum = Float.parseFloat(this.minLuminanceField.getText().trim());
        }
        catch (NumberFormatException e)
        {
            throw new NumberFormatException("minimum luminance is invalid");
        }

        // Both bounds are inclusive: 0.1 and 3900.0 are accepted, 0.09 and 3900.5 are not.
        if (newMinLum < 0.1f)
            throw new NumberFormatException("minimum luminance is below allowed minimum (0.1)");

        if (newMinLum > 3900.0f)
            throw new NumberFormatException("minimum luminance is above allowed maximum (3900.0)");

        return newMinLum;

    } // end of parseMinLuminance()

    /**
     * Parse the maximum luminance from the text field.
     *
     * @return The new value for the maximum luminance.
     * @exception NumberFormatException if the result cannot be read.
     */
    private float parseMaxLuminance()
    {
        float newMaxLum;
        try
        {
            newMaxLum = Float.parseFloat(this.maxLuminanceField.getText().trim());
        }
        catch (NumberFormatException e)
        {
            throw new NumberFormatException("maximum luminance is invalid");
        }

        // Same inclusive 0.1 to 3900.0 range as the minimum; the ordering of the two values is
        // checked in applySettings, not here.
        if (newMaxLum < 0.1f)
            throw new NumberFormatException("maximum luminance is below allowed minimum (0.1)");

        if (newMaxLum > 3900.0f)
            throw new NumberFormatException("maximum luminance is above allowed maximum (3900.0)");

        return newMaxLum;

    } // end of parseMaxLuminance()

    /**
     * Parse the gamma value from the text field.
     *
     * @return The new value for the gamma value.
     * @exception NumberFormatException if the result cannot be read.
     */
    private float parseGamma()
    {
        float newGamma;
        try
        {
            newGamma = Float.parseFloat(this.gammaField.getText().trim());
        }
        catch (NumberFormatException e)
        {
            throw new NumberFormatException("gamma value is invalid");
        }

        // Inclusive range 1.0 to 3.0, so the default 2.6 passes and 0.8 is rejected.
        if (newGamma < 1.0f)
            throw new NumberFormatException("gamma value is below allowed minimum (1.0)");

        if (newGamma > 3.0f)
            throw new NumberFormatException("gamma value is above allowed maximum (3.0)");

        return newGamma;

    } // end of parseGamma()

    /**
     * A listener for the defaults button.
     */
    final static class DefaultsActionListener implements ActionListener
    {
        /**
         * Each listener keeps the dialog it was built with, which is how it reaches the
         * package-private fields and methods.
         */
        final DisplayCharacteristicsDialog dialog;

        DefaultsActionListener(final DisplayCharacteristicsDialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Only the text changes; the defaults 1.0, 300.0 and 2.6, all inside the parse ranges,
            // take effect when Apply or Apply & Save is pressed.
            dialog.minLuminanceField.setText(Float.toString(1.0f));

            dialog.maxLuminanceField.setText(Float.toString(300.0f));

            dialog.gammaField.setText(Float.toString(2.6f));

        } // end of actionPerformed()

    } // end of DefaultsActionListener class

    /**
     * A listener for the done button.
     */
    final static class DoneActionListener implements ActionListener
    {
        final DisplayCharacteristicsDialog dialog;

        DoneActionListener(final DisplayCharacteristicsDialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Hides rather than disposes, so the dialog and its field text can be shown again.
            dialog.setVisible(false);
        } // end of actionPerformed()

    } // end of DoneActionListener class

    /**
     * A listener for the apply and save button.
     */
    final static class SaveSettingsNodeActionListener implements ActionListener
    {
        final DisplayCharacteristicsDialog dialog;

        SaveSettingsNodeActionListener(final DisplayCharacteristicsDialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Parse and mapping errors are caught and reported inside applySettings, so they do
            // not stop savePreferences from being called afterwards.
            dialog.applySettings();
            ColourMapping.savePreferences();
        } // end of actionPerformed()

    } // end of SaveSettingsNodeActionListener class

    /**
     * A listener for the apply button.
     */
    final static class ApplyActionListener implements ActionListener
    {
        final DisplayCharacteristicsDialog dialog;

        ApplyActionListener(final DisplayCharacteristicsDialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Applies without saving, and the dialog stays open so the result can be seen and
            // adjusted.
            dialog.applySettings();
        } // end of actionPerformed()

    } // end of ApplyActionListener class

} // end of DisplayCharacteristicsDialog class
