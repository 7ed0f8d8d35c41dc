package com.velsavia.image.template;

import com.velsavia.util.InvalidArgumentException;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * MR image weightings.
 * <p>
 * Use the {@link #WEIGHTING_OPTION WEIGHTING_OPTION} item to add a command-line option to a
 * Command-line program. Use the {@link #parse(String) parse()} method to parse the
 * results of a command-line invocation.
 */
public enum Weighting {
    /**
     * T<sub>1</sub>-weighted image
     */
    T1("T1"),
    /**
     * T<sub>2</sub>-weighted image
     */
    T2("T2"),
    /**
     * Proton density image
     */
    PD("proton density");

    /**
     * The default weighting.
     */
    public final static Weighting DEFAULT_WEIGHTING = Weighting.T1;

    /**
     * A description of the command line argument
     */
    private final static String WEIGHTING_DESCRIPTION;

    static {
        // The help text is built from values(), so a new constant appears in it automatically. For
        // the current values it reads: "T1" (T1 weighted); "T2" (T2 weighted); "PD" (proton
        // density weighted). Default is T1.
        StringBuilder sb = new StringBuilder("Specifies the weighting of the input image. " +
                "<type> must be one of: ");
        int i = 0;
        for (Weighting w : Weighting.values()) {
            sb.append("\"" + w.name() + "\" (" + w.label + " weighted)");
            if (i < Weighting.values().length - 1)
                sb.append("; ");
            i++;
        }
        // DEFAULT_WEIGHTING is declared above this block, so it is already set when this line
        // runs.
        sb.append(". Default is " + DEFAULT_WEIGHTING.name() + ".");
        WEIGHTING_DESCRIPTION = sb.toString();
    }

    /**
     * A defined command-line option for the Weighting type.
     */
    public final static Option WEIGHTING_OPTION;

    static {
        // This block must follow the one that sets WEIGHTING_DESCRIPTION. OptionBuilder keeps
        // static state that create() consumes, so these calls must run together.
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription(WEIGHTING_DESCRIPTION);
        OptionBuilder.withLongOpt("weighting");
        OptionBuilder.withArgName("type");
        WEIGHTING_OPTION = OptionBuilder.create("w");
    }

    /**
     * The label for the enum value.
     */
    final String label;

    /**
     * Private constructor.
     *
     * @param label   the label for the value.
     */
    private Weighting(String label) {
        this.label = label;
    }

    /**
     * Parses a String and produces a Weighting.
     * <p>
     * Recognised weightings:
     * <ul>
     * <li><code>T1</code></li>
     * <li><code>T2</code></li>
     * <li><code>PD</code></li>
     * </ul>
     * The matching is case insensitive.
     *
     * @param s the String to parse.
     * @return a Weighting parsed out of the String.
     * @throws InvalidArgumentException if the Weighting could not be parsed.
     */
    public static Weighting parse(String s)
            throws InvalidArgumentException {
        // Matching uses the constant name, not the label, so "proton density" is rejected. A null
        // argument also throws.
        if (s != null)
            for (Weighting w : Weighting.values())
                if (w.toString().equalsIgnoreCase(s))
                    return w;

        throw new InvalidArgumentException("invalid image weighting type: " + s);
    }

    /**
     * Get the String label for the weighting.
     *
     * @return a text label for the weighting.
     */
    public String getLabel() {
        return this.label;
    }
}
