package com.velsavia.dicom;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.importer.Patient;
import com.velsavia.util.InfoList;
import com.velsavia.util.InfoListException;
import com.velsavia.util.InvalidArgumentException;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A class representing a DICOM object. All of the information stored
 * in a DICOM file, <i>except</i> any image data, is stored in a DCMObject.
 *
 */
public class DCMObject implements Cloneable
{
	/** The Transfer Syntaxes tried in turn when a file cannot be read with a preamble. */
	static final Uid[] CANDIDATE_SYNTAXES = {Uid.DEFAULT_TRANSFER_SYNTAX, Uid.SECONDARY_TRANSFER_SYNTAX,
			Uid.TERTIARY_TRANSFER_SYNTAX};

	/** The Transfer Syntax used when writing, unless another is requested. */
	static final Uid DEFAULT_SYNTAX = Uid.DEFAULT_TRANSFER_SYNTAX;

	public static DateFormat getBirthDateFormat()
	{
		// Each call builds a new instance, so callers never share one, since DateFormat is not
		// thread-safe. It uses the default locale's medium date style.
		return DateFormat.getDateInstance(DateFormat.MEDIUM);
	}

	/** The DICOM elements contained within this object. */
	List<ElementGroup> elements = new ArrayList<>(1);

	/** The Transfer Syntax that was used to read this object. */
	protected Uid transferSyntax = null;

	/**
	 * Set when the Pixel Data element is read, whether or not that element is stored.
	 */
	private boolean sequenceEnded = false;

	/** When a DICOM object has a Per-Frame Functional Groups Sequence, this maps image frame
	 *  numbers to frame sequence item numbers.
	 */
	protected int[] frameIndices = null;
	/**
	 * Once true, anonymise changes nothing more.
	 */
	private boolean anonymised = false;
	/** The number of bytes read while constructing this object. */
	private int bytesRead = 0;
	/** The Character set(s) to use when reading in strings. Normally this is set to <code>null</code>, meaning that the default character set, for the applicable VR, will be used. */
	protected CharacterSet[] charsets = null;
	/** The source of the DICOM object. Normally this is the name of the file from which the DICOM object was read. */
	protected String source = "<unknown>";
	/**
	 * Only recorded and reported; nothing else in this class changes behaviour when it is set.
	 */
	private boolean deleted = false;

