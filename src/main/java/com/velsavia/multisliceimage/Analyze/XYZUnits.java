/*
 * Decodes the spatial-unit part of the xyzt_units byte and gives the factor that converts to
 * millimetres. Bits above the low three are ignored, and any unlisted code reads as UNKNOWN, which
 * is scaled like millimetres.
 */
package com.velsavia.multisliceimage.Analyze;

/**
 * The NIfTI-1 units of spatial length (the low three bits of xyzt_units), with the factor that
 * converts a length in these units to millimetres.
 */
public enum XYZUnits
{
	/** Unknown units: taken as millimetres. */
	UNKNOWN(0, 1.0f, "unknown"),
	/** Metres. */
	METER(1, 1000.0f, "metres"),
	/** Millimetres. */
	MM(2, 1.0f, "millimetres"),
	/** Micrometres. */
	MICRON(3, 0.001f, "microns");

	private final int code;
	private final float scalingFactor;
	private final String description;

	XYZUnits(final int code, final float scalingFactor, final String description)
	{
		this.code = code;
		this.scalingFactor = scalingFactor;
		this.description = description;
	}

	/** Returns the units held in the xyzt_units byte of a header. */
	static XYZUnits getInstance(final byte xyztUnits)
	{
		for (XYZUnits units : values())
			if (units.code == (xyztUnits & 0x07))
				return units;
		return UNKNOWN;
	}

	/** Returns the bits of the xyzt_units byte for these units. */
	int getCode()
	{
		return this.code;
	}

	/** Returns the factor that converts lengths in these units to millimetres. */
	float getScalingFactor()
	{
		// Multiply to convert: 0.5 metres times 1000 gives 500 mm.
		return this.scalingFactor;
	}

	@Override
	public String toString()
	{
		return this.description;
	}
}
