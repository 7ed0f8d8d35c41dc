/*
 * Groups the image files of one series by acquisition number. Each record keeps its series, its
 * number and its date, and counts one file each time addImage is called. Records sort, and compare
 * equal, by series first and acquisition number second, so two files of one series with the same
 * acquisition number share one record. The record's key extends the series key with "_A" and the
 * number.
 */
package com.velsavia.importer;

import java.util.Date;

/**
 * An acquisition node of the import tree: the images of a series that share an acquisition
 * number. The images under it become one imported image.
 */
public class AcquisitionRecord extends ImageLabelSource implements Comparable<AcquisitionRecord>
{
	/** The series that the acquisition belongs to. */
	private final SeriesNodeInfo series;

	/** The acquisition number. */
	private final Integer number;

	/** The date and time of the acquisition, or null. */
	private final Date date;

	/** The number of image files in the acquisition. */
	private int imageCount = 0;

	/**
	 * Constructs the acquisition record of an image file.
	 *
	 * @param series the series of the image.
	 * @param image  the image.
	 */
	public AcquisitionRecord(final SeriesNodeInfo series, final ImportableImage image)
	{
		this.series = series;
		this.number = image.getAcquisitionNumber();
		this.date = image.getAcquisitionDateTime();
	}

	/** Returns the acquisition number. */
	public Integer getNumber()
	{
		return this.number;
	}

	/** Returns the date and time of the acquisition, or null. */
	public Date getDate()
	{
		return this.date;
	}

	/** Returns the number of image files in the acquisition. */
	public int getImageCount()
	{
		return this.imageCount;
	}

	/** Counts one more image file in the acquisition. */
	void addImage()
	{
		this.imageCount++;
	}

	@Override
	public String toKey(final boolean anon)
	{
		// A series key "S3" and acquisition 2 give "S3_A2"; the anon flag is passed on to the
		// series key.
		return this.series.toKey(anon) + "_A" + this.number;
	}

	/**
	 * Compares the series, then the acquisition number.
	 */
	@Override
	public int compareWith(final ImageLabelSource rhs)
	{
		// The argument must be an AcquisitionRecord; any other kind of node throws
		// ClassCastException here.
		AcquisitionRecord other = (AcquisitionRecord) rhs;
		int comparison = this.series.compareWith(other.series);
		if (comparison == 0)
			comparison = this.number.compareTo(other.number);
		return comparison;
	}

	@Override
	public int compareTo(final AcquisitionRecord rhs)
	{
		return this.compareWith(rhs);
	}

	@Override
	public boolean equals(final Object rhs)
	{
		// Equality follows compareWith, so the image count and the date play no part in it.
		return rhs instanceof AcquisitionRecord && this.compareWith((AcquisitionRecord) rhs) == 0;
	}

	@Override
	public int hashCode()
	{
		return this.number;
	}

	@Override
	public String toString()
	{
		return "Acquisition " + this.number + " (" + this.imageCount + (this.imageCount == 1 ? " image)" : " images)");
	}
}
