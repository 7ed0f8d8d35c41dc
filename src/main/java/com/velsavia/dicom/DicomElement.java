package com.velsavia.dicom;

import com.velsavia.io.Input;
import com.velsavia.io.Output;
import com.velsavia.util.InfoItem;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.vecmath.Point3f;

/**
 * Top level data structure for a single DICOM Element.
 */
public class DicomElement implements Cloneable {

	/**
	 * The value of the length field that marks an undefined length.
	 */
	static final long UNDEFINED_LENGTH = 0xffffffffL;

	// private constants:

	/**
	 * The largest size of DICOM Element that we will read into memory.
	 */
	private static final int MAX_ELEMENT_LENGTH = 134217728;

	/**
	 * A description for an unknown private DicomElement.
	 */
	private static final String PRIVATE_ELEMENT_DESCRIPTION = "Private Element";

	/**
	 * The DICOM tag of this Element.
	 */
	public final AttributeTag tag;

	/**
	 * The Value Representation of the value for this Element.
	 */
	public final ValueRepresentation vr;

	/**
	 * The (dictionary) description of this Element.
	 */
	public final String description;

	/**
	 * The actual values of this Element.
	 */
	private Object[] values;

	/**
	 * The number of bytes that were read to construct this DicomElement.
	 */
	private long readLength;

	/**
	 * A cached string to speed up repeated calls of {@link #toString()}.
	 */
	private String cachedString = null;

	/**
	 * Construct a DicomElement, from input obtained from a PushbackInputStream
	 *
	 * @param is          the PushbackInputStream containing the input.
	 * @param uid         the transfer syntax UID indicating how the input is encoded.
	 * @param vendor      the Vendor used to create this element, or {@link Vendor#DICOM} if not known.
	 * @param last        the last tag that was read.
	 * @param charSets    the CharacterSet(s) for the values in the DicomElement, if specified.
	 * @throws DicomFormatException       an error occurred while parsing the DICOM element.
	 * @throws DicomException             an error occurred while parsing the DICOM element.
	 * @throws java.io.EOFException       encountered an unexpected EOF when trying to read the DicomElement.
	 */
	DicomElement(final PushbackInputStream is,
		     final Uid uid,
		     final Vendor vendor,
		     final AttributeTag last,
		     final CharacterSet[] charSets) throws DicomFormatException,
							      DicomException,
							      EOFException {
		// Delegates with no recordTag.
		this(is, uid, vendor, last, null, charSets);
	} // constructor

