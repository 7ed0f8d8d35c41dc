package com.velsavia.dicom;

import com.velsavia.io.Input;
import com.velsavia.io.NullOutputStream;
import com.velsavia.io.Output;
import com.velsavia.platform.ExitStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The DICOM value representations (VRs), with methods to read, write, parse and format
 * values of each representation.
 */
public enum ValueRepresentation
{
    APP_ENTITY("AE", "Application Entity"),
    AGE_STRING("AS", "Age String"),
    ATTRIBUTE_TAG("AT", "Attribute Tag"),
    CODE_STRING("CS", "Code String"),
    DATE("DA", "Date"),
    DECIMAL_STRING("DS", "Decimal String"),
    DATE_TIME("DT", "Date/Time"),
    DOUBLE("FD", "Floating Double"),
    FLOAT("FL", "Float"),
    INTEGER_STRING("IS", "Integer String"),
    LONG_STRING("LO", "Long String"),
    LONG_TEXT("LT", "Long Text"),
    OTHER_BYTE("OB", "Other, Byte"),
    OTHER_FLOAT("OF", "Other Float"),
    OTHER_WORD("OW", "Other Word"),
    PERSON_NAME("PN", "Person Name"),
    SHORT_STRING("SH", "Short String"),
    SIGNED_LONG("SL", "Signed Long"),
    SEQUENCE("SQ", "Sequence of Items"),
    SIGNED_SHORT("SS", "Signed Short"),
    SHORT_TEXT("ST", "Short Text"),
    TIME("TM", "Time"),
    UID("UI", "Unique Identifier (UID)"),
    UNSIGNED_LONG("UL", "Unsigned Long"),
    UNKNOWN("UN", "Unknown/Unspecified (Non-Standard)"),
    UNSIGNED_SHORT("US", "Unsigned Short"),
    RETIRED("RT", "Retired"),
    CONTEXT_SENSITIVE("  ", "Context Sensitive (Non-Standard)"),
    DELIMITER("^^", "Delimiter"),
    UNSPECIFIED_SHORT("XS", "Unspecified Short"),
    UNSPECIFIED_WORD("XO", "Unspecified Short or Other Word"),
    UNLIMITED_TEXT("UT", "Unlimited Text");

    /**
     * Every code is exactly two characters, including the non-standard "  " and "^^". This keeps
     * writeCode output two bytes long and lets fromCode's exact match find each one.
     */
    private final String code;
    private final String description;

    /**
     * Private constructor used to construct the enum entries.
     * @param code the code for this ValueRepresentation.
     * @param description the description for this ValueRepresentation.
     */
    ValueRepresentation(String code, String description)
    {
        this.code = code;
        this.description = description;
    }

    /**
     * Two-character input is matched exactly against the codes, without trimming, so "  " finds
     * CONTEXT_SENSITIVE. Any other length is trimmed and matched against descriptions. The first
     * constant in declaration order wins if its whole description is a case-insensitive prefix of
     * the input. For example, "floating double" finds DOUBLE only because DOUBLE is declared
     * before FLOAT.
     */
    static ValueRepresentation fromCode(String code)
            throws DicomException
    {
        ValueRepresentation retval;
        if (code.length() == 2)
        {
            for (ValueRepresentation vr : values())
            {
                if (vr.code.equals(code))
                {
                    retval = vr;
                    return retval;
                }
            }

            // two NUL characters are read as Long Text
            if (code.charAt(0) == '\0' &&
                    code.charAt(1) == '\0')
                retval = ValueRepresentation.LONG_TEXT;
            else if (code.charAt(0) >= 'A' && code.charAt(0) <= 'Z' &&
                    code.charAt(1) >= 'A' && code.charAt(1) <= 'Z')
                retval = ValueRepresentation.UNKNOWN;
            else
                throw new DicomException("cannot interpret \"" + code + "\" as a VR");
        }
        else
        {
            String trimmed = code.trim();
            for (ValueRepresentation vr : values())
            {
                if (vr.description.regionMatches(true, 0, trimmed, 0, vr.description.length()))
                {
                    retval = vr;
                    return retval;
                }
            }
            throw new DicomException("cannot interpret " + trimmed + " as a VR");
        }
        return retval;
    }

    /**
     * Reads a Value Representation code from the given stream.
     * @param stream the InputStream to read the VR from.
     * @return the ValueRepresentation corresponding to the VR in the stream.
     * @throws DicomException if the code can't be recognized
     */
    public static ValueRepresentation readCode(InputStream stream)
            throws DicomException
    {
        ValueRepresentation retval;
        try
        {
            // Exactly two characters are read, and I/O errors are reported as DicomException.
            retval = ValueRepresentation.fromCode(Input.String(stream, 2));
        }
        catch (IOException e)
        {
            throw new DicomException("error reading representation: " + e.getMessage());
        }
        return retval;
    }

    /**
     * Writes a Value Representation code to the given stream.
     * @param stream the OutputStream to write the code to.
     * @return the number of bytes written.
     * @throws IOException if an I/O error occurred.
     */
    long writeCode(OutputStream stream)
            throws IOException
    {
        // Writes the two-character code in the default character set and returns the bytes
        // written.
        return Output.String(this.code, stream, CharacterSet.DEFAULT.getCharset());
    }

    /**
     * Reads one or more values with this VR from the given stream.
     *
     * @param stream    the PushbackInputStream to read the value(s) from.
     * @param transferSyntax   the Uid used for byte order while reading multi-byte values.
     * @param vendor    the vendor of the Dataset.
     * @param length    the number of bytes to read,
     *                  or 0xFFFFFFFF if the length is undefined.
     * @param tag the AttributeTag for this attribute, or null if not set.
     * @param charset the Character Sets currently active (may be null or empty for none).
     * @return an array of Objects representing the values read.
     * @throws DicomException if the values cannot be read.
     * @throws EOFException   if the stream ends before the values.
     */
    Object[] readValues(PushbackInputStream stream,
                        Uid transferSyntax,
                        Vendor vendor,
                        long length,
                        AttributeTag tag,
                        CharacterSet[] charset)
            throws DicomException, EOFException
    {
        if (length == 0)
            return new Object[0];

        // A defined length must fit in an int because all value bytes are read into one array.
        // 0xFFFFFFFF is the only larger value let through, and it means undefined length.
        if (length != 0xffffffffL && (length < 0 || length > Integer.MAX_VALUE))
            throw new DicomException("invalid value length for " + this + ": " + length);

        // true once pbis wraps a byte array holding all the values
        boolean readingAll = false;
        PushbackInputStream pbis = stream;
        try
        {
            /*-----------------------------------------------------------------------------
             * Values of defined length are first read into a byte array, which is then
             * wrapped in a PushbackInputStream. Values of undefined length are read
             * directly from the given stream.
             *-------------------------------------------------------------------------------
             */
            int aiLength;
            if (length != 0xffffffffL)
            {
                byte[] arrayIn = Input.ByteArray(stream, (int) length);
                // The pushback buffer holds 4 bytes, the size of one attribute tag.
                pbis = new PushbackInputStream(new ByteArrayInputStream(arrayIn), 4);
                readingAll = true;

                aiLength = this.countValues(length, arrayIn, vendor);
            }
            else
            {
                // Undefined-length data is taken as one value. Only SEQUENCE accepts it; every
                // other VR below throws.
                aiLength = 1;
            }

            Object[] obj = new Object[aiLength];

            // get the byte order from the transfer syntax
            ByteOrder byteOrder = transferSyntax.byteOrder();

            ValueDelimiter valueDelimiter = null;
            for (int i = 0; i < aiLength; i++)
            {
                switch (this)
                {
                    /*-------------------------------------------------------------------------
                     * binary values
                     *-------------------------------------------------------------------------
                     */
                    case OTHER_BYTE:
                    // VRs with no fixed element type keep their raw bytes as a single byte[].
                    case UNKNOWN:
                    case RETIRED:
                    case CONTEXT_SENSITIVE:
                    case DELIMITER:
                    case UNSPECIFIED_SHORT:
                    case UNSPECIFIED_WORD:
                        if (length == 0xffffffffL) // reading undefined-length binary values
                            throw new DicomException("cannot read " + this + " values with undefined length");
                        obj[i] = Input.ByteArray(pbis, (int) length);
                        break;

                    // The whole value becomes one short[]: a 512-byte OW value gives 256 entries.
                    case OTHER_WORD:
                        if (length == 0xffffffffL) // reading undefined-length short values
                            throw new DicomException("cannot read " + this + " values with undefined length");

                        /*
                         * Otherword length is specified as a count of bytes, so  divide by 2 for number of short values.
                         */
                        obj[i] = Input.ShortArray(pbis, byteOrder, (int) length / 2);
                        break;

                    // The whole value becomes one float[]: 40 bytes give 10 floats.
                    case OTHER_FLOAT:
                        if (length == 0xffffffffL) // reading undefined-length float values
                            throw new DicomException("cannot read " + this + " values with undefined length");

                        /*
                         * Other float length is specified as a count of bytes, so  divide by 4 for number of float values.
                         */
                        obj[i] = Input.FloatArray(pbis, byteOrder, (int) length / 4);
                        break;

                    /*------------------------------------------------------------------------
                     * numeric values
                     *------------------------------------------------------------------------
                     */
                    case ATTRIBUTE_TAG:
                        try
                        {
                            obj[i] = AttributeTag.read(pbis, byteOrder);
                        }
                        catch (DicomFormatException dfe)
                        {
                            // A short read of a tag is raised as EOFException, which the outer
                            // catch turns into a DicomException.
                            throw new EOFException(dfe.getMessage());
                        }
                        break;

                    case DOUBLE:
                        obj[i] = Input.Double(pbis, byteOrder);
                        break;

                    case FLOAT:
                        obj[i] = Input.Float(pbis, byteOrder);
                        break;

                    case UNSIGNED_SHORT:
                        obj[i] = Input.UShort(pbis, byteOrder);
                        break;

                    case SIGNED_LONG:
                        obj[i] = Input.Integer(pbis, byteOrder);
                        break;

                    case UNSIGNED_LONG:
                        obj[i] = Input.UInteger(pbis, byteOrder);
                        break;

                    case SIGNED_SHORT:
                        obj[i] = Input.Short(pbis, byteOrder);
                        break;

                    /*-----------------------------------------------------------------------
                     * string values - may be multiplicities of backslash-delimited values
                     *-----------------------------------------------------------------------
                     */
                    case APP_ENTITY:
                    case AGE_STRING:
                    case CODE_STRING:
                    case DATE:
                    case DECIMAL_STRING:
                    case DATE_TIME:
                    case INTEGER_STRING:
                    case TIME:
                    case UID:
                    case SHORT_STRING:
                    case LONG_STRING:
                    case SHORT_TEXT:
                    case LONG_TEXT:
                    case PERSON_NAME:
                    case UNLIMITED_TEXT:
                        if (length == 0xffffffffL) // reading undefined-length string
                            throw new DicomException("cannot read " + this + " values with undefined length");

                        if (aiLength > 1) // e.g. multiplicity of backslash-separated values
                        {
                            // The delimiter is built once from all the value bytes and reused for
                            // every later value index.
                            if (valueDelimiter == null)
                                valueDelimiter = new ValueDelimiter(Input.ByteArray(pbis, (int) length), vendor);
                            obj[i] = valueDelimiter.getValues();
                        }
                        else
                        {
                            obj[i] = Input.ByteArray(pbis, (int) length);
                        }
                        // UID bytes become a Uid. Text that Uid.fromString rejects is stored as a
                        // null value, which encodedLength and writeValues then skip.
                        if (this == UID)
                        {
                            try
                            {
                                obj[i] = Uid.fromString(new String((byte[]) obj[i]), true);
                            }
                            catch (IllegalArgumentException e)
                            {
                                obj[i] = null;
                            }
                        }
                        break;

                    /*---------------------------------------------------------------------
                     * sequence of items
                     *---------------------------------------------------------------------
                     */
                    case SEQUENCE:
                        obj[i] = readSequence(pbis,
                                transferSyntax,
                                vendor,
                                length);
                        break;

                    default:
                        assert false : "cannot handle representation " + this.toString();
                        if (length == 0xffffffffL) // reading undefined-length string
                            throw new DicomException("cannot read " + this + " values with undefined length");
                        obj[i] = Input.ByteArray(pbis, (int) length);
                }
            }

            return obj;
        }
        catch (IOException e)
        {
            throw new DicomException("error reading values: " + e.getMessage(), e);
        }
        finally
        {
            if (readingAll)
            {
                // pbis wraps the byte array of values; the caller's stream is left open
                if (pbis != null)
                    try
                    {
                        pbis.close();
                    }
                    catch (IOException ignored)
                    {
                    }
            }
        }
    }

