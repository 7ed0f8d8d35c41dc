/*
 * Holds the elements of one DICOM group in a TreeMap keyed by tag, so writing, listing and
 * printing all follow ascending tag order. The group number is fixed by the first element, and
 * addElement rejects any element from another group. write recomputes a held group length element
 * before writing everything, and buildInfoList turns the elements into a labelled list for
 * display. anonymise replaces identifying values in place, and deepCopy gives a copy that shares
 * no map or element with this one.
 */
package com.velsavia.dicom;

import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;
import com.velsavia.util.InfoListException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The elements of a DICOM object that share one group number, kept in ascending element order.
 */
class ElementGroup implements Cloneable
{
	/**
	 * Set from the first element and never changed; every later element is checked against it.
	 */
	private final int group;
	/**
	 * Not final because deepCopy must give the clone its own map after super.clone() copied this
	 * reference.
	 */
	private TreeMap<AttributeTag, DicomElement> elements = new TreeMap<>();

	/**
	 * Creates a group holding one element.
	 *
	 * @param elem the first element; its group number becomes the group's.
	 */
	ElementGroup(DicomElement elem)
	{
		this.group = elem.tag.getGroup();
		this.elements.put(elem.tag, elem);
	}

	/**
	 * Gets the group numbers of a vendor's dictionary.
	 *
	 * @param vendor the vendor.
	 * @return the group numbers, in ascending order.
	 * @throws DictionaryException if the dictionary cannot be built.
	 */
	static short[] getGroupNumbers(Vendor vendor) throws DictionaryException
	{
		return DictionaryGroup.groupNumbers(vendor);
	}

	int getGroup()
	{
		return this.group;
	}

	DicomElement getElement(AttributeTag tag)
	{
		return this.elements.get(tag);
	}

	boolean containsElement(AttributeTag tag)
	{
		return this.elements.containsKey(tag);
	}

	List<DicomElement> getElements()
	{
		// A new list on each call, so callers may change it without touching the group; the
		// elements in it are the group's own.
		return new ArrayList<>(this.elements.values());
	}

	/**
	 * Adds an element, replacing any element with the same tag.
	 *
	 * @param elem the element.
	 * @throws ElementException if the element belongs to another group.
	 */
	void addElement(DicomElement elem) throws ElementException
	{
		if (elem.tag.getGroup() != this.group)
			throw new ElementException("element " + elem.tag + " does not belong in group " + AttributeTag.formatGroup(this.group));
		// put replaces any element with an equal tag, so adding the same tag twice keeps only the
		// last one.
		this.elements.put(elem.tag, elem);
	}

	/**
	 * Removes an element, if it is held.
	 *
	 * @param tag the tag of the element.
	 */
	void removeElement(AttributeTag tag)
	{
		this.elements.remove(tag);
	}

	/**
	 * Writes the elements of this group. A group length element, if held, is written with the
	 * length of the other elements in this transfer syntax.
	 *
	 * @param os the stream.
	 * @param ts the transfer syntax.
	 * @return the number of bytes written.
	 * @throws IOException            if an element cannot be written.
	 * @throws DicomServiceException  if the group cannot be encoded.
	 */
	long write(OutputStream os, Uid ts) throws IOException, DicomServiceException
	{
		// (gggg,0000) is this group's length element. It is only rewritten when already held,
		// never added here.
		AttributeTag lengthTag = AttributeTag.of(this.group, 0);
		if (this.elements.containsKey(lengthTag))
		{
			long length = 0;
			// The length sums the encoded size of every other element in ts, so it changes with
			// the transfer syntax. For example, elements of 26 and 20 bytes give a value of 46.
			for (DicomElement e : this.elements.values())
				if (e.tag != lengthTag)
					length += e.getLength(ts);
			try
			{
				// Replaced before the writing loop, so the value written matches the current
				// contents; by the TreeMap order it is also the first element written.
				this.elements.put(lengthTag, new DicomElement(lengthTag, length));
			}
			catch (MultiplicityException | ElementValueException e)
			{
				throw new DicomServiceException("cannot encode the length of group " + AttributeTag.formatGroup(this.group), e);
			}
		}
		long written = 0;
		// The returned sum counts every byte written, the length element included.
		for (DicomElement e : this.elements.values())
			written += e.write(os, ts);
		return written;
	}

	/**
	 * Lists the elements of this group, each named by its tag, VR, multiplicity and
	 * description. The Per-frame Functional Groups Sequence is given by the elements of the
	 * frame's own item, and pixel data is left out.
	 *
	 * @param frameNo  the frame.
	 * @param filename the file the group was read from, or empty.
	 * @param charsets the character sets of the text values.
	 * @return the list.
	 * @throws InfoListException if an item cannot be added.
	 */
	InfoList buildInfoList(int frameNo, String filename, CharacterSet[] charsets) throws InfoListException
	{
		InfoList info = new InfoList();
		// The file name is added only to the list for group 0008, and only when a name is given.
		if (filename != null && !filename.isEmpty() && this.group == 0x0008)
			info.putInfo("File name", filename);
		for (DicomElement e : this.elements.values())
		{
			if (e.tag == AttributeTag.PIXEL_DATA || e.tag == AttributeTag.ALTERNATE_PIXEL_DATA)
				continue;
			if (e.tag == AttributeTag.PER_FRAME_FUNCTIONAL_GROUPS_SEQUENCE)
			{
				// items[0] holds the Sequence, and frameNo picks its item, whose elements are that
				// frame's functional groups. Each functional group is itself a sequence, and the
				// elements of its first item are what get listed. For frameNo 3, the fourth item
				// is read, and a Frame Content Sequence inside it contributes the elements of its
				// item 0. If frameNo is past the last item, nothing is listed for this sequence.
				Object[] items = e.getValues();
				if (items != null && items.length > 0 && items[0] instanceof Sequence && frameNo < ((Sequence)items[0]).size())
					for (DicomElement groupElem : ((Sequence)items[0]).getItem(frameNo).getElements())
						if (groupElem.getValues() != null && groupElem.getValues().length > 0 && groupElem.getValues()[0] instanceof Sequence
							&& ((Sequence)groupElem.getValues()[0]).size() > 0)
							for (DicomElement inner : ((Sequence)groupElem.getValues()[0]).getItem(0).getElements())
								info.putInfo(infoName(inner), inner.getValueString(charsets));
				// Skips the normal entry, so the sequence itself never appears as one line.
				continue;
			}
			info.putInfo(infoName(e), e.getValueString(charsets));
		}
		return info;
	}