	/**
	 * Construct a DicomElement, from input obtained from a PushbackInputStream.
	 *
	 * @param is          the PushbackInputStream containing the input.
	 * @param uid         the transfer syntax UID indicating how the input is encoded.
	 * @param vendor      the Vendor used to create this element, or {@link Vendor#DICOM} if not known.
	 * @param last        the last tag that was read.
	 * @param recordTag   a further tag passed on when reading the tag of this element; may be null.
	 * @param charSets    the CharacterSet(s) for the values in the DicomElement, if specified.
	 * @throws DicomFormatException       an error occurred while parsing the DICOM element.
	 * @throws DicomException             an error occurred while parsing the DICOM element.
	 * @throws java.io.EOFException       encountered an unexpected EOF when trying to read the DicomElement.
	 */
	DicomElement(final PushbackInputStream is,
		     final Uid uid,
		     final Vendor vendor,
		     final AttributeTag last,
		     final AttributeTag recordTag,
		     final CharacterSet[] charSets) throws DicomFormatException,
							   DicomException,
							   EOFException {


		final ByteOrder byteOrder = uid.byteOrder();

		// The tag is read first. The previous tag and recordTag are passed to the tag reader
		// together with the transfer syntax byte order.
		tag = AttributeTag.read(is, byteOrder, last, recordTag); // read the tag

		DicomDictionaryEntry entry;
		// Element 0 of any group is that group's length. It is always read as UL with a
		// multiplicity of exactly 1, whatever the dictionary says.
		if (this.tag.getElement() == 0) // it's this group's Length Element
			// create an entry with a multiplicity of exactly 1 (which gets checked in the checkMultiplicity() method).
			entry = new DicomDictionaryEntry(this.tag, ValueRepresentation.UNSIGNED_LONG, 1,
							 1, "Group " + AttributeTag.formatGroup(this.tag.getGroup()) + " Length");
		else {
			// look in the dictionary for this tag
			entry = DicomDictionary.getDicomDictionary().findEntry(this.tag);
		}

		// The vendor dictionary is consulted only after the standard dictionary misses, and only
		// for a known vendor. forManufacturer may return null.
		if ((entry == null) && (vendor != Vendor.DICOM)) { // not a standard DICOM tag, and vendor known so look in the vendor dictionary
			final DicomDictionary vendorDictionary = DicomDictionary.forManufacturer(vendor);
			if (vendorDictionary != null)
				entry = vendorDictionary.findEntry(this.tag);
		}

		// An element found in no dictionary gets VR UN and accepts any multiplicity from 0 to
		// Integer.MAX_VALUE.
		if (entry == null)
			entry = new DicomDictionaryEntry(this.tag,
							 ValueRepresentation.UNKNOWN,
							 0,
							 Integer.MAX_VALUE,
							 PRIVATE_ELEMENT_DESCRIPTION);

		final ValueRepresentation dictionaryVr = entry.vr;

		// the VR read from the input when explicit, otherwise the dictionary VR
		ValueRepresentation inputVr = dictionaryVr;

		// read the VR and valueLength of the Element
		long valueLength;
		try {
			// The 4 tag bytes are counted before the header is parsed. Each branch below adds its
			// own header bytes, for a total of 8 for implicit or short explicit and 12 for long
			// explicit.
			this.readLength = 4;

			boolean explicitVR = !uid.isImplicitVr();
			// Item and delimiter tags carry no VR field even under an explicit-VR transfer syntax,
			// so their header is the 4-byte tag plus a 4-byte length.
			if (this.tag.isSpecialTag()) // Sequences and Items have implicit VRs
				explicitVR = false;

			if (explicitVR) { // explicit VR
				// read the 2 byte explicit VR
				inputVr = ValueRepresentation.readCode(is);
				this.readLength += 2;

				// An explicit UN code is replaced by the dictionary VR in this.vr, but inputVr
				// keeps UNKNOWN so the value read below can tell the two cases apart.
				if (inputVr != ValueRepresentation.UNKNOWN)
					this.vr = inputVr;
				else
					this.vr = dictionaryVr;

				// These VRs use the long explicit header: 2-byte VR code, 2 reserved bytes and a
				// 4-byte length, 12 bytes with the tag. The other VRs use 8 bytes. This list must
				// match the ones in getLength and write.
				if (inputVr == ValueRepresentation.OTHER_BYTE ||
				    inputVr == ValueRepresentation.OTHER_WORD ||
				    inputVr == ValueRepresentation.OTHER_FLOAT ||
				    inputVr == ValueRepresentation.SEQUENCE ||
				    inputVr == ValueRepresentation.UNKNOWN ||
				    inputVr == ValueRepresentation.UNLIMITED_TEXT) { // long form: skip the 2 reserved bytes
					// The reserved bytes are read and thrown away, so the byte order given here
					// has no effect on the result.
					Input.UShort(is, ByteOrder.BIG_ENDIAN);
					valueLength = Input.UInteger(is, byteOrder); // read the value length as an unsigned integer
					this.readLength += 6;
				} else {
					valueLength = Input.UShort(is, byteOrder); // read, as an unsigned short, since we now know it's not a long VR
					this.readLength += 2;
				}
			} else { // implicit VR: take the VR from the dictionary
				this.vr = dictionaryVr;
				valueLength = Input.UInteger(is, byteOrder); // read the value length as an unsigned integer
				this.readLength += 4;
			}
		} catch (final IOException e) {
			// EOFException is an IOException, so running out of input inside the header also
			// surfaces as a DicomException here, never as an EOFException.
			throw new DicomException("error reading Element: " + e.getMessage());
		}

		// check the valueLength to see if it's feasible
		if (this.vr == ValueRepresentation.UNKNOWN && valueLength != UNDEFINED_LENGTH && valueLength > Math.pow(2.0, 26.0))
			throw new DicomException("unknown VR of length " + valueLength + " encountered");

		// MAX_ELEMENT_LENGTH is 2^27, 134217728 bytes. The special tag and OF values are exempt,
		// and an undefined length is handled separately below.
		if (this.tag != AttributeTag.SPECIAL_TAG && valueLength != UNDEFINED_LENGTH && valueLength > MAX_ELEMENT_LENGTH && this.vr != ValueRepresentation.OTHER_FLOAT)
			throw new DicomException("infeasible element length: " + valueLength);

		// now read in the Element
		if (valueLength == UNDEFINED_LENGTH) { // this is allowed in the DICOM standard

			// With undefined length, OB, OW, OF and UT are read as encapsulated data and SQ and UN
			// as a sequence. For any other VR no value bytes are read here and values stays null.
			if (this.vr == ValueRepresentation.OTHER_BYTE ||
			    this.vr == ValueRepresentation.OTHER_WORD ||
			    this.vr == ValueRepresentation.OTHER_FLOAT ||
			    this.vr == ValueRepresentation.UNLIMITED_TEXT) { // encapsulated data
				final EncapsulatedData encapsulatedData = new EncapsulatedData(is);
				this.values = new Object[]{encapsulatedData};
				// The header gives no length, so the count comes from the bytes the encapsulated
				// reader consumed.
				this.readLength += encapsulatedData.getReadLength();
			} else if (this.vr == ValueRepresentation.SEQUENCE ||
				   this.vr == ValueRepresentation.UNKNOWN) { // DICOM sequence
				// we'd better handle sequences that don't have defined length

				this.values = ValueRepresentation.SEQUENCE.readValues(is,
										      uid,
										      vendor,
										      valueLength,
										      this.tag,
										      charSets);
				// The sequence reader's first value is a Sequence, and its own count of bytes
				// consumed stands in for the undefined length field.
				this.readLength += ((Sequence) (this.values[0])).getReadLength();
			}

		} else { // typical encoded DICOM data
			try {
				// When the stream said UN but the dictionary knows the real VR, the value bytes
				// are decoded as implicit VR Little Endian, as the DICOM standard encodes UN
				// contents, not with the file's own transfer syntax.
				if (inputVr == ValueRepresentation.UNKNOWN && inputVr != this.vr)
					// it's something unusual: try by reading implicit VR Little Endian
					this.values = this.vr.readValues(is,
									 Uid.IMPLICIT_VR_LITTLE_ENDIAN,
									 vendor,
									 valueLength,
									 this.tag,
									 charSets);
				else if (this.tag.equals(AttributeTag.SPECIAL_TAG))
					this.values = this.vr.readValues(is,
									 uid,
									 vendor,
									 valueLength,
									 this.tag,
									 charSets);
				else {
					try {
						this.values = this.vr.readValues(is,
										 uid,
										 vendor,
										 valueLength,
										 this.tag,
										 charSets);
					} catch (final OutOfMemoryError e) {
						throw new DicomException("out of memory while reading values for " + this.tag);
					}
				}

				// The declared length is added here, not a count of the bytes readValues actually
				// consumed.
				this.readLength += valueLength;
			} catch (final EOFException e) {
				throw new DicomException("unexpected EOF reading Element: " +
							 "tag " + this.tag.toString() + " " +
							 e.getMessage());
			} catch (final DicomException e) {
				// The out-of-memory DicomException thrown above is also caught here, so its
				// message gains a second tag prefix.
				throw new DicomException("error reading Element: " + this.tag.toString() + " " + e.getMessage());
			}
		}

		// set the description
		this.description = entry.description;

	} // constructor

	/**
	 * Create a DicomElement. This constructor creates a new DicomElement with the specified tag and no values.
	 *
	 * @param tag the DICOM tag for the Element.
	 */
	public DicomElement(final AttributeTag tag) {

		DicomDictionaryEntry entry = null;
		// Private tags are looked up in the VELSAVIA vendor dictionary and all others in the
		// standard one. A tag in neither gets VR OW. With no values the multiplicity is 0.
		if (tag.isPrivate())
			entry = DicomDictionary.forManufacturer(Vendor.VELSAVIA).findEntry(tag);
		else
			entry = DicomDictionary.getDicomDictionary().findEntry(tag);

		if (entry == null) // do it by hand
			entry = new DicomDictionaryEntry(tag, ValueRepresentation.OTHER_WORD, PRIVATE_ELEMENT_DESCRIPTION);

		this.tag = entry.tag;
		this.description = entry.description;
		this.vr = entry.vr;
		this.values = null;
	} // DicomElement(tag) constructor


