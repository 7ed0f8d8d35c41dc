/*
 * Describes one input slice by its image index, its slice index, its complex part and its echo
 * time, and gives a total order used to sort the slices. Real, magnitude and unknown parts come
 * first and imaginary or phase parts after. Within each group, slices sort by echo time, then by
 * image index, then by slice index.
 */
package com.velsavia.apps.qfat;

import com.velsavia.image.ComplexMode;

/**
 * A slice of the input images of the fat-water separation, with its echo time and the part of the complex signal
 * that it holds. Slice entries sort by that part (real or magnitude first, then imaginary or phase), then by echo
 * time, then by image and slice.
 */
class SliceEntry implements Comparable<SliceEntry>
{
	/** The index of the input image that holds the slice. */
	final int echo;
	/** The index of the slice in its image. */
	final int slice;
	/** The part of the complex signal that the slice holds, or null if unknown or complex. */
	final ComplexMode mode;
	/** The echo time. */
	final float echoTime;

	/**
	 * @param echo     the index of the input image that holds the slice.
	 * @param slice    the index of the slice in its image.
	 * @param mode     the part of the complex signal that the slice holds, or null.
	 * @param echoTime the echo time.
	 */
	SliceEntry(final int echo, final int slice, final ComplexMode mode, final float echoTime)
	{
		this.echo = echo;
		this.slice = slice;
		this.mode = mode;
		this.echoTime = echoTime;
	}

	private int group()
	{
		// Null, REAL and MAGNITUDE all fall in group 0 and only IMAGINARY and PHASE in group 1, so
		// a slice of unknown or complex mode sorts with the real slices.
		return this.mode == ComplexMode.IMAGINARY || this.mode == ComplexMode.PHASE ? 1 : 0;
	}

	@Override
	public int compareTo(final SliceEntry other)
	{
		// The mode counts only through its group, so a REAL and a MAGNITUDE slice with the same
		// echo time, image and slice compare as 0.
		if (this.group() != other.group())
			return Integer.compare(this.group(), other.group());
		if (this.echoTime != other.echoTime)
			return Float.compare(this.echoTime, other.echoTime);
		if (this.echo != other.echo)
			return Integer.compare(this.echo, other.echo);
		return Integer.compare(this.slice, other.slice);
	}

	@Override
	public boolean equals(final Object o)
	{
		// Equality follows compareTo, so two entries that differ only in mode within one group are
		// equal.
		return o instanceof SliceEntry && this.compareTo((SliceEntry)o) == 0;
	}

	@Override
	public int hashCode()
	{
		// The mode is left out because equal entries may still differ in it; the hash uses only
		// the fields that compareTo tests directly.
		return 31 * (31 * this.echo + this.slice) + Float.hashCode(this.echoTime);
	}
}