    /**
     * Returns how many value slots readValues creates for length bytes of this VR.
     */
    private int countValues(long length,
                            byte[] values,
                            Vendor vendor)
    {
        switch (this)
        {
            case ATTRIBUTE_TAG:
            case FLOAT:
            case SIGNED_LONG:
            case UNSIGNED_LONG:
                // The value count follows from the byte width by integer division. 12 bytes of FL
                // give 3 values; 5 bytes of US give 2, leaving the odd byte unread in the array.
                return (int) (length / 4);

            case DOUBLE:
                return (int) (length / 8);

            case SIGNED_SHORT:
            case UNSIGNED_SHORT:
                return (int) (length / 2);

            case APP_ENTITY:
            case AGE_STRING:
            case CODE_STRING:
            case DATE:
            case DECIMAL_STRING:
            case DATE_TIME:
            case INTEGER_STRING:
            case TIME:
            case UID:
            case SHORT_STRING:
            case LONG_STRING:
            case PERSON_NAME:
                // The count of backslash-separated values comes from ValueDelimiter. No bytes
                // means no values.
                if (length > 0)
                    return (new ValueDelimiter(values, vendor)).count();
                else
                    return 0;

            // Text VRs always hold a single value, even when the text contains backslashes.
            case SHORT_TEXT:
            case LONG_TEXT:
            case UNLIMITED_TEXT:
                if (length > 0)
                    return 1;
                else
                    return 0;

            // OB, OW, OF, UN, the other raw VRs and sequences are each read as one array or one
            // Sequence object.
            default:
                return 1;
        }
    }

    /**
     * Returns the encoded length of this Object[], padded to an even number of bytes.
     *
     * @param values values.
     * @param transferSyntax the transfer syntax Uid to get byte order from.
     * @return the length of this Object[].
     */
    long encodedLength(Object[] values, Uid transferSyntax)
    {
        long retval = 0L;
        try
        {
            if (values == null)
                return retval;
            for (int i = 0, n = values.length; i < n; i++)
            {
                if (values[i] == null)
                    continue;
                switch (this)
                {
                    case DOUBLE:
                        retval += 8;
                        break;

                    case FLOAT:
                        retval += 4;
                        break;

                    case SIGNED_LONG:
                        retval += 4;
                        break;

                    case UNSIGNED_LONG:
                        retval += 4;
                        break;

                    case SIGNED_SHORT:
                        retval += 2;
                        break;

                    case UNSIGNED_SHORT:
                        retval += 2;
                        break;

                    case ATTRIBUTE_TAG:
                        retval += 4;
                        break;

                    case UID:
                    {
                        // The UID length is measured by writing it in the default character set to
                        // a NullOutputStream, the same way writeValues writes it.
                        NullOutputStream os = new NullOutputStream();
                        try
                        {
                            retval += Output.String(((Uid) values[i]).toString(),
                                    os,
                                    CharacterSet.DEFAULT.getCharset());
                        }
                        finally
                        {
                            os.close();
                        }
                        if (i != n - 1)
                            retval += 1;
                        break;
                    }

                    case APP_ENTITY:
                    case AGE_STRING:
                    case CODE_STRING:
                    case DATE:
                    case DECIMAL_STRING:
                    case DATE_TIME:
                    case INTEGER_STRING:
                    case TIME:
                    case SHORT_STRING:
                    case LONG_STRING:
                    case SHORT_TEXT:
                    case LONG_TEXT:
                    case PERSON_NAME:
                    case UNLIMITED_TEXT:
                        retval += ((byte[]) values[i]).length;
                        // One byte is counted for the backslash that writeValues puts between
                        // values, but not after the last. Both methods use the same index test, so
                        // the counted and written lengths stay equal. For CS values "AB" and "CD"
                        // the total is 2 + 1 + 2 = 5.
                        if (i != n - 1)
                            retval += 1;
                        break;

                    case DELIMITER:
                    {
                        NullOutputStream os = new NullOutputStream();
                        try
                        {
                            retval += Output.ByteArray((byte[]) values[i], os);
                        }
                        finally
                        {
                            os.close();
                        }

                        break;
                    }

                    // A short[] counts 2 bytes per entry. Encapsulated data makes the whole length
                    // the undefined marker 0xFFFFFFFF.
                    case OTHER_WORD:
                        if (values[i] instanceof short[])
                            retval += ((short[]) values[i]).length * 2;
                        else if (values[i] instanceof EncapsulatedData)
                            retval = 0xffffffffL;
                        break;

                    case OTHER_FLOAT:
                        retval += ((float[]) values[i]).length * 4;
                        break;

                    case SEQUENCE:
                        // The sequence length is taken from the count its write returns when given
                        // no output stream.
                        retval += ((Sequence) values[i]).write(
                                (OutputStream) null,
                                transferSyntax);
                        break;

                    default:
                        if (values[i] instanceof EncapsulatedData)
                            retval = 0xffffffffL;
                        else if (values[i] instanceof Sequence)
                        {
                            NullOutputStream os = new NullOutputStream();
                            try
                            {
                                retval += ((Sequence) values[i]).write(os);
                            }
                            finally
                            {
                                os.close();
                            }
                        }
                        else
                            retval += ((byte[]) values[i]).length;
                        break;
                }
            }
        }
        catch (IOException e)
        {
            // Only byte-counting writes happen here, so an IOException is reported as an internal
            // error instead of a checked exception.
            throw new InternalError("unexpected IOException: " + e.getMessage());
        }
        // 0xFFFFFFFF is the undefined-length marker set by encapsulated data, and it is never
        // padded. Any other odd total gains one byte, so the 5 bytes above are reported as 6,
        // matching the pad byte writeValues adds.
        if (retval != 0xFFFFFFFFL && retval % 2 != 0) // dicom requires even length objects:
            retval += 1;
        return retval;
    }