	/**
	 * Create a DicomElement. This constructor creates a new DicomElement with the specified tag and value.
	 *
	 * @param tag the DICOM tag for the Element.
	 * @param s the value.
	 * @param charSets    the CharacterSet(s) for the values in the DicomElement, if specified.
	 *
	 * @throws MultiplicityException value multiplicity is wrong
	 * @throws ElementValueException the Element could not be created from the supplied value string.
	 */
	public DicomElement(final AttributeTag tag,
			    final String s,
			    final CharacterSet[] charSets) throws MultiplicityException, ElementValueException {

		DicomDictionaryEntry entry = null;

		// Unknown tags default to LT. The string is parsed with the chosen VR before the
		// multiplicity is checked against the entry.
		if (tag.isPrivate())
			entry = DicomDictionary.forManufacturer(Vendor.VELSAVIA).findEntry(tag);
		else
			entry = DicomDictionary.getDicomDictionary().findEntry(tag);

		if (entry == null) // do it by hand
			entry = new DicomDictionaryEntry(tag, ValueRepresentation.LONG_TEXT, PRIVATE_ELEMENT_DESCRIPTION);

		this.tag = entry.tag;
		this.vr = entry.vr;
		this.description = entry.description;

		this.values = this.vr.parseValues(s, charSets);

		this.checkMultiplicity(entry);

	} // DicomElement(tag, string) constructor

	/**
	 * Create a DicomElement. This constructor creates a new DicomElement with the specified tag, values, VR and
	 * description.
	 *
	 * @param tag           the DICOM tag for the Element.
	 * @param vr            the DICOM Value Representation for the Element.
	 * @param values        the Element DicomElement values.
	 * @param description   the description of the element.
	 * @param charSets      the CharacterSet(s) for the values in the DicomElement, if specified.
	 *
	 * @throws MultiplicityException value multiplicity is wrong
	 * @throws ElementValueException the Element could not be created from the supplied value string.
	 */
	DicomElement(final AttributeTag tag,
		     final ValueRepresentation vr,
		     final String values,
		     final String description,
		     final CharacterSet[] charSets) throws MultiplicityException, ElementValueException {

		// The caller's VR and description are used as given. The dictionary is consulted only for
		// multiplicity bounds, and only when it has an entry.
		this.tag = tag;
		this.vr = vr;
		this.description = description;
		this.values = this.vr.parseValues(values, charSets);

		DicomDictionaryEntry entry = null;

		if (tag.isPrivate())
			entry = DicomDictionary.forManufacturer(Vendor.VELSAVIA).findEntry(tag);
		else
			entry = DicomDictionary.getDicomDictionary().findEntry(tag);

		// the multiplicity can only be checked for tags found in a dictionary
		if (entry != null)
			this.checkMultiplicity(entry);

	} // DicomElement(tag, vr, string, description, charSets) constructor


	/**
	 * Create a DicomElement. This constructor creates a new DicomElement with the specified tag and values.
	 *
	 * @param tag            the DICOM tag for the Element.
	 * @param values         the Element DicomElement values.
	 * @param charSets       the CharacterSet(s) for the values in the DicomElement, if specified.
	 *
	 * @throws MultiplicityException value multiplicity is wrong
	 * @throws ElementValueException the Element could not be created from the supplied value strings.
	 */
	public DicomElement(final AttributeTag tag,
			    final String[] values,
			    final CharacterSet[] charSets) throws MultiplicityException, ElementValueException {

		DicomDictionaryEntry entry = null;

		if (tag.isPrivate())
			entry = DicomDictionary.forManufacturer(Vendor.VELSAVIA).findEntry(tag);
		else
			entry = DicomDictionary.getDicomDictionary().findEntry(tag);

		if (entry == null) // do it by hand
			entry = new DicomDictionaryEntry(tag, ValueRepresentation.LONG_TEXT, PRIVATE_ELEMENT_DESCRIPTION);

		this.tag = entry.tag;
		this.vr = entry.vr;
		this.description = entry.description;

		this.values = this.vr.parseAll(values, charSets);

		this.checkMultiplicity(entry);

	} // DicomElement(tag, string[], charSets) constructor

	/**
	 * Create a DicomElement. This constructor creates a new DicomElement with the specified tag and array of bytes.
	 *
	 * @param tag     the DICOM tag for the Element.
	 * @param values  the byte array of values.
	 *
	 * @throws MultiplicityException value multiplicity is wrong
	 * @throws ElementValueException the Element could not be created from the supplied values.
	 */
	public DicomElement(final AttributeTag tag,
			    final byte[] values) throws MultiplicityException, ElementValueException {

		DicomDictionaryEntry entry = null;

		if (tag.isPrivate())
			entry = DicomDictionary.forManufacturer(Vendor.VELSAVIA).findEntry(tag);
		else
			entry = DicomDictionary.getDicomDictionary().findEntry(tag);

		if (entry == null) // do it by hand
			entry = new DicomDictionaryEntry(tag, ValueRepresentation.OTHER_BYTE, PRIVATE_ELEMENT_DESCRIPTION);

		this.tag = entry.tag;
		this.vr = entry.vr;
		this.description = entry.description;

		this.values = this.vr.fromBytes(values);

		this.checkMultiplicity(entry);

	} // DicomElement(tag, byte[]) constructor

	/**
	 * Create a DicomElement. This constructor creates a new DicomElement with the specified tag and array of shorts.
	 *
	 * @param tag     the DICOM tag for the Element.
	 * @param values  the short array of values.
	 *
	 * @throws MultiplicityException value multiplicity is wrong
	 * @throws ElementValueException the Element could not be created from the supplied values.
	 */
	public DicomElement(final AttributeTag tag,
			    final short[] values) throws MultiplicityException, ElementValueException {

		DicomDictionaryEntry entry = null;

		if (tag.isPrivate())
			entry = DicomDictionary.forManufacturer(Vendor.VELSAVIA).findEntry(tag);
		else
			entry = DicomDictionary.getDicomDictionary().findEntry(tag);

		if (entry == null) // do it by hand
			entry = new DicomDictionaryEntry(tag, ValueRepresentation.OTHER_WORD, PRIVATE_ELEMENT_DESCRIPTION);

		this.tag = entry.tag;
		// The special tag always stores short values as OW, whatever its dictionary entry says.
		if (tag.equals(AttributeTag.SPECIAL_TAG))
			this.vr = ValueRepresentation.OTHER_WORD;
		else
			this.vr = entry.vr;

		this.values = this.vr.fromShorts(values);

		this.description = entry.description;

		this.checkMultiplicity(entry);

	} // DicomElement(tag, short[]) constructor

