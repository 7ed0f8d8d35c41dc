/*
 * Represents DICOM tags as interned objects. of() masks group and element to 16 bits and looks
 * them up in TAGS, creating each tag once, so == and equals agree; parse, read and the constants
 * all go through it. The two read methods turn four bytes into a tag in either byte order. The
 * second also ends a data set by pushing back a tag that breaks ascending order, and write does
 * the reverse conversion. compareTo orders tags as unsigned 32-bit numbers, group first.
 */
package com.velsavia.dicom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tag (group and element numbers) of a DICOM attribute. Each tag exists once, so tags can be
 * compared with ==.
 */
public final class AttributeTag implements Comparable<AttributeTag>
{
	/** The one instance of each tag, keyed by group and element. */
	private static final Map<Integer, AttributeTag> TAGS = new ConcurrentHashMap<>();

	/** The group of the private elements of this software. */
	private static final int VELSAVIA_GROUP = 0x0071;

	/**
	 * TAGS must stay declared above these constants. Each of() call here runs during class
	 * initialisation and needs TAGS to exist already; moved below them, the first of() would throw
	 * a NullPointerException.
	 */
	public static final AttributeTag SPECIFIC_CHARACTER_SET = of(0x0008, 0x0005);
	public static final AttributeTag IMAGE_TYPE = of(0x0008, 0x0008);
	public static final AttributeTag SOP_CLASS_UID = of(0x0008, 0x0016);
	public static final AttributeTag SOP_INSTANCE_UID = of(0x0008, 0x0018);
	public static final AttributeTag STUDY_DATE = of(0x0008, 0x0020);
	public static final AttributeTag SERIES_DATE = of(0x0008, 0x0021);
	public static final AttributeTag ACQUISITION_DATE = of(0x0008, 0x0022);
	public static final AttributeTag CONTENT_DATE = of(0x0008, 0x0023);
	public static final AttributeTag STUDY_TIME = of(0x0008, 0x0030);
	public static final AttributeTag SERIES_TIME = of(0x0008, 0x0031);
	public static final AttributeTag ACQUISITION_TIME = of(0x0008, 0x0032);
	public static final AttributeTag CONTENT_TIME = of(0x0008, 0x0033);
	public static final AttributeTag ACCESSION_NUMBER = of(0x0008, 0x0050);
	public static final AttributeTag MODALITY = of(0x0008, 0x0060);
	public static final AttributeTag MANUFACTURER = of(0x0008, 0x0070);
	public static final AttributeTag INSTITUTION_NAME = of(0x0008, 0x0080);
	public static final AttributeTag REFERRING_PHYSICIAN_NAME = of(0x0008, 0x0090);
	public static final AttributeTag CODE_MEANING = of(0x0008, 0x0104);
	public static final AttributeTag STATION_NAME = of(0x0008, 0x1010);
	public static final AttributeTag STUDY_DESCRIPTION = of(0x0008, 0x1030);
	public static final AttributeTag SERIES_DESCRIPTION = of(0x0008, 0x103E);
	public static final AttributeTag DEPARTMENT_NAME = of(0x0008, 0x1040);
	public static final AttributeTag ANATOMIC_REGION_SEQUENCE = of(0x0008, 0x2218);
	public static final AttributeTag FRAME_TYPE = of(0x0008, 0x9007);
	public static final AttributeTag PATIENT_NAME = of(0x0010, 0x0010);
	public static final AttributeTag PATIENT_ID = of(0x0010, 0x0020);
	public static final AttributeTag PATIENT_BIRTH_DATE = of(0x0010, 0x0030);
	public static final AttributeTag PATIENT_SEX = of(0x0010, 0x0040);
	public static final AttributeTag PATIENT_SPECIES_DESCRIPTION = of(0x0010, 0x2201);
	public static final AttributeTag CLINICAL_TRIAL_SPONSOR_NAME = of(0x0012, 0x0010);
	public static final AttributeTag CLINICAL_TRIAL_PROTOCOL_ID = of(0x0012, 0x0020);
	public static final AttributeTag CLINICAL_TRIAL_PROTOCOL_NAME = of(0x0012, 0x0021);
	public static final AttributeTag CLINICAL_TRIAL_SITE_ID = of(0x0012, 0x0030);
	public static final AttributeTag CLINICAL_TRIAL_SITE_NAME = of(0x0012, 0x0031);
	public static final AttributeTag CLINICAL_TRIAL_SUBJECT_ID = of(0x0012, 0x0040);
	public static final AttributeTag CLINICAL_TRIAL_SUBJECT_READING_ID = of(0x0012, 0x0042);
	public static final AttributeTag CLINICAL_TRIAL_TIME_POINT_ID = of(0x0012, 0x0050);
	public static final AttributeTag CLINICAL_TRIAL_TIME_POINT_DESCRIPTION = of(0x0012, 0x0051);
	public static final AttributeTag CLINICAL_TRIAL_COORDINATING_CENTER_NAME = of(0x0012, 0x0060);
	public static final AttributeTag CLINICAL_TRIAL_SERIES_ID = of(0x0012, 0x0071);
	public static final AttributeTag CLINICAL_TRIAL_SERIES_DESCRIPTION = of(0x0012, 0x0072);
	public static final AttributeTag BODY_PART_EXAMINED = of(0x0018, 0x0015);
	public static final AttributeTag SCANNING_SEQUENCE = of(0x0018, 0x0020);
	public static final AttributeTag SEQUENCE_VARIANT = of(0x0018, 0x0021);
	public static final AttributeTag SEQUENCE_NAME = of(0x0018, 0x0024);
	public static final AttributeTag SLICE_THICKNESS = of(0x0018, 0x0050);
	public static final AttributeTag REPETITION_TIME = of(0x0018, 0x0080);
	public static final AttributeTag ECHO_TIME = of(0x0018, 0x0081);
	public static final AttributeTag INVERSION_TIME = of(0x0018, 0x0082);
	public static final AttributeTag ECHO_NUMBERS = of(0x0018, 0x0086);
	public static final AttributeTag SPACING_BETWEEN_SLICES = of(0x0018, 0x0088);
	public static final AttributeTag ECHO_TRAIN_LENGTH = of(0x0018, 0x0091);
	public static final AttributeTag TRIGGER_TIME = of(0x0018, 0x1060);
	public static final AttributeTag FLIP_ANGLE = of(0x0018, 0x1314);
	public static final AttributeTag PATIENT_POSITION = of(0x0018, 0x5100);
	public static final AttributeTag EFFECTIVE_ECHO_TIME = of(0x0018, 0x9082);
	public static final AttributeTag DIFFUSION_B_VALUE = of(0x0018, 0x9087);
	public static final AttributeTag DIFFUSION_GRADIENT_ORIENTATION = of(0x0018, 0x9089);
	public static final AttributeTag MR_ECHO_SEQUENCE = of(0x0018, 0x9114);
	public static final AttributeTag MR_DIFFUSION_SEQUENCE = of(0x0018, 0x9117);
	public static final AttributeTag STUDY_INSTANCE_UID = of(0x0020, 0x000D);
	public static final AttributeTag SERIES_INSTANCE_UID = of(0x0020, 0x000E);
	public static final AttributeTag STUDY_ID = of(0x0020, 0x0010);
	public static final AttributeTag SERIES_NUMBER = of(0x0020, 0x0011);
	public static final AttributeTag ACQUISITION_NUMBER = of(0x0020, 0x0012);
	public static final AttributeTag INSTANCE_NUMBER = of(0x0020, 0x0013);
	public static final AttributeTag IMAGE_POSITION = of(0x0020, 0x0030);
	public static final AttributeTag IMAGE_POSITION_PATIENT = of(0x0020, 0x0032);
	public static final AttributeTag IMAGE_ORIENTATION = of(0x0020, 0x0035);
	public static final AttributeTag IMAGE_ORIENTATION_PATIENT = of(0x0020, 0x0037);
	public static final AttributeTag FRAME_OF_REFERENCE_UID = of(0x0020, 0x0052);
	public static final AttributeTag LATERALITY = of(0x0020, 0x0060);
	public static final AttributeTag TEMPORAL_POSITION_IDENTIFIER = of(0x0020, 0x0100);
	public static final AttributeTag SLICE_LOCATION = of(0x0020, 0x1041);
	public static final AttributeTag IN_STACK_POSITION_NUMBER = of(0x0020, 0x9057);
	public static final AttributeTag FRAME_CONTENT_SEQUENCE = of(0x0020, 0x9111);
	public static final AttributeTag PLANE_POSITION_SEQUENCE = of(0x0020, 0x9113);
	public static final AttributeTag PLANE_ORIENTATION_SEQUENCE = of(0x0020, 0x9116);
	public static final AttributeTag TEMPORAL_POSITION_INDEX = of(0x0020, 0x9128);
	public static final AttributeTag FRAME_ACQUISITION_NUMBER = of(0x0020, 0x9156);
	public static final AttributeTag SAMPLES_PER_PIXEL = of(0x0028, 0x0002);
	public static final AttributeTag PHOTOMETRIC_INTERPRETATION = of(0x0028, 0x0004);
	public static final AttributeTag PLANAR_CONFIGURATION = of(0x0028, 0x0006);
	public static final AttributeTag NUMBER_OF_FRAMES = of(0x0028, 0x0008);
	public static final AttributeTag ROWS = of(0x0028, 0x0010);
	public static final AttributeTag COLUMNS = of(0x0028, 0x0011);
	public static final AttributeTag PIXEL_SPACING = of(0x0028, 0x0030);
	public static final AttributeTag BITS_ALLOCATED = of(0x0028, 0x0100);
	public static final AttributeTag BITS_STORED = of(0x0028, 0x0101);
	public static final AttributeTag HIGH_BIT = of(0x0028, 0x0102);
	public static final AttributeTag PIXEL_REPRESENTATION = of(0x0028, 0x0103);
	public static final AttributeTag WINDOW_CENTER = of(0x0028, 0x1050);
	public static final AttributeTag WINDOW_WIDTH = of(0x0028, 0x1051);
	public static final AttributeTag RESCALE_INTERCEPT = of(0x0028, 0x1052);
	public static final AttributeTag RESCALE_SLOPE = of(0x0028, 0x1053);
	public static final AttributeTag RESCALE_TYPE = of(0x0028, 0x1054);
	public static final AttributeTag PIXEL_MEASURES_SEQUENCE = of(0x0028, 0x9110);
	public static final AttributeTag SHARED_FUNCTIONAL_GROUPS_SEQUENCE = of(0x5200, 0x9229);
	public static final AttributeTag PER_FRAME_FUNCTIONAL_GROUPS_SEQUENCE = of(0x5200, 0x9230);
	/** Float pixel data, held as an alternative to integer pixel data. */
	public static final AttributeTag ALTERNATE_PIXEL_DATA = of(0x7FE0, 0x0008);
	/**
	 * SPECIAL_TAG below is this same object, so either name passes an == test. It is unrelated to
	 * isSpecialTag, which looks at group 0xFFFE.
	 */
	public static final AttributeTag PIXEL_DATA = of(0x7FE0, 0x0010);
	/** The pixel data tag, whose values may be longer than any other element's. */
	public static final AttributeTag SPECIAL_TAG = PIXEL_DATA;

