/*
 * Decodes the time-unit part of the xyzt_units byte and converts times to seconds. The codes are
 * multiples of 8 kept in place, unshifted, so getCode can be ORed with an XYZUnits code to rebuild
 * the whole byte.
 */
package com.velsavia.multisliceimage.Analyze;

/**
 * The NIfTI-1 units of time (bits 3 to 5 of xyzt_units), with the factor that converts a time in
 * these units to seconds. Frequency and angle units are not times and have a factor of 1.
 */
public enum TUnits
{
	/** Unknown units: taken as seconds. */
	UNKNOWN(0, 1.0f, "unknown"),
	/** Seconds. */
	SEC(8, 1.0f, "seconds"),
	/** Milliseconds. */
	MSEC(16, 0.001f, "milliseconds"),
	/** Microseconds. */
	USEC(24, 0.000001f, "microseconds"),
	/** Hertz. */
	HZ(32, 1.0f, "Hz"),
	/** Parts per million. */
	PPM(40, 1.0f, "ppm"),
	/** Radians per second. */
	RADS(48, 1.0f, "radians per second");

	private final int code;
	private final float scalingFactor;
	private final String description;

	TUnits(final int code, final float scalingFactor, final String description)
	{
		this.code = code;
		this.scalingFactor = scalingFactor;
		this.description = description;
	}

	/** Returns the units held in the xyzt_units byte of a header. */
	static TUnits getInstance(final byte xyztUnits)
	{
		for (TUnits units : values())
			if (units.code == (xyztUnits & 0x38))
				return units;
		return UNKNOWN;
	}

	/** Returns the bits of the xyzt_units byte for these units. */
	int getCode()
	{
		return this.code;
	}

	/** Returns the factor that converts times in these units to seconds. */
	float getScalingFactor()
	{
		// Multiply to convert: 250 ms times 0.001 gives 0.25 s.
		return this.scalingFactor;
	}

	@Override
	public String toString()
	{
		return this.description;
	}
}
