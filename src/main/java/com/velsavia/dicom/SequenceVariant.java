package com.velsavia.dicom;

/**
 * The variants of an MR scanning sequence, by their DICOM Sequence Variant (0018,0021) codes.
 */
public enum SequenceVariant
{
	/** No variant. */
	NONE,
	/** Segmented k-space. */
	SK,
	/** Magnetization transfer contrast. */
	MTC,
	/** Steady state. */
	SS,
	/** Time reversed steady state. */
	TRSS,
	/** Spoiled. */
	SP,
	/** MAG prepared. */
	MP,
	/** Oversampling phase. */
	OSP
}
