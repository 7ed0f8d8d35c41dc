/*
 * Reads one flag from the system properties for the package's numerical code.
 */
package com.velsavia.fourier;

/**
 * Settings for numerical calculations: whether a failed calculation gives NaN (system property
 * "com.velsavia.fourier.nanOnFailure" set to "true") rather than zero.
 */
public final class NumericalSettings
{
	private NumericalSettings()
	{
	}

	/**
	 * @return true if a failed calculation is to give NaN.
	 */
	public static boolean isNaNOnFailure()
	{
		// Boolean.getBoolean reads the property on every call, so a change takes effect at once.
		// Only "true", in any case, counts; an absent property gives false.
		return Boolean.getBoolean("com.velsavia.fourier.nanOnFailure");
	}
}
