package com.velsavia.dicom;

import com.velsavia.platform.Platform;

/**
 * Gives access to a DICOM dictionary, which gives the metadata names and values associated with the
 * tag (group and element) numbers embedded in a DICOM file.
 */
public class DicomDictionary
{
	/**
	 * All dictionaries are built when the class loads. An InternalError from any constructor
	 * aborts class initialisation.
	 */
	private static final DicomDictionary dicomDictionary = new DicomDictionary(Vendor.DICOM);
	private static final DicomDictionary gemsDictionary = new DicomDictionary(Vendor.GEMS);
	private static final DicomDictionary philipsDictionary = new DicomDictionary(Vendor.PHILIPS);
	private static final DicomDictionary siemensDictionary = new DicomDictionary(Vendor.SIEMENS);
	private static final DicomDictionary velsaviaDictionary = new DicomDictionary(Vendor.VELSAVIA);
	// the actual store of dictionary entries is in the array of groups
	private DictionaryGroup[] groups;


	/**
	 * Gets the standard DICOM dictionary (not vendor-specific).
	 *
	 * @return a dictionary containing standard DICOM tags.
	 */
	static DicomDictionary getDicomDictionary()
	{
		return DicomDictionary.dicomDictionary;
	} // getDicomDictionary()


	/**
	 * Gets a DICOM dictionary containing tags for a given manufacturer.
	 *
	 * @param manufacturer the manufacturer for which the dictionary is required.
	 * @return a dictionary for that manufacturer,
	 * or null if there is no dictionary for that manufacturer.
	 */
	public static DicomDictionary forManufacturer(final Vendor manufacturer)
	{
		// A null manufacturer throws NullPointerException from the enum switch. Vendors without a
		// case get null.
		switch (manufacturer)
		{
		case DICOM:
			return DicomDictionary.dicomDictionary;
		case GEMS:
			return DicomDictionary.gemsDictionary;
		case PHILIPS:
			return DicomDictionary.philipsDictionary;
		case SIEMENS:
			return DicomDictionary.siemensDictionary;
		case VELSAVIA:
			return DicomDictionary.velsaviaDictionary;
		default:
			return (DicomDictionary)null;
		}
	} // forManufacturer()


	/**
	 * Creates the DICOM dictionary for a manufacturer.
	 *
	 * @param manufacturer the manufacturer of the scanner.
	 */
	private DicomDictionary(final Vendor manufacturer)
	{
		try
		{
			short[] groupsArray = ElementGroup.getGroupNumbers(manufacturer);
			int nGroups = groupsArray.length;

			// Groups keep the order returned by getGroupNumbers, and findEntry searches them in
			// that order.
			this.groups = new DictionaryGroup[nGroups];
			for (int i = 0; i < nGroups; i++)
				this.groups[i] = DictionaryGroup.getGroup(manufacturer, groupsArray[i]);
		}
		catch (DictionaryException e)
		{ // this should never happen
			throw new InternalError("cannot initialise dictionary for Manufacturer " +
				manufacturer.toString() + ": " + e.getMessage());
		}

	} // constructor


	/**
	 * Finds information on a given DICOM metadata tag from the DICOM dictionary.
	 *
	 * @param tag the AttributeTag for which metadata information is required.
	 * @return the details in the dictionary for the given tag,
	 * or null if there is no information for that tag in the dictionary.
	 */
	public DicomDictionaryEntry findEntry(final AttributeTag tag)
	{
		int tagGroup = tag.getGroup();
		int tagElement = tag.getElement();
		int nGroups = this.groups.length;
		// This is a linear search, and the first entry with a matching group and element wins. An
		// unmatched element 0x0000 gets a new group-length entry on each call.
		for (DictionaryGroup element : this.groups)
		{
			if (tagGroup == element.getGroupNumber())
			{
				for (DicomDictionaryEntry entry : element.entries)
					if (entry.tag.getElement() == tagElement)
						return entry;
			}
		} // for groups

		// if here, didn't find it. See if it is a group length tag - standard has "gggg,0000:UL" which really means any group element "gggg,0000".
		if (tagElement == (short)0x0000)
			return new DicomDictionaryEntry(tag, ValueRepresentation.UNSIGNED_LONG, "Group " + AttributeTag.formatGroup(tagGroup) + " Length");
		else
			return (DicomDictionaryEntry)null;
	} // findEntry


	/**
	 * Return a human-readable string representation of the DICOM dictionary.
	 *
	 * @return a String describing the known entries in the dictionary.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		int nGroups = this.groups.length;
		for (int i = 0; i < nGroups; i++)
		{
			DictionaryGroup group = this.groups[i];
			// Each group header is followed by its entries, one per line and indented by two
			// spaces.
			result.append("Group " + AttributeTag.formatGroup(group.getGroupNumber()) + ":"  + Platform.LINE_SEPARATOR);
			for (DicomDictionaryEntry entry : group.entries)
				result.append("  " + entry.toString() + Platform.LINE_SEPARATOR);
		} // for each group

		return result.toString();

	} // toString()


	/**
	 * Prints all the DICOM dictionaries.
	 *
	 * @param args command-line arguments.
	 */
	public static void printAll(String[] args)
	{
		// Every Vendor value is listed. Vendors with no dictionary print "No dictionary" instead
		// of failing.
		for (Vendor m : Vendor.values())
		{
			System.out.println("For manufacturer " + m.toString() + ":");
			DicomDictionary dict = forManufacturer(m);
			if (dict != null)
				System.out.println(dict.toString());
			else
				System.out.println("  No dictionary");
		} // for each Manufacturer
	} // printAll()

} // class DicomDictionary
