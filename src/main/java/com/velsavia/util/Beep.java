/*
 * Sounds the toolkit's beep for error messages, and does nothing when running without a display.
 */
package com.velsavia.util;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * Makes the warning sound that goes with error messages.
 */
public final class Beep
{
	private Beep()
	{
	}

	/**
	 * Sounds the system beep, where there is a display.
	 */
	public static void boop()
	{
		if (!GraphicsEnvironment.isHeadless())
			Toolkit.getDefaultToolkit().beep();
	}
}