	/**
	 * Create a DicomElement. This constructor creates a new DicomElement with the specified tag and value.
	 *
	 * @param tag   the DICOM tag for the Element.
	 * @param value the integer value.
	 *
	 * @throws MultiplicityException value multiplicity is wrong
	 * @throws ElementValueException the Element could not be created from the supplied value.
	 */
	public DicomElement(final AttributeTag tag,
			    final int value) throws MultiplicityException, ElementValueException {

		DicomDictionaryEntry entry = null;

		if (tag.isPrivate())
			entry = DicomDictionary.forManufacturer(Vendor.VELSAVIA).findEntry(tag);
		else
			entry = DicomDictionary.getDicomDictionary().findEntry(tag);

		if (entry == null) // do it by hand
			entry = new DicomDictionaryEntry(tag, ValueRepresentation.SIGNED_LONG, PRIVATE_ELEMENT_DESCRIPTION);

		this.tag = entry.tag;
		this.vr = entry.vr;
		this.description = entry.description;

		this.values = this.vr.fromInt(value);

		this.checkMultiplicity(entry);

	} // DicomElement(tag, int) constructor

	/**
	 * Create a DicomElement. This constructor creates a new DicomElement with the specified tag and values.
	 *
	 * @param tag        the DICOM tag for the Element.
	 * @param vr         the Value Representation of the Element.
	 * @param value      the integer value(s).
	 * @param byteOrder  the byte order to use for the value(s).
	 *
	 * @throws MultiplicityException value multiplicity is wrong
	 * @throws ElementValueException the Element could not be created from the supplied values.
	 */
	public DicomElement(final AttributeTag tag,
			    final ValueRepresentation vr,
			    final int[] value,
			    final ByteOrder byteOrder) throws MultiplicityException, ElementValueException {

		DicomDictionaryEntry entry;
		// The caller's VR always wins over the dictionary VR. The entry supplies only the
		// description and the multiplicity bounds.
		if (tag.isPrivate())
			entry = DicomDictionary.forManufacturer(Vendor.VELSAVIA).findEntry(tag);
		else
			entry = DicomDictionary.getDicomDictionary().findEntry(tag);

		if (entry == null) // do it by hand
			entry = new DicomDictionaryEntry(tag, vr, PRIVATE_ELEMENT_DESCRIPTION);
		this.tag = entry.tag;
		this.description = entry.description;
		this.vr = vr;

		this.values = this.vr.fromInts(value, byteOrder);

		this.checkMultiplicity(entry);

	} // DicomElement(tag, int[]) constructor

	/**
	 * Create a DicomElement. This constructor creates a new DicomElement with the specified tag and value.
	 *
	 * @param tag the DICOM tag for the Element.
	 * @param value the value to store in the Element.
	 *
	 * @throws MultiplicityException value multiplicity is wrong
	 * @throws ElementValueException the Element could not be created from the supplied value.
	 */
	public DicomElement(final AttributeTag tag,
			    final float value) throws MultiplicityException, ElementValueException {

		// Boxes the value and delegates to the Float constructor.
		this(tag, Float.valueOf(value));

	} // DicomElement(tag, float) constructor

	/**
	 * Create a DicomElement. This constructor creates a new DicomElement with the specified tag and value.
	 *
	 * @param tag the DICOM tag for the Element.
	 * @param value the value to store in the Element.
	 *
	 * @throws MultiplicityException value multiplicity is wrong
	 * @throws ElementValueException the Element could not be created from the supplied value.
	 */
	public DicomElement(final AttributeTag tag,
			    final Float value) throws MultiplicityException, ElementValueException {

		DicomDictionaryEntry entry = null;
		if (tag.isPrivate())
			entry = DicomDictionary.forManufacturer(Vendor.VELSAVIA).findEntry(tag);
		else
			entry = DicomDictionary.getDicomDictionary().findEntry(tag);

		if (entry == null) // do it by hand
			entry = new DicomDictionaryEntry(tag, ValueRepresentation.FLOAT, PRIVATE_ELEMENT_DESCRIPTION);

		this.tag = entry.tag;
		this.vr = entry.vr;
		this.description = entry.description;

		this.values = this.vr.fromFloat(value);
		this.checkMultiplicity(entry);

	} // DicomElement(tag, Float) constructor

	/**
	 * Create a DicomElement. This constructor creates a new DicomElement with the specified tag and floating point
	 * array of values.
	 *
	 * @param tag the DICOM tag for the Element.
	 * @param values the values to store in the Element.
	 *
	 * @throws MultiplicityException value multiplicity is wrong
	 * @throws ElementValueException the Element could not be created from the supplied values.
	 */
	public DicomElement(final AttributeTag tag,
			    final float[] values) throws MultiplicityException, ElementValueException {

		DicomDictionaryEntry entry = null;

		if (tag.isPrivate())
			entry = DicomDictionary.forManufacturer(Vendor.VELSAVIA).findEntry(tag);
		else
			entry = DicomDictionary.getDicomDictionary().findEntry(tag);

		if (entry == null) // do it by hand
			entry = new DicomDictionaryEntry(tag, ValueRepresentation.OTHER_FLOAT, PRIVATE_ELEMENT_DESCRIPTION);

		this.tag = entry.tag;
		this.vr = entry.vr;
		this.description = entry.description;

		this.values = this.vr.fromFloats(values);

		this.checkMultiplicity(entry);

	} // DicomElement(tag, float[]) constructor

	/**
	 * Create a DicomElement. This constructor creates a new DicomElement with the specified tag and the three
	 * components of the Point3f as three values.
	 *
	 * @param tag the DICOM tag for the Element.
	 * @param point3f the Point3f.
	 *
	 * @throws MultiplicityException value multiplicity is wrong
	 * @throws ElementValueException the Element could not be created from the supplied point.
	 */
	public DicomElement(final AttributeTag tag,
			    final Point3f point3f) throws MultiplicityException, ElementValueException {

		// The coordinates are passed in x, y, z order to the float[] constructor, so its default
		// VR and multiplicity rules apply.
		this(tag, new float[]{point3f.x, point3f.y, point3f.z});

	} // DicomElement(Point3f) constructor