    /**
     * Writes the given values to the given stream, padded to an even number of bytes.
     *
     * @param stream   the OutputStream to write the values to.
     * @param values   the Object[] to write.
     * @param transferSyntax the Uid to determine byte order.
     * @return long the number of bytes written.
     * @throws IOException if an I/O error occurred.
     */
    long writeValues(OutputStream stream,
                     Object[] values,
                     Uid transferSyntax)
            throws IOException
    {
        long retval = 0;
        if (values != null)
        {
            int nValues = values.length;
            ByteOrder byteOrder = transferSyntax.byteOrder();
            for (int i = 0; i < nValues; i++)
            {
                // Null values write nothing, matching encodedLength, which also skips them.
                if (values[i] == null)
                    continue;
                switch (this)
                {
                    case ATTRIBUTE_TAG:
                        retval += ((AttributeTag) values[i]).write(stream, byteOrder);
                        break;
                    case DOUBLE:
                        retval += Output.Double(((Double) values[i]).doubleValue(),
                                stream,
                                byteOrder);
                        break;
                    case FLOAT:
                        retval += Output.Float(((Float) values[i]).floatValue(),
                                stream,
                                byteOrder);
                        break;
                    case SIGNED_SHORT:
                        retval += Output.Short(((Short) values[i]).shortValue(),
                                stream,
                                byteOrder);
                        break;
                    case UNSIGNED_SHORT:
                        // Unsigned short values are held as Integer, unsigned long as Long and
                        // signed short as Short. This is what encodeValue, fromInt and readValues
                        // produce, and any other boxed type fails the cast here.
                        retval += Output.UShort(((Integer) values[i]).intValue(),
                                stream,
                                byteOrder);
                        break;
                    case SIGNED_LONG:
                        retval += Output.Integer(((Integer) values[i]).intValue(),
                                stream,
                                byteOrder);
                        break;
                    case UNSIGNED_LONG:
                        retval += Output.UInteger(((Long) values[i]).longValue(),
                                stream,
                                byteOrder);
                        break;

                    case APP_ENTITY:
                    case AGE_STRING:
                    case CODE_STRING:
                    case DATE:
                    case DECIMAL_STRING:
                    case DATE_TIME:
                    case INTEGER_STRING:
                    case TIME:
                    case SHORT_STRING:
                    case LONG_STRING:
                    case SHORT_TEXT:
                    case LONG_TEXT:
                    case PERSON_NAME:
                    case UNLIMITED_TEXT:
                        retval += Output.ByteArray((byte[]) values[i], stream);
                        if (i != nValues - 1)
                            retval += Output.Byte((byte) '\\', stream);
                        break;

                    case UID:
                        retval += Output.String(((Uid) values[i]).toString(),
                                stream,
                                CharacterSet.DEFAULT.getCharset());
                        if (i != nValues - 1)
                            retval += Output.Byte((byte) '\\', stream);
                        break;

                    case DELIMITER:
                        retval += Output.ByteArray((byte[]) values[i], stream);
                        break;

                    case OTHER_WORD:
                        if (values[i] instanceof short[])
                            retval += Output.ShortArray((short[]) values[i],
                                    stream,
                                    byteOrder);
                        else if (values[i] instanceof EncapsulatedData)
                            retval += ((EncapsulatedData) values[i]).write(stream);
                        break;

                    case OTHER_FLOAT:
                        retval += Output.FloatArray((float[]) values[i],
                                stream,
                                byteOrder);
                        break;

                    case SEQUENCE:
                        retval += ((Sequence) values[i]).write(
                                stream,
                                transferSyntax);
                        break;

                    default:
                        if (values[i] instanceof EncapsulatedData)
                            retval += ((EncapsulatedData) values[i]).write(stream);
                        else if (values[i] instanceof Sequence)
                            retval += ((Sequence) values[i]).write(stream);
                        else // arbitrary binary entity
                            retval += Output.ByteArray((byte[]) values[i], stream);
                        break;
                }
            }

            // DICOM requires even length objects. Add a trailing pad byte if necessary
            if (retval % 2 != 0)
            {
                // UID and OB are padded with a NUL byte, all other VRs with a space. retval is
                // incremented directly rather than taken from the write.
                if (this == UID || this == OTHER_BYTE)
                    Output.Byte((byte) 0, stream);
                else
                    Output.String(" ", stream, CharacterSet.DEFAULT.getCharset());
                retval++;
            }
        }
        return retval;
    }

    /**
     * Returns true if this ValueRepresentation is one of the string VRs.
     *
     * @return true if this is a String value representation: AE, AS, CS, DA, DS, DT, IS, TM, UI, SH, LO, ST,
     * LT, PN and UT are Strings.
     */
    public boolean isString()
    {
        // UID counts as a string VR here, even though its values are held as Uid objects.
        boolean retval;
        switch (this)
        {
            case APP_ENTITY:
            case AGE_STRING:
            case CODE_STRING:
            case DATE:
            case DECIMAL_STRING:
            case DATE_TIME:
            case INTEGER_STRING:
            case TIME:
            case UID:
            case SHORT_STRING:
            case LONG_STRING:
            case SHORT_TEXT:
            case LONG_TEXT:
            case PERSON_NAME:
            case UNLIMITED_TEXT:
                retval = true;
                break;

            default:
                retval = false;
                break;
        }
        return retval;
    }

    /**
     * Reads a sequence of items.
     *
     * @param stream           a PushbackInputStream to read values from.
     * @param transferSyntax   the Uid of the transfer syntax to use, in order to determine the byte order.
     * @param vendor           the Vendor used to generate the data.
     * @param sequenceLength   in bytes (may be 0xFFFFFFFF if undefined length).
     * @return the Sequence which was read.
     * @throws DicomException if the element cannot be read for some reason.
     * @throws EOFException   if the end of the file was reached prematurely.
     */
    private static Sequence readSequence(PushbackInputStream stream,
                                         Uid transferSyntax,
                                         Vendor vendor,
                                         long sequenceLength)
            throws DicomException, EOFException
    {
        // counts the bytes of the item and delimiter headers
        int sublength = 0;
        List<DCMObject> items = new ArrayList<DCMObject>(1);

        // With an undefined length of 0xFFFFFFFF, the remaining count stays large, so the loop
        // ends at a sequence delimiter or end tag. With a defined length it ends once headers and
        // item bodies have used up the byte count.
        while (sequenceLength > 0) // read as many items as there are in the sequence
        {
            /*
             * read the item or delimitation tag
             */
            AttributeTag delimiter;
            try
            {
                // Item and delimiter tags are always read little-endian. The item length that
                // follows uses the transfer syntax byte order.
                delimiter = AttributeTag.read(stream, ByteOrder.LITTLE_ENDIAN);
            }
            catch (DicomFormatException dfe)
            {
                throw new DicomException("error delimiting sequence of items: unexpected end of object while attempting to read delimitation tag");
            }

            /*
             * read item length in bytes - may be the "item length" or a delimiter (sequence or item)
             */
            long itemLength;
            try
            {
                itemLength = Input.UInteger(stream, transferSyntax.byteOrder());
            }
            catch (IOException e)
            {
                throw new DicomException("error reading item length: " + e.getMessage());
            }
            // Each item or delimiter header is 8 bytes: a 4-byte tag and a 4-byte length.
            // sublength totals only these headers, not the item bodies.
            sublength += 8;
            sequenceLength -= 8;

            if (delimiter == AttributeTag.SEQUENCE_DELIMITER || delimiter == AttributeTag.SEQUENCE_END)
            {
                // reached end of sequence: sequence delimiter or sequence end
                break;
            }

            if (delimiter != AttributeTag.ITEM && delimiter != AttributeTag.ITEM_DELIMITER)
                throw new DicomException("error delimiting sequence of items: expected " +
                        AttributeTag.ITEM + " or " + AttributeTag.ITEM_DELIMITER +
                        " , got " + delimiter.toString());

            /*
             * Read the contents of this item.
             */
            DCMObject item = new DCMObject(stream,
                    transferSyntax,
                    vendor,
                    null,
                    itemLength,
                    Boolean.TRUE);

            // add to items
            items.add(item);

            sequenceLength -= item.getBytesRead();
        }

        return new Sequence(items, sublength);
    }

    /**
     * Returns a String array of text values for Element, calling valueToString on each value individually.
     *
     * @param values the Object[] of values to return String values of.
     * @param tag the AttributeTag for this attribute: may be null if not appropriate to any format.
     * @param charsets the possibly multiplicity character-valued Character Set, if any, to parse this attribute correctly.
     * @return a String array of values.
     */
    String[] toStrings(Object[] values,
                       AttributeTag tag,
                       CharacterSet[] charsets)
    {
        // Null input gives null, not an empty array. A null value shows as UNSET.
        String[] retval = null;
        if (values != null)
        {
            retval = new String[values.length];
            int index = 0;
            for (Object value : values)
            {
                retval[index++] = this.valueToString(value, tag, charsets);
            }
        }
        return retval;
    }

    /**
     * Returns a String representation of the given values.
     *
     * @param values the Object[] of values to return a String representation of.
     * @param tag the AttributeTag for this attribute: may be null if not appropriate to any format.
     * @param charsets the possibly multiplicity character-valued Character Set, if any, to parse this attribute correctly.
     * @return a String representation of values.
     */
    String joinValues(Object[] values,
                      AttributeTag tag,
                      CharacterSet[] charsets)
    {
        // Null or empty input gives "". Several values are joined with backslashes, so "1" and "2"
        // give "1\2".
        String retval = "";
        if (values != null)
        {
            int vl = values.length;
            if (vl > 0)
            {
                if (vl == 1)
                    retval = this.valueToString(values[0], tag, charsets);
                else
                {
                    int index = 0;
                    StringBuilder sb = new StringBuilder();
                    for (Object value : values)
                    {
                        sb.append(this.valueToString(value, tag, charsets));
                        if (index != vl - 1)
                            sb.append('\\');
                        index++;
                    }
                    retval = sb.toString();
                }
            }
        }
        return retval;
    }

