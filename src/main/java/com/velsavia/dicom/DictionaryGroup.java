/*
 * Keeps, for each vendor, the dictionary entries grouped by group number, parsed from the text
 * tables below the first time that vendor is asked for. Both getGroup and groupNumbers go through
 * groupsOf. groupsOf picks the vendor's text with entriesOf, lets parse build a TreeMap from
 * unsigned group number to DictionaryGroup, and caches that map in GROUPS. Within this class,
 * entries only grows while parse runs; afterwards callers read a group's entries list directly.
 */
package com.velsavia.dicom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One group of entries of a DICOM data dictionary, for one vendor. The entries of each vendor's
 * dictionary are listed below, one a line: tag, value representation, value multiplicity
 * ("1", "3", "1-n" or "2-n") and description.
 */
class DictionaryGroup
{
	/** The standard DICOM data dictionary (DICOM Part 6), for the elements this software uses. */
	private static final String DICOM_ENTRIES = """
		0002,0000 UL 1 File Meta Information Group Length
		0002,0001 OB 1 File Meta Information Version
		0002,0002 UI 1 Media Storage SOP Class UID
		0002,0003 UI 1 Media Storage SOP Instance UID
		0002,0010 UI 1 Transfer Syntax UID
		0002,0012 UI 1 Implementation Class UID
		0002,0013 SH 1 Implementation Version Name
		0008,0005 CS 1-n Specific Character Set
		0008,0008 CS 2-n Image Type
		0008,0016 UI 1 SOP Class UID
		0008,0018 UI 1 SOP Instance UID
		0008,0020 DA 1 Study Date
		0008,0021 DA 1 Series Date
		0008,0022 DA 1 Acquisition Date
		0008,0023 DA 1 Content Date
		0008,0030 TM 1 Study Time
		0008,0031 TM 1 Series Time
		0008,0032 TM 1 Acquisition Time
		0008,0033 TM 1 Content Time
		0008,0050 SH 1 Accession Number
		0008,0060 CS 1 Modality
		0008,0070 LO 1 Manufacturer
		0008,0080 LO 1 Institution Name
		0008,0081 ST 1 Institution Address
		0008,0090 PN 1 Referring Physician's Name
		0008,0104 LO 1 Code Meaning
		0008,1010 SH 1 Station Name
		0008,1030 LO 1 Study Description
		0008,103E LO 1 Series Description
		0008,1040 LO 1 Institutional Department Name
		0008,1048 PN 1-n Physician(s) of Record
		0008,1050 PN 1-n Performing Physician's Name
		0008,2111 ST 1 Derivation Description
		0008,2218 SQ 1 Anatomic Region Sequence
		0008,9007 CS 4 Frame Type
		0010,0010 PN 1 Patient's Name
		0010,0020 LO 1 Patient ID
		0010,0030 DA 1 Patient's Birth Date
		0010,0040 CS 1 Patient's Sex
		0010,1000 LO 1-n Other Patient IDs
		0010,1040 LO 1 Patient's Address
		0010,2154 SH 1-n Patient's Telephone Numbers
		0010,2201 LO 1 Patient Species Description
		0012,0010 LO 1 Clinical Trial Sponsor Name
		0012,0020 LO 1 Clinical Trial Protocol ID
		0012,0021 LO 1 Clinical Trial Protocol Name
		0012,0030 LO 1 Clinical Trial Site ID
		0012,0031 LO 1 Clinical Trial Site Name
		0012,0040 LO 1 Clinical Trial Subject ID
		0012,0042 LO 1 Clinical Trial Subject Reading ID
		0012,0050 LO 1 Clinical Trial Time Point ID
		0012,0051 ST 1 Clinical Trial Time Point Description
		0012,0060 LO 1 Clinical Trial Coordinating Center Name
		0012,0071 LO 1 Clinical Trial Series ID
		0012,0072 LO 1 Clinical Trial Series Description
		0018,0015 CS 1 Body Part Examined
		0018,0020 CS 1-n Scanning Sequence
		0018,0021 CS 1-n Sequence Variant
		0018,0024 SH 1 Sequence Name
		0018,0050 DS 1 Slice Thickness
		0018,0080 DS 1 Repetition Time
		0018,0081 DS 1 Echo Time
		0018,0082 DS 1 Inversion Time
		0018,0086 IS 1-n Echo Number(s)
		0018,0088 DS 1 Spacing Between Slices
		0018,0091 IS 1 Echo Train Length
		0018,1060 DS 1 Trigger Time
		0018,1314 DS 1 Flip Angle
		0018,5100 CS 1 Patient Position
		0018,9082 FD 1 Effective Echo Time
		0018,9087 FD 1 Diffusion b-value
		0018,9089 FD 3 Diffusion Gradient Orientation
		0018,9112 SQ 1 MR Timing and Related Parameters Sequence
		0018,9114 SQ 1 MR Echo Sequence
		0018,9115 SQ 1 MR Modifier Sequence
		0018,9117 SQ 1 MR Diffusion Sequence
		0020,000D UI 1 Study Instance UID
		0020,000E UI 1 Series Instance UID
		0020,0010 SH 1 Study ID
		0020,0011 IS 1 Series Number
		0020,0012 IS 1 Acquisition Number
		0020,0013 IS 1 Instance Number
		0020,0030 DS 3 Image Position
		0020,0032 DS 3 Image Position (Patient)
		0020,0035 DS 6 Image Orientation
		0020,0037 DS 6 Image Orientation (Patient)
		0020,0052 UI 1 Frame of Reference UID
		0020,0060 CS 1 Laterality
		0020,0100 IS 1 Temporal Position Identifier
		0020,1041 DS 1 Slice Location
		0020,9057 UL 1 In-Stack Position Number
		0020,9111 SQ 1 Frame Content Sequence
		0020,9113 SQ 1 Plane Position Sequence
		0020,9116 SQ 1 Plane Orientation Sequence
		0020,9128 UL 1 Temporal Position Index
		0020,9156 US 1 Frame Acquisition Number
		0028,0002 US 1 Samples per Pixel
		0028,0004 CS 1 Photometric Interpretation
		0028,0006 US 1 Planar Configuration
		0028,0008 IS 1 Number of Frames
		0028,0010 US 1 Rows
		0028,0011 US 1 Columns
		0028,0030 DS 2 Pixel Spacing
		0028,0100 US 1 Bits Allocated
		0028,0101 US 1 Bits Stored
		0028,0102 US 1 High Bit
		0028,0103 US 1 Pixel Representation
		0028,1050 DS 1-n Window Center
		0028,1051 DS 1-n Window Width
		0028,1052 DS 1 Rescale Intercept
		0028,1053 DS 1 Rescale Slope
		0028,1054 LO 1 Rescale Type
		0028,9110 SQ 1 Pixel Measures Sequence
		0028,9145 SQ 1 Pixel Value Transformation Sequence
		0032,1032 PN 1 Requesting Physician
		5200,9229 SQ 1 Shared Functional Groups Sequence
		5200,9230 SQ 1 Per-frame Functional Groups Sequence
		7FE0,0008 OF 1 Float Pixel Data
		7FE0,0010 OB 1 Pixel Data
		FFFE,E000 DL 1 Item
		FFFE,E00D DL 1 Item Delimitation Item
		FFFE,E0DD DL 1 Sequence Delimitation Item
		""";