	/**
	 * Create a DicomElement. This constructor creates a new DicomElement with the specified tag and value.
	 *
	 * @param tag the DICOM tag for the Element.
	 * @param value the value to store in the Element.
	 *
	 * @throws MultiplicityException value multiplicity is wrong
	 * @throws ElementValueException the Element could not be created from the supplied value.
	 */
	public DicomElement(final AttributeTag tag,
			    final long value) throws MultiplicityException, ElementValueException {

		DicomDictionaryEntry entry = null;

		if (tag.isPrivate())
			entry = DicomDictionary.forManufacturer(Vendor.VELSAVIA).findEntry(tag);
		else
			entry = DicomDictionary.getDicomDictionary().findEntry(tag);

		if (entry == null) // do it by hand
			entry = new DicomDictionaryEntry(tag, ValueRepresentation.UNSIGNED_LONG, PRIVATE_ELEMENT_DESCRIPTION);

		this.tag = entry.tag;
		this.vr = entry.vr;
		this.description = entry.description;

		this.values = this.vr.fromLong(value);

		this.checkMultiplicity(entry);

	} // DicomElement(tag, long) constructor

	/**
	 * Create a DicomElement. This constructor creates a new DicomElement with the specified tag and value.
	 *
	 * @param tag the DICOM tag for the Element.
	 * @param uid the value to store in the Element.
	 *
	 * @throws MultiplicityException value multiplicity is wrong
	 * @throws ElementValueException the Element could not be created from the supplied value.
	 */
	public DicomElement(final AttributeTag tag,
			    final Uid uid) throws MultiplicityException, ElementValueException {

		DicomDictionaryEntry entry = null;

		if (tag.isPrivate())
			entry = DicomDictionary.forManufacturer(Vendor.VELSAVIA).findEntry(tag);
		else
			entry = DicomDictionary.getDicomDictionary().findEntry(tag);

		if (entry == null) // do it by hand
			entry = new DicomDictionaryEntry(tag, ValueRepresentation.UID, PRIVATE_ELEMENT_DESCRIPTION);


		this.tag = entry.tag;
		this.vr = entry.vr;
		this.description = entry.description;

		this.values = this.vr.fromUid(uid);

		this.checkMultiplicity(entry);

	} // DicomElement(tag, Uid) constructor

	/**
	 * Create a DicomElement. This constructor creates a new DicomElement with the specified tag and value.
	 *
	 * @param tag   the DICOM tag for the Element.
	 * @param value the value to store in the Element.
	 *
	 * @throws MultiplicityException value multiplicity is wrong
	 * @throws ElementValueException the Element could not be created from the supplied value.
	 */
	public DicomElement(final AttributeTag tag,
			    final AttributeTag value) throws MultiplicityException, ElementValueException {

		DicomDictionaryEntry entry = null;

		if (tag.isPrivate())
			entry = DicomDictionary.forManufacturer(Vendor.VELSAVIA).findEntry(tag);
		else
			entry = DicomDictionary.getDicomDictionary().findEntry(tag);

		if (entry == null) // do it by hand
			entry = new DicomDictionaryEntry(tag, ValueRepresentation.ATTRIBUTE_TAG, PRIVATE_ELEMENT_DESCRIPTION);

		this.tag = entry.tag;
		this.vr = entry.vr;
		this.description = entry.description;

		this.values = this.vr.fromTag(value);

		this.checkMultiplicity(entry);

	} // DicomElement(tag, AttributeTag) constructor

	/**
	 * Create a DicomElement of VR type SEQ. This constructor creates a new DicomElement of Value Representation SEQ
	 * with a reference to the supplied Sequence. If the supplied tag does not correspond to a VR type SEQ in the
	 * dictionary, then an ElementValueException is thrown.
	 *
	 * @param tag             the DICOM tag for the Element.
	 * @param sequence The Sequence object to be referenced by this DicomElement.
	 *
	 * @throws MultiplicityException value multiplicity is wrong
	 * @throws ElementValueException the DicomElement could not be created because the VR of the supplied tag was not Sequence.
	 */
	public DicomElement(final AttributeTag tag,
			    final Sequence sequence) throws MultiplicityException, ElementValueException {

		DicomDictionaryEntry entry = null;

		if (tag.isPrivate())
			entry = DicomDictionary.forManufacturer(Vendor.VELSAVIA).findEntry(tag);
		else
			entry = DicomDictionary.getDicomDictionary().findEntry(tag);

		if (entry == null) // do it by hand
			entry = new DicomDictionaryEntry(tag, ValueRepresentation.SEQUENCE, PRIVATE_ELEMENT_DESCRIPTION);

		this.tag = entry.tag;
		this.vr = entry.vr;
		this.description = entry.description;

		// The check uses the dictionary VR, so a tag listed with any other VR is refused even when
		// a Sequence is supplied.
		if (this.vr != ValueRepresentation.SEQUENCE) {
			throw new ElementValueException("VR must be " + ValueRepresentation.SEQUENCE + " for a DICOM sequence");
		}
		// The Sequence is stored by reference as the single value.
		this.values = new Object[]{sequence};
		this.checkMultiplicity(entry);

	} // DicomElement(tag, Sequence) constructor


	/**
	 * Construct a DicomElement from an InfoItem.
	 *
	 * @param infoItem the InfoItem to be parsed
	 * @param charSets    the CharacterSet(s) for the values in the DicomElement, if specified.
	 * @throws MultiplicityException encountered incorrect multiplicity of tags
	 * @throws InstantiationException was unable to instantiate the new DicomElement
	 */
	public DicomElement(final InfoItem infoItem, final CharacterSet[] charSets) throws MultiplicityException,
											   InstantiationException {
		final AttributeTag newTag = AttributeTag.parse(infoItem.getName());

		DicomDictionaryEntry entry = null;

		if (newTag.isPrivate())
			entry = DicomDictionary.forManufacturer(Vendor.VELSAVIA).findEntry(newTag);
		else
			entry = DicomDictionary.getDicomDictionary().findEntry(newTag);

		// get VR and description from the dictionary
		String newDescription;
		ValueRepresentation newVr;
		if (entry != null) {
			newDescription = entry.description;
			newVr = entry.vr;
		} else { // do it by hand

			// For a tag in no dictionary, the VR code comes from the second '>'-separated field of
			// the name and the description from the second ','-separated field, trimmed. A name
			// lacking either field is refused.
			final String[] stringElems1 = infoItem.getName().split(">");
			if (stringElems1.length > 1) {
				try {
					newVr = ValueRepresentation.fromCode(stringElems1[1]);
				} catch (final DicomException e) {
					throw new InstantiationException("Element VR could not be determined from " + stringElems1[1]);
				}
			} else
				throw new InstantiationException("Element could not be reconstructed from " + infoItem);

			final String[] stringElems2 = infoItem.getName().split(",");
			if (stringElems2.length > 1) {
				newDescription = stringElems2[1].trim();
			} else
				throw new InstantiationException("Element could not be reconstructed from " + infoItem);
		}

		// now create the Element
		this.tag = newTag;
		this.vr = newVr;
		this.description = newDescription;
		// Sequences cannot be rebuilt from an InfoItem's single value string.
		if (this.vr == ValueRepresentation.SEQUENCE) // handle this separately
			throw new InstantiationException("cannot reconstruct sequences from InfoItem");
		else {
			try {
				this.values = this.vr.parseValues(infoItem.getValue(), charSets);
			} catch (final ElementValueException evex) {
				throw new InstantiationException("could not coerce \"" + infoItem.getValue() + "\" to VR " + this.vr);
			}
		}

		// Multiplicity is checked only against a dictionary entry, because a VR taken from the
		// name carries no bounds.
		if (entry != null)
			this.checkMultiplicity(entry);

	} // DicomElement(InfoItem) constructor