	/** Siemens CSA series header, which holds the ASCCONV protocol text. */
	public static final AttributeTag ASCCONV_DATA = of(0x0029, 0x1020);
	/** Philips private sequence of the functional groups shared by all frames. */
	public static final AttributeTag PHILIPS_SHARED_FUNCTIONAL_GROUP = of(0x2005, 0x140E);

	/**
	 * VELSAVIA_GROUP is odd, so isPrivate reports these tags as private.
	 */
	public static final AttributeTag ANONYMISATION_SEQUENCE = of(VELSAVIA_GROUP, 0x1001);
	public static final AttributeTag ANONYMISATION_STATUS = of(VELSAVIA_GROUP, 0x1002);
	public static final AttributeTag ANONYMISATION_DATE = of(VELSAVIA_GROUP, 0x1003);
	public static final AttributeTag ANONYMISATION_TIME = of(VELSAVIA_GROUP, 0x1004);
	public static final AttributeTag ANONYMISED_ELEMENTS = of(VELSAVIA_GROUP, 0x1005);
	/** The number of this image's frame in a series written one frame a file. */
	public static final AttributeTag FRAME_NUMBER = of(VELSAVIA_GROUP, 0x1006);

	/**
	 * isSpecialTag reports these group 0xFFFE tags, and the ordering check in read lets them
	 * through.
	 */
	public static final AttributeTag ITEM = of(0xFFFE, 0xE000);
	public static final AttributeTag ITEM_DELIMITATION_ITEM = of(0xFFFE, 0xE00D);
	/**
	 * An alias, not a new tag: the same instance as ITEM_DELIMITATION_ITEM.
	 */
	public static final AttributeTag ITEM_DELIMITER = ITEM_DELIMITATION_ITEM;
	public static final AttributeTag SEQUENCE_DELIMITER = of(0xFFFE, 0xE0DD);
	/** The tag of padding (all bits set) met where a sequence ends without a delimiter. */
	public static final AttributeTag SEQUENCE_END = of(0xFFFF, 0xFFFF);

