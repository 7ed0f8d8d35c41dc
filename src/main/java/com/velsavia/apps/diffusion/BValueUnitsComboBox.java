package com.velsavia.apps.diffusion;

import com.velsavia.util.InvalidArgumentException;

import java.util.prefs.Preferences;

import javax.swing.JComboBox;

/**
 * A combo box for choosing the units of diffusion-gradient b values. The default is S_PER_MM2.
 */
class BValueUnitsComboBox extends JComboBox<String>
{
    /**
     * This reads the assertion status of BValueUnits, not of this class.
     */
    private static final boolean assertionsOff = !BValueUnits.class.desiredAssertionStatus();

    /** a Preference key for storing units */
    private final static String B_UNITS_PREF_KEY = "bUnits";


    /**
     * Instantiate an instance.
     *
     * @param preferences the Preferences object to use to pre-set the field.
     */
    BValueUnitsComboBox(final Preferences preferences)
    {
        // The items are the HTML labels, not enum names, so selection is always done by label.
        super(BValueUnits.LABELS);

        this.setToolTipText("Specify the b-factor units");

        // unpack the preferences
        BValueUnits initialUnits = BValueUnits.DEFAULT;
        try {
            // The stored value is an enum name. A missing or unrecognised value falls back to
            // DEFAULT.
            initialUnits = BValueUnits.fromString(preferences.get(B_UNITS_PREF_KEY, BValueUnits.DEFAULT.name()));
        } catch (InvalidArgumentException e) {
            initialUnits = BValueUnits.DEFAULT;
        }

        // put the saved units on the combo box
        this.setSelectedItem(initialUnits.toString());

    } // constructor


    /**
     * Obtain the currently selected b value units enum constant from the combo box.
     *
     * @param preferences the Preferences that the selected b-value units are saved into.
     * @return an enum constant describing the selected b-value units.
     */
    BValueUnits getSelectedUnits(final Preferences preferences)
    {
        BValueUnits units = null;
        try {
            // The selected item is a label, which fromString accepts. This getter also saves the
            // selection to preferences.
            units = BValueUnits.fromString(this.getSelectedItem().toString());

            // save the units to preferences
            saveUnits(preferences, units);
        } catch (InvalidArgumentException e) {
            // if we got here, something has gone wrong with the enum ...
            if (!assertionsOff) {
                // With assertions enabled an unparseable item throws; otherwise DEFAULT is
                // returned and nothing is saved.
                throw new AssertionError(e.getMessage());
            }
            else
                return BValueUnits.DEFAULT;
        }

        return units;

    } // getSelectedUnits() method


    /**
     * Set the selected b value units in the combo box.
     *
     * @param initialUnits an enum constant describing the b value units to select.
     */
    void setSelectedUnits(final BValueUnits initialUnits)
    {
        // The label, not the name, is passed because the combo box items are labels.
        this.setSelectedItem(initialUnits.label);
    } // setSelectedUnits() method


    /**
     * Saves the selected b value units to the preferences.
     *
     * @param preferences the Preferences that the selected b-value units are saved into.
     * @param units       an enum constant describing the units to save.
     */
    private void saveUnits(final Preferences preferences,
                           final BValueUnits units)
    {
        preferences.put(B_UNITS_PREF_KEY, units.name());
    } // saveUnits() method


} // class BValueUnitsComboBox