	/**
	 * Return the length of the Element in bytes when encoded in a DICOM file using a transfer syntax with the
	 * specified UID. This value is the number of bytes taken to encode the Attribute tag, the value representation
	 * code and length (if applicable), and the actual values.
	 *
	 * @param uid the UID of the transfer syntax that is being used to save the DicomElement.
	 * @return the number of bytes required to encode this DicomElement's values.
	 */
	public int getLength(final Uid uid) {

		// the attribute tag takes 4 bytes
		int length = 4;
		// Worked example: one US value of 2 bytes takes 4 + 4 + 2 = 10 bytes in implicit VR and 4
		// + 2 + 2 + 2 = 10 bytes in explicit VR. 100 bytes of OB in explicit VR take 4 + 2 + 6 +
		// 100 = 112.
		if (uid.isImplicitVr())
			length += 4; // element length takes 4 bytes when using an implicit VR
		else {
			length += 2; // value representation code takes 2 bytes

			if (this.vr == ValueRepresentation.OTHER_BYTE ||
			    this.vr == ValueRepresentation.OTHER_WORD ||
			    this.vr == ValueRepresentation.OTHER_FLOAT ||
			    this.vr == ValueRepresentation.SEQUENCE ||
			    this.vr == ValueRepresentation.UNKNOWN ||
			    this.vr == ValueRepresentation.UNLIMITED_TEXT)
				length += 6; // 2 reserved bytes and a 4 byte element length
			else
				length += 2; // element length takes 2 bytes
		}

		// These header sizes must agree with those written by write and parsed by the stream
		// constructor.
		length += this.vr.encodedLength(this.values, uid);

		return length;
	} // getLength

	/**
	 * Write this DicomElement to an OutputStream.
	 *
	 * @param outStream the OutputStream to write to.
	 * @param uid       the transfer syntax UID to use to write the data.
	 * @return the number of bytes written to the output stream.
	 * @throws IOException an error occurred when writing the DicomElement.
	 */
	public long write(final OutputStream outStream,
			  final Uid uid) throws IOException {

		final ByteOrder byteOrder = uid.byteOrder();

		long bytesWritten = this.tag.write(outStream, uid); // write out the tag

		if (!uid.isImplicitVr()) // explicit VR
			bytesWritten += this.vr.writeCode(outStream);

		final long length = this.vr.encodedLength(this.values, uid);          // the length of the part of the DicomElement
		// excluding the tag, VR and length bytes

		if (uid.isImplicitVr()) {
			// Implicit VR always uses a 4-byte length, whatever the VR.
			bytesWritten += Output.UInteger(length, outStream, byteOrder);  // write out the object length
		} else {
			if (this.vr == ValueRepresentation.OTHER_BYTE ||
			    this.vr == ValueRepresentation.OTHER_WORD ||
			    this.vr == ValueRepresentation.OTHER_FLOAT ||
			    this.vr == ValueRepresentation.SEQUENCE ||
			    this.vr == ValueRepresentation.UNKNOWN ||
			    this.vr == ValueRepresentation.UNLIMITED_TEXT) {
				bytesWritten += Output.UShort((short) (0), outStream, byteOrder);  // reserved
				bytesWritten += Output.UInteger(length, outStream, byteOrder);  // write out the object length
			} else {
				// Short-form VRs carry the length in 16 bits, so their encoded values must be at
				// most 65535 bytes.
				bytesWritten += Output.UShort((short) length, outStream, byteOrder);  // write object length
			}
		}

		// write the object bytes : some VRs won't write anything, but that's OK
		if (length > 0) {
			final long nWritten = this.vr.writeValues(outStream, this.values, uid);
			// The byte count is checked only for defined lengths, because an undefined length
			// field does not equal the number of bytes the VR writes.
			if (nWritten != length && length != (DicomElement.UNDEFINED_LENGTH)) {
				throw new InternalError("error in Element.write(): " +
							"number of bytes written (" + nWritten + ") " +
							"does not match the length field written to the header (" +
							length + "); " +
							"multiplicity=" + this.getMultiplicity());
			}
			bytesWritten += nWritten;
		}

		// The total covers tag, VR code, length field and values, and matches getLength for
		// defined lengths.
		return bytesWritten;
	} // write


	/**
	 * Get the values for this DicomElement.
	 *
	 * @return an Object array of values, or null if the element has no values.
	 */
	public Object[] getValues() {
		// The internal array is returned, not a copy. Changing its contents does not clear the
		// cached toString text.
		return this.values;
	} // getValues

	/**
	 * Get the Values as a string.
	 *
	 * @param charSets      the character sets to use to parse any String text values.
	 *
	 * @return the value as a single string.
	 */
	public String getValueString(final CharacterSet[] charSets) {

		return this.vr.joinValues(this.values, this.tag, charSets);

	} // getValueString()

	/**
	 * Set the values of this element from a String.
	 *
	 * @param value the value to set the element to.
	 * @param charSets      the CharacterSet to use if string values are expected.
	 * @throws ElementValueException the Element could not be set to the given value.
	 */
	public void setValue(final String value,
			     final CharacterSet[] charSets) throws ElementValueException {

		this.values = this.vr.parseValues(value, charSets);
		// Clearing the cache makes the next toString reflect the new values.
		this.cachedString = null;

	} // setValue(String, charSets) method

	/**
	 * Get the Values as an array of Strings.
	 *
	 * @param charSets      the character sets to use to parse any String text values.
	 *
	 * @return the values as a String array.
	 */
	public String[] getValueStrings(final CharacterSet[] charSets) {

		return this.vr.toStrings(this.values, this.tag, charSets);

	} // getValueStrings()

