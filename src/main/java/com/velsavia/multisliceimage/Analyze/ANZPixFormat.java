package com.velsavia.multisliceimage.Analyze;

import com.velsavia.image.PixelDataType;
import com.velsavia.platform.ExitStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.EnumSet;

/**
 * Enum that specifies image pixel data types, as used by Analyze and NIFTI.
 *
 */
public enum ANZPixFormat
{
    // the objects are in a particular order, here, as we need to treat them differently
    // (Analyze and NIFTI) depending on their order.

    // the first obect is the unknown format
    UNKNOWN((short)0, "UNKNOWN", "UNKNOWN", PixelDataType.UNDEFINED),
    // then, the core Analyze ones (and UNKNOWN if you like):
    BINARY((short)1,     "Binary (1-bit)",           "BINARY", PixelDataType.BINARY),
    /**
     * Codes must stay unique, as getInstance(short) returns the first match; the core Analyze
     * codes are single bits from 1 to 128.
     */
    UBYTE((short)2,      "Unsigned Byte (8-bit)",    "CHAR",   PixelDataType.UBYTE),
    SHORT((short)4,      "Signed Short (16-bit)",    "SHORT",  PixelDataType.SHORT),
    INT((short)8,        "Signed Int (32-bit)",      "INT",    PixelDataType.INT),
    FLOAT((short)16,     "Float (32-bit)",           "FLOAT",  PixelDataType.FLOAT),
    COMPLEX((short)32,   "Complex (64-bits per pixel)", "COMPLEX", PixelDataType.COMPLEX),
    DOUBLE((short)64,    "Double (64-bit)",          "DOUBLE", PixelDataType.DOUBLE),
    RGB((short)128,      "R,G,B (24-bit) by plane",  "RGB",    PixelDataType.RGB_BY_PLANE),
    // the rest are the NIfTI additions
    NIFTI_INT8((short)256,    "Signed Byte (8-bit)",              "INT8",   PixelDataType.BYTE),
    NIFTI_UINT16((short)512,  "Unsigned Short (16-bit)",          "UINT16", PixelDataType.USHORT),
    NIFTI_UINT32((short)768,  "Unsigned Int (32-bit)",            "UINT32", PixelDataType.UINT),
    NIFTI_INT64((short)1024,  "Signed Long (64-bit)",             "INT64",  PixelDataType.LONG),
    NIFTI_UINT64((short)1280, "Unsigned long (64-bit)",           "UINT64", PixelDataType.ULONG),
    NIFTI_FLOAT128((short)1536, "Double Double (128-bit)",        "FLOAT128", PixelDataType.DOUBLEDOUBLE),
    NIFTI_COMPLEX128((short)1792, "Double Complex (128-bit)",     "COMPLEX128", PixelDataType.DOUBLECOMPLEX),
    NIFTI_COMPLEX256((short)2048, "Long Double Complex (256-bit)", "COMPLEX256", PixelDataType.DOUBLEDOUBLECOMPLEX);

    /**
     * An EnumSet of those pixel data types described by Analyze 7.5 spec.
     */
    private final static EnumSet ANALYZE_SET = EnumSet.range(UNKNOWN, RGB);

    /**
     * The data type code, as required by Analyze and NIFTI.
     */
    private short code;

    /**
     * String describing the format, for use in the GUI.
     */
    private String formatString;

    /**
     * String describing the image data type for use in the Analyze header.
     */
    private String dataTypeString;

    /**
     * The equivalent PixelDataType.
     */
    private PixelDataType pixelDataType;

    /**
     * Private constructor to construct a data type object.
     *
     * @param code            the Analyze and NIFTI specific data type code.
     * @param formatString    string describing the format, for use in the GUI.
     * @param dataTypeString  string describing the image data type for use in the Analyze header.
     * @param pixelDataType   the equivalent PixelDataType.
     */
    private ANZPixFormat(final short code,
                         final String formatString,
                         final String dataTypeString,
                         final PixelDataType pixelDataType)
    {
        this.code = code;
        this.formatString = formatString;
        this.dataTypeString = dataTypeString;
        this.pixelDataType = pixelDataType;
    } // private constructor


