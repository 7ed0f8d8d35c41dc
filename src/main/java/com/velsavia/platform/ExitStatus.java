/*
 * Maps each way a program can end to the integer it passes to System.exit, so callers write a
 * constant's getStatus() rather than a bare number. The numbers run from 0 for a normal end to 22
 * with no gaps, and each constant holds its own. Anything that reads the process's exit code from
 * outside the JVM sees these numbers, so changing or reordering them changes what it sees.
 */
package com.velsavia.platform;

/**
 * The exit statuses of the programs, each with the number handed to <code>System.exit</code>.
 */
public enum ExitStatus
{
	/** The program ended normally. */
	NORMAL(0),
	/** An error that fits no other status. */
	NON_SPECIFIC_ERROR(1),
	/** No valid licence was found. */
	NO_LICENSE(2),
	/** The user asked for help. */
	HELP_REQUESTED(3),
	/** An argument was not recognised. */
	UNRECOGNIZED_ARGUMENT(4),
	/** An argument was invalid. */
	INVALID_ARGUMENT(5),
	/** Too few arguments were given. */
	NOT_ENOUGH_ARGUMENTS(6),
	/** Too many arguments were given. */
	TOO_MANY_ARGUMENTS(7),
	/** Arguments conflict with each other. */
	CONFLICTING_ARGUMENTS(8),
	/** A required argument is missing. */
	MISSING_ARGUMENT(9),
	/** A system property has an invalid value. */
	INVALID_PROPERTY_VALUE(10),
	/** An image could not be opened. */
	IMAGE_OPEN_ERROR(11),
	/** An image is invalid. */
	INVALID_IMAGE_ERROR(12),
	/** An image could not be created. */
	IMAGE_CREATE_ERROR(13),
	/** An image could not be written. */
	IMAGE_WRITE_ERROR(14),
	/** A ROI could not be read, written or used. */
	ROI_ERROR(15),
	/** An input or output error. */
	IO_ERROR(16),
	/** A numerical computation failed. */
	NUMERICAL_ERROR(17),
	/** The program ran out of memory. */
	OUT_OF_MEMORY(18),
	/** The user cancelled the operation. */
	CANCELLED_BY_USER(19),
	/** The user did not acknowledge the disclaimer. */
	DISCLAIMER_NOT_ACKNOWLEDGED(20),
	/** An internal error. */
	INTERNAL_ERROR(21),
	/** A self-check failed. */
	UNIT_TEST_FAIL(22);

	/** The number handed to <code>System.exit</code>. */
	private final int status;

	ExitStatus(int status)
	{
		// Set once per constant and never changed; getStatus returns this field, not the enum's
		// ordinal.
		this.status = status;
	}

	/**
	 * Gets the number to hand to <code>System.exit</code>.
	 *
	 * @return the exit status number.
	 */
	public int getStatus()
	{
		return this.status;
	}
}
