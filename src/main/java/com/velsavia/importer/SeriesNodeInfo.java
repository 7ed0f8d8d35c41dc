package com.velsavia.importer;

import com.velsavia.dicom.AttributeTag;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.ElementValueException;
import com.velsavia.dicom.Uid;

/**
 * A series node of the import tree or the database tree: the patient and study details of its
 * parent node, with the series instance UID, number and description.
 */
public class SeriesNodeInfo extends Patient
{
	/** The object that the series details are read from by initialise(), or null. */
	private transient DCMObject object;

	private Uid seriesInstanceUID;
	private Integer seriesNumber;
	private String seriesDescription;
	private boolean deleted;

	/**
	 * Constructs the series information of a DICOM object from the database; the series
	 * details are read by {@link #initialise()}.
	 *
	 * @param object  the DICOM object.
	 * @param deleted whether the series is marked as deleted.
	 */
	public SeriesNodeInfo(final DCMObject object, final boolean deleted)
	{
		super(object, deleted);
		this.object = object;
		this.deleted = deleted;
	}

	/**
	 * Constructs the series information of an imported image file.
	 */
	public SeriesNodeInfo(final ImportableImage image)
	{
		super(image);
		this.seriesInstanceUID = image.getSeriesInstanceUID();
		this.seriesNumber = image.getSeriesNumber();
		this.seriesDescription = image.getSeriesDescription();
	}

	/**
	 * Reads the series instance UID, number and description from the DICOM object given to the
	 * constructor.
	 */
	public void initialise()
	{
		if (this.object == null)
			return;
		try
		{
			DicomElement element = this.object.lookupElement(AttributeTag.SERIES_INSTANCE_UID);
			if (element != null)
				this.seriesInstanceUID = element.getUidValue();
			element = this.object.lookupElement(AttributeTag.SERIES_NUMBER);
			if (element != null)
				this.seriesNumber = Integer.valueOf(element.getValueString(this.object.getCharsets()).trim());
			element = this.object.lookupElement(AttributeTag.SERIES_DESCRIPTION);
			if (element != null)
				this.seriesDescription = element.getValueString(this.object.getCharsets());
		}
		catch (ElementValueException | NumberFormatException e)
		{
			// the series is shown with the details read so far
		}
		this.object = null;
	}

	/** Returns whether the series is marked as deleted. */
	public boolean isDeleted()
	{
		return this.deleted;
	}

	public Uid getSeriesInstanceUID()
	{
		return this.seriesInstanceUID;
	}

	public Integer getSeriesNumber()
	{
		return this.seriesNumber;
	}

	public String getSeriesDescription()
	{
		return this.seriesDescription;
	}

	@Override
	public String toKey(final boolean anon)
	{
		StringBuilder key = new StringBuilder(super.toKey(anon));
		if (this.seriesNumber != null)
			key.append("_S").append(this.seriesNumber);
		if (this.seriesDescription != null && !this.seriesDescription.trim().isEmpty())
			key.append("_").append(this.seriesDescription.trim());
		return key.toString();
	}

	/**
	 * Compares the patient and study details, then the series number, UID and description.
	 */
	@Override
	public int compareWith(final ImageLabelSource rhs)
	{
		int comparison = super.compareWith(rhs);
		if (comparison != 0 || !(rhs instanceof SeriesNodeInfo))
			return comparison;
		SeriesNodeInfo other = (SeriesNodeInfo) rhs;
		if (this.seriesNumber != null && other.seriesNumber != null)
			comparison = this.seriesNumber.compareTo(other.seriesNumber);
		else if (this.seriesNumber != null || other.seriesNumber != null)
			comparison = this.seriesNumber == null ? 1 : -1;
		if (comparison == 0 && this.seriesInstanceUID != null && other.seriesInstanceUID != null)
			comparison = this.seriesInstanceUID.toString().compareTo(other.seriesInstanceUID.toString());
		if (comparison == 0 && this.seriesDescription != null && other.seriesDescription != null)
			comparison = this.seriesDescription.compareTo(other.seriesDescription);
		return comparison;
	}

	@Override
	public String toString()
	{
		return "Series " + (this.seriesNumber == null ? "?" : this.seriesNumber.toString()) +
			   (this.seriesDescription == null ? "" : ": " + this.seriesDescription);
	}
}