	/**
	 * Matches an optional opening ( or <, then two 1-to-4-digit hexadecimal numbers, each with an
	 * optional 0x, separated by a comma with optional spaces, then an optional closing ) or >. The
	 * brackets are independent, and since parse uses find with a ^ anchor, anything after the
	 * match is ignored.
	 */
	private static final Pattern TAG_PATTERN =
		Pattern.compile("^\\s*[(<]?\\s*(?:0x)?([0-9A-Fa-f]{1,4})\\s*,\\s*(?:0x)?([0-9A-Fa-f]{1,4})\\s*[)>]?");

	private final int group;
	private final int element;

	/**
	 * Private so that of() is the only way to create a tag, which keeps one instance per number
	 * pair.
	 */
	private AttributeTag(int group, int element)
	{
		this.group = group;
		this.element = element;
	}

	/**
	 * Gets the tag with the given group and element numbers. Only the low 16 bits of each are used,
	 * so negative shorts give the same tags as their unsigned values.
	 *
	 * @param group   the group number.
	 * @param element the element number.
	 * @return the tag.
	 */
	public static AttributeTag of(int group, int element)
	{
		// Masking makes negative inputs wrap: (short) 0xFFFE is -2, and -2 & 0xFFFF gives 0xFFFE.
		int g = group & 0xFFFF;
		int e = element & 0xFFFF;
		// computeIfAbsent on a ConcurrentHashMap creates at most one instance per key even when
		// threads race. The key (g << 16) | e equals the tag's hashCode().
		return TAGS.computeIfAbsent((g << 16) | e, k -> new AttributeTag(g, e));
	}

