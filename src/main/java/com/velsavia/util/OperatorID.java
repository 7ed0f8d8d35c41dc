/*
 * Returns the system property user.name as the operator's identity, or "unknown" when that
 * property is not set.
 */
package com.velsavia.util;

/**
 * The identity of the person operating the programs, recorded in histories and audit trails.
 */
public final class OperatorID
{
	private OperatorID()
	{
	}

	/**
	 * Gets the operator's identity: the name of the user running the program.
	 *
	 * @return the operator's identity.
	 */
	public static String getOperatorID()
	{
		return System.getProperty("user.name", "unknown");
	}
}