	/**
	 * Get the first value as a long integer.
	 *
	 * @return the first value as a long integer, or null if the multiplicity is zero.
	 * @throws ElementValueException if the multiplicity is greater than one, or
	 *                               the Value Representation prevents retrieval of values as long integers
	 */
	public Long getLongValue() throws ElementValueException {
		// Zero values gives null and more than one is an error, so only a single value is
		// converted.
		if (this.getMultiplicity() < 1)
			return (Long) null;
		else if (this.getMultiplicity() > 1)
			throw new ElementValueException("bad multiplicity: " + this.getMultiplicity());
		return this.vr.toLongs(this.values)[0];
	} // getLongValue

	/**
	 * Get the values as a long integer array.
	 *
	 * @return the values as a long integer array.
	 * @throws ElementValueException the Value Representation prevents retrieval of values as long integers
	 */
	public long[] getLongValues() throws ElementValueException {
		return this.vr.toLongs(this.values);
	} // getLongValues

	/**
	 * Set the values of this element from a long integer.
	 *
	 * @param n the long value.
	 * @throws ElementValueException the Element could not be set to the given value.
	 */
	public void setValue(final long n) throws ElementValueException {
		this.values = this.vr.fromLong(n);
		this.cachedString = null;
	} // setValue (long int)

	/**
	 * Get the first value as a float.
	 *
	 * @return the first value as a Float, or null if the multiplicity is zero.
	 * @throws ElementValueException if the multiplicity is greater than one, or
	 *                               the Value Representation prevents retrieval of values as floats
	 */
	public Float getFloatValue() throws ElementValueException {
		if (this.getMultiplicity() < 1)
			return (Float) null;
		else if (getMultiplicity() > 1)
			throw new ElementValueException("bad multiplicity: " + this.getMultiplicity());
		return this.getFloatValues()[0];
	} // getFloatValue

	/**
	 * Get the values as single precision floats.
	 *
	 * @return the values as an array of single precision floats.
	 * @throws ElementValueException the Value Representation prevents it being retrieved as floats.
	 */
	public float[] getFloatValues() throws ElementValueException {
		return this.vr.toFloats(this.values);
	} // getFloatValues

	/**
	 * Get the first value as a double.
	 *
	 * @return the first value as a Double, or null if the multiplicity is zero.
	 * @throws ElementValueException if the multiplicity is greater than one, or
	 *                               the Value Representation prevents retrieval of values as doubles
	 */
	public Double getDoubleValue() throws ElementValueException {
		if (this.getMultiplicity() < 1)
			return (Double) null;
		else if (getMultiplicity() > 1)
			throw new ElementValueException("bad multiplicity: " + this.getMultiplicity());
		return this.getDoubleValues()[0];
	} // getDoubleValue

	/**
	 * Get the values as double precision floats.
	 *
	 * @return the values as an array of double precision floats.
	 * @throws ElementValueException the Value Representation prevents it being retrieved as doubles.
	 */
	public double[] getDoubleValues() throws ElementValueException {
		return this.vr.toDoubles(this.values);
	} // getDoubleValues

	/**
	 * Get the first value as a Uid.
	 *
	 * @return the first value as a Uid, or null if the multiplicity is zero.
	 * @throws ElementValueException if the multiplicity is greater than one, or
	 *                               the Value Representation prevents retrieval of values as Uids
	 */
	public Uid getUidValue() throws ElementValueException {
		if (this.getMultiplicity() < 1)
			return (Uid) null;
		else if (getMultiplicity() > 1)
			throw new ElementValueException("bad multiplicity: " + this.getMultiplicity());
		return this.getUidValues()[0];
	} // getUidValue

	/**
	 * Get the values as Uids.
	 *
	 * @return the values as an array of Uids.
	 * @throws ElementValueException the Value Representation prevents it being retrieved as Uids.
	 */
	public Uid[] getUidValues() throws ElementValueException {
		return this.vr.toUids(this.values);
	} // getUidValues

	/**
	 * Get all the values as a byte array.
	 *
	 * @return the values as an array of bytes.
	 * @throws ElementValueException the Value Representation prevents it being retrieved as an array of bytes.
	 */
	byte[] getByteValues() throws ElementValueException {

		if (this.getMultiplicity() < 1)
			return (byte[]) null;
		else if (getMultiplicity() > 1)
			throw new ElementValueException("bad multiplicity: " + this.getMultiplicity());

		// Only a single byte[] value is accepted. The stored array itself is returned, so changes
		// to it alter this element.
		if (this.values[0] instanceof byte[])
			return (byte[]) this.values[0];
		throw new ElementValueException("incompatible Value Representation (" + this.vr.toString() + ") " +
						"for converting to an array of byte");
	} // getByteValues


	/**
	 * Get all the values as a short array.
	 *
	 * @return the values as an array of shorts.
	 * @throws ElementValueException the Value Representation prevents it being retrieved as an array of shorts.
	 */
	short[] getShortValues() throws ElementValueException {

		if (this.getMultiplicity() < 1)
			return (short[]) null;
		else if (getMultiplicity() > 1)
			throw new ElementValueException("bad multiplicity: " + this.getMultiplicity());

		// An OW VR is taken to mean the single value is a short[]. It is returned without copying.
		if (this.vr == ValueRepresentation.OTHER_WORD)
			return (short[]) this.values[0];
		throw new ElementValueException("incompatible Value Representation (" + this.vr.toString() + ") " +
						"for converting to an array of short");
	} // getShortValues

	/**
	 * Get all the values as a float array.
	 *
	 * @param byteOrder the byte order; not used.
	 * @return the values as an array of floats.
	 * @throws ElementValueException the Value Representation prevents it being retrieved as an array of floats.
	 */
	float[] getFloatValuesInOrder(final ByteOrder byteOrder) throws ElementValueException {

		if (this.getMultiplicity() < 1)
			return (float[]) null;
		else if (getMultiplicity() > 1)
			throw new ElementValueException("bad multiplicity: " + this.getMultiplicity());

		// The byteOrder argument is ignored and the stored float[] is returned as it is.
		if (this.values[0] instanceof float[])
			return (float[]) this.values[0];
		throw new ElementValueException("incompatible Value Representation (" + this.vr.toString() + ") " +
						"for converting to an array of float");
	} // getFloatValuesInOrder

	/**
	 * Return the multiplicity (the value multiplicity) of the Element. It may be zero.
	 *
	 * @return the multiplicity of the Element.
	 */
	public int getMultiplicity() {

		// Elements built without values hold null, which counts as multiplicity 0.
		if (this.values == null)
			return 0;
		return this.values.length;

	} // getMultiplicity

