/*
 * Names which slice to select; each constant keeps a lower-case label that toString returns and
 * fromLabel matches, ignoring case, against either that label or the constant name.
 */
package com.velsavia.apps.jim;

/**
 * The choice of slice to be selected.
 */
public enum SelectedSlice {

    NONE("none"),
    FIRST("first"),
    LAST("last"),
    MIDDLE("middle");

    private String label;

    SelectedSlice(String label)
    {
        this.label = label;
    }

    @Override
    public String toString()
    {
        return this.label;
    }

    public static SelectedSlice fromLabel(String label)
    {
        for (SelectedSlice s: SelectedSlice.values())
        {
            if (s.toString().equalsIgnoreCase(label) ||
                s.name().equalsIgnoreCase(label))
                return s;
        }

        // An unknown or null label matches nothing, since equalsIgnoreCase(null) is false, so it
        // falls back to NONE.
        return NONE;
    }
}
