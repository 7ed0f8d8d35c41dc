package com.velsavia.apps.diffusion;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

/**
 * The enum constants for B-Value units.
 * This codifies values for the diffusion gradient b factor.
 */
enum BValueUnits
{
    /**
     * Each factor is relative to s/mm²: 100 for s/cm² and 1e6 for s/m². Labels include the leading
     * "<html>", and fromString matches against the whole label.
     */
    S_PER_MM2("<html>s/mm<sup>2</sup>", 1.0f),
    S_PER_CM2("<html>s/cm<sup>2</sup>", 100.0f),
    S_PER_M2("<html>s/m<sup>2</sup>", 1.0e6f),
    ;

    final String label;
    private final float conversionFactor;

    /** the default value */
    static final BValueUnits DEFAULT = S_PER_MM2;

    /**
     * An array of b value labels, one for each b value unit.
     */
    static final String[] LABELS;

    static {
        // LABELS follow declaration order; BValueUnitsComboBox shows them as its items.
        int nLabels = BValueUnits.values().length;

        LABELS = new String[nLabels];
        for (int i = 0; i < nLabels; i++)
            LABELS[i] = BValueUnits.values()[i].label;
    }

    /**
     * Constructor.
     *
     * @param label             the label to be shown for this b-value.
     * @param conversionFactor  the conversion factor for this b-value, with respect to the base unit (s/mm<sup>2</sup>)
     */
    BValueUnits(final String label,
                final float conversionFactor)
    {
        this.label = label;
        this.conversionFactor = conversionFactor;
    }


    /**
     * Obtain a b-value units enum constant from a String.
     *
     * @param s either the enum constant's String name (e.g. S_PER_M2), or the enum constant's label (e.g. "s/m<sup>2</sup>").
     * @return a b-value units enum constant.
     * @throws InvalidArgumentException if there is no b-value corresponding to the String.
     */
    public static BValueUnits fromString(final String s)
            throws InvalidArgumentException
    {
        for (BValueUnits val : BValueUnits.values()) {
            // Matches either the enum name or the full label, ignoring case. A null or unknown
            // string matches nothing and reaches the exception.
            if (val.name().equalsIgnoreCase(s) || val.label.equalsIgnoreCase(s))
                return val;
        }

        throw new InvalidArgumentException("illegal b-value units: " + s);

    } // fromString()


    /**
     * Gets the conversion factor for this b-value.
     * @return the conversion factor with respect to the basic unit (s/mm<sup>2</sup>).
     */
    float getConversionFactor()
    {
        return this.conversionFactor;
    }


    /**
     * Returns a String representation of this object.
     *
     * @return a String representation of this object.
     */
    @Override
    public String toString()
    {
        return this.label;
    }


    /**
     * Self test.
     *
     * @param args command-line arguments: ignored.
     */
    @SuppressWarnings("UnusedParameters")
    public static void selfTest(final String[] args)
    {
        System.out.println("Testing " + BValueUnits.class.getSimpleName() + ": ");

        for (BValueUnits val : BValueUnits.values()) {
            try {
                // Round-trips each label through fromString. Any failure exits with
                // UNIT_TEST_FAIL.
                System.out.println(val.toString() + " (" + val.label + ") -> " +
                                   fromString(val.toString()) + " conversion factor=" + val.getConversionFactor());
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }

        System.out.println(BValueUnits.class.getSimpleName() + ": PASSED.");
    } // selfTest

} // enum BValueUnits