    /**
     * Returns the ANZPixFormat object corresponding to the NIFTI datatype code specified.
     *
     * @param code            The data type code.
     * @throws ANZException   if this is an unknown code.
     */
    static ANZPixFormat getInstance(short code)
            throws ANZException
    {
        // search for the code in the enums:
        for (ANZPixFormat dt : ANZPixFormat.values())
        {
            // Code 0 yields UNKNOWN rather than an exception; only codes not listed above throw.
            if (code == dt.code)
                return dt;
        }
        // if we get to here, no data type matched:
        throw new ANZException("illegal Analyze pixel format code: " + code);
    } // getInstance()


    /**
     * Gets the ANZPixFormat instance corresponding to data read from an InputStream.
     *
     * @param in        the InputStream.
     * @param order     byte order.
     * @return the corresponding ANZPixFormat
     * @throws ANZException   if the data type is not recognised.
     * @throws IOException    if there was a problem reading from the InputStream.
     */
    static ANZPixFormat getInstance(InputStream in, ByteOrder order)
            throws ANZException, IOException
    {
        // The code is read before it is checked, so the stream has already advanced when an
        // unknown code throws.
        short code = com.velsavia.io.Input.Short(in, order);
        return getInstance(code);
    } // getInstance()


    /**
     * Gets the ANZPixFormat instance corresponding to data read from an RandomAccessFile.
     *
     * @param raf       the RandomAccessFile.
     * @param order     byte order.
     * @return the corresponding ANZPixFormat
     * @throws ANZException   if the data type is not recognised.
     * @throws IOException    if there was a problem reading from the RandomAccessFile.
     */
    static ANZPixFormat getInstance(RandomAccessFile raf, ByteOrder order)
            throws ANZException, IOException
    {
        short code = com.velsavia.io.Input.Short(raf, order);
        return getInstance(code);
    } // getInstance()


    /**
     * Writes code to an OutputStream.
     *
     * @param out              the OutputStream.
     * @param order            byte order.
     * @throws IOException     if there was a problem writing the code to the OutputStream.
     */
    void write(OutputStream out, ByteOrder order)
            throws java.io.IOException
    {
        // Only the 16-bit code is written; reading it back gives this constant only when the same
        // byte order is used.
        com.velsavia.io.Output.Short(this.code, out, order);
    } // write()


    /**
     * Writes code to a RandomAccessFile.
     *
     * @param raf              the RandomAccessFile.
     * @param order            byte order.
     * @throws IOException     if there was a problem writing the code to the RandomAccessFile.
     */
    void write(RandomAccessFile raf, ByteOrder order)
            throws java.io.IOException
    {
        com.velsavia.io.Output.Short(this.code, raf, order);
    } // write()


    /**
     * Returns a 10-byte array of Bytes suitable for the dataTypeString in an Analyze header.
     */
    byte[] getDataTypeByteArray()
    {
        // Always 10 bytes: "INT" gives 3 text bytes then 7 zeros, while "COMPLEX128" fills all 10
        // with no terminating zero, and longer text would be cut at 10.
        byte[] bytes = new byte[10];
        byte[] temp;
        try
        {
            temp = this.dataTypeString.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Only reached if UTF-8 is unsupported, which the Java platform requires; the default
            // charset is then used.
            temp = this.dataTypeString.getBytes();
        }

        for (int i = 0; i < temp.length && i < bytes.length; i++)
            bytes[i] = temp[i];
        for (int i = temp.length; i < bytes.length; i++)
            bytes[i] = 0;

        return bytes;
    } // getDataTypeByteArray()


    /**
     * Getter for the PixelDataType from this object.
     */
    public PixelDataType getPixelDataType()
    {
        return this.pixelDataType;
    } // getPixelDataType()


    /**
     * Static method to get an ANZPixFormat from the corresponding PixelDataType.
     *
     * @param pixelDataType the PixelDataType.
     * @throws ANZException (undeclared) if Analyze can't handle this type.
     */
    public static ANZPixFormat getInstance(final PixelDataType pixelDataType)
    {
        // Every Throwable is rethrown unchanged, including the NullPointerException a null
        // argument causes at isColourType(), and the undeclared ANZException.
        try
        {
            // The first constant in declaration order with an equal PixelDataType wins; each
            // PixelDataType is held by only one constant here.
            for (ANZPixFormat pdf : ANZPixFormat.values())
            {
                if (pixelDataType == pdf.getPixelDataType())
                    return pdf;
            }

            // Colour types with no exact match all fall back to the by-plane RGB format.
            if (pixelDataType.isColourType())
                return ANZPixFormat.RGB;

            // something has gone wrong
            throw new ANZException("no analyze pixel format corresponding to " + pixelDataType.toString());
        }
        catch (Throwable t)
        {
            // propagate the exception without declaring it
            throw sneakyThrow(t);
        }
    } // getInstance()