	/**
	 * Parses a tag from the start of a text such as "(0008,0020)", "&lt;0x0008, 0x0020&gt;" or
	 * "0008,0020".
	 *
	 * @param s the text.
	 * @return the tag.
	 * @throws IllegalArgumentException if the text does not start with a tag.
	 */
	public static AttributeTag parse(String s)
	{
		Matcher m = TAG_PATTERN.matcher(s);
		if (!m.find())
			throw new IllegalArgumentException("\"" + s + "\" is not a DICOM tag");
		// Each captured number has at most four hex digits and so fits 16 bits; "8,20" and
		// "(0x0008, 0x0020)" give the same instance.
		return of(Integer.parseInt(m.group(1), 16), Integer.parseInt(m.group(2), 16));
	}

	/**
	 * Formats a group number as four hexadecimal digits.
	 *
	 * @param group the group number.
	 * @return the formatted group.
	 */
	public static String formatGroup(int group)
	{
		// Also used for element numbers in toString. Masking keeps negatives to four digits, so -2
		// prints as FFFE, and 0x8 prints as 0008.
		return String.format("%04X", group & 0xFFFF);
	}

	/**
	 * Reads a tag from a stream.
	 *
	 * @param is        the stream.
	 * @param byteOrder the byte order of the group and element numbers.
	 * @return the tag.
	 * @throws DicomFormatException if the stream ends before the tag is complete.
	 */
	public static AttributeTag read(InputStream is, ByteOrder byteOrder) throws DicomFormatException
	{
		byte[] b = new byte[4];
		try
		{
			int n = 0;
			// InputStream.read may return fewer bytes than asked for, so the loop runs until all
			// four are in; -1 before then means the stream ended inside the tag.
			while (n < 4)
			{
				int r = is.read(b, n, 4 - n);
				if (r < 0)
					throw new DicomFormatException("end of object while reading a tag");
				n += r;
			}
		}
		catch (IOException e)
		{
			// The IOException is rewrapped so callers handle a single exception type.
			throw new DicomFormatException("cannot read tag: " + e.getMessage());
		}
		if (byteOrder == ByteOrder.LITTLE_ENDIAN)
			return of((b[0] & 0xFF) | (b[1] & 0xFF) << 8, (b[2] & 0xFF) | (b[3] & 0xFF) << 8);
		return of((b[0] & 0xFF) << 8 | (b[1] & 0xFF), (b[2] & 0xFF) << 8 | (b[3] & 0xFF));
	}

