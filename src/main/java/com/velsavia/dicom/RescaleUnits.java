/*
 * Maps a Rescale Type code to its units, and falls back to US (unspecified) for any code it does
 * not know.
 */
package com.velsavia.dicom;

/**
 * The units of rescaled pixel values, by their DICOM Rescale Type (0028,1054) codes.
 */
public enum RescaleUnits
{
	/** Optical density. */
	OD,
	/** Hounsfield units. */
	HU,
	/** Unspecified. */
	US,
	/** Milligrams per millilitre. */
	MGML,
	/** Percent. */
	PCT;

	/**
	 * Finds the units from their code, ignoring case and surrounding spaces.
	 *
	 * @param s the code.
	 * @return the units, or US (unspecified) if the code is not known.
	 */
	public static RescaleUnits fromString(String s)
	{
		// A null code skips the loop and gives US. Otherwise " hu " is trimmed to "hu" and matches
		// HU, while "mg/ml" matches nothing and gives US.
		if (s != null)
			for (RescaleUnits u : values())
				if (u.name().equalsIgnoreCase(s.trim()))
					return u;
		return US;
	}
}