	/** The private elements of GE Medical Systems that this software reads. */
	private static final String GEMS_ENTRIES = """
		0009,0010 LO 1 Private Creator
		0019,10A9 DS 1 Acquisition Bandwidth
		0043,1039 IS 4 Slop Integers
		""";

	/** The private elements of Philips Medical Systems that this software reads. */
	private static final String PHILIPS_ENTRIES = """
		2001,1003 FL 1 Diffusion b-factor
		2005,1413 SL 1 Number of Gradient Orientations
		2005,140E SQ 1 Private Shared Functional Group Sequence
		""";

	/** The private elements of Siemens that this software reads. */
	private static final String SIEMENS_ENTRIES = """
		0019,100C IS 1 B Value
		0029,1010 OB 1 CSA Image Header Info
		0029,1020 OB 1 CSA Series Header Info
		""";

	/** The private elements written by this software. */
	private static final String VELSAVIA_ENTRIES = """
		0071,0010 LO 1 Private Creator
		0071,1001 SQ 1 Anonymisation Sequence
		0071,1002 CS 1 Anonymisation Status
		0071,1003 DA 1 Anonymisation Date
		0071,1004 TM 1 Anonymisation Time
		0071,1005 LT 1 Anonymised Elements
		0071,1006 UL 1 Frame Number
		0071,1007 FD 6 Diffusion B-Matrix
		0071,1008 OB 1 Extra Data
		""";

	/** The groups of each vendor's dictionary, built when first asked for. */
	private static final Map<Vendor, Map<Integer, DictionaryGroup>> GROUPS = new TreeMap<>();

	/**
	 * Unsigned group number, 0 to 0xFFFF, taken from the Integer key that parse hands to the
	 * constructor through computeIfAbsent.
	 */
	private final int groupNumber;
	/** The entries of this group, in ascending order of element number. */
	final List<DicomDictionaryEntry> entries = new ArrayList<>();

	/**
	 * Private, because groups are only made by parse, so each group number has exactly one
	 * instance per vendor's map.
	 */
	private DictionaryGroup(int groupNumber)
	{
		this.groupNumber = groupNumber;
	}

	/**
	 * Gets the group number.
	 *
	 * @return the group number, 0 to 0xFFFF.
	 */
	int getGroupNumber()
	{
		return this.groupNumber;
	}

	/**
	 * Gets a group of a vendor's dictionary.
	 *
	 * @param vendor      the vendor.
	 * @param groupNumber the group number.
	 * @return the group.
	 * @throws DictionaryException if the vendor's dictionary has no such group or cannot be built.
	 */
	static DictionaryGroup getGroup(Vendor vendor, short groupNumber) throws DictionaryException
	{
		// The mask turns the signed short into the unsigned key that parse stored. Group FFFE
		// arrives as (short)-2 and becomes 65534. Without the mask, no group from 8000 up could
		// ever be found.
		DictionaryGroup group = groupsOf(vendor).get(groupNumber & 0xFFFF);
		// A missing group is an error rather than a null return, so callers never get null from
		// here.
		if (group == null)
			throw new DictionaryException("no group " + AttributeTag.formatGroup(groupNumber) + " in the " + vendor + " dictionary");
		return group;
	}

