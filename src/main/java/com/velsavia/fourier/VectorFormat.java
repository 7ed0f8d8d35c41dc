/*
 * Builds a bracketed, comma-separated list of a float vector's components using Java's
 * float-to-string conversion; an empty vector gives "()".
 */
package com.velsavia.fourier;

/**
 * Formats vectors for messages.
 */
public final class VectorFormat
{
	private VectorFormat()
	{
	}

	/**
	 * @param v a vector.
	 * @return its components in brackets, separated by commas, such as "(1.0, 0.0, 0.5)".
	 */
	public static String format(final float[] v)
	{
		final StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < v.length; i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append(v[i]);
		}
		return sb.append(')').toString();
	}
}