	/**
	 * Sets this DCMObject as <i>deleted</i>.
	 *
	 * @param deleted  true if this DCM object is to be regarded as deleted.
	 */
	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}

	/**
	 * Returns true if this DCM object has been set to <i>deleted</i>.
	 *
	 * @return  true if this DCM object has been deleted.
	 */
	public boolean isDeleted()
	{
		return this.deleted;
	}

	/**
	 * Reads a DICOM object from a file.
	 *
	 * @param f The DICOM file.
	 *
	 * @throws DicomException if there was an error while reading the file.
	 */
	public DCMObject(File f)
			throws DicomException
	{
		// The object read by getInstance is copied into this one by the copy constructor, so its
		// source, bytesRead and deleted values are not carried over.
		this(DCMObject.getInstance(f));
	}

	/**
	 * Reads a DICOM object from a file.
	 *
	 * @param f The path to the DICOM file.
	 *
	 * @throws DicomException if there was an error while reading the file.
	 */
	public DCMObject(String f)
			throws DicomException
	{
		this(new File(f));
	}


	/**
	 * Reads a DICOM object from a file.
	 *
	 * @param f The DICOM file.
	 *
	 * @return The DCMObject read from the file.
	 *
	 * @throws DicomException if there was an error while reading the file.
	 */
	public static DCMObject getInstance(File f)
			throws DicomException
	{
		// Two strategies are tried in turn: first PreambleReader, using the Transfer Syntax it
		// reports, then each candidate Transfer Syntax read without a preamble. Each attempt opens
		// a new stream on the file, so a failed attempt never leaves the next one part-way
		// through. Failures of single attempts are swallowed; a DicomException is thrown only when
		// every attempt fails.
		DCMObject obj = null;

		// first see if the file has a preamble:
		try (PushbackInputStream pis = new PushbackInputStream(new FileInputStream(f), 4))
		{
			try
			{
				PreambleReader pReader = new PreambleReader(pis);
				// A format error or end of file after the preamble does not count as failure here,
				// because readElements ends quietly and keeps what it has read so far.
				obj = new DCMObject(pis, pReader.getTransferSyntax(), Boolean.TRUE);
			}
			catch (DicomException ignored)
			{
			}

		}
		catch (IOException ignored)
		{
		}

		// if that didn't work, try all possible transfer syntaxes:
		if (obj == null)
		{
			// Candidates are tried in array order, and the first one whose read does not throw is
			// used.
			for (Uid candidateSyntax : DCMImage.CANDIDATE_SYNTAXES)
			{
				try (PushbackInputStream pis = new PushbackInputStream(new FileInputStream(f), 4))
				{
					try
					{
						obj = new DCMObject(pis, candidateSyntax, Boolean.TRUE);
						break;
					}
					catch (DicomException ignored)
					{
					}

				}
				catch (IOException ignored)
				{
				}
			}
		}

		if (obj != null)
			return obj;
		throw new DicomException("not a DICOM object");

	} // getInstance()

	/** Empty constructor to allow sub-classes to inherit this class. */
	public DCMObject()
	{
	}

	/**
	 * Deep copy constructor.
	 *
	 * @param mirrorSource The DCMObject to copy from.
	 */
	protected DCMObject(DCMObject mirrorSource)
	{
		// Elements are deep-copied group by group. The charsets array is new but holds the same
		// CharacterSet entries, and frameIndices is copied. source, bytesRead and deleted keep
		// their defaults.
		elements = new ArrayList<>(mirrorSource.elements.size());
		for (ElementGroup e : mirrorSource.elements)
			elements.add(e.deepCopy());

		sequenceEnded = mirrorSource.sequenceEnded;
		anonymised = mirrorSource.anonymised;
		if (mirrorSource.charsets != null)
		{
			charsets = new CharacterSet[mirrorSource.charsets.length];
			for (int i = 0; i < mirrorSource.charsets.length; i++)
				charsets[i] = mirrorSource.charsets[i];
		}
		transferSyntax = mirrorSource.transferSyntax;
		if (mirrorSource.frameIndices != null)
			frameIndices = Arrays.copyOf(mirrorSource.frameIndices, mirrorSource.frameIndices.length);
	}

	/**
	 * Reads a DICOM object from an InputStream.
	 *
	 * @param is            The input stream.
	 * @param transferSyntax The Transfer Syntax to decode.
	 *
	 * @throws DicomException if the DICOM object could not be read.
	 */
	public DCMObject(InputStream is, Uid transferSyntax)
			throws DicomException
	{
		// A dataLen of 0xFFFFFFFFL with a null stop tag means: read until end of stream or a
		// format error.
		this(is, transferSyntax, Vendor.DICOM, (AttributeTag)null, 0xFFFFFFFFL, Boolean.TRUE);
	}

	/**
	 * Reads a DICOM object from an InputStream.
	 *
	 * @param is            The input stream.
	 * @param transferSyntax The Transfer Syntax to decode.
	 * @param storeDelim     true if the pixel data element, if read, should be stored with the other elements.
	 *
	 * @throws DicomException if the DICOM object could not be read.
	 */
	public DCMObject(InputStream is, Uid transferSyntax, Boolean storeDelim)
			throws DicomException
	{
		this(is, transferSyntax, Vendor.DICOM, (AttributeTag)null, 0xFFFFFFFFL, storeDelim);
	}

	/**
	 * Reads a DICOM object from an InputStream.
	 *
	 * @param is            The input stream.
	 * @param transferSyntax The Transfer Syntax to decode.
	 * @param vendor        The Vendor used to create the DICOM object.
	 * @param stopHereTag   after reading past this tag, stop reading the element list.
	 * @param dataLen       The maximum number of bytes to read.
	 * @param storeDelim    true if the pixel data element, if read, should be stored with the other elements.
	 *
	 * @throws DicomException if the DICOM object could not be read.
	 */
	public DCMObject(InputStream is, Uid transferSyntax, Vendor vendor, AttributeTag stopHereTag,
	                 long dataLen, Boolean storeDelim)
			throws DicomException
	{
		// The caller's stream is wrapped but not closed here, so the caller keeps ownership of it.
		readElements(new PushbackInputStream(is, 4), transferSyntax, vendor, stopHereTag, dataLen, storeDelim);
	}

	/**
	 * Reads a DICOM object from an InputStream.
	 *
	 * @param is            The input stream.
	 * @param transferSyntax The Transfer Syntax to decode.
	 * @param stopHereTag   stop reading after this tag.
	 *
	 * @throws DicomException if the DICOM object could not be read.
	 */
	public DCMObject(InputStream is, Uid transferSyntax, AttributeTag stopHereTag)
			throws DicomException
	{
		// Closing the pushback wrapper also closes the caller's stream, unlike the constructor
		// that takes a Vendor, a stop tag and a length.
		try (PushbackInputStream pis = new PushbackInputStream(is, 4))
		{
			readElements(pis, transferSyntax, Vendor.DICOM, stopHereTag, 0xFFFFFFFFL, Boolean.TRUE);
		}
		catch (IOException e)
		{
			throw new DicomException(e.getMessage());
		}
	}

	/**
	 * Reads a DICOM object from an InputStream, when the type of Vendor is already known.
	 *
	 * @param is            The input stream.
	 * @param transferSyntax The Transfer Syntax to decode.
	 * @param vendor        The Vendor used to create the DICOM object.
	 *
	 * @throws DicomException if the DICOM object could not be read.
	 */
	DCMObject(InputStream is, Uid transferSyntax, Vendor vendor)
			throws DicomException
	{
		// As above, the caller's stream is closed once reading ends.
		try (PushbackInputStream pis = new PushbackInputStream(is, 4))
		{
			readElements(pis, transferSyntax, vendor, (AttributeTag)null, 0xFFFFFFFFL, Boolean.TRUE);
		}
		catch (IOException e)
		{
			throw new DicomException(e.getMessage());
		}
	}

	/**
	 * Reads a DICOM object from a PushbackInputStream, when the type of Vendor is already known.
	 *
	 * @param pis           The PushbackInputStream.
	 * @param transferSyntax The Transfer Syntax to decode.
	 * @param vendor        The Vendor used to create the DICOM object.
	 *
	 * @throws DicomException if the DICOM object could not be read.
	 */
	DCMObject(PushbackInputStream pis, Uid transferSyntax, Vendor vendor)
			throws DicomException
	{
		readElements(pis, transferSyntax, vendor, (AttributeTag)null, 0xFFFFFFFFL, Boolean.TRUE);
	}

	/**
	 * Reads a DICOM object from a PushbackInputStream.
	 *
	 * @param pis           The PushbackInputStream.
	 * @param transferSyntax The Transfer Syntax to decode.
	 * @param stopHereTag   stop reading after this tag.
	 *
	 * @throws DicomException if the DICOM object could not be read.
	 */
	DCMObject(PushbackInputStream pis, Uid transferSyntax, AttributeTag stopHereTag)
			throws DicomException
	{
		// The given stream is used directly and left open, so reading can continue after the stop
		// element.
		readElements(pis, transferSyntax, Vendor.DICOM, stopHereTag, 0xFFFFFFFFL, Boolean.TRUE);
	}


	/**
	 * Reads the DICOM elements within a DICOM object from an InputStream, and adds in the
	 * elements to the element list.
	 *
	 * @param pis           The PushbackInputStream.
	 * @param transferSyntax The Transfer Syntax to decode.
	 * @param vendor        The Vendor used to create the DICOM object.
	 * @param stopHereTag   after reading past this tag, stop reading the element list.
	 * @param dataLen       The maximum number of bytes to read.
	 * @param storeDelim    true if the pixel data element, if read, should be stored with the other elements.
	 *
	 * @throws DicomException if the element list cannot be read.
	 */
	void readElements(PushbackInputStream pis, Uid transferSyntax, Vendor vendor,
	                  AttributeTag stopHereTag, long dataLen, Boolean storeDelim)
			throws DicomException
	{
		// transferSyntax is recorded before any element is read, so it is set even when reading
		// stops at once. bytesRead is a field and is not reset here, so a second call on the same
		// object continues counting from the earlier total.
		this.transferSyntax = transferSyntax;
		AttributeTag prevTag = null;
		DicomElement element;
		// A DicomFormatException and an EOFException both end reading without error and keep the
		// elements read so far. This includes the exception thrown below for a stray Item
		// Delimitation Item. Any other DicomException propagates to the caller.
		try
		{
			// The check runs only before each element, so the last element read may carry
			// bytesRead past dataLen. Callers pass 0xFFFFFFFFL (4294967295) to mean: read until
			// end of stream, a format error or stopHereTag.
			while (bytesRead < dataLen)
			{
				// Each element receives the previous tag and the charsets in force at that moment.
				// A Specific Character Set element therefore only affects the elements read after
				// it.
				element = new DicomElement(pis, transferSyntax, vendor,
						prevTag, stopHereTag, charsets);
				bytesRead += element.getReadLength();

				// Only store the pixel data element if asked:
				if (element.tag == AttributeTag.PIXEL_DATA)
				{
					// Records that pixel data was met, even when storeDelim is false and the
					// element is dropped; containsImage relies on this.
					sequenceEnded = true;
					// storeDelim is unboxed here, so it must not be null.
					if (storeDelim)
						addElement(element);
				}
				else if (element.tag == AttributeTag.ITEM_DELIMITATION_ITEM)
					throw new DicomFormatException("item delimitation element " + element + " found");
				else // any other element
					addElement(element);

				// The stop element has already been stored above, so it becomes the last element
				// of the object. With a null stopHereTag this never returns, as equals(null) is
				// false under the Object contract.
				if (element.tag.equals(stopHereTag))
					return;

				prevTag = element.tag; // passed to the next element read

				if (element.tag == AttributeTag.SPECIFIC_CHARACTER_SET)
				{
					// specific character set has been read.
					// Override charset hint with this:
					try
					{
						// If the named character set is unsupported, the previous charsets stay in
						// force.
						charsets = CharacterSet.fromElement(element);
					}
					catch (UnsupportedCharsetException ignored)
					{
					}
				}

			} // while more data to read

		}
		catch (DicomFormatException | EOFException ignored)
		{
		}
		catch (DicomException e)
		{
			throw e;
		}
	}

	/**
	 * Gets the number of bytes that were read during construction of this DicomObject.
	 *
	 * @return The number of bytes that were read during object construction.
	 */
	int getBytesRead()
	{
		return bytesRead;
	}

	/**
	 * Writes the contents of this DICOM Object to an OutputStream, in the default Transfer Syntax.
	 * <p>
	 * Note that the DICOM file meta header will not be written to the file.  The DICOM file
	 * meta header contains, amongst other things, information describing the Transfer
	 * Syntax.  One should therefore take care to write in a Transfer Syntax that has previously
	 * been written out in a separate, DICOM file meta header.  To write a valid DICOM file, use
	 * the DICOM {@link #write(String, Uid)} method instead.
	 *
	 * @param os The output stream.
	 *
	 * @return The number of bytes written.
	 *
	 * @throws IOException if the DICOM object could not be written.
	 */
	public long write(OutputStream os)
			throws IOException
	{
		// This overload writes in DCMImage.DEFAULT_SYNTAX, while write(String) uses DEFAULT_SYNTAX
		// of this class.
		return write(os, DCMImage.DEFAULT_SYNTAX);
	}

	/**
	 * Writes the contents of this DICOM Object to an OutputStream, in the specified Transfer Syntax.
	 * <p>
	 * Note that the DICOM file meta header will not be written to the file.  The DICOM file
	 * meta header contains, amongst other things, information describing the Transfer
	 * Syntax.  One should therefore take care to write in a Transfer Syntax that has previously
	 * been written out in a separate, DICOM file meta header.  To write a valid DICOM file, use
	 * the DICOM {@link #write(String, Uid)} method instead.
	 *
	 * @param os                The output stream to write to.
	 * @param requestSyntax The transfer syntax to write in.
	 *
	 * @return the number of bytes written.
	 *
	 * @throws IOException if the DICOM object cannot be written.
	 */
	public long write(OutputStream os, Uid requestSyntax)
			throws IOException
	{
		// These checks run before anything is written, so a rejected syntax leaves the stream
		// untouched.
		if (!requestSyntax.isTransferSyntax())
		{
			throw new IOException(requestSyntax.toString() + " is not a valid Transfer Syntax");

		}

		// An object built in memory, with a null transferSyntax, can never be written compressed.
		// Writing an uncompressed syntax from an object that was read compressed calls
		// decompressEncapsulated on a DCMImage. That changes this object itself, not just the
		// output.
		if (requestSyntax.isCompressed())
		{ // can only recompress if we read in a compressed object originally, and the
			// requested recompression syntax is the same.
			if (this.transferSyntax == null)
				throw new IOException("cannot write with Transfer Syntax " + requestSyntax.getDescription() +
				                              ": compression is not implemented");
			else if (!requestSyntax.equals(this.transferSyntax))
				throw new IOException("cannot convert from " + this.transferSyntax.getDescription() +
				                              " Transfer Syntax to " + requestSyntax.getDescription());
		}
		else if (this.transferSyntax != null && this.transferSyntax.isCompressed() &&
				this instanceof DCMImage)
		{

			((DCMImage)this).decompressEncapsulated(requestSyntax);
		}

		long bytesWritten = 0L;
		try
		{
			// Groups are written in list order, which addElement keeps ascending. The returned
			// count is the sum of the lengths the groups report and excludes any preamble.
			for (ElementGroup element : this.elements)
				bytesWritten += element.write(os, requestSyntax);
			return bytesWritten;
		}
		catch (DicomServiceException e)
		{
			// A DicomServiceException reaches callers as an IOException carrying only its message.
			throw new IOException(e.getMessage());
		}

	} // write()

	/**
	 * Writes the contents of this DicomObject to a file. The DicomObject's information
	 * is written in the default transfer syntax.
	 *
	 * @param filename The name of the file to write to.
	 *
	 * @return The name of the file written to.
	 *
	 * @throws IOException             if an I/O error occurred.
	 * @throws InvalidImageException If the DicomObject was not valid.
	 * @see #write(String, Uid)
	 */
	public String write(String filename)
			throws IOException, InvalidImageException
	{
		return write(filename, DEFAULT_SYNTAX);
	}

	/**
	 * Writes the contents this DicomObject to a file, using a specified transfer syntax.
	 *
	 * @param filename The name of the file to write to.
	 * @param ts       The transfer syntax to use when writing.
	 *
	 * @return The name of the file written to.
	 *
	 * @throws InvalidImageException If the DicomObject was not valid.
	 * @throws IOException             if an I/O error occurred.
	 */
	public String write(String filename, Uid ts)
			throws InvalidImageException, IOException
	{

		// The same ts is passed to PreambleReader and to the element writer, so the header
		// describes the encoding that follows it. FileOutputStream replaces any existing file of
		// that name.
		try (OutputStream os = new FileOutputStream(filename))
		{
			PreambleReader.write(os, this, ts);
			this.write(os, ts);
		}
		return filename;

	} // write()


	/**
	 * A text description of the source of the DCMObject, such as a file name.
	 *
	 * @param source A text description of the source of the DCMObject.
	 */
	public void setSource(String source)
	{
		this.source = source;
	}

	/**
	 * Gets a text description of the source of the DCMObject, such as a file or directory name.
	 *
	 * @return A text description of the source of the DCMObject, probably the file or directory name.
	 */
	public String getSource()
	{
		return this.source;
	}

	/**
	 * Looks up the element with the specified AttributeTag.
	 *
	 * @param tag The Tag to look for.
	 *
	 * @return An DicomElement with the correct tag value, if one is found,
	 * or null otherwise.
	 */
	public DicomElement lookupElement(AttributeTag tag)
	{
		// This returns from the first group with the same number even when that group lacks the
		// tag. That is correct only because addElement keeps one group per number.
		for (ElementGroup element : elements)
		{
			if (element.getGroup() == tag.getGroup())
				return element.getElement(tag);
		}
		return null;
	}

	/**
	 * Clears a DICOM element with the specified tag.  The element with that tag is effectively
	 * deleted and replaced with an element with no data.
	 *
	 * @param tag The Tag of the DICOM element to set in the list.
	 */
	void clearElement(AttributeTag tag)
	{
		// The tag stays in the object with an empty value, so lookupElement still finds it
		// afterwards.
		this.replaceElement(new DicomElement(tag));
	}

	/**
	 * Sets a DICOM element with the value represented by the specified String.
	 * If an element with the specified tag exists, then that element will be replaced.
	 * If an element with the specified tag does not exist, then a new element will be created.
	 *
	 * @param tag   The Tag of the DICOM element to set in the list.
	 * @param value The value to store against the tag of the DICOM element in the list.
	 *              If the value is null, the element is cleared.
	 *
	 * @throws MultiplicityException if the value contains too few or too many values for the VR.
	 * @throws ElementValueException if the value is invalid for the VR.
	 */
	void setStringElement(AttributeTag tag, String value)
			throws MultiplicityException, ElementValueException
	{
		if (value == null)
			this.clearElement(tag);
		else
			this.replaceElement(new DicomElement(tag, value, charsets));
	}

	/**
	 * Sets a string array DICOM element with the values represented by
	 * the specified array of Strings.
	 * If an element with the specified tag exists, then that element will be replaced.
	 * If an element with the specified tag does not exist, then a new element will be created.
	 *
	 * @param tag    The Tag of the DICOM element to set in the list.
	 * @param values The values to store against the tag of the DICOM element in the list.
	 *               If the values are null, the element is cleared.
	 *
	 * @throws MultiplicityException if the value contains too few or too many values for the VR.
	 * @throws ElementValueException if any value is invalid for the VR.
	 */
	void setStringArrayElement(AttributeTag tag, String[] values)
			throws MultiplicityException, ElementValueException
	{
		if (values == null)
			this.clearElement(tag);
		else
			this.replaceElement(new DicomElement(tag, values, charsets));
	}

	/**
	 * Sets a DICOM element with the value represented by the specified Long.
	 * If an element with the specified tag exists, then that element will be replaced.
	 * If an element with the specified tag does not exist, then a new element will be created.
	 *
	 * @param tag   The Tag of the DICOM element to set in the list.
	 * @param value The value to store against the tag of the DICOM element in the list.
	 *              If the value is null, the element is cleared.
	 *
	 * @throws MultiplicityException if the value contains too few or too many values for the VR.
	 * @throws ElementValueException if the value is invalid for the VR.
	 */
	public void replaceElement(AttributeTag tag, Long value)
			throws MultiplicityException, ElementValueException
	{
		if (value == null)
			this.clearElement(tag);
		else
			this.replaceElement(new DicomElement(tag, value.longValue()));
	}

	/**
	 * Sets a DICOM element with the value represented by the specified long.
	 * If an element with the specified tag exists, then that element will be replaced.
	 * If an element with the specified tag does not exist, then a new element will be created.
	 *
	 * @param tag   The Tag of the DICOM element to set in the list.
	 * @param value The value to store against the tag of the DICOM element in the list.
	 *
	 * @throws MultiplicityException if the value contains too few or too many values for the VR.
	 * @throws ElementValueException if the value is invalid for the VR.
	 */
	void setLongElement(AttributeTag tag, long value)
			throws MultiplicityException, ElementValueException
	{
		this.replaceElement(new DicomElement(tag, value));
	}

	/**
	 * Sets a DICOM element with the value represented by the specified Float.
	 * If an element with the specified tag exists, then that element will be replaced.
	 * If an element with the specified tag does not exist, then a new element will be created.
	 *
	 * @param tag   The Tag of the DICOM element to set in the list.
	 * @param value The value to store against the tag of the DICOM element in the list.
	 *              If the value is null, the element is cleared.
	 *
	 * @throws MultiplicityException if the value contains too few or too many values for the VR.
	 * @throws ElementValueException if the value is invalid for the VR.
	 */
	public void replaceElement(AttributeTag tag, Float value)
			throws MultiplicityException, ElementValueException
	{
		if (value == null)
			this.clearElement(tag);
		else
			this.replaceElement(new DicomElement(tag, value.floatValue()));
	}

	/**
	 * Sets a DICOM element with the value represented by the specified float.
	 * If an element with the specified tag exists, then that element will be replaced.
	 * If an element with the specified tag does not exist, then a new element will be created.
	 *
	 * @param tag   The Tag of the DICOM element to set in the list.
	 * @param value The value to store against the tag of the DICOM element in the list.
	 *
	 * @throws MultiplicityException if the value contains too few or too many values for the VR.
	 * @throws ElementValueException if the value is invalid for the VR.
	 */
	void setFloatElement(AttributeTag tag, float value)
			throws MultiplicityException, ElementValueException
	{
		this.replaceElement(new DicomElement(tag, value));
	}

	/**
	 * Sets a DICOM element with the value represented by the specified float array.
	 * If an element with the specified tag exists, then that element will be replaced.
	 * If an element with the specified tag does not exist, then a new element will be created.
	 *
	 * @param tag   The Tag of the DICOM element to set in the list.
	 * @param value The value to store against the tag of the DICOM element in the list.
	 *              If the value is null, the element is cleared.
	 *
	 * @throws MultiplicityException if the value contains too few or too many values for the VR.
	 * @throws ElementValueException if the value is invalid for the VR.
	 */
	void setFloatArrayElement(AttributeTag tag, float[] value)
			throws MultiplicityException, ElementValueException
	{
		if (value == null)
			this.clearElement(tag);
		else
			this.replaceElement(new DicomElement(tag, value));
	}

	/**
	 * Sets a DICOM Sequence element with the specified Sequence of Items.
	 * If an element with the specified tag exists, then that element will be replaced.
	 * If an element with the specified tag does not exist, then a new element will be created.
	 *
	 * @param tag   The Tag of the DICOM element to set in the list.
	 * @param value The value to store against the tag of the DICOM element in the list.
	 *              If the value is null, the element is cleared.
	 *
	 * @throws MultiplicityException if the value contains too few or too many values for the VR.
	 * @throws ElementValueException if the value is invalid for the VR.
	 */
	void setSequenceElement(AttributeTag tag, Sequence value)
			throws MultiplicityException, ElementValueException
	{
		if (value == null)
			this.clearElement(tag);
		else
			this.replaceElement(new DicomElement(tag, value));
	}


	/**
	 * Adds a new DicomElement to an already existing or new group of elements with the
	 * same group AttributeTag number, while preserving ascending order.  If the element
	 * already exists, the already existing value is over-written.
	 *
	 * @param elem The new element to import.
	 */
	public void replaceElement(DicomElement elem)
	{
		this.addElement(elem);
	}

	/**
	 * Adds a new DicomElement to an already existing or new group of elements with the
	 * same group AttributeTag number, while preserving ascending order.  If the element
	 * already exists, then its value is replaced.
	 *
	 * @param elem The new element to import.
	 */
	public void addElement(DicomElement elem)
	{
		// This keeps the group list sorted by ascending group number, with at most one
		// ElementGroup per number. lookupElement and containsElement stop at the first group whose
		// number matches, so a second group with the same number would never be searched.
		AttributeTag tag = elem.tag;

		// iterate from the end of the list:
		for (int i = this.elements.size() - 1; i >= 0; i--)
		{
			ElementGroup selection = this.elements.get(i);

			if (selection.getGroup() == tag.getGroup())
			{
				try
				{
					selection.addElement(elem);
				}
				catch (ElementException t1)
				{
					// A failure inside the group is only logged; addElement still returns normally
					// and the caller is not told.
					Logger.error("DCM", "error in DCMObject.addElement(): " + t1.getMessage());
				}
				return;
			}

			else if (selection.getGroup() < tag.getGroup())
			{
				// we've just encountered a group with a smaller number.
				// Insert a new element in this position:
				ElementGroup newGroup = new ElementGroup(elem);
				this.elements.add(i + 1, newGroup);
				return;
			}
		}

		// this is smaller than the smallest group in the list,
		// so add to the head of the list:
		ElementGroup newGroup = new ElementGroup(elem);
		elements.add(0, newGroup);

	} // addElement()

	/**
	 * Merges the element set from another DICOM object with this one.
	 * All elements of the other object are added to this object, replacing any
	 * existing elements with the same tag.
	 *
	 * @param other The other DICOM object.
	 */
	public void replaceElements(DCMObject other)
	{
		// Elements are added one at a time, each going into its group by number.
		for (DicomElement replacement : other.getElements())
			this.addElement(replacement);
	}

	/**
	 * Does this DICOMObject contain an element with a specified Tag?
	 *
	 * @param tag The AttributeTag of the Element.
	 *
	 * @return true if the element was found, false otherwise.
	 */
	boolean containsElement(AttributeTag tag)
	{
		// Like lookupElement, this relies on there being only one group per number.
		for (ElementGroup selection : this.elements)
		{
			if (selection.getGroup() == tag.getGroup())
			{
				return selection.containsElement(tag);
			}
		}
		return false;
	}

	/**
	 * Gets a list of all DICOM elements.
	 *
	 * @return A list of all DICOM elements.
	 */
	public List<DicomElement> getElements()
	{
		// A new flat list in ascending group order; adding to it or removing from it does not
		// change this object.
		List<DicomElement> result = new ArrayList<>();
		for (ElementGroup selection : this.elements)
		{
			result.addAll(selection.getElements());
		}
		return result;
	}

	/**
	 * Reserves a block of private elements.
	 * <p>
	 * 1) Scan elements with tags (0xWWWW,0x0010)
	 * to (0xWWWW,0x00FE).
	 * <p>
	 * 2) If free, reserve this slot for
	 * this tool and write the identification code.
	 * <p>
	 * 3) Otherwise, if the slot holds this tool's
	 * identifier, use this block.
	 * <p>
	 * 4) Otherwise, move one element number further.
	 *
	 * @param tag Tag whose (odd) group number 0xWWWW is used for the private elements.
	 *
	 * @return The newly created reservation element, or the already existing one.
	 *
	 * @throws MultiplicityException    If the Dicom element cannot be created
	 * @throws DicomDictionaryException If no free slot was found in the group
	 */
	DicomElement reservePrivateElement(AttributeTag tag)
			throws MultiplicityException, DicomDictionaryException
	{
		// Only the group number of tag is used; its element number is ignored.
		short group = (short)tag.getGroup();

		DicomElement elem;
		try
		{
			// Reservation slots are element numbers 0x0010 to 0x00FE, 239 in all. The first slot
			// that is free or already holds this tool's identifier is used; slots holding any
			// other value are skipped. If all 239 belong to others, the DicomDictionaryException
			// below is thrown.
			for (short elementNumber = 0x0010; elementNumber < 0x00FF; elementNumber++)
			{

				AttributeTag checkTag = AttributeTag.of(group, elementNumber);

				elem = this.lookupElement(checkTag);

				if (elem == null)
				{
					// slot free: reserve it for this tool
					// and write the identification code:
					elem = new DicomElement(checkTag, ValueRepresentation.LONG_STRING,
					                        Vendor.VELSAVIA.toString(), "Example Imaging Identification Code", charsets);
					this.addElement(elem);
					return elem;
				}
				else if (elem.getValueString(charsets).equals(Vendor.VELSAVIA.toString()))
				{
					// block reserved and identifier matches: use this block
					return elem;
				}
			}
		}
		catch (ElementValueException t)
		{
			// can't happen, but can't throw either, so assert fail instead
			assert (false) : t.getMessage();
		}

		throw new DicomDictionaryException("could not reserve private elements in group " +
				                         AttributeTag.formatGroup(group) + "; no space");

	} // reservePrivateElement()

	/**
	 * Finds a private element within a block reserved by this application.
	 * <p>
	 * 1) Scan elements with tags (0xWWWW,0x0010)
	 * to (0xWWWW,0x00FE).
	 * <p>
	 * 2) If a reservation element with this tool's
	 * identifier is found, look up the element
	 * within the block it reserves.
	 * <p>
	 * 3) Otherwise, move one element number further.
	 *
	 * @param tag   Tag whose group number 0xWWWW holds the private elements.
	 * @param field Tag whose low 8 bits of element number give the element within the block.
	 *
	 * @return the private element, or null if not found.
	 */
	DicomElement findPrivateElement(AttributeTag tag, AttributeTag field)
	{
		// Only the group of tag and the low 8 bits of field's element number are used.
		short group = (short)tag.getGroup();

		DicomElement elem;
		try
		{
			for (short elnum = 0x0010; elnum < 0x00FF; elnum++)
			{
				elem = this.lookupElement(AttributeTag.of(group, elnum));

				if (elem != null)
				{ // check that this block is reserved for elements from this application

					// A reservation read with an LO VR is decoded with this object's charsets, and
					// both it and the UN case below are trimmed before comparing.
					if (elem.vr == ValueRepresentation.LONG_STRING)
					{
						String id = elem.getValueString(charsets);
						if (id.trim().equals(Vendor.VELSAVIA.toString().trim()))
						{
							// found block reserved by this application: try and find element
							short tag0 = (short)((elem.tag.getGroup() & 0xFFFF));
							// The private element number puts the reservation slot in the high
							// byte and field's low byte below it. Example: a reservation at
							// (0029,0011) and a field with element 0x1005 give element 0x1105.
							short tag1 = (short)(((elem.tag.getElement() & 0xFFFF) << 8) | (field.getElement() & 0x00FF));
							// The search ends at the first block carrying this tool's identifier.
							// If the field is absent there, null is returned without looking at
							// later blocks.
							return this.lookupElement(AttributeTag.of(tag0, tag1));
						}
					}
					else if (elem.vr == ValueRepresentation.UNKNOWN)
					{
						// A reservation of unknown VR is decoded from its raw bytes with the
						// platform default charset.
						String id = new String(elem.getByteValues());
						if (id.trim().equals(Vendor.VELSAVIA.toString().trim()))
						{
							// found block reserved by this application: try and find element
							short tag0 = (short)((elem.tag.getGroup() & 0xFFFF));
							short tag1 = (short)(((elem.tag.getElement() & 0xFFFF) << 8) | (field.getElement() & 0x00FF));
							return this.lookupElement(AttributeTag.of(tag0, tag1));
						}
					}
				}
			}
		}
		catch (ElementValueException t)
		{
			// A reservation value that cannot be decoded is treated as not found.
			return null;
		}
		return null;
	}

	/**
	 * Set the default Character set used to read in strings.
	 *
	 * @param charset The CharacterSet.
	 */
	public void setCharset(CharacterSet charset)
	{
		// This replaces any charsets taken from a Specific Character Set element with this single
		// one. Strings decoded or set afterwards use it.
		this.charsets = new CharacterSet[]{charset};
	}

	/**
	 * Get the Character set(s) used to read in strings.
	 *
	 * @return The CharacterSet(s) used to read in strings.
	 */
	public CharacterSet[] getCharsets()
	{
		// Returns the internal array, not a copy, so changes to it affect this object. A null
		// result means the defaults for each VR apply.
		return this.charsets;
	}

	/**
	 * String representation of a DICOM object
	 *
	 * @return A String representation of the DICOM object
	 */
	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		for (ElementGroup element : elements)
			s.append(element.toString());
		return s.toString();
	}

	/**
	 * Get the number of bits per pixel as an int in the header.
	 *
	 * @return The number of bits per pixel as an int, in the file.
	 *
	 * @throws InvalidImageException If the number of bits per pixel is not in the file.
	 */
	int getBitsAllocated()
			throws InvalidImageException
	{
		DicomElement elem = this.lookupElement(AttributeTag.BITS_ALLOCATED);
		// An element that is present but has no value is reported the same way as a missing one.
		if (elem != null)
		{
			try
			{
				Long l = elem.getLongValue();
				if (l != null)
					return l.intValue();
			}
			catch (ElementValueException t)
			{
				throw new InvalidImageException("number of bits per pixel cannot be deciphered: " + t.getMessage());
			}
		}
		throw new InvalidImageException("unknown number of bits per pixel");
	}

	/**
	 * Get the number of bits per pixel used by the DICOM object (excluding higher order bits).
	 *
	 * @return The number of bits per pixel used by the DICOM object (excluding higher order bits)
	 *
	 * @throws InvalidImageException If the number of bits per pixel is not in the file.
	 */
	int getBitsStored()
			throws InvalidImageException
	{
		DicomElement elem = this.lookupElement(AttributeTag.BITS_STORED);
		if (elem != null)
		{
			try
			{
				Long l = elem.getLongValue();
				if (l != null)
					return l.intValue();
			}
			catch (ElementValueException t)
			{
				throw new InvalidImageException("number of bits per pixel (stored) " +
						                                "cannot be deciphered: " + t.getMessage());
			}
		}
		throw new InvalidImageException("unknown number of bits per pixel (stored)");
	}

	/**
	 * Get the number of samples per pixel.
	 *
	 * @return The number of samples per pixel, or 1 if not known.
	 */
	int getSamplesPerPixel()
	{
		// A missing, empty or undecodable value gives 1 here, so callers never see an error.
		DicomElement elem = this.lookupElement(AttributeTag.SAMPLES_PER_PIXEL);
		if (elem == null)
			return 1;
		try
		{
			Long l = elem.getLongValue();
			if (l == null)
				return 1;
			else
				return l.intValue();
		}
		catch (ElementValueException t)
		{
			return 1;
		}
	}

	/**
	 * Get the Pixel representation used by the DICOM object.
	 *
	 * @return The pixel representation (0 = unsigned)
	 *
	 * @throws InvalidImageException If the pixel representation element is missing or invalid.
	 */
	int getPixelRepresentation()
			throws InvalidImageException
	{
		DicomElement elem = this.lookupElement(AttributeTag.PIXEL_REPRESENTATION);
		if (elem != null)
		{
			try
			{
				Long l = elem.getLongValue();
				if (l != null)
				{
					int pixRep = l.intValue();
					// Any value other than 0 or 1 is read as 0 (unsigned) rather than rejected.
					if (pixRep != 0 && pixRep != 1) // check the required data is within expected limits
						pixRep = 0;
					return pixRep;
				}
			}
			catch (ElementValueException t)
			{
				throw new InvalidImageException("pixel representation cannot be deciphered: " + t.getMessage());

			}
		}
		throw new InvalidImageException("unknown pixel representation");
	}

	/**
	 * Get the Planar Configuration used by the DICOM object.
	 * Within each frame of the image, there are 2 possible planar
	 * configurations:
	 *
	 * <ul compact>
	 * <li>0: color-by-pixel: multiple values for each pixel are stored contiguously in the DICOM file.
	 * <li>1: color-by-plane: the values for pixels in the same plane are stored contiguously in the DICOM file.
	 * </ul>
	 * <p>
	 * When the Planar Configuration element is not present, color-by-pixel is assumed.
	 *
	 * @return The Planar configuration used by the DICOM object.
	 *
	 * @throws InvalidImageException If the planar configuration element cannot be deciphered.
	 */
	int getPlanarConfiguration()
			throws InvalidImageException
	{
		// return the planar configuration used for the data: default if not specified is 0 (pixel by pixel):
		DicomElement elem = this.lookupElement(AttributeTag.PLANAR_CONFIGURATION);
		if (elem == null)
			return 0;
		else
		{
			try
			{
				Long l = elem.getLongValue();
				if (l == null)
					return 0;
				else
					return l.intValue();
			}
			catch (ElementValueException t)
			{
				throw new InvalidImageException("planar configuration cannot be deciphered: " + t.getMessage());
			}
		}
	}

	/**
	 * Work out the Modality of this image.
	 *
	 * @return The Modality.
	 */
	public Modality getModality()
	{
		return Modality.fromDicomObject(this);
	}

	/**
	 * Set the Modality of this DICOM object.
	 * <p>
	 * This method sets both the SOP Class UID element and the Modality element to reflect
	 * the new Modality.
	 *
	 * @param modality The new modality.
	 */
	public void setModality(Modality modality)
	{
		try
		{
			// An MR, CT or PET DCMImage holding more than one image (slices × frames > 1) is
			// switched to the enhanced modality; every other modality is written as given.
			// Example: 1 slice × 30 frames gives 30, so the enhanced modality is used.
			if ((modality == Modality.MAGNETIC_RESONANCE || modality == Modality.COMPUTED_TOMOGRAPHY ||
					modality == Modality.POSITRON_EMISSION_TOMOGRAPHY) &&
					this instanceof DCMImage)
			{
				// can we enhance this?
				DCMImage im = (DCMImage)this;
				if (im.getNSlices() * im.getNFrames() > 1)
				{
					if (modality == Modality.MAGNETIC_RESONANCE)
						modality = Modality.ENHANCED_MAGNETIC_RESONANCE;
					else if (modality == Modality.COMPUTED_TOMOGRAPHY)
						modality = Modality.ENHANCED_COMPUTED_TOMOGRAPHY;
					else if (modality == Modality.POSITRON_EMISSION_TOMOGRAPHY)
						modality = Modality.ENHANCED_POSITRON_EMISSION_TOMOGRAPHY;
				}
			}
			// SOP Class UID and Modality are rewritten together so that they agree.
			this.replaceElement(new DicomElement(AttributeTag.SOP_CLASS_UID, modality.getPrimarySopClass()));
			this.setStringElement(AttributeTag.MODALITY, modality.toString());
		}
		catch (ElementValueException t)
		{
			// Values derived from a Modality are expected to be valid, so these exceptions are
			// treated as internal errors.
			throw new InternalError(t.getMessage());
		}
		catch (MultiplicityException t)
		{
			throw new InternalError(t.getMessage());
		}
	}

	/**
	 * Work out the body part for this image.
	 *
	 * @return The body part.
	 */
	public BodyPart getBodyPart()
	{
		BodyPart body = null;
		// The Code Meaning of the first item in the Anatomic Region Sequence takes precedence.
		// Body Part Examined is read only when that gives no recognised body part, and null is
		// returned if neither is recognised.
		DicomElement elem = this.lookupElement(AttributeTag.ANATOMIC_REGION_SEQUENCE);
		if (elem != null &&
				elem.getValues().length > 0 &&
				elem.getValues()[0] instanceof Sequence)
		{
			Sequence bodySpecs = (Sequence)elem.getValues()[0];
			DicomElement knownBodyElem = bodySpecs.getElement(AttributeTag.CODE_MEANING, 0);
			if (knownBodyElem != null)
			{
				String knownBody = knownBodyElem.getValueString(this.charsets);
				if (knownBody != null && knownBody.length() > 0)
				{
					try
					{
						body = BodyPart.forName(knownBody);
					}
					catch (InvalidArgumentException t)
					{
						// no biggy: just don't set the body
					}
				}
			}
		}

		if (body == null)
		{
			elem = this.lookupElement(AttributeTag.BODY_PART_EXAMINED);
			if (elem != null)
			{
				String bodyName = elem.getValueString(this.charsets);
				if (bodyName != null)
				{
					try
					{
						body = BodyPart.forName(bodyName);
					}
					catch (InvalidArgumentException t)
					{
						// no biggy: just don't set the body
					}
				}
			}
		}
		return body;
	}

	/**
	 * Work out the body side for this image.
	 *
	 * @return The body side.
	 */
	public Laterality getLaterality()
	{
		Laterality side = null;
		DicomElement elem = this.lookupElement(AttributeTag.LATERALITY);
		if (elem != null)
		{
			String sideString = elem.getValueString(this.charsets);
			if (sideString != null && sideString.length() > 0)
			{
				try
				{
					side = Laterality.forName(sideString);
				}
				catch (InvalidArgumentException t)
				{
					// no biggy: just don't set the side
				}
			}
		}
		// This never returns null: a missing, empty or unrecognised Laterality means BOTH.
		if (side == null)
			side = Laterality.BOTH;
		return side;
	}

	/**
	 * Get the study date / time of the data encoded in the DICOM object.
	 *
	 * @return The study date / time.  May be null
	 */
	public Date getStudyDateTime()
	{
		try
		{
			// A NoSuchElementException from DateTimeUtil is treated as having no date.
			return DateTimeUtil.getDateTime(this, AttributeTag.STUDY_DATE, AttributeTag.STUDY_TIME);
		}
		catch (NoSuchElementException t)
		{
			return null;
		}
	}

	/**
	 * Get the series date / time of the data encoded in the DICOM object.
	 *
	 * @return The series date / time.  May be null
	 */
	public Date getSeriesDateTime()
	{
		try
		{
			Date dt = DateTimeUtil.getDateTime(this, AttributeTag.SERIES_DATE, AttributeTag.SERIES_TIME);
			if (dt != null)
				return dt;
		}
		catch (NoSuchElementException ignored)
		{
		}
		// This falls back to the study date/time when the series date/time is missing or null.
		return this.getStudyDateTime();
	}

	/**
	 * Get the acquisition date / time of the data encoded in the DICOM object.
	 *
	 * @return The acquisition date / time.  May be null
	 */
	public Date getAcquisitionDateTime()
	{
		try
		{
			Date dt = DateTimeUtil.getDateTime(this, AttributeTag.ACQUISITION_DATE, AttributeTag.ACQUISITION_TIME);
			if (dt != null)
				return dt;
		}
		catch (NoSuchElementException ignored)
		{
		}
		// The chain is acquisition, then series, then study.
		return this.getSeriesDateTime();
	}

	/**
	 * Get the image date / time (creation date / time of the image) for the data encoded in the DICOM object.
	 *
	 * @return The image date / time.  May be null
	 */
	public Date getImageDateTime()
	{
		try
		{
			Date dt = DateTimeUtil.getDateTime(this, AttributeTag.CONTENT_DATE, AttributeTag.CONTENT_TIME);
			if (dt != null)
				return dt;
		}
		catch (NoSuchElementException ignored)
		{
		}
		// Content date/time falls back to series and then study, never to acquisition.
		return this.getSeriesDateTime();
	}

	/**
	 * Get the SOP Class UID.
	 *
	 * @return The SOP Class UID.
	 *
	 * @throws InvalidImageException If the SOP Class UID does not exist or cannot be deciphered.
	 */
	public Uid getSOPClassUID()
			throws InvalidImageException
	{
		DicomElement elem = this.lookupElement(AttributeTag.SOP_CLASS_UID);
		if (elem != null)
		{
			try
			{
				Uid uid = elem.getUidValue();
				// A SOP Class UID element with no value is reported as unknown, like a missing
				// one.
				if (uid != null)
					return uid;
			}
			catch (ElementValueException t)
			{
				throw new InvalidImageException("SOP Class UID cannot be deciphered");
			}
		}
		throw new InvalidImageException("unknown SOP Class UID");
	}

	/**
	 * Get the Study Instance UID.
	 *
	 * @return The Study Instance UID.
	 *
	 * @throws InvalidImageException If the Study Instance UID does not exist or cannot be deciphered.
	 */
	public Uid getStudyInstanceUID()
			throws InvalidImageException
	{
		DicomElement elem = this.lookupElement(AttributeTag.STUDY_INSTANCE_UID);
		if (elem != null)
		{
			try
			{
				Uid uid = elem.getUidValue();
				if (uid != null)
					return uid;
			}
			catch (ElementValueException t)
			{
				throw new InvalidImageException("Study Instance UID cannot be deciphered");
			}
		}
		throw new InvalidImageException("unknown study instance UID");
	}

	/**
	 * Get the Study ID.
	 *
	 * @return The Study ID.
	 */
	public String getStudyID()
	{
		return getString(AttributeTag.STUDY_ID);
	}

	/**
	 * Get the Series Instance UID.
	 *
	 * @return The Series Instance UID.
	 *
	 * @throws InvalidImageException If the Series Instance UID does not exist or cannot be deciphered.
	 */
	public Uid getSeriesInstanceUID()
			throws InvalidImageException
	{
		DicomElement elem = this.lookupElement(AttributeTag.SERIES_INSTANCE_UID);
		if (elem != null)
		{
			try
			{
				Uid uid = elem.getUidValue();
				if (uid != null)
					return uid;
			}
			catch (ElementValueException t)
			{
				throw new InvalidImageException("Series Instance UID cannot be deciphered");
			}
		}
		throw new InvalidImageException("unknown series UID");
	}

	/**
	 * Get the SOP Instance UID.
	 *
	 * @return The SOP Instance UID.
	 *
	 * @throws InvalidImageException If the SOP Instance UID does not exist or cannot be deciphered.
	 */
	public Uid getInstanceUID()
			throws InvalidImageException
	{
		DicomElement elem = this.lookupElement(AttributeTag.SOP_INSTANCE_UID);
		if (elem != null)
		{
			try
			{
				Uid uid = elem.getUidValue();
				if (uid != null)
					return uid;
			}
			catch (ElementValueException t)
			{
				throw new InvalidImageException("Instance UID cannot be deciphered");
			}
		}
		throw new InvalidImageException("unknown instance UID");
	}


	/**
	 * Get the series number as an Integer.
	 *
	 * @return The series number as an Integer, if it exists, or null otherwise.
	 */
	public Integer getSeriesNumber()
	{
		DicomElement elem = this.lookupElement(AttributeTag.SERIES_NUMBER);
		if (elem != null)
		{
			try
			{
				Long l = elem.getLongValue();
				// intValue keeps only the low 32 bits, so a value outside the int range wraps
				// instead of failing.
				if (l != null)
					return l.intValue();
			}
			catch (ElementValueException | NumberFormatException ignored)
			{
			}
		}
		// A missing, empty or unparsable series number gives null.
		return null;
	}

	/**
	 * Get the acquisition number as an Integer.
	 *
	 * @return The acquisition number as an Integer.
	 *
	 * @throws ParameterNotSetException If the acquisition number does not exist or cannot be deciphered.
	 */
	public int getAcquisitionNumber()
			throws ParameterNotSetException
	{
		DicomElement elem = this.lookupElement(AttributeTag.ACQUISITION_NUMBER);
		if (elem != null)
		{
			try
			{
				Long l = elem.getLongValue();
				if (l != null)
					return l.intValue();
			}
			catch (ElementValueException t)
			{
				throw new ParameterNotSetException(t.getMessage());
			}
		}
		throw new ParameterNotSetException("unknown acquisition number");
	}

	/**
	 * Get the image instance number as a long.
	 *
	 * @return The instance number.
	 *
	 * @throws ParameterNotSetException If the image instance number does not exist or cannot be deciphered.
	 */
	public long getImageNumber()
			throws ParameterNotSetException
	{
		DicomElement elem = this.lookupElement(AttributeTag.INSTANCE_NUMBER);
		if (elem != null)
		{
			try
			{
				Long l = elem.getLongValue();
				if (l != null)
					return l;
			}
			catch (ElementValueException t)
			{
				throw new ParameterNotSetException("image instance number cannot be deciphered");
			}
		}
		throw new ParameterNotSetException("unknown image instance number");
	}

	/**
	 * Get the Echo Time (TE).
	 * For multi-slice images, this method will check that the TE is the same
	 * for all slices. If it isn't the same, then the method returns <code>null</code>.
	 *
	 * @return The echo time (TE) in secs, or null if it does not exist or cannot be deciphered.
	 */
	public Float getScanTE()
	{
		// Index 0's TE is the reference. Any other slice or frame with a missing or different TE
		// gives null, and the comparison is exact Float equality with no tolerance.
		Float firstTE = this.getScanTE(0);
		if (firstTE != null && this instanceof DCMImage)
		{
			int nSlices = ((DCMImage)this).getNSlices();
			int nFrames = ((DCMImage)this).getNFrames();
			// With one frame, indices 1 to nSlices-1 are checked; otherwise indices 1 to nFrames-1
			// are checked.
			if (nFrames == 1)
			{
				// if there's only 1 frame, check that
				// the TE is the same throughout all slices
				for (int i = 1; i < nSlices; i++)
				{
					Float te_i = this.getScanTE(i);
					if (te_i == null || !te_i.equals(firstTE))
						return null;
				}
			}
			else
			{
				// check that the TE is the same for all frames
				for (int i = 1; i < nFrames; i++)
				{
					Float te_i = this.getScanTE(i);
					if (te_i == null || !te_i.equals(firstTE))
						return null;
				}
			}
		}

		return firstTE;
	}

	/**
	 * Get the Echo Time (TE) assuming that one frame contains only one slice.
	 *
	 * @param frameNum The frame number.
	 *
	 * @return The echo time (TE) in secs, or null if it does not exist or cannot be deciphered.
	 */
	public Float getScanTE(int frameNum)
	{
		// Echo Time is preferred, and Effective Echo Time is the fallback; both are looked up
		// through MR_ECHO_SEQUENCE.
		DicomElement e = this.lookupPossiblyPerFrameElement(AttributeTag.MR_ECHO_SEQUENCE, AttributeTag.ECHO_TIME, frameNum);
		if (e == null)
			e = this.lookupPossiblyPerFrameElement(AttributeTag.MR_ECHO_SEQUENCE, AttributeTag.EFFECTIVE_ECHO_TIME, frameNum);

		if (e != null)
		{
			String TEStr = e.getValueString(this.charsets);
			if (TEStr != null)
			{
				try
				{
					// Example: an Echo Time of 25 ms gives 0.025 s. A string that does not parse
					// gives null.
					return Float.parseFloat(TEStr) / 1000F; // convert msecs to secs
				}
				catch (NumberFormatException t)
				{
					return null;
				}
			}
		}
		return null;
	}


	/**
	 * Gets the contents of a Frame type DICOM element.
	 *
	 * @param frameNum The frame number.
	 *
	 * @return The contents of a Frame type DICOM element, as a String.
	 */
	String getFrameString(int frameNum)
	{
		DicomElement elem = this.lookupPossiblyPerFrameElement(AttributeTag.FRAME_CONTENT_SEQUENCE, AttributeTag.FRAME_TYPE, frameNum);
		if (elem != null)
			return elem.getValueString(this.charsets);
		else
			return null;
	}

	/**
	 * Get the In-stack position for a particular slice.
	 * <p>
	 * The "position" is the position of the slice within its stack.  This will be a
	 * numeric identifier, though it is not necessarily an index.
	 *
	 * @param frameNum The frame number (0 .. nFrames-1).
	 *
	 * @return The In-stack position for a particular slice.
	 *
	 * @throws ParameterNotSetException If the In-stack position is not present in the image.
	 */
	Long getInStackPosition(int frameNum)
			throws ParameterNotSetException
	{
		DicomElement elem = this.lookupPossiblyPerFrameElement(AttributeTag.PLANE_POSITION_SEQUENCE,
		                                                       AttributeTag.IN_STACK_POSITION_NUMBER, frameNum);
		if (elem != null)
		{
			try
			{
				// An element that is present but has no value returns null rather than throwing.
				return elem.getLongValue();
			}
			catch (ElementValueException t)
			{
				throw new ParameterNotSetException("in-stack position cannot be deciphered");
			}
		}
		throw new ParameterNotSetException("in-stack position not present in image");
	}

	/**
	 * Get the temporal position for a particular dynamic series frame.
	 * <p>
	 * The numbering of temporal positions is not necessarily linear.
	 *
	 * @param frameNo The frame number.
	 *
	 * @return The temporal position for a particular dynamic series frame.
	 *
	 * @throws ParameterNotSetException If the temporal position is not present in the image.
	 */
	public int getTemporalPosition(int frameNo)
			throws ParameterNotSetException
	{
		// first try and find a Temporal Position Index tag
		DicomElement elem = this.lookupPossiblyPerFrameElement(AttributeTag.FRAME_CONTENT_SEQUENCE,
		                                                       AttributeTag.TEMPORAL_POSITION_INDEX, frameNo);
		// Sources are tried in this order: Temporal Position Index, Temporal Position Identifier,
		// Frame Acquisition Number, then the top-level Acquisition Number. An element that is
		// present but undecodable throws at once instead of falling through. One that is present
		// but has no value falls through to the next source.
		if (elem != null)
		{
			try
			{
				Long l = elem.getLongValue();
				if (l != null)
					return l.intValue();
			}
			catch (ElementValueException t)
			{
				throw new ParameterNotSetException("temporal position cannot be deciphered");
			}
		}

		// couldn't find Temporal Position Index.  Try Temporal Position Identifier:
		elem = this.lookupPossiblyPerFrameElement(AttributeTag.FRAME_CONTENT_SEQUENCE, AttributeTag.TEMPORAL_POSITION_IDENTIFIER, frameNo);
		if (elem != null)
		{
			try
			{
				Long l = elem.getLongValue();
				if (l != null)
					return l.intValue();
			}
			catch (ElementValueException t)
			{
				throw new ParameterNotSetException("temporal position cannot be deciphered");
			}
		}

		// couldn't find Temporal Position Identifier. Try Frame Acquisition Number:
		elem = this.lookupPossiblyPerFrameElement(AttributeTag.FRAME_CONTENT_SEQUENCE, AttributeTag.FRAME_ACQUISITION_NUMBER, frameNo);
		if (elem != null)
		{
			try
			{
				Long l = elem.getLongValue();
				if (l != null)
					return l.intValue();
			}
			catch (ElementValueException t)
			{
				throw new ParameterNotSetException("frame acquisition number cannot be deciphered");
			}
		}

		// no position specific elements - check for simple acquisition number:
		elem = this.lookupElement(AttributeTag.ACQUISITION_NUMBER);
		if (elem != null)
		{
			try
			{
				Long l = elem.getLongValue();
				if (l != null)
					return l.intValue();
			}
			catch (ElementValueException t)
			{
				throw new ParameterNotSetException("acquisition number cannot be deciphered");
			}
		}
		throw new ParameterNotSetException("temporal position not present in image");
	}

	/**
	 * Get the patient's name.
	 *
	 * @return The patient's name.
	 */
	public String getPatientName()
	{
		return this.getString(AttributeTag.PATIENT_NAME);
	}

	/**
	 * Set the patient's name.
	 *
	 * @param name The patient's name.
	 */
	public void setPatientName(String name)
	{
		try
		{
			this.setStringElement(AttributeTag.PATIENT_NAME, name);
		}
		catch (ElementValueException t)
		{
			throw new InternalError(t.getMessage());
		}
		catch (MultiplicityException t)
		{
			throw new InternalError(t.getMessage());
		}
	}

	/**
	 * Get the patient's ID.
	 *
	 * @return The patient's ID.
	 */
	public String getPatientID()
	{
		return this.getString(AttributeTag.PATIENT_ID);
	}

	/**
	 * Set the patient's ID.
	 *
	 * @param id The patient's ID.
	 */
	public void setPatientID(String id)
	{
		try
		{
			this.setStringElement(AttributeTag.PATIENT_ID, id);
		}
		catch (ElementValueException t)
		{
			throw new InternalError(t.getMessage());
		}
		catch (MultiplicityException t)
		{
			throw new InternalError(t.getMessage());
		}
	}

	/**
	 * Get the patient's sex.
	 *
	 * @return The patient's sex, or <code>null</code> if not set.
	 */
	public PatientSex getPatientSex()
	{
		DicomElement elem = this.lookupElement(AttributeTag.PATIENT_SEX);
		if (elem != null)
		{
			String sexName = elem.getValueString(this.charsets);
			// An empty value counts as not set.
			if (sexName != null && sexName.length() > 0)
				return PatientSex.forName(sexName);
		}
		return null;
	}


	/**
	 * Get the patient's date of birth (DoB).
	 *
	 * @return The patient's Date of Birth, or null if not known.
	 */
	public Date getPatientDoB()
	{
		try
		{
			// Only the date is read; no time element is combined with it.
			Date dob = DateTimeUtil.getDateTime(this, AttributeTag.PATIENT_BIRTH_DATE, null);
			if (dob != null)
				return dob;
		}
		catch (NoSuchElementException ignored)
		{
		}
		return null;
	}

	/**
	 * Get the patient's species description.
	 *
	 * @return The patient's species description.
	 */
	public String getSpeciesDescription()
	{
		return this.getString(AttributeTag.PATIENT_SPECIES_DESCRIPTION);
	}

	/**
	 * Get the patient's clinical trial sponsor name.
	 *
	 * @return The patient's clinical trial sponsor name.
	 */
	public String getClinicalTrialSponsorName()
	{
		return this.getString(AttributeTag.CLINICAL_TRIAL_SPONSOR_NAME);
	}

	/**
	 * Get the patient's clinical trial coordinating centre name.
	 *
	 * @return  The patient's clinical trial coordinating centre name.
	 */
	public String getClinicalTrialCoordinatingCentreName()
	{
		return this.getString(AttributeTag.CLINICAL_TRIAL_COORDINATING_CENTER_NAME);
	}

	/**
	 * Get the patient's clinical trial protocol ID.
	 *
	 * @return The patient's clinical trial protocol ID.
	 */
	public String getClinicalTrialProtocolID()
	{
		return this.getString(AttributeTag.CLINICAL_TRIAL_PROTOCOL_ID);
	}

	/**
	 * Get the patient's clinical trial protocol name.
	 *
	 * @return The patient's clinical trial protocol name.
	 */
	public String getClinicalTrialProtocolName()
	{
		return this.getString(AttributeTag.CLINICAL_TRIAL_PROTOCOL_NAME);
	}

	/**
	 * Get the patient's clinical trial site ID.
	 *
	 * @return The patient's clinical trial site ID.
	 */
	public String getClinicalTrialSiteID()
	{
		return this.getString(AttributeTag.CLINICAL_TRIAL_SITE_ID);
	}

	/**
	 * Get the patient's clinical trial site name.
	 *
	 * @return The patient's clinical trial site name.
	 */
	public String getClinicalTrialSiteName()
	{
		return this.getString(AttributeTag.CLINICAL_TRIAL_SITE_NAME);
	}

	/**
	 * Get the patient's clinical trial subject ID.
	 *
	 * @return The patient's clinical trial subject ID.
	 */
	public String getClinicalTrialSubjectID()
	{
		return this.getString(AttributeTag.CLINICAL_TRIAL_SUBJECT_ID);
	}

	/**
	 * Get the patient's clinical trial subject reading ID.
	 *
	 * @return The patient's clinical trial subject reading ID.
	 */
	public String getClinicalTrialSubjectReadingID()
	{
		return this.getString(AttributeTag.CLINICAL_TRIAL_SUBJECT_READING_ID);
	}

	/**
	 * Get the patient's clinical trial time point ID.
	 *
	 * @return The patient's clinical trial time point ID.
	 */
	public String getClinicalTrialTimePointID()
	{
		return this.getString(AttributeTag.CLINICAL_TRIAL_TIME_POINT_ID);
	}

	/**
	 * Get the patient's clinical trial time point description.
	 *
	 * @return The patient's clinical trial time point description.
	 */
	public String getClinicalTrialTimePointDescription()
	{
		return this.getString(AttributeTag.CLINICAL_TRIAL_TIME_POINT_DESCRIPTION);
	}

	/**
	 * Get the patient's clinical trial series ID.
	 *
	 * @return The patient's clinical trial series ID.
	 */
	public String getClinicalTrialSeriesID()
	{
		return this.getString(AttributeTag.CLINICAL_TRIAL_SERIES_ID);
	}

	/**
	 * Get the patient's clinical trial series description.
	 *
	 * @return The patient's clinical trial series description.
	 */
	public String getClinicalTrialSeriesDescription()
	{
		return this.getString(AttributeTag.CLINICAL_TRIAL_SERIES_DESCRIPTION);
	}

	/**
	 * Gets the contents of a simple string DICOM tag, without
	 * checking whether the tag is shared or per-frame.
	 * @param tag  The DICOM tag of the string.
	 * @return the String value, or <code>null</code> if absent.
	 */
	String getString(AttributeTag tag) {
		// The value is returned untrimmed, and an element with no value gives null.
		DicomElement e = this.lookupElement(tag);
		if (e != null) {
			String valueStr = e.getValueString(this.charsets);
			if (valueStr != null) {
				return valueStr;
			}
		}
		return null;
	}

	/**
	 * Find a Shared group sequence.
	 *
	 * @param elementTag The tag of the group we are interested in.
	 *
	 * @return The sequence of elements in the shared group, or null if not found.
	 */
	protected Sequence getSharedGroup(AttributeTag elementTag)
	{
		// This follows the Shared Functional Groups Sequence, takes its item 0, then takes the
		// first value of elementTag's element as a Sequence. It returns null when any step is
		// missing or empty.
		DicomElement shared = this.lookupElement(AttributeTag.SHARED_FUNCTIONAL_GROUPS_SEQUENCE);
		if (shared != null)
		{
			Object[] values = shared.getValues();
			if (values != null && values.length > 0 &&
					values[0] instanceof Sequence)
			{
				Sequence frameContent = (Sequence)values[0];
				if (frameContent.size() > 0)
				{
					DicomElement fcElement = frameContent.getElement(elementTag, 0);
					if (fcElement != null)
					{
						Object[] fcValues = fcElement.getValues();
						if (fcValues.length > 0)
							return (Sequence)fcValues[0];
					}
				}
			}
		}
		return null;
	}

	/**
	 * Look up a contrast-specific element for a particular frame.
	 * We assume that the contrast-specific element is per-slice only (not per-frame)
	 * so for multi-frame images, the frame number is multiplied up
	 * by the number of slices.
	 *
	 * @param groupTag   The tag corresponding to the group of elements in the per-frame
	 *                   or shared element array we are interested in.
	 * @param elementTag The tag of the element we are interested in.
	 * @param frameNo    The frame number.
	 *
	 * @return the DicomElement, or null if not found.
	 */
	public DicomElement lookupContrastSpecificElement(AttributeTag groupTag, AttributeTag elementTag,
	                                                  int frameNo)
	{
		if (this instanceof DCMImage)
		{
			// scale up the frame number when there are multiple frames:
			DCMImage di = (DCMImage)this;
			// Multi-frame images keep these elements per slice index, so frame f maps to index f ×
			// nSlices, the first slice of that frame. Example: with 5 slices, frame 3 maps to
			// index 15. Objects that are not DCMImage use frameNo unchanged.
			if (di.getNFrames() > 1)
				frameNo *= di.getNSlices();
		}
		return this.lookupPossiblyPerFrameElement(groupTag, elementTag, frameNo);
	}


	/**
	 * Sets a Per-frame element for a particular image slice.
	 * For multi-frame images, the element is set for every slice of the given frame.
	 *
	 * @param groupTag    The tag corresponding to the group of elements in the per-frame
	 *                    or shared element array we are interested in.
	 * @param contentElem The DicomElement to embed.
	 * @param slice       The slice number.  For multi-frame only (i.e. not multi-slice only) images,
	 *                    this is the frame number instead.
	 */
	void setPerFrameElement(AttributeTag groupTag, DicomElement contentElem, int slice)
	{
		if (this instanceof DCMImage)
		{
			DCMImage image = (DCMImage)this;
			int nSlices = image.getNSlices();
			// For multi-frame images, slice is a frame number, and the element is written to all
			// nSlices indices of that frame. Example: with 4 slices, frame 2 sets indices 8, 9, 10
			// and 11. Objects that are not DCMImage are left unchanged.
			if (image.getNFrames() > 1)
			{
				// set the element for all slices in this frame:
				int firstSlice = slice * nSlices;
				for (int i = 0; i < nSlices; i++)
					image.setFrameElement(groupTag, contentElem, firstSlice++);
			}
			else
				// set the information for a single frame:
				image.setFrameElement(groupTag, contentElem, slice);
		}
	}


	/**
	 * Look up a shared element.
	 *
	 * @param groupTag   The tag corresponding to the group of elements in the shared
	 *                   element array we are interested in.
	 * @param elementTag The tag of the element we are interested in.
	 *
	 * @return the DicomElement, or null if not found.
	 */
	public DicomElement lookupSharedElement(AttributeTag groupTag, AttributeTag elementTag)
	{
		// Only the first item of the shared group's sequence is searched.
		Sequence sharedGroup = this.getSharedGroup(groupTag);
		if (sharedGroup != null && sharedGroup.size() > 0)
			return sharedGroup.getElement(elementTag, 0);

		return null; // not found
	}

	/**
	 * Look up a possibly per-frame element for a multi-slice or multi-frame image.
	 * <p>
	 * The element is searched for at the top level, then in the shared functional groups
	 * sequence, then in the per-frame functional groups sequence. If found in the per-frame
	 * functional groups, it is only returned if it is the same for all frames.
	 *
	 * @param groupTag   The tag corresponding to the group of elements in the per-frame
	 *                   or shared element array we are interested in.
	 * @param elementTag The tag of the element we are interested in.
	 *
	 * @return the DicomElement, or null if not found.
	 */
	public DicomElement lookupPossiblyPerFrameElement(AttributeTag groupTag, AttributeTag elementTag)
	{
		// first look for the element at the top level:
		DicomElement elem = this.lookupElement(elementTag);
		// A top-level element takes precedence and hides any per-frame values for the same tag.
		if (elem != null)
			return elem;

		// element not found. See if we can find it in a shared functional group:
		elem = this.lookupSharedElement(groupTag, elementTag);
		if (elem != null)
			return elem;

		// not found in a shared functional group. Look in the per-frame functional groups:
		DicomElement perSliceGroup = this.lookupElement(AttributeTag.PER_FRAME_FUNCTIONAL_GROUPS_SEQUENCE);
		if (perSliceGroup != null)
		{
			Object[] perSliceValues = perSliceGroup.getValues();
			if (perSliceValues != null && perSliceValues.length > 0 &&
					perSliceValues[0] instanceof Sequence)
			{
				// Each item of this sequence is one frame, so nSlices counts the items.
				Sequence perSlice = (Sequence)perSliceValues[0];
				int nSlices = perSlice.size();
				if (nSlices > 0)
				{
					// In each frame item, only item 0 of the group's nested sequence is searched.
					DicomElement group0 = perSlice.getElement(groupTag, 0);
					if (group0 != null)
					{
						Object[] firstSlice = group0.getValues();
						if (firstSlice.length > 0 &&
								firstSlice[0] instanceof Sequence)
						{
							Sequence perSliceElements = (Sequence)firstSlice[0];
							if (perSliceElements.size() > 0)
							{
								// The value from item 0 is returned only when every later item
								// that has the element holds an equal one. Items lacking the group
								// or the element are skipped rather than counted as differences.
								DicomElement element0 = perSliceElements.getElement(elementTag, 0);
								if (element0 != null)
								{
									// now iterate over subsequent slices to see if all the same:
									for (int i = 1; i < nSlices; i++)
									{
										DicomElement groupI = perSlice.getElement(groupTag, i);
										if (groupI != null)
										{
											Object[] perSliceValuesI = groupI.getValues();
											if (perSliceValuesI.length > 0 &&
													perSliceValuesI[0] instanceof Sequence)
											{
												Sequence itemsI = (Sequence)perSliceValuesI[0];
												if (itemsI.size() > 0)
												{
													DicomElement elementI = itemsI.getElement(elementTag, 0);
													if (elementI != null &&
															!elementI.equals(element0))
													{
														// Differing values mean there is no single answer,
														// so null is returned and the vendor fallback below
														// is not tried.
														return null;
													}
												}
											}
										}
									}

									return element0;
								}
							}
						}
					}

					// not found in per-frame functional group. For Philips objects,
					// look in the Philips shared functional group:
					if (Vendor.forObject(this) == Vendor.PHILIPS &&
							groupTag != AttributeTag.PHILIPS_SHARED_FUNCTIONAL_GROUP)
					{
						// Recursion happens at most once, because the nested call passes the very
						// group tag that the condition above excludes.
						return this.lookupPossiblyPerFrameElement(AttributeTag.PHILIPS_SHARED_FUNCTIONAL_GROUP, elementTag);
					}
				}
			}
		}
		// nothing found
		return null;
	}

	/**
	 * Look up a possibly per-frame or per-slice element for the required
	 * slice within a multi-slice or multi-frame image.
	 *
	 * @param groupTag   The tag corresponding to the group of elements in the per-frame
	 *                   or shared element array we are interested in.
	 * @param elementTag The tag of the element we are interested in.
	 * @param slice      The slice number.  For multi-frame only (i.e. not multi-slice only) images,
	 *                   this is the frame number instead.
	 *
	 * @return the DicomElement, or null if not found.
	 */
	public DicomElement lookupPossiblyPerFrameElement(AttributeTag groupTag, AttributeTag elementTag, int slice)
	{
		// first look for the element at the top level:
		DicomElement elem = this.lookupElement(elementTag);
		// A top-level element takes precedence over both shared and per-frame values.
		if (elem != null)
			return elem;

		// element not found. See if we can find it in a shared functional group:
		DicomElement sharedGroup = this.lookupElement(AttributeTag.SHARED_FUNCTIONAL_GROUPS_SEQUENCE);
		if (sharedGroup != null)
		{
			Object[] sharedValues = sharedGroup.getValues();
			if (sharedValues.length > 0 && sharedValues[0] instanceof Sequence)
			{
				Sequence shared = (Sequence)sharedValues[0];
				if (shared.size() > 0)
				{
					DicomElement group0 = shared.getElement(groupTag, 0);
					if (group0 != null)
					{
						Object[] firstSlice = group0.getValues();
						if (firstSlice.length > 0 && firstSlice[0] instanceof Sequence)
						{
							Sequence during = (Sequence)firstSlice[0];
							if (during.size() > 0)
							{
								elem = during.getElement(elementTag, 0);
								if (elem != null)
									return elem;
							}
						}
					}
				}
			}
		}

		// not found in a shared functional group. Look in the per-frame functional groups:
		DicomElement perSliceGroup = this.lookupElement(AttributeTag.PER_FRAME_FUNCTIONAL_GROUPS_SEQUENCE);
		if (perSliceGroup != null)
		{
			// if there is a frame indices array, use it to convert the slice number into a frame number:
			if (frameIndices != null)
			{
				// slice must be below frameIndices.length. Larger values are rejected with an
				// IllegalArgumentException that names the source.
				if (slice >= frameIndices.length)
				{
					throw new java.lang.IllegalArgumentException("image " + source + ":" +
							                                             " frame " + slice + " is out-of-bounds for an image with " +
							                                             frameIndices.length + " frames");
				}
				// From here on, slice is an item index in the Per-Frame Functional Groups
				// Sequence, not an image frame number.
				slice = frameIndices[slice];
			}

			Object[] perSliceValues = perSliceGroup.getValues();
			if (perSliceValues.length > 0 && perSliceValues[0] instanceof Sequence)
			{
				Sequence perSlice = (Sequence)perSliceValues[0];
				// An index past the last item gives null rather than an exception.
				if (perSlice.size() > slice)
				{
					DicomElement group0 = perSlice.getElement(groupTag, slice);
					if (group0 != null)
					{
						Object[] firstSlice = group0.getValues();
						if (firstSlice.length > 0 && firstSlice[0] instanceof Sequence)
						{
							Sequence during = (Sequence)firstSlice[0];
							if (during.size() > 0)
							{
								elem = during.getElement(elementTag, 0);
								if (elem != null)
									return elem;
							}
						}
					}

					// not found in per-frame functional group. For Philips objects,
					// look in the Philips shared functional group:
					if (Vendor.forObject(this) == Vendor.PHILIPS &&
							groupTag != AttributeTag.PHILIPS_SHARED_FUNCTIONAL_GROUP)
					{
						// As in the two-argument version, the nested call cannot recurse again.
						return this.lookupPossiblyPerFrameElement(AttributeTag.PHILIPS_SHARED_FUNCTIONAL_GROUP, elementTag, slice);
					}
				}
			}
		}
		// nothing found
		return null;
	}

	/**
	 * Get the accession number.
	 *
	 * @return The accession number.
	 */
	public String getAccessionNumber()
	{
		return this.getString(AttributeTag.ACCESSION_NUMBER);
	}

	/**
	 * Get the Study description.
	 *
	 * @return The Study description.
	 */
	public String getStudyDescription()
	{
		return this.getString(AttributeTag.STUDY_DESCRIPTION);
	}

	/**
	 * Get the name of the referring physician.
	 *
	 * @return The name of the referring physician.
	 */
	public String getReferringPhysician()
	{
		return this.getString(AttributeTag.REFERRING_PHYSICIAN_NAME);
	}

	/**
	 * Get a Series description.
	 *
	 * @return A Series description.
	 */
	public String getSeriesDescription()
	{
		String seriesDesc = null;
		DicomElement elem = this.lookupElement(AttributeTag.SERIES_DESCRIPTION);
		if (elem != null)
		{
			seriesDesc = elem.getValueString(this.charsets);
			if (seriesDesc != null)
			{
				// trim leading and trailing spaces:
				seriesDesc = seriesDesc.trim();
			}
		}
		// A description that is empty after trimming is kept as the empty string; only a missing
		// value is replaced. Example: series number 7 with no description gives "Series 7".
		if (seriesDesc == null)
		{
			// no series description - make one up from the series number:
			Integer seriesNumber = this.getSeriesNumber();
			if (seriesNumber != null)
				seriesDesc = "Series " + Integer.toString(seriesNumber);
		}
		return seriesDesc;
	}

	/**
	 * Get the patient position.
	 *
	 * @return The patient position.
	 */
	public PatientPosition getPatientPosition()
	{
		DicomElement elem = this.lookupElement(AttributeTag.PATIENT_POSITION);
		if (elem != null)
		{
			String p = elem.getValueString(this.charsets);
			// The value is trimmed before it is looked up.
			if (p != null)
				return PatientPosition.forName(p.trim());
		}
		return null;
	}

	/**
	 * Gets the slope and intercept for the linear rescaling of pixel values.
	 *
	 * @return a two-element array, with the first element containing the
	 *         slope and the second the intercept, according to the equation
	 *         result = slope * f(x,y) + intercept where f(x,y) is the pixel value.
	 */
	public float[] getIntensityRescale()
	{
		// This class always returns the identity rescale, slope 1 and intercept 0, so the result
		// equals the stored pixel value.
		float[] rescale = new float[2];

		// slope:
		rescale[0] = 1F;

		// intercept:
		rescale[1] = 0F;

		return rescale;
	}

	/**
	 * Gets the position of the first (top-left) voxel in the Image,
	 * in the patient co-ord system, assuming that all slices in the image
	 * are coplanar with this slice and this frame. For coplanar
	 * multi-slice multi-frame images, this is the position of the first
	 * voxel in the first frame and the first slice.
	 *
	 * @return The image position, or null if not known.
	 */
	public Point3f getImagePositionPatient()
	{
		if (this instanceof DCMImage)
		{

			int nSlices = ((DCMImage)this).getNSlices();
			int nFrames = ((DCMImage)this).getNFrames();
			Point3f[] position = new Point3f[nSlices];

			// try and get image position for the first slice:
			position[0] = this.getImagePositionPatient(0);

			if (position[0] != null)
			{
				// A single slice in a single frame needs no consistency check, so its position is
				// returned as read.
				if (nSlices * nFrames > 1)
				{
					if (nSlices > 1)
					{
						// try and get image position for all slices
						// and check they are evenly spaced:
						for (int i = 1; i < nSlices; i++)
						{
							// Every slice must have a position; one missing slice makes the whole
							// result null.
							position[i] = this.getImagePositionPatient(i);
							if (position[i] == null)
								return null;
						}

						// The step from slice 0 to slice 1 is the reference spacing. Every later
						// step must match it within 0.2 on each axis, because
						// Vector3f.epsilonEquals compares the largest component difference.
						// Example: z positions 0, 5 and 10.1 give steps 5 and 5.1, which pass.
						Vector3f a = new Vector3f(position[1]);
						a.sub(position[0]);
						for (int i = 2; i < nSlices; i++)
						{
							Vector3f b = new Vector3f(position[i]);
							b.sub(position[i - 1]);
							if (!b.epsilonEquals(a, 0.2F))
								return null;
						}
					}

					if (this instanceof DCMImage)
					{
						// try and get image position for all frames in all slices
						// and check they match the first frame
						for (int j = 1; j < nFrames; j++)
						{
							for (int i = 0; i < nSlices; i++)
							{
								// Frame j, slice i sits at index j × nSlices + i and must lie
								// within 0.2 of slice i in frame 0. Example: with 3 slices, frame
								// 2 slice 1 is index 7.
								Point3f imagePositionPatient = this.getImagePositionPatient(j * nSlices + i);
								if (imagePositionPatient == null ||
										!position[i].epsilonEquals(imagePositionPatient, 0.2F))
									return null;
							}
						}
					}
				}
			}
			return position[0];
		}
		else
			return null;
	}

	/**
	 * Gets the position of the first (top-left) voxel in a frame,
	 * in the patient co-ord system.
	 *
	 * @param frameNo The frame number.
	 *
	 * @return The image position, or null if not known.
	 */
	public Point3f getImagePositionPatient(int frameNo)
	{
		// first look for Image Position (Patient)
		DicomElement perFrameGroup = this.lookupPossiblyPerFrameElement(AttributeTag.PLANE_POSITION_SEQUENCE, AttributeTag.IMAGE_POSITION_PATIENT, frameNo);
		if (perFrameGroup == null)
			// didn't find it. Check for Image Position instead
			perFrameGroup = this.lookupPossiblyPerFrameElement(AttributeTag.PLANE_POSITION_SEQUENCE, AttributeTag.IMAGE_POSITION, frameNo);

		if (perFrameGroup != null)
		{
			try
			{
				float[] coords = perFrameGroup.getFloatValues();
				// Exactly three values are required; any other count gives null.
				if (coords != null && coords.length == 3)
					return new Point3f(coords);
			}
			catch (ElementValueException t)
			{
			}
		}
		return null;
	}

	/**
	 * Gets the image row and column orientations in the patient co-ord system, for
	 * the first slice, assuming that all slices in the image have the same orientation.
	 * The directions are returned in matrix order:
	 * Vector3f[0] is a unit vector pointing from the top-left corner of the first slice image
	 * in the increasing column direction, and Vector3f[1] is a unit vector pointing from the
	 * top-left corner of the first slice image in the increasing row direction.
	 *
	 * @return The orientations, or null if not known.
	 */
	public Vector3f[] getImageOrientationPatient()
	{
		Vector3f[] orientations = this.getImageOrientationPatient(0);
		if (orientations != null)
		{
			if (this instanceof DCMImage)
			{
				int nSlices = ((DCMImage)this).getNSlices();
				for (int i = 1; i < nSlices; i++)
				{
					Vector3f[] thisOrientations = this.getImageOrientationPatient(i);
					if (thisOrientations == null)
						return null; // no orientations specified
					if (!orientations[0].epsilonEquals(thisOrientations[0], EPSILON) ||
							!orientations[1].epsilonEquals(thisOrientations[1], EPSILON))
						return null; // not the same as the other slices
				}
			}
		}
		return orientations;
	}

	/**
	 * Per-component tolerance used when comparing unit direction vectors between slices.
	 */
	private static final float EPSILON = 0.001F;

	/**
	 * Gets the image row and column orientations in the patient co-ord system, for
	 * the image frame. The images directions are returned in image matrix order:
	 * Vector3f[0] is a unit vector pointing from the top-left corner of the image
	 * in the increasing column direction, and Vector3f[1] is a unit vector pointing from the
	 * top-left corner of the image in the increasing row direction.
	 *
	 * @param frameNo The frame number.
	 *
	 * @return The orientations, or null if not known.
	 */
	public Vector3f[] getImageOrientationPatient(int frameNo)
	{
		// first look for Image Orientation (Patient)
		DicomElement perFrameGroup = this.lookupPossiblyPerFrameElement(AttributeTag.PLANE_ORIENTATION_SEQUENCE, AttributeTag.IMAGE_ORIENTATION_PATIENT, frameNo);
		if (perFrameGroup == null)
			// didn't find it. Check for Image Orientation instead
			perFrameGroup = this.lookupPossiblyPerFrameElement(AttributeTag.PLANE_ORIENTATION_SEQUENCE, AttributeTag.IMAGE_ORIENTATION, frameNo);

		if (perFrameGroup != null)
		{
			try
			{
				float[] coords = perFrameGroup.getFloatValues();
				// Six or more values are accepted, and only the first six are used, as the row and
				// column direction cosines.
				if (coords != null && coords.length >= 6)
				{
					Vector3f dircoslong = new Vector3f(coords[0], coords[1], coords[2]);
					Vector3f dircosshort = new Vector3f(coords[3], coords[4], coords[5]);
					// Both directions are normalised, so slightly off-unit stored values still
					// give unit vectors.
					dircoslong.normalize();
					dircosshort.normalize();
					Vector3f vertical = new Vector3f();
					// The third vector is the slice normal, row × column. Example: row (1,0,0) and
					// column (0,1,0) give (0,0,1).
					vertical.cross(dircoslong, dircosshort);
					vertical.normalize();
					MostLikePlane plane = MostLikePlane.getInstance(new Vector3f[]{dircoslong,
							dircosshort, vertical});
					Vector3f newVertical = plane.getImageOrientationPatient()[2];
					// The normal is flipped when needed so that it points the same way as the
					// third axis of the plane MostLikePlane picks.
					if (newVertical.dot(vertical) < 0F)
						vertical.scale(-1F);
					return new Vector3f[]{dircoslong, dircosshort, vertical};
				}
			}
			catch (ElementValueException ignored)
			{
				return null;
			}
		}
		return null;

	} // getImageOrientationPatient()


	/**
	 * Check for any image data in this DCMObject.
	 *
	 * @return true if the DCMObject contains any image data.
	 */
	public boolean containsImage()
	{
		// True if pixel data was met while reading, even when it was not stored because storeDelim
		// was false. Otherwise the stored Pixel Data or Alternate Pixel Data element decides.
		if (this.sequenceEnded)
			return true;
		if (this.lookupElement(AttributeTag.PIXEL_DATA) != null)
			return true;
		return this.lookupElement(AttributeTag.ALTERNATE_PIXEL_DATA) != null;

	}

	/**
	 * Get the transfer syntax that was used to create this DICOM object.
	 *
	 * @return The Transfer Syntax that was used to create this DICOM object.
	 */
	public Uid getTransferSyntax()
	{
		return this.transferSyntax;
	}

	/**
	 * Simple algorithm to find the intersection of two DICOM objects, in the sense
	 * of finding all elements that exist in both DICOM objects that have
	 * the same AttributeTag and the same value.
	 *
	 * @param f0 The first DICOM object in the comparison.
	 * @param f1 The second DICOM object in the comparison.
	 *
	 * @return A DCMObject containing elements that exist with the same AttributeTag and value in both objects.
	 */
	public static DCMObject intersect(DCMObject f0, DCMObject f1)
	{
		// The result is a new object with null transferSyntax and charsets, holding only elements
		// that exist in both objects with equal values. Every element of a matching group is
		// compared with every element of the other, so the cost grows with the product of the
		// group sizes.
		DCMObject temp = new DCMObject();

		// loop through the element groups:
		for (ElementGroup group0 : f0.elements)
		{
			for (ElementGroup group1 : f1.elements)
			{
				if (group0.getGroup() == group1.getGroup())
				{
					// matching group: now compare elements contained within each:
					for (DicomElement elem0 : group0.getElements())
					{
						for (DicomElement elem1 : group1.getElements())
						{
							if (elem0.tag.equals(elem1.tag))
							{
								// Elements with equal tags but different values are left out.
								if (elem0.equals(elem1))
									// add to the intersection:
									temp.addElement(elem0);
							} // tags match
						} // loop through elements in file 1 group
					} // loop through elements in file 0 group
				} // groups match
			} // loop through element groups in file 1
		} // loop through element groups in file 0
		return temp;
	}


	/**
	 * Gets an InfoList with information about this DicomObject, for a specified frame.
	 *
	 * @param frameNo  The frame number for which we want information.
	 * @param anonymise true if this object is to be anonymised before the information is collected.
	 *
	 * @return An InfoList with information about this object.
	 */
	public InfoList getInfoList(int frameNo, boolean anonymise)
	{
		return this.buildInfoList(frameNo, "", anonymise);
	}

	InfoList buildInfoList(int frameNo, String filename, boolean anonymise)
	{
		// Anonymising changes this object itself, not just the returned list. It takes effect only
		// once per object, because anonymise sets a flag.
		if (anonymise)
			this.anonymise("Anonymous", "Anonymous ID", Patient.ANONYMOUS_DATE, true,
			                "Anonymous address", "Anonymous ID", "Anonymous Acession No",
			                true, "Anonymous", "Anonymous address", "Anonymous institution", "Anonymous address",
			                "Anonymous department", "Anon Station", "000-000-000-000", true, this.charsets);

		return this.buildInfoList(frameNo, filename); // don't anonymise - we already have an anonymised DICOM object
	}

	/**
	 * Gets an InfoList with information about this DicomObject, for a specified frame.
	 *
	 * @param frameNo The frame number for which we want information.
	 *
	 * @return An InfoList with information about this object.
	 */
	public InfoList getInfoList(int frameNo)
	{
		return this.buildInfoList(frameNo, "");
	}

	InfoList buildInfoList(int frameNo, String filename)
	{
		InfoList dcmInfo = new InfoList();
		try
		{
			for (ElementGroup group : elements)
			{
				dcmInfo.append(group.buildInfoList(frameNo, filename, charsets));
			}
		}
		catch (InfoListException t)
		{
			throw new InternalError(t.getMessage());
		}
		return dcmInfo;

	} // buildInfoList()


	/**
	 * This locates and modifies any tags that might contain personal data (names, identification
	 * numbers, dates of birth etc), so that this can be patient-anonymised.
	 *
	 * @param name                  The replacement name.
	 * @param id                    The replacement ID.
	 * @param dob                   The replacement date.
	 * @param clearDate             Clear the date fields.
	 * @param address               The replacement address.
	 * @param institutionId         The replacement institution ID.
	 * @param accessionNo           The replacement accession number.
	 * @param clearInstitutionalData Clear the institutional data.
	 * @param phone                 The replacement telephone numbers.
	 * @param physiciansOfRecord    The replacement physician's name.
	 * @param requestingPhysician   The replacement requesting physician's name.
	 * @param performingPhysician   The replacement physician's name.
	 * @param institutionAddress    The replacement institution address.
	 * @param institutionName       The replacement institution name.
	 * @param department            The replacement department name.
	 * @param removePrivate         true if private elements are to be removed.
	 * @param charset               The character set(s) to use when recoding strings.
	 *
	 * @return Any elements that were anonymised.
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

		// Only anonymise once. Private groups are removed through the iterator.
		List<AttributeTag> result = new LinkedList<>();
		// This runs at most once per object. Later calls return an empty list and change nothing,
		// even when given different replacement values.
		if (!this.anonymised)
		{
			if (removePrivate)
			{
				Iterator<ElementGroup> it = this.elements.iterator();
				while (it.hasNext())
				{
					// Odd group numbers are private groups. They are removed before the per-group
					// pass, so their elements never appear in the returned list.
					if ((it.next().getGroup() % 2) != 0) // private group
						it.remove();
				}
			}
			for (ElementGroup group : this.elements)
			{
				result.addAll(group.anonymise(name, id, dob, clearDate, address,
				                              institutionId, accessionNo, clearInstitutionalData, phone,
				                              physiciansOfRecord, requestingPhysician, performingPhysician,
				                              institutionAddress, institutionName, department,
				                              removePrivate, charset));
			}

			// now add a "Data set previously anonymised" element:
			try
			{
				// The anonymisation record is built in a separate object and added as the single
				// item of the Anonymisation Sequence.
				DCMObject anonElem = new DCMObject();
				anonElem.replaceElement(new DicomElement(AttributeTag.ANONYMISATION_STATUS,
				                                         "ANONYMISED", (CharacterSet[])null));
				Date now = new Date();
				// The anonymisation date and time record the moment this call ran.
				DateTimeUtil.setDateTime(anonElem, now, AttributeTag.ANONYMISATION_DATE, AttributeTag.ANONYMISATION_TIME);
				if (result.size() > 0)
				{
					List<String> elemList = new ArrayList<>(result.size());
					// Descriptions come from the standard dictionary; tags missing from it are
					// listed without a description.
					DicomDictionary dict = DicomDictionary.forManufacturer(Vendor.DICOM);
					for (AttributeTag tag : result)
					{
						DicomDictionaryEntry dictEntry = dict.findEntry(tag);
						if (dictEntry != null)
							elemList.add(tag.toString() + " (" + dictEntry.description + ")");
						else
							elemList.add(tag.toString());
					}
					anonElem.replaceElement(new DicomElement(AttributeTag.ANONYMISED_ELEMENTS,
					                                         "Anonymised elements: " + String.join(", ", elemList), (CharacterSet[])null));
				}

				// add the anonymised data as a DICOM Sequence
				List<DCMObject> items = new LinkedList<>();
				items.add(anonElem);
				Sequence seq2 = new Sequence(items);
				this.replaceElement(new DicomElement(AttributeTag.ANONYMISATION_SEQUENCE, seq2));
			}
			catch (ElementValueException | MultiplicityException t)
			{
				// If building the record fails, the stack trace is printed and the object is still
				// marked anonymised, without the record.
				t.printStackTrace();
			}
		}
		this.anonymised = true;
		return result;
	} // anonymise()


	/**
	 * Deep clone method
	 *
	 * @return a clone of this DCMObject.
	 */
	@Override
	public DCMObject clone()
	{
		try
		{
			// super.clone copies fields shallowly, so the charsets and frameIndices arrays are
			// shared with the original; only the element groups are deep-copied. Unlike the copy
			// constructor, source, bytesRead and deleted are carried over.
			DCMObject result = (DCMObject)super.clone();

			// deep-copy the elements:
			result.elements = new ArrayList<>(this.elements.size());
			for (ElementGroup e : this.elements)
				result.elements.add(e.deepCopy());

			return result;
		}
		catch (CloneNotSupportedException t)
		{
			// Cannot occur, since this class implements Cloneable.
			throw new InternalError(t.getMessage());
		}
	}


} // class DCMObject
