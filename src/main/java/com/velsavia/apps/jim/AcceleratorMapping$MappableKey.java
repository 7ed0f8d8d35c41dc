package com.velsavia.apps.jim;

import java.util.prefs.Preferences;

/**
 * Represents a key that could be remapped in the Accelerator Mapping dialog.
 */
class AcceleratorMapping$MappableKey
{
    /**
     * remapped and remappedKey are kept in step by setRemappedKey. The table model also writes
     * remapped directly while the user is choosing a key.
     */
    final String description;
    final Character defaultKey;
    boolean remapped;
    Character remappedKey;
    final boolean caseSensitive;

    /**
     * Constructor for a MappableKey.
     *
     * @param description   the description of the action
     * @param defaultKey    the default key that activates this action
     * @param caseSensitive if the key is case-sensitive
     */
    AcceleratorMapping$MappableKey(final String description, final Character defaultKey, final boolean caseSensitive)
    {
        this.description = description;
        this.caseSensitive = caseSensitive;
        // Case-insensitive defaults are stored in lower case, so 'A' would become 'a'. The
        // preference key is built from this stored form.
        if (!this.caseSensitive && defaultKey.charValue() >= 'A' && defaultKey.charValue() <= 'Z')
            // switch to lower case for preferences
            this.defaultKey = (char)((int)defaultKey.charValue() + (char)('a' - 'A'));
        else
            this.defaultKey = defaultKey;

        // initialise the value
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        // The preference key is the prefix followed by the default, e.g. "keyRemapping_e". Any
        // value other than a single character, or "none" in any case, leaves the action unmapped.
        final String mappedKeyStr = prefs.get("keyRemapping_" + this.defaultKey, AcceleratorMapping.NONE);
        if (!mappedKeyStr.equalsIgnoreCase(AcceleratorMapping.NONE) && mappedKeyStr.length() == 1)
            this.setRemappedKey(mappedKeyStr.charAt(0));
        else
        {
            this.remapped = false;
            this.remappedKey = null;
        }
    } // constructor


    /**
     * Sets the remapped key.
     *
     * @param remappedKey the remapped key.
     */
    void setRemappedKey(final Character remappedKey)
    {
        if (remappedKey != null)
        {
            if (!this.caseSensitive &&
                remappedKey.charValue() >= 'A' && remappedKey.charValue() <= 'Z')
                // switch to lower case
                this.remappedKey = (char)((int)remappedKey + (char)('a' - 'A'));
            else
                this.remappedKey = remappedKey;

            // A reserved character is dropped without an error, and the action is left unmapped.
            if (AcceleratorMapping.isReservedKey(this.remappedKey.charValue()))
            {
                this.remapped = false;
                this.remappedKey = null;
            }
            else
                this.remapped = true;
        }
        else
        {
            this.remappedKey = null;
            this.remapped = false;
        }
    } // setRemappedKey()


    public String toString()
    {
        return "\"" + this.description + "\" default key '" + this.defaultKey + "'" +
               (this.caseSensitive ? " (case-sensitive)":"") +
               (this.remapped ? " remapped to " + this.remappedKey :
                " (not remapped)");
    } // toString()

}
