package com.velsavia.image;

import com.velsavia.util.InvalidArgumentException;

import java.util.prefs.Preferences;

/**
 * Enumeration to define ways in which input images can be configured.
 *
 */
public enum InputConfigurationType
{
	SINGLE_INPUT_IMAGE("single"),     // a single input image
	MULTIPLE_INPUT_IMAGES("multiple") // multiple input images
	;

	private final String typeString;

	private static final String INPUT_CONFIGURATION_PREFERENCE_NAME = "inputImageConfiguration";

	public static final InputConfigurationType DEFAULT = SINGLE_INPUT_IMAGE;
	
	/**
	 * Constructor.
	 *
	 * @param typeString the String for this configuration type.
	 */
	private InputConfigurationType(String typeString)
	{
		this.typeString = typeString;
	}

	/**
	 * Construct an input configuration type from a String.
	 * @param s a String representing a configuration type (e.g. "single").
	 * @return an input configuration type
	 * @throws InvalidArgumentException if the type is not known
	 */
	static public InputConfigurationType getInstance(String s)
		throws InvalidArgumentException
	{
		// Matching is case-insensitive against typeString, not the constant name. A null s throws
		// NullPointerException.
		for (InputConfigurationType type : InputConfigurationType.values())
			if (s.equalsIgnoreCase(type.typeString))
				return type;
		throw new InvalidArgumentException("unknown input configuration type \"" + s + "\"");
	}

	/**
	 * Gets the current preferred configuration type by consulting the preferences.
	 *
	 * @param preferences Preferences object to use.
	 * @return the preferred type.
	 */
	static public InputConfigurationType getPreferredInputConfigurationType(Preferences preferences)
	{
		InputConfigurationType result = DEFAULT;
		try
		{
			// Stored values are typeString (see toString), so a saved value reads back. A missing
			// or unknown value yields DEFAULT.
			result = InputConfigurationType.getInstance(preferences.get(INPUT_CONFIGURATION_PREFERENCE_NAME, DEFAULT.toString()));
		}
		catch (InvalidArgumentException e)
		{
		}
		return result;
	}

	/**
	 * Saves a input configuration type to the preferences.
	 *
	 * @param inputConfig the configuration to save.
	 * @param preferences Preferences object to use.
	 */
	static public void savePreferences(InputConfigurationType inputConfig, Preferences preferences)
	{
		// The stored text is typeString, such as "single", which getInstance accepts.
		preferences.put(INPUT_CONFIGURATION_PREFERENCE_NAME, inputConfig.toString());
	}


	@Override
	public String toString()
	{
		return this.typeString;
	}

}