    // this string is used in valueToString, and also used to decide whether a
    // string is unset in parseValues
    private static final String UNSET = "<unset>";

    /**
     * Returns a String representation of a single Element value.
     *
     * @param value  an Object representing a single value of an Element.
     * @param tag the AttributeTag for this attribute: may be null if not appropriate to any format.
     * @param charsets the possibly multiplicity character-valued Character Set, if any, to parse this attribute correctly.
     * @return a String representation of value.
     */
    String valueToString(Object value,
                         AttributeTag tag, // may be null
                         CharacterSet[] charsets)
    {
        String retval = "??";

        if (value == null)
            retval = UNSET;
        else
            switch (this)
            {
                /*------------------------------------------------------------------------
                 * numeric values
                 *------------------------------------------------------------------------
                 */
                case ATTRIBUTE_TAG:
                case DOUBLE:
                case FLOAT:
                case SIGNED_SHORT:
                case UNSIGNED_SHORT:
                case SIGNED_LONG:
                case UNSIGNED_LONG:
                    retval = value.toString();
                    break;

                /*------------------------------------------------------------------------
                 * sequence of items
                 *------------------------------------------------------------------------
                 */
                case SEQUENCE:
                    Sequence itemList = (Sequence) value;
                    retval = itemList.toString();
                    break;

                /*------------------------------------------------------------------------
                 * string values
                 *------------------------------------------------------------------------
                 */
                case APP_ENTITY:
                case AGE_STRING:
                case CODE_STRING:
                case DATE:
                case DECIMAL_STRING:
                case DATE_TIME:
                case INTEGER_STRING:
                case TIME:
                    // These are decoded with the default character set and not trimmed, so a pad
                    // space stays visible.
                    retval = new String((byte[]) value, CharacterSet.DEFAULT.getCharset());
                    break;

                case UID:
                    // A UID is shown as its string followed by its name in brackets. encodeValue
                    // keeps only the first token when parsing this back.
                    retval = value.toString() + " (" + ((Uid) value).getName() + ")";
                    break;

                case SHORT_STRING:
                case LONG_STRING:
                case SHORT_TEXT:
                case LONG_TEXT:
                case PERSON_NAME:
                case UNLIMITED_TEXT:
                    // Only these text VRs decode with the first active character set; the others
                    // use the default. The result is trimmed, which removes pad spaces.
                    if (charsets == null || charsets.length == 0) // just use default
                        retval = CharacterSet.DEFAULT.decode((byte[]) value).trim();
                    else
                        retval = charsets[0].decode((byte[]) value).trim();
                    break;

                /*------------------------------------------------------------------------
                 * binary values
                 *------------------------------------------------------------------------
                 */
                case OTHER_BYTE:
                    // If either ASCCONV marker is missing, or the end comes before the start,
                    // control falls through to the byte-array text below.
                    if (tag != null && tag == AttributeTag.ASCCONV_DATA)
                    {
                        // format ASCCONV data as more readable text
                        final String begin = "### ASCCONV BEGIN ###";
                        final String end = "### ASCCONV END ###";
                        final String s = new String((byte[]) value);
                        int startAt = s.indexOf(begin);
                        int endAt = s.indexOf(end);
                        if (startAt >= 0 && endAt > startAt)
                        {
                            StringBuilder sb = new StringBuilder();
                            // ignore first and last newline
                            String t = s.substring(startAt + begin.length() + 1, endAt - 1);
                            // replace each newline with "; " and drop a space
                            // that is followed by another space
                            final char newline = '\n';
                            final char space = ' ';
                            int i;
                            for (i = 0; i < t.length() - 1; i++)
                            {
                                char c = t.charAt(i);
                                char d = t.charAt(i + 1);
                                // Each newline becomes "; ", and a space followed by another space
                                // is dropped. "a  b\nc" becomes "a b; c".
                                if (c == newline)
                                    sb.append("; ");
                                else if (c != space || d != space)
                                {
                                    sb.append(c);
                                }
                            }
                            // The loop stops one short of the end because it looks ahead one
                            // character, so the final character is added here.
                            sb.append(t.charAt(i)); // append last missed character
                            retval = sb.toString();
                            break;
                        }
                    }
                // Also reached by fall-through from OTHER_BYTE when the ASCCONV text is not
                // formatted.
                case UNKNOWN:
                case RETIRED:
                case CONTEXT_SENSITIVE:
                case DELIMITER:
                    retval = "<Array of Byte Values>";
                    break;

                case UNSPECIFIED_SHORT:
                case UNSPECIFIED_WORD:
                    retval = "<Array of Short Values>";
                    break;

                case OTHER_WORD:
                    if (value instanceof short[])
                    {
                        short[] sa = (short[]) value;
                        // Up to 16 shorts are listed as unsigned decimals, so a stored -1 appears
                        // as 65535. Longer arrays show only their length.
                        if (sa.length <= 16)
                        {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < sa.length; i++)
                            {
                                sb.append(Integer.toString(0x0000FFFF & sa[i]));
                                if (i < sa.length - 1)
                                    sb.append(",");
                            }
                            retval = sb.toString();
                        }
                        else
                            retval = "<Array of " + sa.length + " Short Values>";
                    }
                    else if (value instanceof EncapsulatedData)
                        retval = "<Encapsulated Data>";
                    break;

                case OTHER_FLOAT:
                    StringBuilder sb = new StringBuilder();
                    float[] f = (float[]) value;
                    // At most the first 16 floats are listed, followed by "..." when there are
                    // more.
                    int maxShow = f.length;
                    if (maxShow > 16)
                        maxShow = 16;
                    for (int i = 0; i < maxShow; i++)
                    {
                        sb.append(Float.toString(f[i]));
                        if (i < maxShow - 1)
                            sb.append(",");
                    }
                    if (maxShow < f.length)
                        sb.append("...");
                    retval = sb.toString();
                    break;

                default:
                    retval = "<Unprintable Values>";
                    break;
            }
        return retval;
    }

    /**
     * Returns an array of longs if the value is numeric. Text values will be parsed and attempts to get numbers from them.
     *
     * @param values the Object[] of values to return as long.
     * @return a long[] array of values (null if there are zero values).
     * @throws ElementValueException if this ValueRepresentation is not a numeric one (OB and OW are exceptions, as they are strings of bytes or shorts).
     */
    long[] toLongs(Object[] values)
            throws ElementValueException
    {
        // Null or empty input gives null, not an empty array.
        long[] retval = null;

        if (values != null && values.length > 0)
        {
            int nValues = values.length;
            switch (this)
            {
                /*------------------------------------------------------------------------
                 * numeric values
                 *------------------------------------------------------------------------
                 */
                case SIGNED_SHORT:
                    retval = new long[nValues];
                    for (int i = 0; i < nValues; i++)
                        retval[i] = ((Short) values[i]).longValue();
                    break;

                case UNSIGNED_LONG:
                    retval = new long[nValues];
                    for (int i = 0; i < nValues; i++)
                        retval[i] = ((Long) values[i]).longValue();
                    break;

                case SIGNED_LONG:
                case UNSIGNED_SHORT:
                    retval = new long[nValues];
                    for (int i = 0; i < nValues; i++)
                        retval[i] = ((Integer) values[i]).longValue();
                    break;

                // Each IS value is reduced to its first run of digits: " 42" gives 42 and "3.7"
                // gives 3. A value with no digit leaves 0, and a run too long for a long throws.
                case INTEGER_STRING:

                    retval = new long[nValues];
                    for (int i = 0; i < nValues; i++)
                    {
                        String s = this.valueToString(values[i], null, null);
                        if (s == null)
                            throw new ElementValueException("couldn't parse Long (null String)");
                        int sl = s.length();

                        // first look for a digit to start with
                        int startsAt = 0;
                        while (startsAt < sl && !Character.isDigit(s.charAt(startsAt)))
                            startsAt++;

                        if (startsAt < sl)
                        {
                            // found a digit
                            int finishes = startsAt + 1;
                            while (finishes < sl && Character.isDigit(s.charAt(finishes)))
                                finishes++;

                            // should now be able to parse a long (technically may have an "overflow" exception)
                            try
                            {
                                retval[i] = java.lang.Long.parseLong(s.substring(startsAt, finishes));
                            }
                            catch (NumberFormatException e)
                            {
                                throw new ElementValueException("couldn't parse long value from \"" + s.substring(startsAt, finishes) + "\"");
                            }
                        }
                        // if no digit found, retval[i] stays 0
                    }
                    break;

                // OB and OW use only the first value, expanded to one unsigned entry per byte or
                // short, so byte -1 gives 255.
                case OTHER_BYTE:
                    byte[] ba = (byte[]) values[0];
                    retval = new long[ba.length];
                    for (int i = 0; i < ba.length; i++)
                        retval[i] = ba[i] & 0x000000FF;
                    break;

                case OTHER_WORD:
                    short[] sa = (short[]) values[0];
                    retval = new long[sa.length];
                    for (int i = 0; i < sa.length; i++)
                        retval[i] = sa[i] & 0x0000FFFF;
                    break;

                default:
                    throw new ElementValueException(this.toString() + " is not an integer value representation");
            }
        }
        return retval;
    }

    /**
     * Returns an array of floats if the value is numeric. Text values will be parsed and attempts to get numbers from them.
     *
     * @param values the Object[] of values to return floats from.
     * @return a float[] array of values (null if there are zero values).
     * @throws ElementValueException if the value could not be converted to float.
     */
    float[] toFloats(Object[] values)
            throws ElementValueException
    {
        float[] retval = null;

        if (values != null && values.length > 0)
        {
            int nValues = values.length;
            retval = new float[nValues];
            for (int i = 0; i < nValues; i++)
            {
                switch (this)
                {
                    case DOUBLE:
                        retval[i] = ((Double) values[i]).floatValue();
                        break;

                    case FLOAT:
                        retval[i] = ((Float) values[i]).floatValue();
                        break;

                    case DECIMAL_STRING:
                        // try to parse
                        String s = this.valueToString(values[i], null, null);
                        if (s != null && s.trim().length() > 0)
                        {
                            // A NumberFormatException from parseFloat is not converted and
                            // propagates as is.
                            retval[i] = java.lang.Float.parseFloat(s.trim());
                        }
                        else
                        {
                            throw new ElementValueException("cannot get float value from empty string");
                        }
                        break;

                    default:
                        // Other VRs are converted as a whole through toLongs, and the method
                        // returns during the first pass. For OB and OW the long count is the
                        // element count of the single array, so this succeeds only when it equals
                        // the number of values.
                        long[] l = this.toLongs(values);
                        if (l.length == nValues)
                        {
                            for (int j = 0; j < l.length; j++)
                                retval[j] = l[j];
                        }
                        else
                            throw new ElementValueException("cannot get float values from Element with VR " + this);
                        return retval;
                }
            }
        }

        return retval;
    }

    /**
     * Returns an array of doubles if the value is numeric. Text values will be parsed and attempts to get numbers from them.
     *
     * @param values the Object[] of values to return doubles from.
     * @return a double[] array of values (null if there are zero values).
     * @throws ElementValueException if the value could not be converted to doubles.
     */
    double[] toDoubles(Object[] values)
            throws ElementValueException
    {
        double[] retval = null;

        if (values != null && values.length > 0)
        {
            int nValues = values.length;
            retval = new double[nValues];

            for (int i = 0; i < nValues; i++)
            {
                switch (this)
                {
                    case DOUBLE:
                        retval[i] = ((Double) values[i]).doubleValue();
                        break;

                    case FLOAT:
                        retval[i] = ((Float) values[i]).doubleValue();
                        break;

                    case DECIMAL_STRING:
                        // An empty or UNSET string is not checked here; a NumberFormatException
                        // from parseDouble propagates.
                        retval[i] = Double.parseDouble(this.valueToString(values[i], null, null));
                        break;

                    default:
                        long[] l = this.toLongs(values);
                        if (l.length == nValues)
                        {
                            for (int j = 0; j < l.length; j++)
                                retval[j] = l[j];
                        }
                        else
                            throw new ElementValueException("cannot get double values from Element with VR " + this);
                        return retval;
                }
            }
        }
        return retval;
    }

    /**
     * Returns an array of Uid if the value is a UID.
     *
     * @param values the Object[] of values to return values of.
     * @return an Uid[] array of values.
     * @throws ElementValueException if this ValueRepresentation is not UID.
     */
    Uid[] toUids(Object[] values)
            throws ElementValueException
    {
        // Returns an empty array, not null, when there are no values.
        if (values == null || values.length == 0)
            return new Uid[0];

        if (this == UID)
        {
            Uid[] retval = new Uid[values.length];
            for (int i = 0; i < values.length; i++)
                retval[i] = (Uid) values[i];
            return retval;
        }
        else throw new ElementValueException(this + " is not a UID VR");
    }

    /**
     * Parse a character String to an array of values of the correct class for this VR.
     * <p>
     * If the String holds a backslash-separated multiplicity of values, parseValues will return multiple values.
     * @param strVal
     *         the String value to parse.
     * @param charset
     *         the Character Set value(s) currently active.
     * @return the actual value.
     * @throws ElementValueException
     *         if the value could not be parsed correctly.
     */
    Object[] parseValues(String strVal, CharacterSet[] charset)
            throws ElementValueException
    {
        // Null, empty or UNSET text gives a zero-length array whose component type is byte[].
        Object[] retval;
        // deal with an unset value
        if (strVal == null || strVal.length() == 0 || strVal.equals(UNSET))
            retval = new byte[0][];

        else
        {
            // deal with text values - may have pathological chars in them so don't try to parse to zeros
            if (this == SHORT_TEXT || this == LONG_TEXT || this == UNLIMITED_TEXT)
            {
                // Text VRs form one value, cut to their maximum length, with backslashes kept. UT
                // is never cut.
                String truncated = strVal;
                switch (this)
                {
                    case SHORT_TEXT:
                        if (truncated.length() > MAX_SHORT_TEXT_LENGTH)
                            truncated = truncated.substring(0, MAX_SHORT_TEXT_LENGTH);
                        break;
                    case LONG_TEXT:
                        if (truncated.length() > MAX_LONG_TEXT_LENGTH)
                            truncated = truncated.substring(0, MAX_LONG_TEXT_LENGTH);
                        break;
                    case OTHER_BYTE:
                    case UNLIMITED_TEXT:
                        break;
                    default:
                        throw new ElementValueException("unexpected VR in switch: " + this);
                }
                return new Object[]{this.encodeValue(truncated, charset)};
            }

            // the rest of the values may have a multiplicity
            List<Object> arrayList = new LinkedList<Object>();
            int pullOff;
            String thisItem = strVal;
            // Only a backslash after at least one character splits the text. Input that starts
            // with a backslash stays whole from that point on, so "1\2\3" gives three values but
            // "\1" gives one.
            while ((pullOff = thisItem.indexOf('\\')) > 0)
            {
                arrayList.add(this.encodeValue(thisItem.substring(0, pullOff), charset));
                thisItem = thisItem.substring(pullOff + 1, thisItem.length());
            }
            // The remainder after the last split is always added, so text without a backslash
            // gives one value.
            arrayList.add(this.encodeValue(thisItem, charset));
            retval = arrayList.toArray();
        }

        return retval;
    }

    /**
     * Checks and converts one value. Binary numeric VRs give boxed numbers and UID gives a Uid or
     * null; every other VR gives bytes in the chosen character set. Over-length SH, LO, ST and LT
     * values are truncated, while over-length AE, AS, CS, DS, DT, IS, TM, PN and UID values throw.
     */
    private Object encodeValue(String value, CharacterSet[] charset)
            throws ElementValueException
    {
        // Null is treated as empty. Numeric, DS, IS, AS and DA values then throw, while text VRs
        // encode zero bytes.
        if (value == null)
            value = "";

        switch (this)
        {
            case SIGNED_LONG:
                try
                {
                    long l = java.lang.Long.parseLong(value.trim());
                    // The text is parsed as a long so that out-of-range input reaches this range
                    // check. SL accepts -2147483648 to 2147483647.
                    if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
                    {
                        return (int) l;
                    }
                    throw new ElementValueException("\"" + value + "\" is not valid " + this);
                }
                catch (NumberFormatException e)
                {
                    throw new ElementValueException("\"" + value + "\" is not a valid " + this);
                }

            case SIGNED_SHORT:
                try
                {
                    int i = Integer.parseInt(value.trim());
                    if (i >= java.lang.Short.MIN_VALUE && i <= java.lang.Short.MAX_VALUE)
                    {
                        return (short) i;
                    }
                    else
                        throw new ElementValueException("\"" + value + "\" is not a valid " + this);
                }
                catch (NumberFormatException e)
                {
                    throw new ElementValueException("\"" + value + "\" is not a valid " + this);
                }

            case UNSIGNED_LONG:
                try
                {
                    long l = java.lang.Long.parseLong(value.trim());
                    // UL accepts 0 to 4294967295 and is returned as Long.
                    if (l >= 0 && l <= 0xffffffffL)
                    {
                        return l;
                    }
                    else
                        throw new ElementValueException(value + " is not valid " + this);
                }
                catch (NumberFormatException e)
                {
                    throw new ElementValueException(value + " is not a valid " + this);
                }

            case UNSIGNED_SHORT:
                try
                {
                    int i = Integer.parseInt(value.trim());
                    // US accepts 0 to 65535 and is returned as Integer.
                    if (i >= 0 && i <= 0xffff)
                    {
                        return i;
                    }
                    else
                        throw new ElementValueException("\"" + value + "\" is not a valid " + this);
                }
                catch (NumberFormatException e)
                {
                    throw new ElementValueException("\"" + value + "\" is not a valid " + this);
                }

            case APP_ENTITY:
            {
                String s = value;
                // AE text is not trimmed, so leading or trailing spaces count toward the 16
                // characters.
                if (s.length() > MAX_AE_TITLE_LENGTH)
                {
                    throw new ElementValueException("maximum length of AE title is " + MAX_AE_TITLE_LENGTH + " characters");
                }
                for (int i = 0; i < value.length(); i++)
                {
                    char c = value.charAt(i);
                    if (Character.isISOControl(c))
                        throw new ElementValueException(this + " contains illegal control character");
                }
                break;
            }

            case UID:
            {
                // UID can have multiple values, so we extract just one
                value = value.trim();
                // Only the first space-separated token is kept. "1.2.3 (name)" becomes "1.2.3", so
                // the text valueToString gives for a UID parses back to the same UID.
                String uids[] = value.split(" ");
                value = uids[0];
                if (value.length() > 64)
                    throw new ElementValueException(this + " must be 64 characters or fewer");
                for (int i = 0; i < value.length(); i++)
                {
                    char c = value.charAt(i);
                    if (!(Character.isDigit(c) || c == '.'))
                        throw new ElementValueException(this + " contains illegal character \"" + c + "\"");
                }
                // Text that Uid.fromString rejects gives a null value rather than an exception.
                try
                {
                    return Uid.fromString(value, true);
                }
                catch (IllegalArgumentException e)
                {
                    return null;
                }
            }

            case SHORT_STRING:
            {
                String s = value;
                // SH and LO are truncated before the backslash check, so a backslash beyond the
                // limit is dropped rather than rejected.
                if (s.length() > MAX_SHORT_STRING_LENGTH)
                    value = s.substring(0, MAX_SHORT_STRING_LENGTH);
                if (value.indexOf('\\') >= 0)
                    throw new ElementValueException(this + " contains illegal \\ character");
                break;
            }

            case LONG_STRING:
            {
                String s = value;
                if (s.length() > MAX_LONG_STRING_LENGTH)
                    value = s.substring(0, MAX_LONG_STRING_LENGTH);
                if (value.indexOf('\\') >= 0)
                    throw new ElementValueException(this + " contains illegal \\ character");
                break;
            }

            case SHORT_TEXT:
            {
                String s = value;
                if (s.length() > MAX_SHORT_TEXT_LENGTH)
                    value = s.substring(0, MAX_SHORT_TEXT_LENGTH);
                break;
            }

            case LONG_TEXT:
            {
                String s = value;
                if (s.length() > MAX_LONG_TEXT_LENGTH)
                    value = s.substring(0, MAX_LONG_TEXT_LENGTH);
                break;
            }

            case UNLIMITED_TEXT:
            case OTHER_BYTE:
            case UNKNOWN:
            case RETIRED:
            case CONTEXT_SENSITIVE:
                break;

            case AGE_STRING:
            {
                String s = value;
                if (s.length() > 4)
                    throw new ElementValueException("length of Age String must be 4 characters (supplied: " + value + ")");
                // Short ages are zero-padded on the left: "5Y" becomes "005Y" and "12Y" becomes
                // "012Y". The first three characters must then parse as an int.
                if (s.endsWith("D") || s.endsWith("W") || s.endsWith("M") || s.endsWith("Y"))
                {
                    // pad with initial zeros
                    while (s.length() < 4)
                        s = '0' + s;
                    value = s;
                } else
                    throw new ElementValueException("Age String must end with D, W, M, or Y");
                String ints = s.substring(0, 3);
                try
                {
                    int i = Integer.parseInt(ints);
                } catch (NumberFormatException e)
                {
                    throw new ElementValueException(this + " does not contain an integer age");
                }
                break;
            }

            case CODE_STRING:
                String s = value;
                // Character.isUpperCase accepts any Unicode uppercase letter, not only A to Z.
                // Lowercase letters are rejected.
                if (s.length() > 16)
                    throw new ElementValueException("maximim length of a Code String is 16 characters (CS=" + value + ")");
                // check it is uppercase alpha & digits & underscore & space
                for (int i = 0; i < value.length(); i++)
                {
                    char c = value.charAt(i);
                    if (!(Character.isUpperCase(c) || Character.isDigit(c) || c == ' ' || c == '_'))
                        throw new ElementValueException(this + " \"" + value + "\" contains illegal character \"" + c + "\"");
                }
                break;

            case DATE:
                s = value;
                // Any value containing "-" is accepted unchecked as a date range.
                if (s.indexOf("-") >= 0) // can have "Date Range" - don't try to parse these
                    break;
                // check for length = 8 or 10
                if (s.length() == 8 || s.length() == 10)
                {
                    // Eight- or ten-character dates are checked by parsing with the time "000000".
                    if (DateTimeUtil.parseDateTime(value, "000000") == null)
                        throw new ElementValueException("\"" + value + "\" is not a valid " + this);
                    else
                        break;
                } else
                    throw new ElementValueException(this + " must be either 8 or 10 characters long;  you supplied \"" + value + "\"");

            case DECIMAL_STRING:
                s = value;
                // Length is checked before trimming, so pad spaces count toward the 16. A value
                // that is empty after trimming is rejected.
                if (s.length() > MAX_DECIMAL_STRING_LENGTH)
                    throw new ElementValueException(this + " (" + value + ") must be " + MAX_DECIMAL_STRING_LENGTH + " characters or fewer");
                value = value.trim();
                if (value.length() > 0)
                {
                    try
                    {
                        float f = java.lang.Float.parseFloat(value.trim());
                    } catch (NumberFormatException e)
                    {
                        throw new ElementValueException(value + " is not a valid " + this);
                    }
                } else
                    throw new ElementValueException("invalid empty decimal string value");
                break;

            case DATE_TIME:
                s = value;
                if (s.length() > 26)
                    throw new ElementValueException("Date Time " + " must be 26 characters or fewer");
                // check it is numeric, or utc-valid
                for (int i = 0; i < value.length(); i++)
                {
                    char c = value.charAt(i);
                    // Only digits, '+', '-' and '.' are allowed; the fields themselves are not
                    // checked.
                    if (!(Character.isDigit(c) || c == '+' || c == '-' || c == '.'))
                        throw new ElementValueException("Date String contains illegal character \"" + c + "\"");
                }
                break;

            case INTEGER_STRING:
                // IS is trimmed before the 12-character check and must parse as an int.
                value = value.trim();
                s = value;
                if (s.length() > 12)
                    throw new ElementValueException(this + " must be 12 characters or fewer (value is \"" + value + "\")");
                if (value.length() > 0)
                {
                    try
                    {
                        java.lang.Integer.parseInt(value);
                    } catch (NumberFormatException e)
                    {
                        throw new ElementValueException("\"" + value + "\" is not a valid " + this);
                    }
                } else
                    throw new ElementValueException("invalid empty integer string");
                break;

            case TIME:
                s = value;
                if (s.length() > MAX_TIME_LENGTH)
                    throw new ElementValueException(this + " must be " + MAX_TIME_LENGTH + " characters or fewer");
                // Time is checked by parsing it together with the fixed date 19700101.
                if (DateTimeUtil.parseDateTime("19700101", value) == null)
                {
                    throw new ElementValueException("\"" + value + "\" is not a valid " + this);
                }
                break;

            case PERSON_NAME:
                s = value;
                if (s.length() > 320)
                    throw new ElementValueException(this + " must be " + 320 + " characters or fewer");
                if (value.indexOf('\\') >= 0)
                    throw new ElementValueException(this + " contains illegal \\ character");
                break;

            default:
                throw new ElementValueException("string cannot be encoded by value representation " + this.toString());
        }

        Charset cs;
        // Only SH, LO, ST, LT, PN and UT use the first active character set. Every other VR, and
        // any call with no character set, uses the default.
        if (charset == null || charset.length <= 0 ||
                (this != SHORT_STRING && this != LONG_STRING &&
                        this != SHORT_TEXT && this != LONG_TEXT &&
                        this != PERSON_NAME && this != UNLIMITED_TEXT))
            cs = CharacterSet.DEFAULT.getCharset();
        else
            cs = charset[0].getCharset();
        return value.getBytes(cs);
    }

    /**
     * Parse a set of string values representing this value representation.
     * @param values the values to parse.
     * @param charset the current Character Set(s), if relevant (may be null or empty if not required).
     * @return an array of Objects of classes as defined in {@link #readValues(PushbackInputStream,Uid,Vendor,long,com.velsavia.dicom.AttributeTag,CharacterSet[])}.
     * @throws ElementValueException if any of the values could not be parsed.
     */
    Object[] parseAll(String[] values, CharacterSet[] charset)
            throws ElementValueException
    {
        Object[] retval = new Object[values.length];
        for (int i = 0; i < values.length; i++)
            retval[i] = this.encodeValue(values[i], charset);
        return retval;
    }

    /**
     * Write a long integer as Object[] for this value representation.
     *
     * @param value the value to write.
     * @return an array of Objects of classes as defined in {@link #readValues(PushbackInputStream,Uid,Vendor,long,com.velsavia.dicom.AttributeTag,CharacterSet[])}
     * @throws ElementValueException if the value could not be written to this representation.
     */
    Object[] fromLong(long value)
            throws ElementValueException
    {
        // Values in int range go through fromInt. There UL must be non-negative, and OB and OW
        // keep only the low bits.
        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
            return this.fromInt((int) value);
        else // doesn't fit in an int
        {
            switch (this)
            {
                case UNSIGNED_LONG:
                    // Beyond int range, UL accepts up to 0xFFFFFFFF, so 3000000000 is kept as a
                    // Long.
                    if (value >= 0 && value <= 0x00000000ffffffffL)
                        return new Object[]{value};
                    break;

                case DOUBLE:
                    return new Object[]{(double) value};

                case FLOAT:
                    return new Object[]{(float) value};

                case DECIMAL_STRING:
                case INTEGER_STRING:
                    return new Object[]{this.encodeValue(Long.toString(value), null)};

                case OTHER_FLOAT:
                    return new Object[]{new float[]{(float) value}};
            }

            throw new ElementValueException("long value " + value + " cannot be represented by VR " + this);
        }
    }

    /**
     * Write an integer as Object[] for this value representation.
     *
     * @param value the value to write.
     * @return an array of Objects of classes as defined in {@link #readValues(PushbackInputStream,Uid,Vendor,long,com.velsavia.dicom.AttributeTag,CharacterSet[])}.
     * @throws ElementValueException if the value could not be written to this representation.
     */
    Object[] fromInt(int value)
            throws ElementValueException
    {
        switch (this)
        {
            case DECIMAL_STRING:
            case INTEGER_STRING:
                return new Object[]{this.encodeValue(Integer.toString(value), null)};

            case SIGNED_LONG:
                return new Object[]{Integer.valueOf(value)};

            case OTHER_BYTE:
                byte[] ba = new byte[1];
                // Only the low 8 bits are kept: 300 becomes 44.
                ba[0] = (byte) (value & 0x000000ff);
                return new Object[]{ba};

            case OTHER_WORD:
                short[] sa = new short[1];
                // Only the low 16 bits are kept: 70000 becomes 4464.
                sa[0] = (short) (value & 0x0000ffff);
                return new Object[]{sa};

            case OTHER_FLOAT:
                float[] fa = new float[1];
                fa[0] = (float) value;
                return new Object[]{fa};

            case DOUBLE:
                return new Object[]{(double) value};

            case FLOAT:
                return new Object[]{(float) value};

            case AGE_STRING:
                // Treated as years: 5 becomes "005Y". Values above 999 exceed the 4-character
                // limit and throw.
                return new Object[]{this.encodeValue(Integer.toString(value) + "Y", null)};

            case SIGNED_SHORT:
                if (value >= java.lang.Short.MIN_VALUE && value <= java.lang.Short.MAX_VALUE)
                    return new Object[]{java.lang.Short.valueOf((short) value)};
                break;

            case UNSIGNED_SHORT:
                if (value >= 0 && value <= 65535)
                    return new Object[]{Integer.valueOf(value)};
                break;

            case UNSIGNED_LONG:
                // Negative ints are rejected for UL rather than reinterpreted as unsigned.
                if (value >= 0)
                    return new Object[]{(long) value};
                break;
        }

        throw new ElementValueException("integer value " + value + " cannot be represented by VR " + this);
    }

    /**
     * Write a float as Object[] for this value representation.
     *
     * @param value the value to write.
     * @return an array of Objects of classes as defined in {@link #readValues(PushbackInputStream,Uid,Vendor,long,com.velsavia.dicom.AttributeTag,CharacterSet[])}.
     * @throws ElementValueException if the value could not be written to this representation.
     */
    Object[] fromFloat(Float value)
            throws ElementValueException
    {
        // Null input gives null, not an empty array.
        if (value == null)
            return (Object[]) null;

        switch (this)
        {
            case DECIMAL_STRING:
                return new Object[]{this.encodeValue(Float.toString(value), null)};

            case DOUBLE:
                return new Object[]{(double) value};

            case FLOAT:
                return new Object[]{value.floatValue()};

            case OTHER_FLOAT:
                return new Object[]{new float[]{value}};

            default:
                throw new ElementValueException("float value " + value + " cannot be represented by VR " + this);
        }
    }

    /**
     * Write an array of floats as Object[] for this value representation.
     *
     * @param value the values to write.
     * @return an array of Objects of classes as defined in {@link #readValues(PushbackInputStream,Uid,Vendor,long,com.velsavia.dicom.AttributeTag,CharacterSet[])}.
     * @throws ElementValueException if the value could not be written to this representation.
     */
    Object[] fromFloats(float[] value)
            throws ElementValueException
    {
        Object[] retval;

        switch (this)
        {
            case DECIMAL_STRING:
                // The result is a byte[][], one encoded string per float. DOUBLE and FLOAT below
                // give Double[] and Float[], while OF wraps the whole array as a single value.
                retval = new byte[value.length][];
                for (int i = 0; i < value.length; i++)
                    retval[i] = this.encodeValue(Float.toString(value[i]), null);
                break;

            case DOUBLE:
                retval = new Double[value.length];
                for (int i = 0; i < value.length; i++)
                    ((Double[]) retval)[i] = (double) value[i];
                break;

            case FLOAT:
                retval = new Float[value.length];
                for (int i = 0; i < value.length; i++)
                    ((Float[]) retval)[i] = value[i];
                break;

            case OTHER_FLOAT:
                retval = new Object[1];
                retval[0] = value;
                break;

            default:
                throw new ElementValueException("array of float values cannot be represented by VR " + this);
        }

        return retval;
    }

    /**
     * Write an Uid as Object[] for this value representation.
     *
     * @param value the value to write.
     * @return an array of Objects of classes as defined in {@link #readValues(PushbackInputStream,Uid,Vendor,long,com.velsavia.dicom.AttributeTag,CharacterSet[])}.
     * @throws ElementValueException if the value could not be written to this representation.
     */
    Object[] fromUid(Uid value)
            throws ElementValueException
    {
        switch (this)
        {
            case UID:
                return new Object[]{value};

            default:
                throw new ElementValueException("Uid value " + value + " cannot be represented by VR " + this);
        }
    }

    /**
     * Write an AttributeTag as Object[] for this value representation.
     *
     * @param value the value to write.
     * @return an Object[] of classes as defined in {@link #readValues(PushbackInputStream,Uid,Vendor,long,com.velsavia.dicom.AttributeTag,CharacterSet[])}.
     * @throws ElementValueException if the value could not be written to this representation.
     */
    Object[] fromTag(AttributeTag value)
            throws ElementValueException
    {
        switch (this)
        {
            case ATTRIBUTE_TAG:
                return new Object[]{value};

            default:
                throw new ElementValueException("attribute tag value " + value + " cannot be represented by VR " + this);
        }
    }

    /**
     * Write a byte array as Object[] for this value representation.
     *
     * @param value the value to write.
     * @return an Object[] of classes as defined in {@link #readValues(PushbackInputStream,Uid,Vendor,long,com.velsavia.dicom.AttributeTag,CharacterSet[])}.
     * @throws ElementValueException if the value could not be written to this representation.
     */
    Object[] fromBytes(byte[] value)
            throws ElementValueException
    {
        switch (this)
        {
            case UNKNOWN:
            case RETIRED:
            case CONTEXT_SENSITIVE:
            case UNSPECIFIED_SHORT:
            case UNSPECIFIED_WORD:
            case OTHER_BYTE:
                return new Object[]{value};

            default:
                throw new ElementValueException("byte array cannot be represented by VR " + this);
        }
    }

    /**
     * Write a short array as Object[] for this value representation.
     *
     * @param value the value to write.
     * @return an Object[] of classes as defined in {@link #readValues(PushbackInputStream,Uid,Vendor,long,com.velsavia.dicom.AttributeTag,CharacterSet[])}.
     * @throws ElementValueException if the value could not be written to this representation.
     */
    Object[] fromShorts(short[] value)
            throws ElementValueException
    {
        switch (this)
        {
            case OTHER_WORD:
                return new Object[]{value};

            case SIGNED_SHORT:
                // Returns a Short[] holding one value per short, not a single wrapped array.
                Short[] ss = new Short[value.length];
                for (int i = 0; i < value.length; i++)
                    ss[i] = value[i];
                return ss;

            case UNSPECIFIED_SHORT:
            case UNSPECIFIED_WORD:
            case UNKNOWN:
            case RETIRED:
            case CONTEXT_SENSITIVE:
                return new Object[]{value};

            case UNSIGNED_SHORT:
                // Each short is read as unsigned, so -1 becomes 65535.
                Integer[] ii = new Integer[value.length];
                for (int i = 0; i < value.length; i++)
                    ii[i] = value[i] & 0x0000ffff;
                return ii;

            default:
                throw new ElementValueException("short array cannot be represented by VR " + this);
        }
    }

    /**
     * Write an int array to this ValueRepresentation, using the given byte order to resolve multi-byte values.
     * @param value the array of integers to write.
     * @param order the byte order to use if the resulting values are multi-byte (i.e. if this is OB or OW).
     * @return an Object[] of classes as defined in {@link #readValues(PushbackInputStream,Uid,Vendor,long,com.velsavia.dicom.AttributeTag,CharacterSet[])}.
     * @throws ElementValueException if the value could not be written to this representation.
     */
    Object[] fromInts(int[] value, ByteOrder order)
            throws ElementValueException
    {
        switch (this)
        {
            // Four bytes per int, ordered by the given byte order. 0x01020304 gives 04 03 02 01
            // little-endian and 01 02 03 04 big-endian.
            case OTHER_BYTE: // array of bytes
                byte[] b = new byte[value.length * 4];
                for (int i = 0; i < value.length; i++)
                    if (order == ByteOrder.LITTLE_ENDIAN)
                    {
                        b[4 * i + 3] = (byte) ((value[i] >> 24) & 0xff);
                        b[4 * i + 2] = (byte) ((value[i] >> 16) & 0xff);
                        b[4 * i + 1] = (byte) ((value[i] >> 8) & 0xff);
                        b[4 * i + 0] = (byte) (value[i] & 0xff);
                    } else
                    {
                        b[4 * i + 0] = (byte) ((value[i] >> 24) & 0xff);
                        b[4 * i + 1] = (byte) ((value[i] >> 16) & 0xff);
                        b[4 * i + 2] = (byte) ((value[i] >> 8) & 0xff);
                        b[4 * i + 3] = (byte) (value[i] & 0xff);
                    }
                return new Object[]{b};

            // Two shorts per int, the low half first for little-endian. 0x00010002 gives {2, 1}.
            case OTHER_WORD: // array of shorts
                short[] s = new short[value.length * 2];
                for (int i = 0; i < value.length; i++)
                    if (order == ByteOrder.LITTLE_ENDIAN)
                    {
                        s[2 * i + 1] = (short) ((value[i] >> 16) & 0xffff);
                        s[2 * i + 0] = (short) (value[i] & 0xffff);
                    } else
                    {
                        s[2 * i + 0] = (short) ((value[i] >> 16) & 0xffff);
                        s[2 * i + 1] = (short) (value[i] & 0xffff);
                    }
                return new Object[]{s};

            default:
                throw new ElementValueException("int array cannot be represented by VR " + this);
        }
    }

    private void doNothing()
    {
        switch (this)
        {
            case APP_ENTITY:
            case AGE_STRING:
            case CODE_STRING:
            case DATE:
            case DECIMAL_STRING:
            case DATE_TIME:
            case INTEGER_STRING:
            case TIME:
            case PERSON_NAME:
            case SHORT_STRING:
            case LONG_STRING:
            case SHORT_TEXT:
            case LONG_TEXT:
            case ATTRIBUTE_TAG:
            case DOUBLE:
            case FLOAT:
            case OTHER_BYTE:
            case OTHER_FLOAT:
            case OTHER_WORD:
            case SEQUENCE:
            case SIGNED_SHORT:
            case SIGNED_LONG:
            case UID:
            case UNKNOWN:
            case UNSIGNED_SHORT:
            case UNSIGNED_LONG:
            case RETIRED:
            case CONTEXT_SENSITIVE:
            case UNSPECIFIED_SHORT:
            case UNSPECIFIED_WORD:
            case DELIMITER:
            case UNLIMITED_TEXT:
                break;
        }
    }

    @Override
    public String toString()
    {
        // Returns the description, not the code. Error messages show this text, and fromCode
        // matches longer input against it.
        return this.description;
    }

    /**
     * Writes and reads back values for this ValueRepresentation: should result in same values.
     * @param inVals values to apply the round trip to.
     * @param tag the AttributeTag of the values, or null if unknown/unused.
     * @return the result of writing and then reading from this ValueRepresentation.
     * @throws CloneNotSupportedException in the event of an output or parse error while carrying out the round trip.
     */
    Object[] roundTrip(Object[] inVals, AttributeTag tag)
            throws CloneNotSupportedException
    {
        try
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try
            {
                // The read-back length is nOut, which includes any pad byte, so padding written
                // here is read back as part of the values.
                long nOut = writeValues(os, inVals, Uid.DEFAULT);
                // As in readValues, the pushback buffer holds one 4-byte tag.
                PushbackInputStream is = new PushbackInputStream(new ByteArrayInputStream(os.toByteArray()), 4);
                try
                {
                    Object[] outRetval = readValues(is, Uid.DEFAULT, Vendor.DICOM, nOut, tag, null);
                    return outRetval;
                }
                finally
                {
                    is.close();
                }
            }
            finally
            {
                os.close();
            }
        }
        catch (IOException e)
        {
            // Both I/O and DICOM errors surface as CloneNotSupportedException, keeping their
            // message.
            throw new CloneNotSupportedException(e.getMessage());
        }
        catch (DicomException u)
        {
            throw new CloneNotSupportedException(u.getMessage());
        }
    }

    /**
     * Self-test that writes each code and reads it back, and converts a sample value for some VRs.
     * The first failure exits with the UNIT_TEST_FAIL status.
     */
    public static void main(String[] args)
    {
        CharacterSet[] testCharset = {CharacterSet.ISO_IR_100};
        System.out.println("Testing VR:");
        System.out.println("Using Charset");

        // iterate through each VR to check write and reading round trip
        System.out.println("VRs are:");
        for (ValueRepresentation vr : values())
        {
            try
            {
                // encode the VR code to an array of bytes
                ByteArrayOutputStream os = new ByteArrayOutputStream(2);
                try
                {
                    System.out.print(" \"" + vr + "\" written as \"");
                    // Prints the raw two characters of the code, so "  " and "^^" appear as
                    // written.
                    vr.writeCode(System.out);
                    System.out.print("\"");
                    vr.writeCode(os);
                    // get the bytes as an array
                    ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
                    try
                    {
                        ValueRepresentation rvr = readCode(is);
                        System.out.print(" => " + rvr);
                        switch (vr)
                        {
                            case SIGNED_LONG:
                                System.out.print(" coerced to " + vr.fromInt(-65535379)[0].getClass().getSimpleName());
                                break;
                            case SIGNED_SHORT:
                                System.out.print(" coerced to " + vr.fromInt(-12340)[0].getClass().getSimpleName());
                                break;
                            case UNSIGNED_LONG:
                                System.out.print(" coerced to " + vr.fromInt(65535379)[0].getClass().getSimpleName());
                                break;
                            case UNSIGNED_SHORT:
                                System.out.print(" coerced to " + vr.fromInt(65535)[0].getClass().getSimpleName());
                                break;
                            case APP_ENTITY:
                                System.out.print(" coerced to " + vr.parseValues("An AE", testCharset)[0].getClass().getSimpleName());
                                break;
                            case AGE_STRING:
                                System.out.print(" coerced to " + vr.parseValues("012Y", testCharset)[0].getClass().getSimpleName());
                                break;
                            case CODE_STRING:
                                System.out.print(" coerced to " + vr.parseValues("093678_", testCharset)[0].getClass().getSimpleName());
                                break;
                            case DATE:
                                System.out.print(" coerced to " + vr.parseValues("20050101", testCharset)[0].getClass().getSimpleName());
                                break;
                            case DECIMAL_STRING:
                                System.out.print(" coerced to " + vr.parseValues("1234.56e-12", testCharset)[0].getClass().getSimpleName());
                                break;
                            case INTEGER_STRING:
                                System.out.print(" coerced to " + vr.parseValues("12345678", testCharset)[0].getClass().getSimpleName());
                                break;
                            case LONG_STRING:
                                System.out.print(" coerced to " + vr.parseValues("A long String", testCharset)[0].getClass().getSimpleName());
                                break;

                            case SEQUENCE:
                            case RETIRED:
                            case UNKNOWN:
                            case OTHER_BYTE:
                            case OTHER_WORD:
                            case CONTEXT_SENSITIVE:
                            case OTHER_FLOAT:
                            case PERSON_NAME:
                            case SHORT_STRING:
                            case SHORT_TEXT:
                            case LONG_TEXT:
                            case FLOAT:
                            case DOUBLE:
                            case ATTRIBUTE_TAG:
                            case TIME:
                            case UID:
                            case DATE_TIME:
                            case UNSPECIFIED_SHORT:
                            case UNSPECIFIED_WORD:
                            case DELIMITER:
                            case UNLIMITED_TEXT:
                                break;
                        }
                        System.out.println();
                    }
                    finally
                    {
                        is.close();
                    }
                }
                finally
                {
                    os.close();
                }
            }
            catch (IOException e)
            {
                System.err.println(" *** FAILED ***");
                System.err.println(e.getMessage());
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            catch (DicomException u)
            {
                System.err.println(" *** FAILED ***");
                System.err.println(u.getMessage());
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            catch (ElementValueException ex)
            {
                System.err.println(" *** FAILED ***");
                System.err.println(ex.getMessage());
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }
        System.out.println("VR: *** PASSED ***");
    }

    /**
     * The maximum length of an AE title is 16 characters.
     */
    public static final int MAX_AE_TITLE_LENGTH = 16;
    /**
     * The maximum length of a Code String is 16 characters.
     */
    public static final int MAX_CODE_STRING_LENGTH = 16;
    /**
     * The maximum length of a Decimal String is 16 characters.
     */
    public static final int MAX_DECIMAL_STRING_LENGTH = 16;
    /**
     * The maximum length of a Time is 16 characters.
     */
    public static final int MAX_TIME_LENGTH = 16;
    /**
     * The maximum length of Short Strings is 16 characters.
     */
    public static final int MAX_SHORT_STRING_LENGTH = 16;
    /**
     * The maximum length of Long Strings is 64 characters.
     */
    public static final int MAX_LONG_STRING_LENGTH = 64;
    /**
     * The maximum length of Long Text is 10240 characters.
     */
    public static final int MAX_LONG_TEXT_LENGTH = 10240;
    /**
     * The maximum length of Short Text is 1024 characters.
     */
    public static final int MAX_SHORT_TEXT_LENGTH = 1024;
    /**
     * The maximum length of a field of text is 16 characters.
     */
    private static final int MAX_TEXT_FIELD_LENGTH = 16;
    /**
     * The ASCII code for backslash: this is used as a multiplicity delimiter.
     */
    public static final byte BACKSLASH = (byte) '\\';
}
