/*
 * Maps the three Patient's Sex codes to enum constants, parsing either a code or a name, and
 * prints each constant back as its code.
 */
package com.velsavia.dicom;

/**
 * The patient's sex, with its DICOM Patient's Sex (0010,0040) code.
 */
public enum PatientSex
{
	MALE("M"), FEMALE("F"), OTHER("O");

	private final String code;

	PatientSex(String code)
	{
		this.code = code;
	}

	/**
	 * Finds the sex from its code ("M", "F", "O") or its name, ignoring case.
	 *
	 * @param name the code or name.
	 * @return the sex, or null if the name is not known.
	 */
	public static PatientSex forName(String name)
	{
		// Unlike Laterality.forName, an unknown or null name gives null rather than an exception,
		// so callers must check the result; "f" and " Female " both give FEMALE.
		if (name != null)
			for (PatientSex s : values())
				if (s.code.equalsIgnoreCase(name.trim()) || s.name().equalsIgnoreCase(name.trim()))
					return s;
		return null;
	}

	/**
	 * Finds the sex, as {@link #forName(String)}.
	 *
	 * @param name the code or name.
	 * @return the sex, or null if the name is not known.
	 */
	public static PatientSex fromString(String name)
	{
		return forName(name);
	}

	/**
	 * Gets the DICOM code of this sex.
	 *
	 * @return the code.
	 */
	@Override
	public String toString()
	{
		return this.code;
	}
}