	/**
	 * Names an element by its entry in the standard dictionary, as its tag, VR, multiplicity and
	 * description; an element not in that dictionary is named by its own VR and multiplicity.
	 */
	private static String infoName(DicomElement e)
	{
		// The standard dictionary supplies the VR and allowed multiplicity shown. Only for a tag
		// missing from it are the element's own VR, actual multiplicity and description used.
		DicomDictionaryEntry entry = DicomDictionary.getDicomDictionary().findEntry(e.tag);
		if (entry == null)
			entry = new DicomDictionaryEntry(e.tag, e.vr, e.getMultiplicity(), e.description);
		return entry.toString();
	}

	/**
	 * Replaces the values of the elements of this group that may identify the patient or the
	 * institution. Only elements that are present are replaced.
	 *
	 * @return the tags of the elements replaced.
	 */
	List<AttributeTag> anonymise(String name, String id, Date dob, boolean clearDate,
	                              String address,
	                              String institutionId, String accessionNo, boolean clearInstitutionalData,
	                              String phone,
	                              String physiciansOfRecord,
	                              String requestingPhysician,
	                              String performingPhysician,
	                              String institutionAddress, String institutionName, String department,
	                              boolean removePrivate, CharacterSet[] charset)
	{
		// A LinkedHashMap keeps this insertion order, so the returned tags follow it. The tags
		// span several groups, but this.elements holds only this group's, so each group replaces
		// only its own.
		Map<AttributeTag, String> replacements = new LinkedHashMap<>();
		replacements.put(AttributeTag.PATIENT_NAME, name);
		replacements.put(AttributeTag.PATIENT_ID, id);
		// A null date becomes "" rather than null, so a birth date that is present is always
		// emptied, never kept.
		replacements.put(AttributeTag.PATIENT_BIRTH_DATE, dob == null ? "" : DateTimeUtil.toDicomDate(dob));
		replacements.put(AttributeTag.of(0x0010, 0x1040), address);
		// institutionId is written into Other Patient IDs (0010,1000).
		replacements.put(AttributeTag.of(0x0010, 0x1000), institutionId);
		replacements.put(AttributeTag.ACCESSION_NUMBER, accessionNo);
		replacements.put(AttributeTag.of(0x0010, 0x2154), phone);
		replacements.put(AttributeTag.of(0x0008, 0x1048), physiciansOfRecord);
		// physiciansOfRecord also replaces the Referring Physician's Name.
		replacements.put(AttributeTag.REFERRING_PHYSICIAN_NAME, physiciansOfRecord);
		replacements.put(AttributeTag.of(0x0032, 0x1032), requestingPhysician);
		replacements.put(AttributeTag.of(0x0008, 0x1050), performingPhysician);
		if (clearInstitutionalData)
		{
			replacements.put(AttributeTag.of(0x0008, 0x0081), institutionAddress);
			replacements.put(AttributeTag.INSTITUTION_NAME, institutionName);
			replacements.put(AttributeTag.DEPARTMENT_NAME, department);
		}
		// Clearing dates always uses "", so each date that is present becomes an element with no
		// value.
		if (clearDate)
			for (AttributeTag t : new AttributeTag[]{AttributeTag.STUDY_DATE, AttributeTag.SERIES_DATE,
				AttributeTag.ACQUISITION_DATE, AttributeTag.CONTENT_DATE})
				replacements.put(t, "");

		List<AttributeTag> result = new ArrayList<>();
		for (Map.Entry<AttributeTag, String> r : replacements.entrySet())
		{
			DicomElement old = this.elements.get(r.getKey());
			// Absent elements are never added, and a null value leaves the element unchanged.
			if (old == null || r.getValue() == null)
				continue;
			try
			{
				// An empty string builds an element with no value; any other text is encoded with
				// the given character sets.
				this.elements.put(r.getKey(), r.getValue().isEmpty() ? new DicomElement(r.getKey())
					: new DicomElement(r.getKey(), r.getValue(), charset));
				result.add(r.getKey());
			}
			catch (MultiplicityException | ElementValueException e)
			{
				// If the element cannot hold the value, the error is logged, the old element
				// stays, and its tag is left out of the result.
				Logger.error("DCM", "cannot anonymise " + old.describe() + ": " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Copies this group and each of its elements.
	 *
	 * @return the copy.
	 */
	ElementGroup deepCopy()
	{
		try
		{
			// super.clone() copies group and the elements reference; the next line gives the copy
			// its own map, so changes to either group stay apart.
			ElementGroup copy = (ElementGroup)super.clone();
			copy.elements = new TreeMap<>();
			for (DicomElement e : this.elements.values())
				copy.elements.put(e.tag, e.deepCopy());
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen, since the class implements Cloneable.
			throw new InternalError(e.getMessage());
		}
	}

	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		for (DicomElement e : this.elements.values())
			s.append(e.toString()).append(Platform.LINE_SEPARATOR);
		return s.toString();
	}
}