	/**
	 * Gets the group numbers of a vendor's dictionary, in ascending order.
	 *
	 * @param vendor the vendor.
	 * @return the group numbers.
	 * @throws DictionaryException if the vendor's dictionary cannot be built.
	 */
	static short[] groupNumbers(Vendor vendor) throws DictionaryException
	{
		Map<Integer, DictionaryGroup> groups = groupsOf(vendor);
		short[] numbers = new short[groups.size()];
		int i = 0;
		// The keys come from a TreeMap, so they are visited in ascending unsigned order. The cast
		// back to short makes groups 8000 and up negative: for the standard dictionary the array
		// ends with 0x5200, then 0x7FE0 (32736), then 0xFFFE as -2. So the array is ascending by
		// unsigned value, not as signed shorts.
		for (int g : groups.keySet())
			numbers[i++] = (short)g;
		return numbers;
	}

	/**
	 * Synchronized because GROUPS is a plain TreeMap shared by every caller. The lock makes the
	 * lookup and the put one step, so a vendor's text is parsed once once parsing succeeds. If
	 * parse throws, nothing is stored and the next call parses again.
	 */
	private static synchronized Map<Integer, DictionaryGroup> groupsOf(Vendor vendor) throws DictionaryException
	{
		Map<Integer, DictionaryGroup> groups = GROUPS.get(vendor);
		if (groups == null)
		{
			groups = parse(entriesOf(vendor));
			GROUPS.put(vendor, groups);
		}
		return groups;
	}

	/**
	 * Picks the text table for each listed Vendor constant. Any other constant gets the empty
	 * string, which parse turns into an empty map: getGroup then throws for every group, and
	 * groupNumbers returns an empty array.
	 */
	private static String entriesOf(Vendor vendor)
	{
		switch (vendor)
		{
		case DICOM:
			return DICOM_ENTRIES;
		case GEMS:
			return GEMS_ENTRIES;
		case PHILIPS:
			return PHILIPS_ENTRIES;
		case SIEMENS:
			return SIEMENS_ENTRIES;
		case VELSAVIA:
			return VELSAVIA_ENTRIES;
		default:
			return "";
		}
	}

	/**
	 * Builds the groups from dictionary lines. The "DL" representation of item and delimiter
	 * tags stands for the delimiter VR.
	 */
	private static Map<Integer, DictionaryGroup> parse(String lines) throws DictionaryException
	{
		// A TreeMap keeps the groups in ascending unsigned group number, which is the order
		// groupNumbers returns.
		Map<Integer, DictionaryGroup> groups = new TreeMap<>();
		for (String line : lines.split("\n"))
		{
			// Trimming removes the indentation, and blank lines are skipped rather than reported
			// as bad entries.
			line = line.trim();
			if (line.isEmpty())
				continue;
			// A limit of 4 stops splitting after the third field, so the description keeps its
			// spaces. "0008,0090 PN 1 Referring Physician's Name" gives the four fields 0008,0090,
			// PN, 1 and Referring Physician's Name. A line with fewer fields has no description
			// and is rejected.
			String[] fields = line.split("\\s+", 4);
			if (fields.length < 4)
				throw new DictionaryException("bad dictionary entry \"" + line + "\"");
			try
			{
				AttributeTag tag = AttributeTag.parse(fields[0]);
				// DL never reaches fromCode; the item and delimiter tags get
				// ValueRepresentation.DELIMITER instead.
				ValueRepresentation vr = fields[1].equals("DL") ? ValueRepresentation.DELIMITER : ValueRepresentation.fromCode(fields[1]);
				String[] vm = fields[2].split("-");
				int min = Integer.parseInt(vm[0]);
				// For "3", the split gives one part, so min = max = 3. For "1-n", min is 1 and max
				// is Integer.MAX_VALUE, meaning no upper limit; "2-n" gives min 2. A numeric upper
				// part, such as "2-4", is parsed as given.
				int max = vm.length == 1 ? min : vm[1].endsWith("n") ? Integer.MAX_VALUE : Integer.parseInt(vm[1]);
				// Each entry is appended to its group in the order its line appears in the text.
				// The group itself is created by its first line.
				groups.computeIfAbsent(tag.getGroup(), DictionaryGroup::new).entries
					.add(new DicomDictionaryEntry(tag, vr, min, max, fields[3]));
			}
			catch (DicomException | IllegalArgumentException e)
			{
				// A NumberFormatException from a bad multiplicity is an IllegalArgumentException,
				// so it is caught here too. Every failure names the whole line, and the partly
				// built map is dropped, since groupsOf only caches a finished one.
				throw new DictionaryException("bad dictionary entry \"" + line + "\": " + e.getMessage());
			}
		}
		return groups;
	}
}