	/**
	 * Return the number of bytes that were read in constructing this DicomElement.
	 *
	 * @return the number of bytes that were read in constructing this DicomElement.
	 */
	long getReadLength() {
		// This is zero for elements not read from a stream.
		return this.readLength;
	} // getReadLength

	/**
	 * Describe this DicomElement as a String, tag first.
	 *
	 * @return the description of this DicomElement.
	 */
	String describe() {
		return this.tag.toString() + " " + this.vr.toString() + ", " + this.description;
	} // describe

	/**
	 * Test another DicomElement for equality. Two DicomElements are equal if their tags and Value Representations
	 * are equal, and if their values are equal.
	 *
	 * @param o the other DicomElement.
	 * @return <CODE>true</CODE> if the DicomElements have the same tag and values, <CODE>false</CODE> otherwise.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o instanceof DicomElement) {
			final DicomElement other = (DicomElement) o;

			// description and readLength take no part in equality.
			if (!this.tag.equals(other.tag) ||
					this.vr != other.vr)
				return false;

			// Two elements without values are equal once tag and VR match.
			if (this.values == null && other.values == null)
				return true;

			if ((this.values == null || other.values == null) ||
					(this.values.length != other.values.length))
				return false;

			// now test all the values
			for (int i = 0; i < this.values.length; i++) {
				// Primitive arrays are compared by contents. Values holding different array types
				// fall through to the final equals, which for arrays compares identity.
				if ((this.values[i] instanceof boolean[]) && (other.values[i] instanceof boolean[])) {
					if (!Arrays.equals((boolean[]) this.values[i], (boolean[]) other.values[i]))
						return false;
				} else if ((this.values[i] instanceof byte[]) && (other.values[i] instanceof byte[])) {
					if (!Arrays.equals((byte[]) this.values[i], (byte[]) other.values[i]))
						return false;
				} else if ((this.values[i] instanceof char[]) && (other.values[i] instanceof char[])) {
					if (!Arrays.equals((char[]) this.values[i], (char[]) other.values[i]))
						return false;
				} else if ((this.values[i] instanceof short[]) && (other.values[i] instanceof short[])) {
					if (!Arrays.equals((short[]) this.values[i], (short[]) other.values[i]))
						return false;
				} else if ((this.values[i] instanceof int[]) && (other.values[i] instanceof int[])) {
					if (!Arrays.equals((int[]) this.values[i], (int[]) other.values[i]))
						return false;
				} else if ((this.values[i] instanceof long[]) && (other.values[i] instanceof long[])) {
					if (!Arrays.equals((long[]) this.values[i], (long[]) other.values[i]))
						return false;
				} else if ((this.values[i] instanceof float[]) && (other.values[i] instanceof float[])) {
					if (!Arrays.equals((float[]) this.values[i], (float[]) other.values[i]))
						return false;
				} else if ((this.values[i] instanceof double[]) && (other.values[i] instanceof double[])) {
					if (!Arrays.equals((double[]) this.values[i], (double[]) other.values[i]))
						return false;
				} else if ((this.values[i] instanceof Object[]) && (other.values[i] instanceof Object[])) {
					// Object[] values are compared element by element with equals, one level deep
					// only.
					if (!Arrays.equals((Object[]) this.values[i], (Object[]) other.values[i]))
						return false;
				} else if (!this.values[i].equals(other.values[i]))
					return false;
			}

			return true;
		}

		return false;
	} // equals

	/**
	 * Check that the multiplicity (i.e. number of values) is within bounds.
	 *
	 * @param entry the DICOM dictionary entry for this element.
	 * @throws MultiplicityException the Element has a multiplicity outside the specified bounds.
	 */
	private void checkMultiplicity(final DicomDictionaryEntry entry) throws MultiplicityException {

		final int multiplicity = this.getMultiplicity();

		// An element with no values always passes, even when the entry's minimum is above zero.
		if (multiplicity == 0)
			return; // no values, nothing to check

		// For example, a group length entry has bounds 1 to 1, so two values fail here.
		if (multiplicity < entry.minMultiplicity) {
			throw new MultiplicityException("multiplicity (" + multiplicity + ") is less than minimum " +
							"multiplicity (" + entry.minMultiplicity + ") for element " + this.toString());
		}
		if (multiplicity > entry.maxMultiplicity) {
			throw new MultiplicityException("multiplicity (" + multiplicity + ") is greater than maximum " +
							"multiplicity (" + entry.maxMultiplicity + ") for element " + this.toString());
		}

	} // checkMultiplicity

	/**
	 * Describe this DicomElement as a String.
	 *
	 * @return the description of this DicomElement.
	 */
	@Override
	public String toString() {

		// The text is built once and reused until setValue or deepCopy clears it.
		if (this.cachedString == null) {
			final StringBuilder stringBuilder =
					new StringBuilder(this.tag.toString() + " " +
							  this.vr.toString() + " " +
							  this.description + ", " +
							  "VM=" + this.getMultiplicity() + ", " +
							  "length ");

			// The length shown is the encoded value length under implicit VR Little Endian,
			// without the header. Values are joined with no character sets.
			stringBuilder.append(this.vr.encodedLength(this.values, Uid.IMPLICIT_VR_LITTLE_ENDIAN)).
					append(" bytes, ").
					append("value ").
					append(this.vr.joinValues(this.values, this.tag, null));

			this.cachedString = stringBuilder.toString();
		}

		return this.cachedString;
	} // toString()

	/**
	 * Return a copy of this DicomElement.
	 *
	 * @return a copy of this DicomElement.
	 */
	public DicomElement deepCopy() {
		try {
			// the values are copied by the Value Representation
			final DicomElement newElem = (DicomElement) super.clone();
			// tag, vr, description and readLength come from the shallow clone. Only values are
			// replaced.
			newElem.values = this.vr.roundTrip(this.values, this.tag);
			// The cached text is dropped so the copy builds its own on demand.
			newElem.cachedString = null;
			return newElem;
		} catch (final CloneNotSupportedException e) {
			// The class implements Cloneable, so this exception cannot occur.
			throw new InternalError(e.getMessage());
		}
	} // deepCopy


	/**
	 * Return a copy of this DicomElement.
	 *
	 * @return a copy of this DicomElement.
	 */
	@Override
	public Object clone() {
		// clone is always deep, through deepCopy.
		return this.deepCopy();
	} // clone()

} // class DicomElement
