package com.velsavia.dicom;

/**
 * Stores information about an entry in the DICOM dictionary.
 */
public class DicomDictionaryEntry
{
	final AttributeTag tag;
	final ValueRepresentation vr;
	final String description;
	/**
	 * maxMultiplicity of Integer.MAX_VALUE means no upper bound and is printed as "N".
	 */
	final int minMultiplicity;
	final int maxMultiplicity;


	/**
	 * Constructor of dictionary entry for an attribute with as single value.
	 */
	DicomDictionaryEntry(final AttributeTag tag,
	                     final ValueRepresentation vr,
	                     final String description)
	{
		// A single-valued attribute has VM 1..1.
		this(tag, vr, 1, 1, description);
	} // constructor


	/**
	 * Constructor of dictionary entry for an attribute with fixed multiplicity.
	 */
	DicomDictionaryEntry(final AttributeTag tag,
	                     final ValueRepresentation vr,
	                     final int multiplicity,
	                     final String description)
	{
		// For a fixed multiplicity the minimum and maximum are equal, so toString prints one
		// number.
		this(tag, vr, multiplicity, multiplicity, description);
	} // constructor


	/**
	 * Constructor of dictionary entry for an attribute.
	 */
	DicomDictionaryEntry(final AttributeTag tag,
	                     final ValueRepresentation vr,
	                     final int minMultiplicity,
	                     final int maxMultiplicity,
	                     final String description)
	{
		this.tag = tag;
		this.vr = vr;
		this.minMultiplicity = minMultiplicity;
		this.maxMultiplicity = maxMultiplicity;
		this.description = description;
	} // constructor


	/**
	 * Returns a human-readable string representation.
	 *
	 * @return a human-readable String containing the contents of the object.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(this.tag.toString() + " VR=" + this.vr.toString() + " VM=");
		// For example, min = max = 3 prints "3", min 1 with max MAX_VALUE prints "[1..N]", and min
		// 2 with max 6 prints "[2..6]".
		if (this.minMultiplicity == this.maxMultiplicity)
			result.append(Integer.toString(this.minMultiplicity));
		else
		{
			result.append("[" + this.minMultiplicity + "..");
			if (this.maxMultiplicity == Integer.MAX_VALUE)
				result.append("N");
			else
				result.append(Integer.toString(this.maxMultiplicity));
			result.append("]");
		}
		result.append(" " + this.description);
		return result.toString();
	} // toString()

} // class DicomDictionaryEntry
