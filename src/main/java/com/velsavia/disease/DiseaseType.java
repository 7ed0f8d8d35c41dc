/*
 * Lists the disease types that segmentation supports, each with a display description and a short
 * abbreviation, and builds one shared command-line option, "-d" or "--disease-type", whose help
 * text is assembled from the abbreviations. fromString turns user or stored text back into a
 * constant and throws when nothing matches.
 */
package com.velsavia.disease;

import com.velsavia.util.InvalidArgumentException;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Diseases for which we can do segmentation.
 */
public enum DiseaseType
{
	MULTIPLE_SCLEROSIS("Multiple sclerosis", "MS"),
	VASCULAR_DISEASE("Vascular disease", "VaD"),
	;
	
	private static final String PREFERENCE_KEY = "diseaseType";
	
	public static final DiseaseType DEFAULT = MULTIPLE_SCLEROSIS;
	
	public static final Option diseaseOption;
	
	/**
	 * OptionBuilder keeps its settings in static state until create("d") builds the option and
	 * clears them, so these calls must run as one uninterrupted sequence.
	 */
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the disease type. " +
				"Default: " + DiseaseType.DEFAULT.getAbbreviation() + ". " +
				"Must be one of \"" + DiseaseType.MULTIPLE_SCLEROSIS.getAbbreviation() + "\" " +
				"or \"" + DiseaseType.VASCULAR_DISEASE.getAbbreviation() + "\".");
		OptionBuilder.withLongOpt("disease-type");
		OptionBuilder.withArgName("type");
		OptionBuilder.withType("");
		diseaseOption = OptionBuilder.create("d");
	}
	
	private String description;
	private String abbreviation;
	
	DiseaseType(final String description,
			final String abbreviation)
	{
		this.description = description;
		this.abbreviation = abbreviation;
	}
	
	/**
	 * Returns the description rather than the constant name, so stored text such as "Multiple
	 * sclerosis" parses back through fromString.
	 */
	public String toString()
	{
		return this.description;
	}
	
	public String getAbbreviation()
	{
		return this.abbreviation;
	}
	
	/**
	 * Matching ignores case and accepts the constant name, the description or the abbreviation, so
	 * "vad", "VASCULAR_DISEASE" and "vascular disease" all give VASCULAR_DISEASE. A null string
	 * matches nothing, and the exception message then ends in "null".
	 */
	public static DiseaseType fromString(final String string)
			throws InvalidArgumentException
	{
		for (DiseaseType type: DiseaseType.values())
		{
			if (type.name().equalsIgnoreCase(string) ||
					type.toString().equalsIgnoreCase(string) ||
					type.getAbbreviation().equalsIgnoreCase(string))
				return type;
		}
		
		throw new InvalidArgumentException("unrecognised disease type: " + string);
	}

} // enum DiseaseType
