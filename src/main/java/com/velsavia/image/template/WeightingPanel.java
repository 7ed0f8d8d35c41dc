package com.velsavia.image.template;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A panel to allow selection of image weighting types.
 * <p>
 * Displays a set of radio buttons, each labelled with the name of a {@link Weighting}.  Only one may be selected at
 * a time.
 * <p>
 * The {@link #getSelectedWeighting()} method returns the {@link Weighting} that is currently selected.
 * <p>
 * The initially selected button is taken from a set of preferences. The {@link #setDefaults()}
 * method selects the default weighting.
 * <p>
 * You should call the {@link #savePreferences(Preferences)} method to save preferences in a
 * {@link Preferences} tree, so that they will be used next time.
 */
public class WeightingPanel extends JPanel implements PreferencesSettable {
    /**
     * The Preferences key used to store the weighting.
     */
    private final static String WEIGHTING_PREF_KEY = "weightingType";

    /**
     * The radio buttons for selecting a weighting.
     */
    JRadioButton[] weightingButtons = new JRadioButton[Weighting.values().length];

    /**
     * Constructs a new WeightingPanel with the weighting button selected according to a set of saved
     * preferences.
     *
     * @param prefs the preferences from which the initially selected weighting is read.
     */
    public WeightingPanel(Preferences prefs) {
        // Set up the buttons
        ButtonGroup buttons = new ButtonGroup();
        int i = 0;
        for (Weighting w : Weighting.values()) {
            // The button text is the enum name, and getSelectedWeighting and the constructor parse
            // it back. Changing it to the label would make parsing fail.
            this.weightingButtons[i] = new JRadioButton(w.name());
            this.weightingButtons[i].setToolTipText("Set the image weighting to " + w.label + " weighted");
            this.weightingButtons[i].setMargin(ComponentUtils.NULL_INSETS);
            buttons.add(this.weightingButtons[i]);
            i++;
        } // end for (int i...
        this.setBorder(new TitledBorder("Image weighting type"));
        this.setLayout(new GridBagLayout());

        // get the saved weighting
        Weighting savedWeighting = Weighting.DEFAULT_WEIGHTING;
        try {
            // A missing key gives the default, and a stored value that cannot be parsed also falls
            // back to the default.
            savedWeighting = Weighting.parse(prefs.get(WEIGHTING_PREF_KEY, Weighting.DEFAULT_WEIGHTING.toString()));
        } catch (InvalidArgumentException ex) {
            savedWeighting = Weighting.DEFAULT_WEIGHTING;
        }

        int iGridy = 0;
        for (JRadioButton button : this.weightingButtons) {
            try {
                // Every Weighting has a button, so exactly one button is selected after
                // construction.
                if (savedWeighting == Weighting.parse(button.getText()))
                    button.setSelected(true);
            } catch (InvalidArgumentException ex) {
            } // will never happen
            GridBagConstrainer.constrain(this,
                    button,
                    iGridy, 0,
                    1, 1,
                    GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
            iGridy++;
        } // end for (JRadioButton...

    }// end of constructor


    /**
     * Gets the currently selected weighting.
     *
     * @return the selected weighting.
     */
    public Weighting getSelectedWeighting() {
        for (JRadioButton button : this.weightingButtons) {
            if (button.isSelected()) {
                try {
                    // The ButtonGroup allows at most one selected button, so the first match is
                    // the only one.
                    return Weighting.parse(button.getText());
                } catch (InvalidArgumentException ex) {
                    throw new InternalError("could not get selected button: " + ex.getMessage());
                } // end of catch
            } // end if
        } // end of for loop

        // should never get here
        throw new InternalError("could not get selected button");
    }// end of getSelectedWeighting()


    /**
     * Selects the radio button for the default weighting.
     */
    @Override
    public void setDefaults() {
        // doClick is used instead of setSelected so that any action listeners on the button fire.
        for (JRadioButton button : this.weightingButtons)
            if (button.getText().equalsIgnoreCase(Weighting.DEFAULT_WEIGHTING.name()))
                button.doClick();
    }// end of setDefaults()


    /**
     * Saves the selected weighting to a Preferences tree node.
     *
     * @param prefs the Preferences to use to save the current settings.
     */
    @Override
    public void savePreferences(Preferences prefs) {
        // The enum name is stored, which is the form the constructor parses on the next start.
        prefs.put(WeightingPanel.WEIGHTING_PREF_KEY, this.getSelectedWeighting().name());
    }// end of savePreferences()


    @Override
    public void showError(String msg) {
    } // no parameter fields


    /**
     * Simple test of Weighting parsing.
     *
     * @param args ignored.
     */
    public static void test(String[] args) {
        System.out.println("Testing " + Weighting.class.getSimpleName() + ": ");
        for (Weighting w : Weighting.values()) {
            try {
                System.out.println(w.toString() + " (" + w.getLabel() + ") -> " + Weighting.parse(w.toString()));
            } catch (InvalidArgumentException ex) {
                ex.printStackTrace();
                // A parse failure ends the process with the unit-test failure status.
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }
        System.out.println(Weighting.class.getSimpleName() + ": PASSED.");
    }// test()
}
