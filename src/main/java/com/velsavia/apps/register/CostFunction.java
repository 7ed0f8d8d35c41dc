package com.velsavia.apps.register;

import java.util.prefs.Preferences;

/*
 * The cost functions used for registration.
 */
public enum CostFunction
{
	/**
	 * Registration using normalised correlation.
	 */
	NORMALISED_CORRELATION ("Normalised correlation", "normcorr"),

	/**
	 * Registration using correlation ratio.
	 */
	CORRELATION_RATIO ("Correlation ratio", "corratio"),

	/**
	 * Registration using RMS difference.
	 */
	RMS_DIFF ("RMS difference", "rmsdiff"),

	/**
	 * Registration using mutual information.
	 */
	MUTUAL_INFO ("Mutual information", "mi");

	/**
	 * Preferences name for the cost function property.
	 */
	private static final String PREF_COST_FUNCTION = "costFunction";

	/**
	 * Preferences name for the edge matching property.
	 */
	private static final String PREF_EDGE_MATCHING = "edgeMatching";

	/**
	 * The default cost function to use.
	 */
	public static final CostFunction DEFAULT_COST_FUNCTION = RMS_DIFF;

	/**
	 * The default edge matching selection state.
	 */
	private static final boolean DEFAULT_EDGE_MATCHING = false;

	/**
	 * The displayed name of this cost function.
	 */
	private final String displayName;

	/**
	 * The value to use in the preferences to preserve this cost function across
	 * program invocations. This does not need to match the <tt>displayName</tt>.
	 */
	private final String prefValue;

	/*
	 * Constructor, used internally in this enum.
	 */
	CostFunction(String displayName, String prefValue)
	{
		this.displayName = displayName;
		this.prefValue = prefValue;
	}

	/**
	 * Loads the cost function from the preferences. If no value is stored in the
	 * prefences, the specified default value is returned.
	 *
	 * @param prefs the Preferences containing the stored cost function.
	 * @param defaultValue the default value to use if there is no stored value in the Preferences.
	 */
	public static CostFunction fromPreferences(final Preferences prefs, final CostFunction defaultValue)
	{
		// The lookup is by prefValue, so renaming constants or display names keeps stored settings
		// valid, but changing a prefValue orphans them. Unknown values fall back to defaultValue,
		// which must be non-null.
		String costFunctionPrefValue = prefs.get(PREF_COST_FUNCTION, defaultValue.getPrefValue());
		for (CostFunction costFunction : CostFunction.values())
			if (costFunction.getPrefValue().equals(costFunctionPrefValue))
				return costFunction;
		// otherwise
		return defaultValue;
	}

	/**
	 * Loads the state of the edge matching checkbox from the preferences. If no
	 * value is stored in the prefences, the specified default value is returned.
	 *
	 * @param prefs the Preferences containing the stored edge matching state.
	 * @param defaultValue the default value to use if there is no stored value in the Preferences.
	 */
	public static boolean loadEdgeMatching(final Preferences prefs, final boolean defaultValue)
	{
		// Stored under its own key, independent of the cost function.
		return prefs.getBoolean(PREF_EDGE_MATCHING, defaultValue);
	}

	/**
	 * Sets the cost function and the edge matching state in the supplied preferences.
	 *
	 * @param costFunction the cost function to save.
	 * @param edgeMatchingState the state of the "edge-matching" checkbox.
	 * @param prefs the Preferences object in which these are to be stored.
	 */
	public static void storePreferences(final CostFunction costFunction,
		final boolean edgeMatchingState,
		final Preferences prefs)
	{
		// The prefValue is stored rather than the display name, so fromPreferences can read it
		// back.
		prefs.put(PREF_COST_FUNCTION, costFunction.getPrefValue());
		prefs.putBoolean(PREF_EDGE_MATCHING, edgeMatchingState);
	}

	/**
	 * @return the value to use for the preferences.
	 */
	public String getPrefValue()
	{
		return this.prefValue;
	}

	@Override
	public String toString()
	{
		// Returns the display name for the user interface; this value is never used for
		// persistence.
		return this.displayName;
	}

}
