/*
 * Lists the two cost functions. Each has a display name, which toString returns for combo boxes,
 * and a short name used on the command line and in stored preferences. getValidNames joins the
 * short names, giving "ssd, normcorr" for the two constants here.
 */
package com.velsavia.apps.diffeoregister;

/**
 * The cost functions of diffeomorphic registration.
 */
public enum CostFunction
{
	/**
	 * The sum of squared intensity differences, which is minimised.
	 */
	SUM_SQUARED_DIFFERENCE("Sum of squared differences", "ssd"),

	/**
	 * The normalised correlation of the intensities, which is maximised.
	 */
	NORMALISED_CORRELATION("Normalised correlation", "normcorr");

	/**
	 * The default cost function.
	 */
	public static final CostFunction DEFAULT = SUM_SQUARED_DIFFERENCE;

	/** The displayed name. */
	private final String displayName;

	/** The name used on the command line. */
	private final String name;

	CostFunction(final String displayName, final String name)
	{
		this.displayName = displayName;
		this.name = name;
	}

	/**
	 * @return the name used on the command line.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * @return the command-line names of all the cost functions, separated by commas.
	 */
	public static String getValidNames()
	{
		final StringBuilder sb = new StringBuilder();
		for (final CostFunction c : values())
			sb.append(sb.length() == 0 ? "" : ", ").append(c.getName());
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return this.displayName;
	}
}
