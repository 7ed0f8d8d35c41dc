/*
 * Handles the fixed start of a DICOM file. The constructor checks the 128-byte preamble and the
 * "DICM" prefix, then reads the group 0002 elements into a DCMObject in Explicit VR Little Endian,
 * leaving the stream where the data set begins. getTransferSyntax then gives the syntax for
 * decoding what follows. The static write builds a new group 0002 object from the object's UIDs
 * and the chosen syntax, and writes it after a zeroed preamble.
 */
package com.velsavia.dicom;

import com.velsavia.image.InvalidImageException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads and writes the start of a DICOM Part 10 file: the 128-byte preamble, the "DICM" prefix
 * and the file meta information (group 0002, always Explicit VR Little Endian), which names the
 * transfer syntax of the data set that follows.
 */
class PreambleReader
{
	/** The length of the preamble before the "DICM" prefix. */
	private static final int PREAMBLE_LENGTH = 128;
	private static final byte[] PREFIX = "DICM".getBytes(StandardCharsets.US_ASCII);
	/** The tag after which the file meta information ends. */
	private static final AttributeTag META_END = AttributeTag.of(0x0002, 0xFFFF);
	private static final AttributeTag TRANSFER_SYNTAX_UID = AttributeTag.of(0x0002, 0x0010);
	/** Identifies the software that wrote a file. */
	private static final Uid IMPLEMENTATION_CLASS_UID = Uid.fromString("2.25.268155462419573958231864305587219620613", false);

	private final DCMObject meta;

	/**
	 * Reads the preamble and file meta information, leaving the stream at the start of the data
	 * set.
	 *
	 * @param pis the stream, at the start of the file.
	 * @throws DicomException if the stream has no preamble or meta information with a transfer
	 *                        syntax.
	 * @throws IOException    if the stream cannot be read.
	 */
	PreambleReader(PushbackInputStream pis) throws DicomException, IOException
	{
		// readNBytes returns fewer bytes only at the end of the stream, so a short file fails the
		// length check before the prefix is compared. The preamble's own bytes are never checked.
		byte[] head = pis.readNBytes(PREAMBLE_LENGTH + PREFIX.length);
		if (head.length != PREAMBLE_LENGTH + PREFIX.length ||
			!Arrays.equals(Arrays.copyOfRange(head, PREAMBLE_LENGTH, head.length), PREFIX))
			throw new DicomException("no DICOM preamble");
		// Group 0002 is always Explicit VR Little Endian, whatever the data set's syntax, so that
		// syntax is fixed here, with META_END passed as the closing tag.
		this.meta = new DCMObject(pis, Uid.EXPLICIT_VR_LITTLE_ENDIAN, META_END);
		// A file is rejected without a usable transfer syntax, since the data set after it could
		// not be decoded.
		if (this.getTransferSyntax() == null)
			throw new DicomException("no transfer syntax in the DICOM file meta information");
	}

	/**
	 * Gets the transfer syntax of the data set.
	 *
	 * @return the transfer syntax, or null if the meta information does not give a valid one.
	 */
	Uid getTransferSyntax()
	{
		DicomElement e = this.meta.lookupElement(TRANSFER_SYNTAX_UID);
		try
		{
			Uid ts = e == null ? null : e.getUidValue();
			// Null covers a missing element, a value that holds no UID, and a UID that
			// isTransferSyntax rejects. An ElementValueException is treated like a missing value.
			return ts != null && ts.isTransferSyntax() ? ts : null;
		}
		catch (ElementValueException ex)
		{
			return null;
		}
	}

	/**
	 * Writes the preamble and the file meta information for a DICOM object.
	 *
	 * @param os     the stream.
	 * @param object the object, which must have a SOP class UID and a SOP instance UID.
	 * @param ts     the transfer syntax in which the data set will be written.
	 * @throws InvalidImageException if the object lacks its SOP class or instance UID.
	 * @throws IOException           if the stream cannot be written.
	 */
	static void write(OutputStream os, DCMObject object, Uid ts) throws InvalidImageException, IOException
	{
		DCMObject meta = new DCMObject();
		try
		{
			// The File Meta Information Version holds the two bytes 0x00, 0x01.
			meta.addElement(new DicomElement(AttributeTag.of(0x0002, 0x0001), new byte[]{0, 1}));
			meta.addElement(new DicomElement(AttributeTag.of(0x0002, 0x0002), object.getSOPClassUID()));
			meta.addElement(new DicomElement(AttributeTag.of(0x0002, 0x0003), object.getInstanceUID()));
			meta.addElement(new DicomElement(TRANSFER_SYNTAX_UID, ts));
			meta.addElement(new DicomElement(AttributeTag.of(0x0002, 0x0012), IMPLEMENTATION_CLASS_UID));
			meta.addElement(new DicomElement(AttributeTag.of(0x0002, 0x0013), "VELSAVIA_1", (CharacterSet[])null));
			// Added with the value 0. When a group holds its (gggg,0000) element,
			// ElementGroup.write replaces it with the summed length of the group's other elements
			// before writing.
			meta.addElement(new DicomElement(AttributeTag.of(0x0002, 0x0000), 0L));
		}
		catch (MultiplicityException | ElementValueException e)
		{
			throw new InvalidImageException("cannot build DICOM file meta information: " + e.getMessage());
		}
		// 128 zero bytes, then the prefix, which is exactly what the constructor checks when the
		// file is read back.
		os.write(new byte[PREAMBLE_LENGTH]);
		os.write(PREFIX);
		// Always Explicit VR Little Endian, as the constructor expects when reading; ts only names
		// the syntax of the data set that comes after.
		meta.write(os, Uid.EXPLICIT_VR_LITTLE_ENDIAN);
	}
}
