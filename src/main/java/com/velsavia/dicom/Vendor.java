/*
 * Names the equipment makers whose private elements need their own dictionary. forObject works out
 * the maker by matching the upper-cased Manufacturer value against each constant's prefix. Each
 * constant pairs a display name, returned by toString, with that prefix.
 */
package com.velsavia.dicom;

/**
 * The makers of the equipment that create DICOM objects, where they use private elements that
 * need a dictionary of their own.
 */
public enum Vendor
{
	/** Standard DICOM, with no vendor-specific elements. */
	DICOM("DICOM", ""),
	/** GE Medical Systems. */
	GEMS("GE Medical Systems", "GE"),
	/** Philips Medical Systems. */
	PHILIPS("Philips Medical Systems", "PHILIPS"),
	/** Siemens. */
	SIEMENS("SIEMENS", "SIEMENS"),
	/** Bruker BioSpin. */
	BRUKER("Bruker BioSpin", "BRUKER"),
	/** This software, which identifies its own private elements with this name. */
	VELSAVIA("Velsavia Systems Limited", "VELSAVIA");

	private final String name;
	/** The text that starts a Manufacturer (0008,0070) value written by this vendor's equipment. */
	private final String manufacturerPrefix;

	Vendor(String name, String manufacturerPrefix)
	{
		this.name = name;
		this.manufacturerPrefix = manufacturerPrefix;
	}

	/**
	 * Works out the vendor from the Manufacturer element of a DICOM object.
	 *
	 * @param object the DICOM object.
	 * @return the vendor, or {@link #DICOM} if the manufacturer is missing or not one with
	 * private elements.
	 */
	public static Vendor forObject(DCMObject object)
	{
		// getString's result is treated as possibly null, and the absent case ends in DICOM below.
		String manufacturer = object.getString(AttributeTag.MANUFACTURER);
		if (manufacturer != null)
		{
			// Prefixes are upper case, so the manufacturer is upper-cased before matching. For
			// example " Philips Healthcare" becomes "PHILIPS HEALTHCARE" and matches PHILIPS.
			manufacturer = manufacturer.trim().toUpperCase();
			// DICOM is skipped because its prefix is empty, and every string starts with the empty
			// string. The first match in declaration order wins.
			for (Vendor v : values())
				if (v != DICOM && manufacturer.startsWith(v.manufacturerPrefix))
					return v;
		}
		return DICOM;
	}

	@Override
	public String toString()
	{
		// Gives the display name, such as "GE Medical Systems", not the constant name.
		return this.name;
	}
}