    /**
     * Says whether this is a core Analyze data type, or a NIfTI addition.
     */
    public boolean isAnalyze()
    {
        // ANALYZE_SET is the declaration-order range UNKNOWN to RGB, so UNKNOWN counts as Analyze
        // and so would any constant declared between them; NIfTI additions must stay after RGB.
        return ANALYZE_SET.contains(this);
    } // isAnalyze()


    /**
     * Returns a String describing this object.
     */
    public String toString()
    {
        return this.formatString;
    } // toString()


    public static void main(String[] args)
    {
        System.out.println("Testing " + ANZPixFormat.class.getName());
        System.out.println(ANZPixFormat.class.getSimpleName() + " enumerated types are:");
        for (ANZPixFormat dc : ANZPixFormat.values())
        {
            System.out.println(dc.name() + ": code=" + dc.code + " " + dc.toString() + ". Equivalent "
                    + PixelDataType.class.getSimpleName() + " is " + dc.getPixelDataType() +
                    (dc.isAnalyze() ? " (core Analyze)" : "(NIFTI)"));

        }

        System.out.println("Getting " + ANZPixFormat.class.getSimpleName() + " from short codes:");

        // check data type codes:

        // we'll have a test (byte) output stream:
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        // and a matching input stream:
        ByteArrayInputStream bis;
        DataInputStream dis = null;

        // The bound is exclusive because code++ at Short.MAX_VALUE wraps to Short.MIN_VALUE, so
        // "<=" would never end; code 32767 itself is not tested.
        for (short code = Short.MIN_VALUE; code < Short.MAX_VALUE; code++)
        {
            try
            {
                try
                {
                    bos = new ByteArrayOutputStream(2);
                    dos = new DataOutputStream(bos);
                    ANZPixFormat dc1 = ANZPixFormat.getInstance(code);
                    dc1.write(dos, ByteOrder.LITTLE_ENDIAN);
                    bis = new ByteArrayInputStream(bos.toByteArray());
                    dis = new DataInputStream(bis);
                    ANZPixFormat dc2 = ANZPixFormat.getInstance(dis, ByteOrder.LITTLE_ENDIAN);
                    System.out.println("Code " + code + " gives " + dc1.name() + " -> " + dc2.code +
                            " (" + new String(dc2.getDataTypeByteArray()) + ")");
                    // A mismatch is reported on stderr, but the scan continues and the exit status
                    // is unchanged.
                    if (code != dc2.code)
                    {
                        System.err.println("FAILED: mismatch between codes.");
                    }
                }
                finally
                {
                    if (bos != null)
                        bos.close();
                    if (dos != null)
                        dos.close();
                    if (dis != null)
                        dis.close();
                }

            }
            catch (ANZException ADEx)
            {
                // ignore - it's just not a known code
            }
            catch (IOException e)
            {
                // this should not happen
                System.err.println("FAILED: " + e.getMessage());
                // An I/O failure on these in-memory streams ends the test at once with the
                // unit-test failure status.
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        } // for loop

        System.out.println("Getting " + ANZPixFormat.class.getSimpleName() + " from " +
                PixelDataType.class.getSimpleName() + ":");

        for (PixelDataType pdf : PixelDataType.values())
        {
            try
            {
                // Dead branch that never runs; it only lets the compiler accept the catch of the
                // checked ANZException below, since getInstance(PixelDataType) throws it without
                // declaring it.
                if (false)
                {
                    // getInstance(PixelDataType) throws ANZException without declaring it
                    throw (ANZException) null;
                }
                // Types with neither an exact match nor a colour fallback print the ANZException
                // message instead.
                System.out.println(pdf + " -> " + ANZPixFormat.getInstance(pdf));
            }
            catch (ANZException e)
            {
                System.out.println(pdf + " -> " + e.getMessage());
            }
        }

        System.out.println(ANZPixFormat.class.getSimpleName() + ": PASSED");

    } // main()


    /**
     * Throws any Throwable without the compiler requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
            throws T
    {
        // The cast to T is erased and never checked, so the original Throwable is rethrown
        // unchanged while the caller's T is inferred as RuntimeException and needs no throws
        // clause. The return type only lets callers write "throw sneakyThrow(t)"; this method
        // never returns.
        throw (T) thrown;
    } // sneakyThrow()


} // ANZPixFormat class
