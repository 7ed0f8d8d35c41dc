package com.velsavia.plot;

import java.util.prefs.Preferences;

/**
 * An enumeration to represent the possible separators used when writing data tables.
 *
 */
public enum TableSeparator
{
    SPACE(" "),
    TAB("\t"),
    COMMA(",");
    /**
     * preference key for the table separator.
     */
    private static final String preferenceKey = "tableSeparator";
    /**
     * default table separator.
     */
    static public final TableSeparator defaultSeparator = TAB;
    /**
     * the string that is used to separate data values in the table.
     */
    public final String separator;

    /**
     * Constructor.
     *
     * @param sep the string that is used to separate data values in the table.
     */
    private TableSeparator(final String sep)
    {
        this.separator = sep;
    } // constructor

    /**
     * Parse a string to get a TableSeparator.
     *
     * @param s the string to parse.
     *
     * @return the TableSeparator corresponding to the given string or the default separator.
     */
    static private TableSeparator parse(final String s)
    {
        // Matches the constant name, ignoring case, as written by savePreference; "comma" gives
        // COMMA. null or any other string gives TAB.
        for (TableSeparator sep : TableSeparator.values())
            if (sep.toString().equalsIgnoreCase(s))
                return sep;

        return defaultSeparator;
    } // parse()

    /**
     * Load the table separator from the user's preferences.
     *
     * @return the user's preferred table separator, or the default value if no preference is set.
     */
    static public TableSeparator loadPreference()
    {
        // The stored value is the constant name, in a node shared with the graph dialog's
        // settings. A missing key falls back to TAB.
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/util/GraphDialog");
        return TableSeparator.parse(prefs.get(preferenceKey, defaultSeparator.toString()));
    } // loadPreference()

    /**
     * Save the user's preferred table separator.
     *
     * @param separator the TableSeparator to save.
     */
    static public void savePreference(final TableSeparator separator)
    {
        // separator must be non-null. The name saved here is what parse reads back.
        Preferences.userRoot().node("/com/velsavia/util/GraphDialog").
                put(preferenceKey, separator.toString());
    } // savePreference()
} // enum TableSeparator
