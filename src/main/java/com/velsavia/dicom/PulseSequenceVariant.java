package com.velsavia.dicom;

/**
 * The variants of a pulse sequence named in GE Genesis headers, with their DICOM Sequence
 * Variant (0018,0021) codes.
 */
public enum PulseSequenceVariant
{
	/** No variant. */
	NONE,
	/** Steady state. */
	SS,
	/** Spoiled. */
	SP,
	/** MAG prepared. */
	MP
}