	/**
	 * Reads the tag of the next element of a data set. Elements of a data set come in ascending
	 * order, so a tag not above the last one, or beyond the tag at which reading is to stop, marks
	 * the end of the data set: it is pushed back and a DicomFormatException is thrown.
	 *
	 * @param is        the stream.
	 * @param byteOrder the byte order of the group and element numbers.
	 * @param last      the tag of the previous element, or null.
	 * @param recordTag the tag after which reading stops, or null.
	 * @return the tag.
	 * @throws DicomFormatException if the stream ends or the tag ends the data set.
	 */
	public static AttributeTag read(PushbackInputStream is, ByteOrder byteOrder, AttributeTag last,
	                                AttributeTag recordTag) throws DicomFormatException
	{
		AttributeTag tag = read(is, byteOrder);
		// Item and delimiter tags are exempt because they repeat inside sequences. A tag equal to
		// or below last, or above recordTag, ends the data set. After (0028,0010), reading
		// (0020,000D) stops; with recordTag (0020,0013), a tag of (0028,0002) stops, while
		// (0020,0013) itself is returned.
		if (!tag.isSpecialTag() && ((last != null && tag.compareTo(last) <= 0) ||
			(recordTag != null && tag.compareTo(recordTag) > 0)))
		{
			try
			{
				java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(4);
				// The tag is re-encoded in the same byte order, so the pushed-back bytes equal
				// those just read and the caller's next read gets this tag again. This needs room
				// for four bytes in the pushback buffer; if unread fails, the IOException is
				// dropped and the four bytes stay consumed.
				tag.write(bytes, byteOrder);
				is.unread(bytes.toByteArray());
			}
			catch (IOException ignored)
			{
			}
			throw new DicomFormatException("tag " + tag + " ends the data set after " + last);
		}
		return tag;
	}

	/**
	 * Writes this tag.
	 *
	 * @param os        the stream.
	 * @param byteOrder the byte order.
	 * @return the number of bytes written (4).
	 * @throws IOException if the tag cannot be written.
	 */
	public long write(OutputStream os, ByteOrder byteOrder) throws IOException
	{
		// The (byte) casts keep the low 8 bits, so group 0x0028 is written as 28 00 in
		// little-endian order and 00 28 in big-endian order.
		if (byteOrder == ByteOrder.LITTLE_ENDIAN)
			os.write(new byte[]{(byte)this.group, (byte)(this.group >> 8), (byte)this.element, (byte)(this.element >> 8)});
		else
			os.write(new byte[]{(byte)(this.group >> 8), (byte)this.group, (byte)(this.element >> 8), (byte)this.element});
		return 4;
	}

	/**
	 * Writes this tag in the byte order of a transfer syntax.
	 *
	 * @param os  the stream.
	 * @param uid the transfer syntax.
	 * @return the number of bytes written (4).
	 * @throws IOException if the tag cannot be written.
	 */
	public long write(OutputStream os, Uid uid) throws IOException
	{
		// The byte order comes from the transfer syntax's Uid.byteOrder().
		return this.write(os, uid.byteOrder());
	}

	/**
	 * Gets the group number.
	 *
	 * @return the group number, 0 to 0xFFFF.
	 */
	public int getGroup()
	{
		return this.group;
	}

	/**
	 * Gets the element number.
	 *
	 * @return the element number, 0 to 0xFFFF.
	 */
	public int getElement()
	{
		return this.element;
	}

	/**
	 * Is this a private tag (odd group number)?
	 *
	 * @return true for a private tag.
	 */
	public boolean isPrivate()
	{
		// Odd groups are private, except 0xFFFF, the padding tag SEQUENCE_END; 0x0029 is private
		// and 0x0028 is not.
		return (this.group & 1) != 0 && this.group != 0xFFFF;
	}

	/**
	 * Is this an item or delimitation tag (group 0xFFFE), which carries no VR?
	 *
	 * @return true for an item or delimitation tag.
	 */
	public boolean isSpecialTag()
	{
		return this.group == 0xFFFE;
	}

	@Override
	public int compareTo(AttributeTag other)
	{
		// Packing gives group << 16 | element, which is negative for groups of 0x8000 and above.
		// Flipping the sign bit with the XOR makes Integer.compare order them as unsigned, so
		// (7FE0,0010) sorts before (FFFE,E000) instead of after it.
		return Integer.compare((this.group << 16 | this.element) ^ Integer.MIN_VALUE,
			(other.group << 16 | other.element) ^ Integer.MIN_VALUE);
	}

	@Override
	public boolean equals(Object o)
	{
		// Compares the numbers, which for interned tags gives the same answer as ==.
		return o instanceof AttributeTag && ((AttributeTag)o).group == this.group && ((AttributeTag)o).element == this.element;
	}

	@Override
	public int hashCode()
	{
		// The same packed value used as the TAGS key; since both parts are 16 bits, distinct tags
		// get distinct hash codes.
		return this.group << 16 | this.element;
	}

	@Override
	public String toString()
	{
		// Prints, for example, (0008,0020), in upper-case hexadecimal.
		return "(" + formatGroup(this.group) + "," + formatGroup(this.element) + ")";
	}
}
