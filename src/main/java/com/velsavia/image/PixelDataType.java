package com.velsavia.image;

import com.velsavia.util.BitSet;

import java.awt.Color;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.vecmath.Color3f;

/**
 * An enumerated class to hold pixel data types.
 */
public enum PixelDataType {
    /**
     * Undefined pixel data type.
     */
    UNDEFINED("undefined", 0, 0, 0.0D, 0.0D),
    /**
     * Binary pixel data type.
     */
    BINARY("Binary (1-bit)", 1, 1, 0.0D, 1.0D),
    /**
     * Signed byte pixel data type.
     */
    BYTE("Signed byte (8-bit)", 8, 1, -128.0D, 127.0D),
    /**
     * Unsigned byte pixel data type.
     */
    UBYTE("Unsigned Byte (8-bit)", 8, 1, 0.0D, 255.0D),
    /**
     * Signed short pixel data type.
     */
    SHORT("Signed Short (16-bit)", 16, 1, -32768.0D, 32767.0D),
    /**
     * Unsigned short pixel data type.
     */
    USHORT("Unsigned Short (16-bit)", 16, 1, 0.0D, 65535.0D),
    /**
     * Signed integer pixel data type.
     */
    INT("Signed Int (32-bit)", 32, 1, -Integer.MAX_VALUE - 1.0D, Integer.MAX_VALUE + 0.0D),
    /**
     * Unsigned integer pixel data type.
     */
    UINT("Unsigned Int (32-bit)", 32, 1, 0.0D, 4294967295.0D),
    /**
     * Floating point pixel data type.
     */
    FLOAT("Float (32-bit)", 32, 1, -Float.MAX_VALUE, Float.MAX_VALUE),
    /**
     * Double precision floating point pixel data type.
     */
    DOUBLE("Double (64-bit)", 64, 1, -Double.MAX_VALUE, Double.MAX_VALUE),
    /**
     * Complex pixel data type, single precision. Real and imaginary parts are floating point numbers.
     */
    COMPLEX("Complex (2 x 32-bit)", 64, 2, -Float.MAX_VALUE, Float.MAX_VALUE),
    /**
     * Colour pixel data type. The red, green, blue, and alpha values are packed into four contiguous byte values in
     * that order for each pixel.
     */
    COLOURPACKED("Colour packed (R,G,B,A 32-bit)", 32, 4, 0.0D, 255.0D),
    /**
     * Colour pixel data type. The red, green, and blue values are stored in three separate byte arrays. The first
     * array contains red values, the second one the green values, and the third one the blue values.
     */
    RGB_BY_PLANE("R,G,B (24-bit) by plane", 24, 3, 0.0D, 255.0D),
    /**
     * Colour pixel data type. The red, green, and blue values are packed into three contiguous byte values in
     * that order for each pixel. That is, three successive bytes in a byte array contain the red, green and blue values
     * of a given pixel, respectively.
     */
    RGB_INTERLACED("R,G,B (24-bit) interlaced", 24, 3, 0.0D, 255.0D),
    /**
     * Signed long integer pixel data type.
     */
    LONG("Signed Long Int (64-bit)", 64, 1, -Long.MAX_VALUE - 1.0D, Long.MAX_VALUE + 0.0D),
    /**
     * Unsigned long integer pixel data type.
     */
    ULONG("Unigned Long Int (64-bit)", 64, 1, 0.0D, 61.0D),
    /**
     * Double precision complex pixel data type. Real and imaginary parts are double precision floating point numbers.
     */
    DOUBLECOMPLEX("Double Complex (2 x 64-bit)", 128, 2, -Double.MAX_VALUE, Double.MAX_VALUE),
    /**
     * Double precision double precision floating point pixel data type.
     */
    DOUBLEDOUBLE("Double Double (128-bit)", 128, 1, -Double.MAX_VALUE, Double.MAX_VALUE),
    /**
     * Double precision double precision complex pixel data type. Real and imaginary parts are double precision
     * floating point numbers.
     */
    DOUBLEDOUBLECOMPLEX("Double Double Complex (2 x 128-bit)", 256, 2, -Double.MAX_VALUE, Double.MAX_VALUE);

    /**
     * Get the minimum range of values for this pixel data type.
     *
     * @return the minimum range.
     */
    public double getRangeMin() {
        // This is the lower end of the type's value range, as a double. Unsigned and colour types
        // start at 0.
        return this.minValue;
    }

    /**
     * Get the maximum range of values for this pixel data type.
     *
     * @return the maximum range.
     */
    public double getRangeMax() {
        return this.maxValue;
    }

    /**
     * Determines whether the pixel data type is a colour type (i.e. {@link #RGB_INTERLACED}, {@link #RGB_BY_PLANE}
     * or {@link #COLOURPACKED}).
     *
     * @return true if this is (any) colour pixel data type.
     */
    public boolean isColourType() {
        // All three colour layouts store unsigned 8-bit channels in byte arrays; they differ only
        // in where the channels sit.
        switch (this) {
            case RGB_INTERLACED:
            case RGB_BY_PLANE:
            case COLOURPACKED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Determines whether the pixel data type is a floating point type (i.e. {@link #FLOAT} or {@link #DOUBLE}).
     *
     * @return true if this is a floating point pixel data type.
     */
    public boolean isFloatingPointType() {
        // COMPLEX and DOUBLECOMPLEX are not counted here, even though their parts are floating
        // point.
        switch (this) {
            case FLOAT:
            case DOUBLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Determines whether the pixel data type is an integer type (i.e. {@link #BINARY}, {@link #BYTE}, {@link #UBYTE},
     * {@link #SHORT}, {@link #USHORT} or {@link #INT}).
     *
     * @return true if this is an integer pixel data type.
     */
    public boolean isIntegerType() {
        switch (this) {
            case BINARY:
            case BYTE:
            case UBYTE:
            case SHORT:
            case USHORT:
            case INT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Get a representative format string describing this pixel type.
     *
     * @return the representative format string.
     */
    @Override
    public String toString() {
        return this.formatString;
    }

    /**
     * Returns the number of bits per pixel for this type.
     *
     * @return the number of bits per pixel.
     */
    public int getBitsPerPixel() {
        return this.bitsPerPixel;
    }

    /**
     * Returns the number of array elements per pixel for this type.
     * <p>
     * Most pixel types are single-valued, but {@link COMPLEX} and {@link DOUBLECOMPLEX} types use 2 array
     * elements to store the real and imaginary components.
     * <p>
     * Colour types use either 3 (i.e. RGB_INTERLACED and RGB_BY_PLANE) or 4 array elements (i.e. COLOURPACKED) to
     * store the red, green and blue components.
     *
     * @return the number of array elements per pixel.
     */
    public int getArrayElementsPerPixel() {
        return this.arrayElementsPerPixel;
    }

    /**
     * Determine whether this is one of the complex pixel types.
     *
     * @return <code>true</code> for one of the complex pixel types ({@link COMPLEX} or {@link DOUBLECOMPLEX};
     * <code>false</code> otherwise.
     */
    public boolean isComplex() {
        // Only these two types are treated as complex by the index arithmetic, with two elements
        // per pixel.
        return this == COMPLEX || this == DOUBLECOMPLEX;
    }

    /**
     * Get the number of pixels in a byte/short/int/float/double array of this data type.
     * For complex types, this is the number of complex pixels.
     * For colour types, this is the number of colour pixels.
     *
     * @param pixels A 1D array of real pixels of the type associated with this object.
     * @return The number of pixels in the array
     * @throws IllegalArgumentException if the array is of the wrong type, or cannot hold a whole number of pixels.
     */
    public int getNPixels(Object pixels) {
        try {
            int nPixels;
            switch (this) {
                case RGB_BY_PLANE:
                case RGB_INTERLACED:
                case COLOURPACKED:
                case BYTE:
                case UBYTE:
                    // Colour and byte arrays are divided by the elements per pixel. For example, a
                    // 400-byte COLOURPACKED array holds 100 pixels, and a 300-byte RGB array also
                    // holds 100.
                    nPixels = ((byte[])pixels).length / this.getArrayElementsPerPixel();
                    if (nPixels * this.getArrayElementsPerPixel() > ((byte[])pixels).length)
                        throw new IllegalArgumentException("array is not enough to hold whole number of pixels (expected " +
                                                              nPixels * this.getArrayElementsPerPixel() + " got " +
                                                              ((byte[])pixels).length + " bytes)");
                    break;
                case SHORT:
                case USHORT:
                    nPixels = ((short[])pixels).length;
                    break;
                case INT:
                case UINT:
                    nPixels = ((int[])pixels).length;
                    break;
                case FLOAT:
                case COMPLEX:
                    // A FLOAT array counts one pixel per float. A COMPLEX array must hold an even
                    // number of floats: 7 floats give 3 pixels, and 3 * 2 ≠ 7 raises the
                    // exception.
                    nPixels = ((float[])pixels).length / this.getArrayElementsPerPixel();
                    if (nPixels * this.getArrayElementsPerPixel() != ((float[])pixels).length)
                        throw new IllegalArgumentException("array is not correct length to hold whole number of pixels" +
                                                              " (expected " + (nPixels *
                                                                                   this.getArrayElementsPerPixel()) +
                                                              " got " + ((float[])pixels).length + " floats)");
                    break;
                case DOUBLE:
                case DOUBLECOMPLEX:
                    nPixels = ((double[])pixels).length / this.getArrayElementsPerPixel();
                    if (nPixels * this.getArrayElementsPerPixel() != ((double[])pixels).length)
                        throw new IllegalArgumentException("array is not correct length to hold whole number of pixels" +
                                                              " (expected " + (nPixels *
                                                                                   this.getArrayElementsPerPixel()) +
                                                              " got " + ((double[])pixels).length + " doubles)");
                    break;
                case LONG:
                    nPixels = ((long[])pixels).length;
                    break;
                case BINARY:
                    // The BINARY pixel count is the BitSet's size(). The same size() is used as
                    // the length by every other BINARY path in this class.
                    nPixels = ((BitSet)pixels).size();
                    break;
                default:
                    throw new IllegalArgumentException("pixel type " + this.toString() + " is not supported");
            }

            return nPixels;
        } catch (ClassCastException ex) {
            // Passing an array of the wrong primitive class shows up as a ClassCastException from
            // the casts above. It is rethrown here as IllegalArgumentException, with the cast
            // failure kept as the cause.
            throw new IllegalArgumentException("array is of wrong primitive type: " + ex.getMessage(), ex);
        }

    }

    /**
     * Returns a pixel array of the type associated with this object.
     * <p>
     * If the pixels parameter supplied is non-null, but is not a appropriate primitive array of the correct
     * type, then an IllegalArgumentException will be thrown.
     * <p>
     * If the pixels parameter supplied is non-null, but is too short, then an IllegalArgumentException will be
     * thrown. If it is too long, a truncated copy is returned.
     * <p>
     * If the pixels parameter is null, a new primitive array of the appropriate size for the pixel type will
     * be returned.
     *
     * @param pixels  A 1D array of bytes, shorts, ints, floats or doubles, which if non-<c>null</c>,
     *                will be converted to the returned array.
     * @param nPixels Number of pixels.
     * @return A 1D array of bytes, shorts, ints, floats, or doubles, holding the pixels.
     */

    public Object getPixels(Object pixels, int nPixels) {
        // nElements counts array slots, not pixels. For example, 100 COMPLEX pixels need 200
        // floats, and 100 COLOURPACKED pixels need 400 bytes.
        int nElements = nPixels * this.getArrayElementsPerPixel();
        switch (this) {
            case RGB_BY_PLANE:
            case RGB_INTERLACED:
            case COLOURPACKED:
            case BYTE:
            case UBYTE:
                // Three outcomes are possible. A null input gives a zero-filled array. A longer
                // input gives a truncated copy. An input of exactly the right length is returned
                // as the same instance, so the caller then shares it with whoever supplied it. A
                // shorter input throws.
                if (pixels == null) {
                    pixels = new byte[nElements];
                } else {
                    if (!(pixels instanceof byte[]))
                        throw new IllegalArgumentException("supplied array is of the wrong type for a " + this.toString() + " image");
                    else if (((byte[])pixels).length > nElements) {
                        // Only the first nElements are kept. For example, COMPLEX with 3 pixels
                        // and a float[10] returns a new float[6].
                        pixels = Arrays.copyOf((byte[])pixels, nElements);
                    } else if (((byte[])pixels).length < nElements) {
                        throw new IllegalArgumentException("supplied array is of the wrong length; expected " + nElements + " elements, got " + ((byte[])pixels).length);
                    }
                }
                break;

            case SHORT:
            case USHORT:
                if (pixels == null) {
                    pixels = new short[nElements];
                } else {
                    if (!(pixels instanceof short[]))
                        throw new IllegalArgumentException("supplied array is of the wrong type for a " + this.toString() + " image");
                    else if (((short[])pixels).length > nElements) {
                        pixels = Arrays.copyOf((short[])pixels, nElements);
                    } else if (((short[])pixels).length < nElements) {
                        throw new IllegalArgumentException("supplied array is of the wrong length; expected " + nElements + " elements, got " + ((short[])pixels).length);
                    }
                }
                break;
            case INT:
            case UINT:
                if (pixels == null) {
                    pixels = new int[nElements];
                } else {
                    if (!(pixels instanceof int[]))
                        throw new IllegalArgumentException("supplied array is of the wrong type for a " + this.toString() + " image");
                    else if (((int[])pixels).length > nElements) {
                        pixels = Arrays.copyOf((int[])pixels, nElements);
                    } else if (((int[])pixels).length < nElements) {
                        throw new IllegalArgumentException("supplied array is of the wrong length; expected " + nElements + " elements, got " + ((int[])pixels).length);
                    }
                }
                break;
            case FLOAT:
            case COMPLEX:
                if (pixels == null) {
                    pixels = new float[nElements];
                } else {
                    if (!(pixels instanceof float[]))
                        throw new IllegalArgumentException("supplied array is of the wrong type for a " + this.toString() + " image");
                    else if (((float[])pixels).length > nElements) {
                        pixels = Arrays.copyOf((float[])pixels, nElements);
                    } else if (((float[])pixels).length < nElements) {
                        throw new IllegalArgumentException("supplied array is of the wrong length; expected " + nElements + " elements, got " + ((float[])pixels).length);
                    }
                }
                break;
            case DOUBLE:
            case DOUBLECOMPLEX:
                if (pixels == null) {
                    pixels = new double[nElements];
                } else {
                    if (!(pixels instanceof double[]))
                        throw new IllegalArgumentException("supplied array is of the wrong type for a " + this.toString() + " image");
                    else if (((double[])pixels).length > nElements) {
                        pixels = Arrays.copyOf((double[])pixels, nElements);
                    } else if (((double[])pixels).length < nElements) {
                        throw new IllegalArgumentException("supplied array is of the wrong length; expected " + nElements + " elements, got " + ((double[])pixels).length);
                    }
                }
                break;
            case BINARY:
                if (pixels == null) {
                    pixels = new BitSet(nElements);
                } else {
                    if (!(pixels instanceof BitSet))
                        throw new IllegalArgumentException("supplied array is of the wrong type for a " + this.toString() + " image");
                    else if (((BitSet)pixels).size() > nElements) {
                        pixels = ((BitSet)pixels).get(0, nElements);
                    } else if (((BitSet)pixels).size() < nElements) {
                        throw new IllegalArgumentException("supplied array is of the wrong length; expected " + nElements + " elements, got " + ((BitSet)pixels).size());
                    }
                }
                break;
            case LONG:
                if (pixels == null) {
                    pixels = new long[nElements];
                } else {
                    if (!(pixels instanceof long[]))
                        throw new IllegalArgumentException("supplied array is of the wrong type for a " + this.toString() + " image");
                    else if (((long[])pixels).length > nElements) {
                        pixels = Arrays.copyOf((long[])pixels, nElements);
                    } else if (((long[])pixels).length < nElements) {
                        throw new IllegalArgumentException("supplied array is of the wrong length; expected " + nElements + " elements, got " + ((long[])pixels).length);
                    }
                }
                break;
            default:
                // UNDEFINED, ULONG and the double-double types have no array form here and end in
                // InternalError rather than IllegalArgumentException.
                throw new InternalError("pixel type " + this.toString() + " is not supported");
        }

        return pixels;
    }

    /**
     * Returns a deep copy of the supplied pixel array with no offset.
     *
     * @param pixels A 1D array containing the pixels to be copied.
     * @return the copy of the pixels.
     * @throws IllegalArgumentException if the pixel array is of the wrong type.
     */
    public Object copyPixels(Object pixels) {
        // The copy always has the same class and length as the source.
        return this.copyPixels(pixels, null);
    }

    /**
     * Returns a deep copy, with no offset, of the supplied pixel array in an array that is already allocated (if
     * possible).  If this array is null, of the wrong type or of a different length, a new array is allocated.
     *
     * @param pixels   A 1D array containing the pixels of a slice of image.
     * @param existing Optional array to get the the pixels if it is exactly the correct type
     * @return the copy of the pixels.
     * @throws IllegalArgumentException if the pixel array is of the wrong type.
     */
    public Object copyPixels(Object pixels, Object existing) {
        int length;

        try {
            // With a null source nothing is allocated, and the existing argument comes back
            // unchanged from the final copy call. copyPixels(null) therefore returns null.
            if (pixels != null) {
                switch (this) {
                    case RGB_BY_PLANE:
                    case RGB_INTERLACED:
                    case COLOURPACKED:
                    case BYTE:
                    case UBYTE:
                        length = ((byte[])pixels).length;
                        byte[] newB = null;
                        // The caller's buffer is reused only when both its class and its length
                        // match the source exactly. For example, a float[200] is reused for a
                        // 200-float COMPLEX source, while a float[199] or a double[200] is
                        // replaced by a new array.
                        if (existing == null || !(existing instanceof byte[] && ((byte[])existing).length == length))
                            existing = new byte[length];
                        break;
                    case SHORT:
                    case USHORT:
                        length = ((short[])pixels).length;
                        short[] newS = null;
                        if (existing == null || !(existing instanceof short[] && ((short[])existing).length == length))
                            existing = new short[length];
                        break;
                    case INT:
                    case UINT:
                        length = ((int[])pixels).length;
                        int[] newInt = null;
                        if (existing == null || !(existing instanceof int[] && ((int[])existing).length == length))
                            existing = new int[length];
                        break;
                    case FLOAT:
                    case COMPLEX:
                        length = ((float[])pixels).length;
                        float[] newF = null;
                        if (existing == null || !(existing instanceof float[] && ((float[])existing).length == length))
                            existing = new float[length];
                        break;
                    case DOUBLE:
                    case DOUBLECOMPLEX:
                        length = ((double[])pixels).length;
                        double[] newD = null;
                        if (existing == null || !(existing instanceof double[] && ((double[])existing).length == length))
                            existing = new double[length];
                        break;
                    case BINARY:
                        length = ((BitSet)pixels).size();
                        BitSet newBits = null;
                        if (existing == null || !(existing instanceof BitSet && ((BitSet)existing).size() == length))
                            existing = new BitSet(length);
                        break;
                    case LONG:
                        length = ((long[])pixels).length;
                        long[] newL = null;
                        if (existing == null || !(existing instanceof long[] && ((long[])existing).length == length))
                            existing = new long[length];
                        break;
                    default:
                        throw new InternalError("pixel type " + this.toString() + " is not supported");
                }
            }

        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("array is of wrong primitive type: " + ex.getMessage(), ex);
        }

        // The source is written whole at offset 0, so the result has the same length as the source
        // and holds every pixel.
        return this.copyPixels(pixels, existing, 0);
    }

    /**
     * Fills the destination array with pixels taken from the source array, starting at a given offset in the source.
     *
     * @param src          A 1D array containing the pixels to be copied.
     * @param Offset       Offset in pixels (not array elements!) into the source array.
     * @param existingDest Destination array, which is filled completely.
     * @return the destination array.
     * @throws IllegalArgumentException if the pixel array is of the wrong type.
     */
    public Object copyPixels(Object src, int Offset, Object existingDest) {
        // Offset arrives in pixels and is turned into array elements: three per pixel for
        // RGB_INTERLACED, four for COLOURPACKED, two for complex types. For example, Offset 10 on
        // COLOURPACKED starts reading at byte 40. RGB_BY_PLANE keeps the pixel count because each
        // plane is indexed separately below.
        int Off;
        if (this == RGB_INTERLACED)
            Off = Offset*3;
        else if (this == COLOURPACKED)
            Off = Offset*4;
        else if (this.isComplex())
            Off = Offset*2;
        else
            Off = Offset;

        try {
            // parallel copy
            if (src != null) {
                int length;
                switch (this) {
                    case RGB_BY_PLANE:
                        final byte[] byteArrPS = (byte[])src;
                        final byte[] byteArrPD = (byte[])existingDest;
                        // Source and destination planes can differ in length, so each array gets
                        // its own plane stride. For example, a 100-pixel source (300 bytes) copied
                        // into a 10-pixel destination reads green for destination pixel p at 100 +
                        // Off + p and writes it at 10 + p.
                        final int length1 = byteArrPS.length / 3;
                        final int length2 = byteArrPD.length / 3;
                        // parallelise copying
                        IntStream.range(0, length2).parallel().forEach(p -> {
                           byteArrPD[p] = byteArrPS[p+Off];
                           byteArrPD[p+length2] = byteArrPS[p+Off+length1];
                           byteArrPD[p+2*length2] = byteArrPS[p+Off+2*length1];
                        });
                        break;
                    case RGB_INTERLACED:
                    case COLOURPACKED:
                    case BYTE:
                    case UBYTE:
                        final byte[] byteArrS = (byte[])src;
                        final byte[] byteArrD = (byte[])existingDest;
                        // parallelise copying
                        IntStream.range(0, byteArrD.length).parallel().forEach(
                           k -> byteArrD[k] = byteArrS[k + Off]);
                        break;
    
                    case SHORT:
                    case USHORT:
                        final short[] shortArrS = (short[])src;
                        final short[] shortArrD = (short[])existingDest;
                        // parallelise copying
                        IntStream.range(0, shortArrD.length).parallel().forEach(
                           k -> shortArrD[k] = shortArrS[k + Off]);
                        break;
                    case INT:
                    case UINT:
                        final int[] intArrS = (int[])src;
                        final int[] intArrD = (int[])existingDest;
                        // parallelise copying
                        IntStream.range(0, intArrD.length).parallel().forEach(
                           k -> intArrD[k] = intArrS[k + Off]);
                        break;
                    case FLOAT:
                    case COMPLEX:
                        final float[] floatArrS = (float[])src;
                        final float[] floatArrD = (float[])existingDest;
                        // parallelise copying
                        IntStream.range(0, floatArrD.length).parallel().forEach(
                           k -> floatArrD[k] = floatArrS[k + Off]);
                        break;
    
                    case DOUBLE:
                    case DOUBLECOMPLEX:
                        final double[] doubleArrS = (double[])src;
                        final double[] doubleArrD = (double[])existingDest;
                        // parallelise copying
                        IntStream.range(0, doubleArrD.length).parallel().forEach(
                           k -> doubleArrD[k] = doubleArrS[k + Off]);
                        break;
                    case BINARY:
                        final BitSet bitArrS = (BitSet)src;
                        final BitSet bitArrD = (BitSet)existingDest;
                        length = bitArrD.size();
                        for (int i = 0; i < length; i++)
                            bitArrD.set(i, bitArrS.get(i+Off));
                        break;
                    case LONG:
                        final long[] longArrS = (long[])src;
                        final long[] longArrD = (long[])existingDest;
                        // parallelise copying
                        IntStream.range(0, longArrD.length).parallel().forEach(
                           k -> longArrD[k] = longArrS[k + Off]);
                        break;
                    default:
                        throw new InternalError("pixel type " + this.toString() + " is not supported");
                }
            }
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("array is of wrong type: " + ex.getMessage(), ex);
        }

        return existingDest;
    }
    
    /**
     * Copies the whole of the supplied pixel array into the destination array, starting at a given offset in the
     * destination.
     *
     * @param src          A 1D array containing the pixels to be copied.
     * @param existingDest Destination array.
     * @param Offset       Offset in pixels (not array elements!) into the destination array.
     * @return the destination array.
     * @throws IllegalArgumentException if the pixel array is of the wrong type.
     */
    public Object copyPixels(Object src, Object existingDest, int Offset) {
        // This is the mirror of the offset-reading copy above: the whole source is written into
        // the destination starting at Offset pixels. Offset is turned into elements the same way
        // (×3 interlaced, ×4 packed, ×2 complex), and RGB_BY_PLANE again stays in pixels.
        int Off;
        if (this == RGB_INTERLACED)
            Off = Offset*3;
        else if (this == COLOURPACKED)
            Off = Offset*4;
        else if (this.isComplex())
            Off = Offset*2;
        else
            Off = Offset;

        try {
            // parallel copy
            if (src != null) {
                switch (this) {
                    case RGB_BY_PLANE:
                    	final byte[] byteArrPS = (byte[])src;
                    	final byte[] byteArrPD = (byte[])existingDest;
                        // The loop runs over the source plane length, and each plane is written at
                        // Off within the destination plane of length2. For example, a 10-pixel
                        // source written at Offset 20 into a 100-pixel destination puts its blue
                        // values at 200 + 20 .. 200 + 29. The destination must have room for Off +
                        // length1 pixels per plane.
                        final int length1 = byteArrPS.length / 3;
                        final int length2 = byteArrPD.length / 3;
                        // parallelise copying
                        IntStream.range(0, length1).parallel().forEach(
                           p -> {
                                byteArrPD[p+Off] = byteArrPS[p];
                                byteArrPD[p+Off+length2] = byteArrPS[p+length1];
                                byteArrPD[p+Off+2*length2] = byteArrPS[p+2*length1];
                           });
                        break;
                    case RGB_INTERLACED:
                    case COLOURPACKED:
                    case BYTE:
                    case UBYTE:
                        final byte[] byteArrS = (byte[])src;
                        final byte[] byteArrD = (byte[])existingDest;
                        // parallelise copying
                        IntStream.range(0, byteArrS.length).parallel().forEach(
                           k -> byteArrD[k+Off] = byteArrS[k]);
                        break;
    
                    case SHORT:
                    case USHORT:
                        final short[] shortArrS = (short[])src;
                        final short[] shortArrD = (short[])existingDest;
                        final int length = shortArrS.length;
                        // parallelise copying
                        IntStream.range(0, length).parallel().forEach(
                           k -> shortArrD[k+Off] = shortArrS[k]);
                        break;
                    case INT:
                    case UINT:
                        final int[] intArrS = (int[])src;
                        final int[] intArrD = (int[])existingDest;
                        int length5 = intArrS.length;
                        for (int i = 0; i < length5; i++)
                            intArrD[i+Off] = intArrS[i];
                        break;
                    case FLOAT:
                    case COMPLEX:
                        final float[] floatArrS = (float[])src;
                        int length3 = floatArrS.length;
                        final float[] floatArrD = (float[])existingDest;
                        // parallelise copying
                        IntStream.range(0, length3).parallel().forEach(
                           k -> floatArrD[k+Off] = floatArrS[k]);
                        break;
    
                    case DOUBLE:
                    case DOUBLECOMPLEX:
                        final double[] doubleArrS = (double[])src;
                        int length4 = doubleArrS.length;
                        final double[] doubleArrD = (double[])existingDest;
                        // parallelise copying
                        IntStream.range(0, length4).parallel().forEach(
                           k -> doubleArrD[k+Off] = doubleArrS[k]);
                        break;
                    case BINARY:
                        final BitSet bitArrS = (BitSet)src;
                        length5 = bitArrS.size();
                        final BitSet bitArrD = (BitSet)existingDest;
                        for (int i = 0; i < length5; i++)
                            bitArrD.set(i+Off, bitArrS.get(i));
                        break;
                    case LONG:
                        final long[] longArrS = (long[])src;
                        final long[] longArrD = (long[])existingDest;
                        final int length6 = longArrS.length;
                        // parallelise copying
                        IntStream.range(0, length6).parallel().forEach(
                           k -> longArrD[k+Off] = longArrS[k]);
                        break;
                    default:
                        throw new InternalError("pixel type " + this.toString() + " is not supported");
                }
            }
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("array is of wrong type: " + ex.getMessage(), ex);
        }

        return existingDest;
    }

    /**
     * Copies the supplied pixel array to another pixel array.
     * <p>
     * No checking is performed on the array arguments, other than that they are of the correct types and sizes.
     *
     * @param src  The source pixel array.
     * @param dest The destination pixel array.
     * @throws IllegalArgumentException if the pixel arrays are of the incorrect types or sizes.
     */
    public void setPixels(Object src, Object dest) {
        try {
            switch (this) {
                case RGB_BY_PLANE:
                case RGB_INTERLACED:
                case COLOURPACKED:
                case BYTE:
                case UBYTE:
                    byte[] byteArrayS = (byte[])src, byteArrayD = (byte[])dest;
                    int length = byteArrayS.length;
                    // Lengths must match exactly. Unlike getPixels, nothing is truncated here, and
                    // the destination array is filled in place.
                    if (byteArrayD.length != length)
                        throw new IllegalArgumentException("source and destination arrays are different sizes");
                    for (int k = 0; k < length; k++)
                        byteArrayD[k] = byteArrayS[k];
                    break;

                case SHORT:
                case USHORT:
                    short[] shortArrayS = (short[])src, shortArrayD = (short[])dest;
                    length = shortArrayS.length;
                    if (shortArrayD.length != length)
                        throw new IllegalArgumentException("source and destination arrays are different sizes");
                    for (int k = 0; k < length; k++)
                        shortArrayD[k] = shortArrayS[k];
                    break;
                case INT:
                case UINT:
                    int[] intArrayS = (int[])src, intArrayD = (int[])dest;
                    length = intArrayS.length;
                    if (intArrayD.length != length)
                        throw new IllegalArgumentException("source and destination arrays are different sizes");
                    for (int k = 0; k < length; k++)
                        intArrayD[k] = intArrayS[k];
                    break;
                case LONG:
                    long[] longArrayS = (long[])src, longArrayD = (long[])dest;
                    length = longArrayS.length;
                    if (longArrayD.length != length)
                        throw new IllegalArgumentException("source and destination arrays are different sizes");
                    for (int k = 0; k < length; k++)
                        longArrayD[k] = longArrayS[k];
                    break;
                case FLOAT:
                case COMPLEX:
                    float[] floatArrayS = (float[])src, floatArrayD = (float[])dest;
                    length = floatArrayS.length;
                    if (floatArrayD.length != length)
                        throw new IllegalArgumentException("source and destination arrays are different sizes");
                    for (int k = 0; k < length; k++)
                        floatArrayD[k] = floatArrayS[k];
                    break;
                case DOUBLE:
                case DOUBLECOMPLEX:
                    double[] doubleArrayS = (double[])src, doubleArrayD = (double[])dest;
                    length = doubleArrayS.length;
                    if (doubleArrayD.length != length)
                        throw new IllegalArgumentException("source and destination arrays are different sizes");
                    for (int k = 0; k < length; k++)
                        doubleArrayD[k] = doubleArrayS[k];
                    break;
                case BINARY:
                    BitSet bitSetS = (BitSet)src, bitSetD = (BitSet)dest;
                    length = bitSetS.size();
                    if (bitSetD.size() != length)
                        throw new IllegalArgumentException("source and destination BitSets are different sizes");
                    // The destination is cleared before the OR so that it ends as an exact copy.
                    // Without the clear, bits set only in the destination would survive.
                    bitSetD.clear();
                    bitSetD.or(bitSetS);
                    break;
                default:
                    throw new InternalError("pixel type " + this.toString() + " is not supported");
            }
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("array is of wrong primitive type: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns a floating point representation of the supplied data.
     * <p>
     * If the data are complex, the MAGNITUDE component is extracted.
     * If the data are colour, they are converted to luminance.
     *
     * @param pixels Input slice pixels as a byte/short/float/double/BitSet array of the appropriate type.
     * @return A floating point version of the supplied slice pixels.  The input pixels are not altered.
     * @throws IllegalArgumentException if the input pixels are of the incorrect type.
     */
    public float[] getPixelsAsFloat(Object pixels) {
        // This is a new float array holding the whole input. For a FLOAT source, this is a plain
        // copy.
        return (float[])this.coerce(pixels, PixelDataType.FLOAT, true);
    }

    /**
     * Returns a floating point array of the specified length from a subset of the supplied data.
     * <p>
     * If the data are complex, the MAGNITUDE component is extracted.
     * If the data are colour, they are converted to luminance.
     *
     * @param pixels  Input slice pixels as a byte/short/float/double/BitSet array of the appropriate type.
     * @param Offset  Offset of first pixel in pixels
     * @param nPixels Number of pixels to extract
     * @return A floating point version of the supplied slice pixels.  The input pixels are not altered.
     * @throws IllegalArgumentException if the input pixels are of the incorrect type or too short.
     */
    public float[] getPixelsAsFloat(Object pixels, int Offset, int nPixels) {
        // Complex input is reduced to its magnitude, and the result always has nPixels entries
        // starting at Offset pixels.
        return (float[])this.coerce(pixels, PixelDataType.FLOAT, Offset, nPixels, ComplexMode.MAGNITUDE, true);
    }

    /**
     * Retrieves a double precision floating point value from a byte/short/float/double array of this data type.
     * <p>
     * If the data are colour, they are converted to luminance.
     *
     * @param pixels A 1D array of the type associated with this object.
     * @param index  Index of the pixel to return (pixels are indexed 0 to width*height-1).
     * @return The double precision floating point value of the pixel.
     * @throws IllegalArgumentException if the array is of the wrong primitive type.
     */
    public double getDoubleValue(Object pixels, int index) {
        double value;
        try {
            switch (this) {
                case RGB_BY_PLANE:
                case RGB_INTERLACED:
                case COLOURPACKED:
                    // Colour values are read through getPixelValue with col 0, row 0, yDim 1 and
                    // zDim 1. Those always pass its bounds check, and its index sum then reduces
                    // to the last argument. So index is used directly as the pixel index: index 7
                    // gives 0 + 0 * 1 + 0 + 7 = 7. The resulting Color is then reduced to
                    // luminance, so colour input yields a value from 0 to 255.
                    value = getLuminance((Color)getPixelValue(pixels, 0, 0, 1, 1, index));
                    break;
                case BYTE:
                    value = ((byte[])pixels)[index];
                    break;
                case UBYTE:
                    // Unsigned types are widened with masks so that the stored bit pattern reads
                    // as a non-negative number. For example, byte -56 gives 200, short -1 gives
                    // 65535 and int -1 gives 4294967295.
                    value = ((byte[])pixels)[index] & 0xff;
                    break;
                case SHORT:
                    value = ((short[])pixels)[index];
                    break;
                case USHORT:
                    value = ((short[])pixels)[index] & 0xffff;
                    break;
                case INT:
                    value = ((int[])pixels)[index];
                    break;
                case UINT:
                    value = ((int[])pixels)[index] & 0xffffffffL;
                    break;
                case LONG:
                    value = ((long[])pixels)[index];
                    break;
                case FLOAT:
                    value = ((float[])pixels)[index];
                    break;
                case DOUBLE:
                    value = ((double[])pixels)[index];
                    break;
                case BINARY:
                    value = ((BitSet)pixels).get(index) ? 1.0D : 0.0D;
                    break;
                default:
                    // Complex and other multi-element types have no single double here; use the
                    // ComplexMode overload instead.
                    throw new InternalError("pixel type " + this.toString() + " cannoy be converted to a double");
            }
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("array is of wrong primitive type: " + ex.getMessage(), ex);
        }

        return value;
    }

    /**
     * Retrieves the specified value from a Complex, single or double precision floating point, value.
     *
     * @param pixelValue A Complex pixel value of the type associated with this object.
     * @param mode       the ComplexMode value. This is ignored for pixel types that aren't {@link COMPLEX} or
     *                   {@link DOUBLECOMPLEX}.
     * @return The value requested.
     * @throws NullPointerException if the supplied pixelValue is null.
     */
    public double getDoubleValue(Object pixelValue, ComplexMode mode) {
        try {
            switch (this) {
                case RGB_BY_PLANE:
                case RGB_INTERLACED:
                case COLOURPACKED:
                    return getLuminance((Color)pixelValue);
                case BYTE:
                    // The boxed classes expected here match what getPixelValue returns: UBYTE
                    // comes as Short, USHORT as Integer and UINT as Long. The unsigned value
                    // therefore fits the box. A box of any other class raises ClassCastException,
                    // which becomes IllegalArgumentException.
                    return (Byte)pixelValue;
                case UBYTE:
                case SHORT:
                    return (Short)pixelValue;
                case USHORT:
                case INT:
                    return (Integer)pixelValue;
                case UINT:
                case LONG:
                    return (Long)pixelValue;
                case FLOAT:
                    return (Float)pixelValue;
                case DOUBLE:
                    return (Double)pixelValue;
                case BINARY:
                    // A Boolean pixel value reads as 1.0 when true and 0.0 when false.
                    return ((Boolean)pixelValue) ? 1.0D : 0.0D;
                case COMPLEX:
                    FloatComplex computed = (FloatComplex)pixelValue;
                    switch (mode) {
                        case REAL:
                            return computed.getReal();
                        case IMAGINARY:
                            return computed.getImag();
                        case MAGNITUDE:
                            return computed.getMod();
                        case PHASE:
                            return computed.getArg();
                    }
                case DOUBLECOMPLEX:
                    DoubleComplex dComputed = (DoubleComplex)pixelValue;
                    switch (mode) {
                        case REAL:
                            return dComputed.getReal();
                        case IMAGINARY:
                            return dComputed.getImag();
                        case MAGNITUDE:
                            return dComputed.getMod();
                        case PHASE:
                            return dComputed.getArg();
                    }
                default:
                    throw new InternalError("pixel type " + this.toString() + " is not supported");
            }
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("pixel value is of wrong class: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sets the pixel value in a pixel array at a specified index.
     * <p>
     * The value is rounded (if necessary) to an integer, and clipped to the allowed range of pixel values.
     *
     * @param pixels   A 1D array; if this is null, or the type doesn't match that required by this object, then an
     *                 exception is thrown.
     * @param newValue The new value of the pixel.
     * @param index    The index of the pixel to be set.
     * @throws IllegalArgumentException if the adrray is of the wrong primitive type.
     */
    public void setValue(Object pixels, int index, double newValue) {
        try {
            switch (this) {
                case RGB_INTERLACED:
                case RGB_BY_PLANE:
                case COLOURPACKED:
                    // Math.round of NaN is 0, so NaN writes 0 into every integer and colour type,
                    // while FLOAT and DOUBLE store NaN as it is.
                    newValue = Math.round(newValue);
                    byte newByte;
                    // The value is rounded and then clipped to 0..255. Byte -1 stands for 255. For
                    // example, 300 stores 255 and 127.6 rounds to 128, which is stored as byte
                    // -128 and reads back as 128 unsigned.
                    if (newValue < 0.0D) newByte = 0;
                    else if (newValue > 255.0D) newByte = -1;
                    else newByte = (byte)newValue;
                    // A single scalar is written as a grey colour, with the same byte in R, G and
                    // B. In COLOURPACKED the fourth (alpha) byte is left as it was.
                    if (this == RGB_INTERLACED) {
                        ((byte[])pixels)[3 * index] = (byte)(newByte & 0xff);
                        ((byte[])pixels)[3 * index + 1] = (byte)(newByte & 0xff);
                        ((byte[])pixels)[3 * index + 2] = (byte)(newByte & 0xff);
                    } else if (this == RGB_BY_PLANE) {
                        // The plane length is derived from the array, so the array must hold
                        // exactly three equal planes. For a 300-byte array, pixel 5 is written at
                        // 5, 105 and 205.
                        int length = ((byte[])pixels).length / 3;
                        ((byte[])pixels)[index] = (byte)(newByte & 0xff);
                        ((byte[])pixels)[length + index] = (byte)(newByte & 0xff);
                        ((byte[])pixels)[length + length + index] = (byte)(newByte & 0xff);
                    } else if (this == COLOURPACKED) {
                        ((byte[])pixels)[4 * index] = (byte)(newByte & 0xff);
                        ((byte[])pixels)[4 * index + 1] = (byte)(newByte & 0xff);
                        ((byte[])pixels)[4 * index + 2] = (byte)(newByte & 0xff);
                    }
                    break;
                case BYTE:
                    newValue = Math.round(newValue);
                    if (newValue < Byte.MIN_VALUE)
                        ((byte[])pixels)[index] = Byte.MIN_VALUE;
                    else if (newValue > Byte.MAX_VALUE)
                        ((byte[])pixels)[index] = Byte.MAX_VALUE;
                    else
                        ((byte[])pixels)[index] = (byte)newValue;
                    break;
                case UBYTE:
                    newValue = Math.round(newValue);
                    // Unsigned types are clipped to their own range before masking. For example,
                    // -3 stores 0 and 70000 stores 0xffff for USHORT.
                    if (newValue < 0.0D)
                        ((byte[])pixels)[index] = 0;
                    else if (newValue > 255.0D)
                        ((byte[])pixels)[index] = (byte)0xff;
                    else
                        ((byte[])pixels)[index] = (byte)((int)newValue & 0xff);
                    break;
                case SHORT:
                    newValue = Math.round(newValue);
                    if (newValue < Short.MIN_VALUE)
                        ((short[])pixels)[index] = Short.MIN_VALUE;
                    else if (newValue > Short.MAX_VALUE)
                        ((short[])pixels)[index] = Short.MAX_VALUE;
                    else
                        ((short[])pixels)[index] = (short)newValue;
                    break;
                case USHORT:
                    newValue = Math.round(newValue);
                    if (newValue < 0.0D)
                        ((short[])pixels)[index] = 0;
                    else if (newValue > 65535D)
                        ((short[])pixels)[index] = (short)0xffff;
                    else
                        ((short[])pixels)[index] = (short)((int)newValue & 0xffff);
                    break;
                case INT:
                    newValue = Math.round(newValue);
                    if (newValue < Integer.MIN_VALUE)
                        ((int[])pixels)[index] = Integer.MIN_VALUE;
                    else if (newValue > Integer.MAX_VALUE)
                        ((int[])pixels)[index] = Integer.MAX_VALUE;
                    else
                        ((int[])pixels)[index] = (int)newValue;
                    break;
                case UINT:
                    newValue = Math.round(newValue);
                    if (newValue < 0.0D)
                        ((int[])pixels)[index] = 0;
                    else if (newValue > 4294967295.0D)
                        ((int[])pixels)[index] = (int)0xffffffffL;
                    else
                        ((int[])pixels)[index] = (int)((long)newValue & 0xffffffffL);
                    break;
                case LONG:
                    // Beyond ±2^63, Math.round already saturates at the Long limits, so the
                    // clipping tests here mainly guard the double comparison. Above 2^53, input
                    // doubles cannot represent every long.
                    newValue = Math.round(newValue);
                    if (newValue < Long.MIN_VALUE)
                        ((long[])pixels)[index] = Long.MIN_VALUE;
                    else if (newValue > Long.MAX_VALUE)
                        ((long[])pixels)[index] = Long.MAX_VALUE;
                    else
                        ((long[])pixels)[index] = (long)newValue;
                    break;
                case FLOAT:
                    ((float[])pixels)[index] = (float)newValue;
                    break;
                case DOUBLE:
                    ((double[])pixels)[index] = newValue;
                    break;
                // Binary pixels use a 0.5 threshold: 0.5 and above sets the bit. The same
                // threshold appears in coerce and interpolate.
                case BINARY:
                    ((BitSet)pixels).set(index, newValue >= 0.5D);
                    break;
                // Only the real part is set; the imaginary part is zeroed, so any earlier phase is
                // lost.
                case COMPLEX:
                    ((float[])pixels)[2 * index] = (float)newValue;
                    ((float[])pixels)[2 * index + 1] = 0.0F;
                    break;
                case DOUBLECOMPLEX:
                    ((double[])pixels)[2 * index] = newValue;
                    ((double[])pixels)[2 * index + 1] = 0.0D;
                    break;
                default:
                    throw new InternalError("pixel type " + this.toString() + " is not supported");
            }
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("array is of wrong primitive type: " + ex.getMessage(), ex);
        }
    }

    /**
     * Retrieves a (colour) Color value from a colour data type array of this data type.
     *
     * @param pixels A 1D array of the type associated with this object; if this is null, or the type doesn't match
     *               that required by this object, then an exception is thrown.
     * @param index  Index of the pixel to return (pixels are indexed 0 to width*height-1).
     * @return The Color of the pixel.
     */
    public Color getColorValue(Object pixels, int index) {
        try {
            Color result;
            // The cast happens before the type switch, so a non-byte array fails as
            // IllegalArgumentException even for a non-colour type.
            byte[] byteImage = (byte[])pixels;
            switch (this) {
                case RGB_INTERLACED:
                    // The alpha byte of packed pixels is ignored, and the Color returned is always
                    // fully opaque.
                    result = new Color(byteImage[3 * index] & 0xff,
                                       byteImage[3 * index + 1] & 0xff,
                                       byteImage[3 * index + 2] & 0xff);
                    break;
                case RGB_BY_PLANE:
                    // For RGB_BY_PLANE, the plane length is one third of the array, so pixel 5 of
                    // a 300-byte array takes red, green and blue from 5, 105 and 205.
                    int length = byteImage.length / 3;
                    result = new Color(byteImage[index] & 0xff,
                                       byteImage[index + length] & 0xff,
                                       byteImage[index + length + length] & 0xff);
                    break;
                case COLOURPACKED:
                    result = new Color(byteImage[4 * index] & 0xff,
                                       byteImage[4 * index + 1] & 0xff,
                                       byteImage[4 * index + 2] & 0xff);
                    break;
                default:
                    throw new IllegalArgumentException("pixel type " + this.toString() + " is not a Colour data type");
            }
            return result;
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("array is of wrong primitive type: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sets the pixel value in a colour pixel array at a specified index.
     *
     * @param pixels   A 1D array; if this is null, or the type doesn't match that required by this object, then an
     *                 exception is thrown.
     * @param newValue The new value of the pixel.
     * @param index    The index of the pixel to be set.
     * @throws IllegalArgumentException if the adrray is of the wrong primitive type.
     */
    public void setColorValue(Object pixels, Color newValue, int index) {
        try {
            byte newRed, newGreen, newBlue;
            byte[] byteImagePixels = (byte[])pixels;
            // The channels are read from the Color before the type is checked. A null Color
            // therefore fails with NullPointerException, not IllegalArgumentException.
            newRed = (byte)(newValue.getRed() & 0xff);
            newGreen = (byte)(newValue.getGreen() & 0xff);
            newBlue = (byte)(newValue.getBlue() & 0xff);
            switch (this) {
                case RGB_INTERLACED:
                    byteImagePixels[3 * index] = newRed;
                    byteImagePixels[3 * index + 1] = newGreen;
                    byteImagePixels[3 * index + 2] = newBlue;
                    break;
                case RGB_BY_PLANE:
                    int length = byteImagePixels.length / 3;
                    byteImagePixels[index] = newRed;
                    byteImagePixels[index + length] = newGreen;
                    byteImagePixels[index + length + length] = newBlue;
                    break;
                // Only bytes 0 to 2 of the packed pixel are written, and the existing alpha byte
                // is kept.
                case COLOURPACKED:
                    byteImagePixels[4 * index] = newRed;
                    byteImagePixels[4 * index + 1] = newGreen;
                    byteImagePixels[4 * index + 2] = newBlue;
                    break;
                default:
                    throw new IllegalArgumentException("pixel type " + this.toString() + " is not a Colour data type");
            }
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("array is of wrong primitive type: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sets the pixel value in a complex pixel array at a specified index.
     * <p>
     * Note that this is the index of the pixel, not the actual array index.
     *
     * @param pixels   A 1D array; if this is null, or the type doesn't match that required by this object, then an
     *                 exception is thrown.
     * @param newValue The new pixel value.
     * @param index    The index of the pixel to be set.
     * @throws IllegalArgumentException if the array is of the wrong primitive type.
     */
    public void setComplexValue(Object pixels, Complex newValue, int index) {
        try {
            double newReal, newImag;
            // Both parts are read as double. COMPLEX storage narrows them to float, and
            // DOUBLECOMPLEX stores them as they are.
            newReal = newValue.getReal();
            newImag = newValue.getImag();
            switch (this) {
                case COMPLEX:
                    ((float[])pixels)[2 * index] = (float)newReal;
                    ((float[])pixels)[2 * index + 1] = (float)newImag;
                    break;
                case DOUBLECOMPLEX:
                    ((double[])pixels)[2 * index] = newReal;
                    ((double[])pixels)[2 * index + 1] = newImag;
                    break;
                default:
                    throw new IllegalArgumentException("pixel type " + this.toString() + " is not a complex data type");
            }
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("array is of wrong primitive type: " + ex.getMessage(), ex);
        }
    }

    /**
     * Converts the supplied raw pixel data of this type to another type.
     * <p>
     * If the input data are Complex, the MAGNITUDE component is extracted.
     *
     * @param pixels      A 1D raw byte, short, int, float or double array
     * @param destType    the destination pixel type for the coerced pixels.
     * @param force       whether to clip values outside the dynamic range of the destination type, rather than
     *                    throwing an exception.
     * @return A coerced copy of the pixels, where the specified type for the coerced data
     * is the same as the actual class of the coerced array.
     * @throws IllegalArgumentException if the input data cannot be converted to the specified type.
     */
    public Object coerce(Object pixels, PixelDataType destType, boolean force) {
        // The magnitude is used when complex data must become real.
        return this.coerce(pixels, destType, ComplexMode.MAGNITUDE, force);
    }

    /**
     * Converts the supplied pixel data of this type to another type.
     *
     * @param pixels      A 1D raw byte, short, int, float or double array
     * @param destType    the destination pixel type for the coerced pixels.
     * @param complexMode the default {@link ComplexMode} to use when coercing complex data to a real type.
     * @param force       whether to clip values outside the dynamic range of the destination type, rather than
     *                    throwing an exception.
     * @return A coerced copy of the pixels, where the specified type for the coerced data
     * is the same as the actual class of the coerced array.
     * @throws IllegalArgumentException if the input data cannot be converted to the specified type.
     */
    public Object coerce(Object pixels, PixelDataType destType, ComplexMode complexMode, boolean force) {
        // The whole array is converted; getNPixels supplies the count and rejects arrays with a
        // partial pixel.
        return this.coerce(pixels, destType, 0, this.getNPixels(pixels), complexMode, force);
    }

    /**
     * Converts the supplied pixel data of this type to another type, starting at a given offset.
     *
     * @param pixels      A 1D raw byte, short, int, float or double array.
     * @param destType    the destination pixel type for the coerced pixels.
     * @param Offset      Offset for input pixels.
     * @param nPixels     the number of coerced pixels to be returned.
     * @param complexMode the default {@link ComplexMode} to use when coercing complex data to a real type.
     * @param force       whether to clip values outside the dynamic range of the destination type, rather than
     *                    throwing an exception.
     * @return A coerced copy of the pixels, where the specified type for the coerced data
     * is the same as the actual class of the coerced array.
     * @throws IllegalArgumentException if the input data cannot be converted to the specified type.
     */
    public Object coerce(Object pixels, PixelDataType destType, int Offset, int nPixels, ComplexMode complexMode, boolean force) {
        if (this == destType) {
            // When no conversion is needed, a fresh array of nPixels is allocated and filled from
            // Offset onwards. The result is always a new array and never the caller's input. For
            // example, SHORT with Offset 10 and nPixels 5 returns elements 10..14.
            return this.copyPixels(pixels, Offset, this.getPixels(null, nPixels));
        }
        else if (this.isColourType()) {
            return this.coerceColour(pixels, destType, Offset, nPixels, force);
        }
        else if (this.isComplex()) {
            return this.coerceComplex(pixels, destType, Offset, nPixels, complexMode, force);
        }
        else if (destType.isColourType()) {
            // A real-valued source bound for a colour type is first converted to UBYTE over the
            // whole array. Offset and nPixels are applied only afterwards, inside coerceToColour,
            // to the UBYTE result. A null complex mode is passed because the source is known not
            // to be complex here.
            return coerceToColour(
                (byte[])this.coerce(pixels, PixelDataType.UBYTE, null, force), destType, Offset, nPixels);
        }
        else {
            // This is the element stride of the destination: 1 for FLOAT and DOUBLE, 2 for COMPLEX
            // and DOUBLECOMPLEX. Writing at j * bytesPerPixel puts each real value in the real
            // slot and leaves the imaginary slot at its initial zero. For example, 3 pixels into
            // COMPLEX give reals at 0, 2 and 4 of a 6-float array.
            int bytesPerPixel = destType.getArrayElementsPerPixel();
            float[] srcFArr = null;
            double[] srcDArr = null;
            BitSet srcBArr = null;
            byte[] srcByteArr = null;
            short[] srcSArr = null;
            int[] srcIArr = null;
            long[] srcLArr = null;
            switch (this) {
                case FLOAT:
                    srcFArr = (float[])pixels;
                    break;
                case DOUBLE:
                    srcDArr = (double[])pixels;
                    break;
                case BINARY:
                    srcBArr = (BitSet)pixels;
                    break;
                case BYTE:
                case UBYTE:
                    srcByteArr = (byte[])pixels;
                    break;
                case SHORT:
                case USHORT:
                    srcSArr = (short[])pixels;
                    break;
                case INT:
                case UINT:
                    srcIArr = (int[])pixels;
                    break;
                case LONG:
                case ULONG:
                    srcLArr = (long[])pixels;
                    break;
                default:
                    throw new IllegalArgumentException("input pixel type " + this + " is not supported");
            }


            switch (destType) {
                case FLOAT:
                case COMPLEX:
                    // The COMPLEX destination is twice as long, and its imaginary slots stay zero.
                    float[] fArr;
                    if (destType == PixelDataType.FLOAT)
                        fArr = new float[nPixels];
                    else
                        fArr = new float[2 * nPixels];
                    int i = Offset;
                    int j = 0;
                    switch (this) {
                        case FLOAT:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                fArr[j * bytesPerPixel] = srcFArr[i];
                            break;
                        case DOUBLE:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++) {
                                // Doubles outside the float range are clipped only when force is
                                // set; otherwise the call fails on the first such value, and no
                                // partial result is returned.
                                if (srcDArr[i] > Float.MAX_VALUE) {
                                    if (force)
                                        fArr[j * bytesPerPixel] = Float.MAX_VALUE;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else if (srcDArr[i] < -Float.MAX_VALUE) {
                                    if (force)
                                        fArr[j * bytesPerPixel] = -Float.MAX_VALUE;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else {
                                    fArr[j * bytesPerPixel] = (float)srcDArr[i];
                                }
                            }
                            break;
                        case BINARY:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                fArr[j * bytesPerPixel] = srcBArr.get(i) ? 1.0F : 0.0F;
                            break;
                        case BYTE:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                fArr[j * bytesPerPixel] = srcByteArr[i];
                            break;
                        case UBYTE:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                fArr[j * bytesPerPixel] = srcByteArr[i] & 0xff;
                            break;
                        case SHORT:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                fArr[j * bytesPerPixel] = srcSArr[i];
                            break;
                        case USHORT:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                fArr[j * bytesPerPixel] = srcSArr[i] & 0xffff;
                            break;
                        case INT:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                fArr[j * bytesPerPixel] = srcIArr[i];
                            break;
                        case UINT:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                fArr[j * bytesPerPixel] = srcIArr[i] & 0xffffffffL;
                            break;
                        case LONG:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                fArr[j * bytesPerPixel] = srcLArr[i];
                            break;
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " + destType);
                    }
                    return fArr;

                case DOUBLE:
                case DOUBLECOMPLEX:
                    double[] dArr;
                    if (destType == PixelDataType.DOUBLE)
                        dArr = new double[nPixels];
                    else
                        dArr = new double[2 * nPixels];
                    i = Offset;
                    j = 0;
                    switch (this) {
                        case FLOAT:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                dArr[j * bytesPerPixel] = srcFArr[i];
                            break;
                        case DOUBLE:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                dArr[j * bytesPerPixel] = srcDArr[i];
                            break;
                        case BINARY:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                dArr[j * bytesPerPixel] = srcBArr.get(i) ? 1.0D : 0.0D;
                            break;
                        case BYTE:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                dArr[j * bytesPerPixel] = srcByteArr[i];
                            break;
                        case UBYTE:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                dArr[j * bytesPerPixel] = srcByteArr[i] & 0xff;
                            break;
                        case SHORT:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                dArr[j * bytesPerPixel] = srcSArr[i];
                            break;
                        case USHORT:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                dArr[j * bytesPerPixel] = srcSArr[i] & 0xffff;
                            break;
                        case INT:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                dArr[j * bytesPerPixel] = srcIArr[i];
                            break;
                        case UINT:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                dArr[j * bytesPerPixel] = srcIArr[i] & 0xffffffffL;
                            break;
                        case LONG:
                            for (i = Offset, j = 0; i < Offset + nPixels; i++, j++)
                                dArr[j * bytesPerPixel] = srcLArr[i];
                            break;
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " + destType);
                    }
                    return dArr;

                // Signed sources count only values above 0 as set; unsigned sources count any
                // non-zero value. Float sources use the 0.5 threshold.
                case BINARY:
                    BitSet bArr = new BitSet(nPixels);

                    i = Offset;
                    j = 0;
                    while (i < Offset + nPixels) {
                        switch (this) {
                            case FLOAT:
                                bArr.set(j, srcFArr[i] >= 0.5D);
                                break;
                            case DOUBLE:
                                bArr.set(j, srcDArr[i] >= 0.5D);
                                break;
                            case BYTE:
                                bArr.set(j, srcByteArr[i] > 0);
                                break;
                            case UBYTE:
                                bArr.set(j, (srcByteArr[i] & 0xff) != 0);
                                break;
                            case SHORT:
                                bArr.set(j, srcSArr[i] > 0);
                                break;
                            case USHORT:
                                bArr.set(j, (srcSArr[i] & 0xffff) != 0);
                                break;
                            case INT:
                                bArr.set(j, srcIArr[i] > 0);
                                break;
                            case UINT:
                                bArr.set(j, (srcIArr[i] & 0xffffffffL) != 0);
                                break;
                            case LONG:
                                bArr.set(j, srcLArr[i] > 0);
                                break;
                            default:
                                throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " + destType);
                        }

                        i++;
                        j++;
                    }

                    return bArr;

                case BYTE:
                case UBYTE:
                    final byte[] bArr1 = new byte[nPixels];
                    i = Offset;
                    j = 0;
                    while (i < Offset + nPixels) {
                        long iVal;
                        switch (this) {
                            case FLOAT:
                                // Float sources are rounded to the nearest integer in a long
                                // before the range check. NaN becomes 0.
                                iVal = Math.round(srcFArr[i]);
                                break;
                            case DOUBLE:
                                iVal = Math.round(srcDArr[i]);
                                break;
                            case BINARY:
                                iVal = srcBArr.get(i) ? 1 : 0;
                                break;
                            case BYTE:
                                iVal = srcByteArr[i];
                                break;
                            case UBYTE:
                                // The UBYTE source is masked to 0..255 before the destination
                                // range check.
                                iVal = (short)(srcByteArr[i] & 0xff);
                                break;
                            case SHORT:
                                iVal = srcSArr[i];
                                break;
                            case USHORT:
                                iVal = srcSArr[i] & 0xffff;
                                break;
                            case INT:
                                iVal = srcIArr[i];
                                break;
                            case UINT:
                                iVal = srcIArr[i] & 0xffffffffL;
                                break;
                            case LONG:
                                iVal = srcLArr[i];
                                break;
                            default:
                                throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " + destType);
                        }

                        switch (destType) {
                            case BYTE:
                                if (iVal > Byte.MAX_VALUE) {
                                    if (force)
                                        bArr1[j] = Byte.MAX_VALUE;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else if (iVal < Byte.MIN_VALUE) {
                                    if (force)
                                        bArr1[j] = Byte.MIN_VALUE;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else {
                                    bArr1[j] = (byte)iVal;
                                }
                                break;
                            case UBYTE:
                                // A value out of range throws unless force is set; with force it
                                // is clipped to the nearest end. For example, 300 becomes 255 for
                                // UBYTE.
                                if (iVal > 255) {
                                    if (force)
                                        bArr1[j] = (byte)0xff;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else if (iVal < 0) {
                                    if (force)
                                        bArr1[j] = 0;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else {
                                    bArr1[j] = (byte)(iVal & 0xff);
                                }
                                break;
                            default:
                                throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " + destType);
                        }

                        i++;
                        j++;
                    }

                    return bArr1;

                case SHORT:
                case USHORT:
                    final short[] sArr = new short[nPixels];

                    i = Offset;
                    j = 0;
                    while (i < Offset + nPixels) {
                        long iVal;
                        switch (this) {
                            case FLOAT:
                                iVal = Math.round(srcFArr[i]);
                                break;
                            case DOUBLE:
                                iVal = Math.round(srcDArr[i]);
                                break;
                            case BINARY:
                                iVal = srcBArr.get(i) ? 1 : 0;
                                break;
                            case BYTE:
                                iVal = srcByteArr[i];
                                break;
                            case UBYTE:
                                iVal = (short)(srcByteArr[i] & 0xff);
                                break;
                            case SHORT:
                                iVal = srcSArr[i];
                                break;
                            case USHORT:
                                iVal = srcSArr[i] & 0xffff;
                                break;
                            case INT:
                                iVal = srcIArr[i];
                                break;
                            case UINT:
                                iVal = srcIArr[i] & 0xffffffffL;
                                break;
                            case LONG:
                                iVal = srcLArr[i];
                                break;
                            default:
                                throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " + destType);
                        }

                        switch (destType) {
                            case SHORT:
                                if (iVal > Short.MAX_VALUE) {
                                    if (force)
                                        sArr[j] = Short.MAX_VALUE;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else if (iVal < Short.MIN_VALUE) {
                                    if (force)
                                        sArr[j] = Short.MIN_VALUE;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else {
                                    sArr[j] = (short)iVal;
                                }
                                break;
                            case USHORT:
                                if (iVal > 65535) {
                                    if (force)
                                        sArr[j] = (short)0xffff;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else if (iVal < 0) {
                                    if (force)
                                        sArr[j] = 0;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else {
                                    sArr[j] = (short)(iVal & 0xffff);
                                }
                                break;
                            default:
                                throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " + destType);
                        }

                        i++;
                        j++;
                    }

                    return sArr;

                case INT:
                case UINT:
                    final int[] iArr = new int[nPixels];

                    i = Offset;
                    j = 0;
                    while (i < Offset + nPixels) {
                        long iVal;
                        switch (this) {
                            case FLOAT:
                                iVal = Math.round(srcFArr[i]);
                                break;
                            case DOUBLE:
                                iVal = Math.round(srcDArr[i]);
                                break;
                            case BINARY:
                                iVal = srcBArr.get(i) ? 1 : 0;
                                break;
                            case BYTE:
                                iVal = srcByteArr[i];
                                break;
                            case UBYTE:
                                iVal = (short)(srcByteArr[i] & 0xff);
                                break;
                            case SHORT:
                                iVal = srcSArr[i];
                                break;
                            case USHORT:
                                iVal = srcSArr[i] & 0xffff;
                                break;
                            case INT:
                                iVal = srcIArr[i];
                                break;
                            case UINT:
                                iVal = srcIArr[i] & 0xffffffffL;
                                break;
                            case LONG:
                                iVal = srcLArr[i];
                                break;
                            default:
                                throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " + destType);
                        }

                        switch (destType) {
                            case INT:
                                if (iVal > Integer.MAX_VALUE) {
                                    if (force)
                                        iArr[j] = Integer.MAX_VALUE;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else if (iVal < Integer.MIN_VALUE) {
                                    if (force)
                                        iArr[j] = Integer.MIN_VALUE;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else {
                                    iArr[j] = (int)iVal;
                                }
                                break;
                            case UINT:
                                if (iVal > 4294967295L) {
                                    if (force)
                                        iArr[j] = (int)0xffffffffL;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else if (iVal < 0) {
                                    if (force)
                                        iArr[j] = 0;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else {
                                    iArr[j] = (int)(iVal & 0xffffffffL);
                                }
                                break;
                            default:
                                throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " + destType);
                        }

                        i++;
                        j++;
                    }

                    return iArr;

                case LONG:
                    final long[] lArr = new long[nPixels];
                    i = Offset;
                    j = 0;
                    while (i < Offset + nPixels) {
                        switch (this) {
                            case FLOAT:
                                // Float sources are compared against the Long limits before
                                // rounding, and out-of-range values are clipped only when force is
                                // set.
                                if (srcFArr[i] > Long.MAX_VALUE) {
                                    if (force)
                                        lArr[j] = Long.MAX_VALUE;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else if (srcFArr[i] < Long.MIN_VALUE) {
                                    if (force)
                                        lArr[j] = Long.MIN_VALUE;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else {
                                    lArr[j] = Math.round(srcFArr[i]);
                                }
                                break;
                            case DOUBLE:
                                if (srcDArr[i] > Long.MAX_VALUE) {
                                    if (force)
                                        lArr[j] = Long.MAX_VALUE;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else if (srcDArr[i] < Long.MIN_VALUE) {
                                    if (force)
                                        lArr[j] = Long.MIN_VALUE;
                                    else
                                        throw new IllegalArgumentException("input data exceeds dynamic range of output data type");
                                } else {
                                    lArr[j] = Math.round(srcDArr[i]);
                                }
                                break;
                            case BINARY:
                                // Integer and binary sources always fit a long, so no range check
                                // is needed.
                                lArr[j] = srcBArr.get(i) ? 1 : 0;
                                break;
                            case BYTE:
                                lArr[j] = srcByteArr[i];
                                break;
                            case UBYTE:
                                lArr[j] = (short)(srcByteArr[i] & 0xff);
                                break;
                            case SHORT:
                                lArr[j] = srcSArr[i];
                                break;
                            case USHORT:
                                lArr[j] = srcSArr[i] & 0xffff;
                                break;
                            case INT:
                                lArr[j] = srcIArr[i];
                                break;
                            case UINT:
                                lArr[j] = srcIArr[i] & 0xffffffffL;
                                break;
                            case LONG:
                                lArr[j] = srcLArr[i];
                                break;
                            default:
                                throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " + destType);
                        }
                        i++;
                        j++;
                    }

                    return lArr;

                default:
                    throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " + destType);
            }
        }
    }

    private Object coerceColour(Object pixels, PixelDataType destType, int Offset, int nPixels, boolean force) {
        byte[] srcByteArr = (byte[])pixels;
        if (destType.isColourType()) {
            byte[] dByteArr;
            int i;
            int j;
            switch (destType) {
                case RGB_INTERLACED:
                    dByteArr = new byte[3 * nPixels];
                    switch (this) {
                        case RGB_BY_PLANE:
                            i = Offset;
                            j = 0;
                            while (i < Offset + nPixels) {
                                dByteArr[3 * j] = srcByteArr[i];
                                // Source planes are taken to be nPixels long, so for a whole image
                                // (Offset 0, nPixels 100) green for pixel 5 is read at 105 and
                                // blue at 205.
                                dByteArr[3 * j + 1] = srcByteArr[nPixels + i];
                                dByteArr[3 * j + 2] = srcByteArr[nPixels + nPixels + i];
                                i++;
                                j++;
                            }
                            break;
                        case COLOURPACKED:
                            i = Offset;
                            j = 0;
                            while (i < Offset + nPixels) {
                                dByteArr[3 * j] = srcByteArr[4 * i];
                                dByteArr[3 * j + 1] = srcByteArr[4 * i + 1];
                                dByteArr[3 * j + 2] = srcByteArr[4 * i + 2];
                                i++;
                                j++;
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " + destType);
                    }
                    return dByteArr;

                case RGB_BY_PLANE:
                    dByteArr = new byte[3 * nPixels];
                    switch (this) {
                        case RGB_INTERLACED:
                            i = Offset;
                            j = 0;
                            while (i < Offset + nPixels) {
                                dByteArr[j] = srcByteArr[3 * i];
                                dByteArr[nPixels + j] = srcByteArr[3 * i + 1];
                                dByteArr[nPixels + nPixels + j] = srcByteArr[3 * i + 2];
                                i++;
                                j++;
                            }
                            break;
                        case COLOURPACKED:
                            i = Offset;
                            j = 0;
                            while (i < Offset + nPixels) {
                                dByteArr[j] = srcByteArr[4 * i];
                                dByteArr[nPixels + j] = srcByteArr[4 * i + 1];
                                dByteArr[nPixels + nPixels + j] = srcByteArr[4 * i + 2];
                                i++;
                                j++;
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " + destType);
                    }
                    return dByteArr;

                case COLOURPACKED:
                    dByteArr = new byte[4 * nPixels];
                    switch (this) {
                        case RGB_INTERLACED:
                            i = Offset;
                            j = 0;
                            while (i < Offset + nPixels) {
                                dByteArr[4 * j] = srcByteArr[3 * i];
                                dByteArr[4 * j + 1] = srcByteArr[3 * i + 1];
                                dByteArr[4 * j + 2] = srcByteArr[3 * i + 2];
                                // The alpha byte of each packed pixel is written as 0 whenever
                                // colour is repacked into COLOURPACKED.
                                dByteArr[4 * j + 3] = 0;
                                i++;
                                j++;
                            }
                            break;
                        case RGB_BY_PLANE:
                            i = Offset;
                            j = 0;
                            while (i < Offset + nPixels) {
                                dByteArr[4 * j] = srcByteArr[i];
                                dByteArr[4 * j + 1] = srcByteArr[nPixels + i];
                                dByteArr[4 * j + 2] = srcByteArr[nPixels + nPixels + i];
                                dByteArr[4 * j + 3] = 0;
                                i++;
                                j++;
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " + destType);
                    }
                    return dByteArr;

                default:
                    throw new IllegalArgumentException("pixel type " + this + " cannot be converted to " + destType);
            }
        } else {
            // For a non-colour destination, each pixel is reduced to its 0..255 luminance, stored
            // as UBYTE, and then passed on through UBYTE.coerce to reach the requested type with
            // the usual clipping rules.
            byte[] bArr = new byte[nPixels];
            int i = Offset;
            int j = 0;
            switch (this) {
                case RGB_INTERLACED:
                    i = Offset;
                    j = 0;
                    while (i < Offset + nPixels) {
                        bArr[j] = (byte)(toLuminance(srcByteArr[3 * i],
                                                     srcByteArr[3 * i + 1],
                                                     srcByteArr[3 * i + 2]) & 0xff);
                        i++;
                        j++;
                    }
                    break;
                case RGB_BY_PLANE:
                    i = Offset;
                    j = 0;
                    while (i < Offset + nPixels) {
                        bArr[j] = (byte)(toLuminance(srcByteArr[i],
                                                     srcByteArr[i + nPixels],
                                                     srcByteArr[i + nPixels + nPixels]) & 0xff);
                        i++;
                        j++;
                    }
                    break;
                case COLOURPACKED:
                    i = Offset;
                    j = 0;
                    while (i < Offset + nPixels) {
                        bArr[j] = (byte)(toLuminance(srcByteArr[4 * i],
                                                     srcByteArr[4 * i + 1],
                                                     srcByteArr[4 * i + 2]) & 0xff);
                        i++;
                        j++;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("input pixel type " + this + " is not supported");
            }
            return PixelDataType.UBYTE.coerce(bArr, destType, null, force);
        }
    }

    private static byte[] coerceToColour(byte[] srcByteArr, PixelDataType destType, int Offset, int nPixels) {
        byte[] dByteArr;
        switch (destType) {
            case RGB_INTERLACED:
                dByteArr = new byte[3 * nPixels];
                int i = Offset;
                int j = 0;
                while (i < Offset + nPixels) {
                    byte y = srcByteArr[i];
                    // The grey value is copied into all three channels, so the colour image has R
                    // = G = B for each pixel.
                    dByteArr[3 * j + 2] = y;
                    dByteArr[3 * j + 1] = y;
                    dByteArr[3 * j] = y;
                    i++;
                    j++;
                }
                break;
            case RGB_BY_PLANE:
                dByteArr = new byte[3 * nPixels];
                i = Offset;
                j = 0;
                while (i < Offset + nPixels) {
                    byte y = srcByteArr[i];
                    dByteArr[j + 2 * nPixels] = y;
                    dByteArr[j + nPixels] = y;
                    dByteArr[j] = y;
                    i++;
                    j++;
                }
                break;
            case COLOURPACKED:
                // The new array starts zeroed, and only bytes 0 to 2 of each 4-byte pixel are
                // written, so alpha stays 0.
                dByteArr = new byte[4 * nPixels];
                i = Offset;
                j = 0;
                while (i < Offset + nPixels) {
                    byte y = srcByteArr[i];
                    dByteArr[4 * j + 2] = y;
                    dByteArr[4 * j + 1] = y;
                    dByteArr[4 * j] = y;
                    i++;
                    j++;
                }
                break;
            default:
                throw new IllegalArgumentException("output pixel type " + destType + " is not supported");
        }
        return dByteArr;
    }

    private Object coerceComplex(Object pixels, PixelDataType destType, int Offset, int nPixels, ComplexMode complexMode, boolean force) {
        if (destType.isComplex()) {
            double[] dArr;
            float[] fArr;
            switch (this) {
                case COMPLEX:
                    dArr = new double[2 * nPixels];
                    float[] srcFArr = (float[])pixels;
                    int i = Offset;
                    int j = 0;
                    // In the complex-to-complex branch, Offset indexes array elements directly,
                    // not pixels, and 2 * nPixels elements are copied in order. For example,
                    // Offset 4 begins at the third complex pixel. Only the other complex type can
                    // arrive here, because the same-type case returned earlier in coerce.
                    while (i < Offset + 2 * nPixels) {
                        dArr[j] = srcFArr[i];
                        i++;
                        j++;
                    }
                    return dArr;

                case DOUBLECOMPLEX:
                    fArr = new float[2 * nPixels];
                    double[] srcDArr = (double[])pixels;
                    i = Offset;
                    j = 0;
                    while (i < Offset + 2 * nPixels) {
                        fArr[j] = (float)srcDArr[i];
                        i++;
                        j++;
                    }
                    return fArr;
                default:
                    throw new IllegalArgumentException("input pixel type " + this + " is not supported");
            }
        } else {
            // Reducing complex values to a real type needs a component choice, so a null mode is
            // rejected here rather than giving a NullPointerException from the inner switch.
            if (complexMode == null)
                throw new IllegalArgumentException("ComplexMode must be non-null to coerce Complex values to " + destType);
            int i;
            int j;
            float[] fArr;
            double[] dArr;
            switch (this) {
                case COMPLEX:
                    fArr = new float[nPixels];
                    float[] srcFArr = (float[])pixels;
                    i = Offset;
                    j = 0;
                    while (i < Offset + nPixels) {
                        switch (complexMode) {
                            case REAL:
                                fArr[j] = srcFArr[2 * i];
                                break;
                            case IMAGINARY:
                                fArr[j] = srcFArr[2 * i + 1];
                                break;
                            case MAGNITUDE:
                                // The squares are formed in float arithmetic before the widening
                                // call to sqrt. Very large components can therefore overflow to
                                // infinity before the root is taken. For example, (3, 4) gives 5.
                                fArr[j] = (float)StrictMath.sqrt(srcFArr[2 * i] * srcFArr[2 * i] +
                                                                     srcFArr[2 * i + 1] * srcFArr[2 * i + 1]);
                                break;
                            case PHASE:
                                // atan2 takes the imaginary part first and returns the phase in
                                // radians, in the range -π to π. For example, (0, 1) gives π/2.
                                fArr[j] = (float)StrictMath.atan2(srcFArr[2 * i + 1], srcFArr[2 * i]);
                                break;
                        }
                        i++;
                        j++;
                    }

                    // The reduced values are passed on through FLOAT.coerce so that range checks
                    // and clipping for the destination follow the same rules as any float source.
                    // A FLOAT destination takes the same-type copy path there.
                    return FLOAT.coerce(fArr, destType, null, force);

                case DOUBLECOMPLEX:
                    dArr = new double[nPixels];
                    double[] srcDArr = (double[])pixels;
                    i = Offset;
                    j = 0;
                    while (i < Offset + nPixels) {
                        switch (complexMode) {
                            case REAL:
                                dArr[j] = srcDArr[2 * i];
                                break;
                            case IMAGINARY:
                                dArr[j] = srcDArr[2 * i + 1];
                                break;
                            case MAGNITUDE:
                                dArr[j] = StrictMath.sqrt(srcDArr[2 * i] * srcDArr[2 * i] +
                                                              srcDArr[2 * i + 1] * srcDArr[2 * i + 1]);
                                break;
                            case PHASE:
                                dArr[j] = StrictMath.atan2(srcDArr[2 * i + 1], srcDArr[2 * i]);
                                break;
                        }
                        i++;
                        j++;
                    }
                    return DOUBLE.coerce(dArr, destType, null, force);

                default:
                    throw new IllegalArgumentException("input pixel type " + this + " is not supported");
            }

        }
    }

    /**
     * Scale the pixels in a supplied array in-place.
     * <p>
     * Scaling is done with no regard to the geometry (e.g. length x width) of the slice.
     *
     * @param pixels the pixels to be rescaled. This should be cloned if the contents are to remain unchanged after the
     *               scaling operation.
     * @param factor The scale factor (&gt;0)
     */
    public void scale(Object pixels, double factor) {
        // Scales every pixel in the array, using the pixel count from getNPixels. An array that
        // cannot hold a whole number of pixels therefore throws before anything is changed.
        this.scale(pixels, factor, 0, this.getNPixels(pixels));
    }

    /**
     * Scale the pixels in a supplied array in-place.
     * <p>
     * Scaling is done with no regard to the geometry (e.g. length x width) of the slice.
     *
     * @param pixels  the pixels to be rescaled. This should be cloned if the contents are to remain unchanged after the
     *                scaling operation.
     * @param factor  The scale factor (&gt;0)
     * @param offset  Index of first pixel
     * @param nPixels Number of pixels to scale
     */
    public void scale(Object pixels, double factor, int offset, int nPixels) {
        // Pixel bounds are turned into array-element bounds before streaming. For complex types,
        // offset 5 and nPixels 10 become elements 10 up to 30, which covers both the real and
        // imaginary parts.
        int endOffset = offset + nPixels;
        if (this.isColourType()) {
            offset *= this.getArrayElementsPerPixel();
            endOffset *= this.getArrayElementsPerPixel();
        } else if (this.isComplex()) {
            offset *= 2;
            endOffset *= 2;
        }
        // Each stream index updates only its own element, so the parallel tasks never write the
        // same slot, and the order in which they run does not affect the result.
        IntStream stream = IntStream.range(offset, endOffset).parallel();

        switch (this) {
            case RGB_INTERLACED:
            case RGB_BY_PLANE:
            case COLOURPACKED:
            case UBYTE:
                byte[] byteArr = (byte[])pixels;
                stream.forEach(k -> {
                    // The unsigned value is scaled, rounded and clipped to 0..255 before the byte
                    // is stored. For example, 200 × 1.5 = 300 stores 255.
                    long rounded = Math.round((byteArr[k] & 0xff) * factor);
                    if (rounded < 0)
                        rounded = 0;
                    if (rounded > 255)
                        rounded = 255;
                    byteArr[k] = (byte)((short)rounded & 0xff);
                });
                break;
            case BYTE:
                byte[] byteArr1 = (byte[])pixels;
                stream.forEach(k -> {
                    long rounded = Math.round(byteArr1[k] * factor);
                    if (rounded < Byte.MIN_VALUE)
                        rounded = Byte.MIN_VALUE;
                    if (rounded > Byte.MAX_VALUE)
                        rounded = Byte.MAX_VALUE;
                    byteArr1[k] = (byte)rounded;
                });
                break;
            case SHORT:
                short[] shortArr = (short[])pixels;
                stream.forEach(k -> {
                    long rounded = Math.round(shortArr[k] * factor);
                    if (rounded < Short.MIN_VALUE)
                        rounded = Short.MIN_VALUE;
                    if (rounded > Short.MAX_VALUE)
                        rounded = Short.MAX_VALUE;
                    shortArr[k] = (short)rounded;
                });
                break;
            case USHORT:
                short[] unshortArr = (short[])pixels;
                stream.forEach(k -> {
                    long rounded = Math.round((unshortArr[k] & 0xffff) * factor);
                    if (rounded < 0)
                        rounded = 0;
                    if (rounded > 65535)
                        rounded = 65535;
                    unshortArr[k] = (short)((int) rounded & 0xffff);
                });
                break;
            case INT:
                int[] intArr = (int[])pixels;
                stream.forEach(k -> {
                    long rounded = Math.round(intArr[k] * factor);
                    if (rounded < Integer.MIN_VALUE)
                        rounded = Integer.MIN_VALUE;
                    if (rounded > Integer.MAX_VALUE)
                        rounded = Integer.MAX_VALUE;
                    intArr[k] = (int)rounded;
                });
                break;
            case UINT:
                int[] unIntArr = (int[])pixels;
                stream.forEach(k -> {
                    long rounded = Math.round((unIntArr[k] & 0xffffffffL) * factor);
                    if (rounded < 0)
                        rounded = 0L;
                    if (rounded > 0xffffffffL)
                        rounded = 0xffffffffL;
                    unIntArr[k] = (int) (rounded & 0xffffffffL);
                });
                break;
            case LONG:
                long[] longArr = (long[])pixels;
                stream.forEach(k -> {
                    // LONG is not clipped here. Math.round already saturates at Long.MIN_VALUE and
                    // Long.MAX_VALUE, and the long-to-double step drops precision above 2^53.
                    long rounded = Math.round(longArr[k] * factor);
                    longArr[k] = rounded;
                });
                break;
            case FLOAT:
            case COMPLEX:
                float[] floatArr = (float[])pixels;
                // Complex arrays are scaled element by element, so real and imaginary parts are
                // both multiplied and the phase is preserved for a positive factor.
                stream.forEach(k -> floatArr[k] = (float)(floatArr[k] * factor));
                break;
            case DOUBLE:
            case DOUBLECOMPLEX:
                double[] doubleArr = (double[])pixels;
                stream.forEach(k -> doubleArr[k] *= factor);
                break;
            case BINARY:
                BitSet bitSet = (BitSet)pixels;
                // Scaling a bit is treated as thresholding 1 × factor at 0.5. A factor below 0.5
                // clears the range; otherwise set bits stay set and clear bits stay clear. The
                // offsets are in bits here.
                if (factor < 0.5) bitSet.clear(offset, endOffset);
                break;
            default:
                throw new IllegalArgumentException("cannot rescale " + this + " pixels");
        }   // switch
    } // scale()

    /**
     * Shift the pixels in a supplied array in-place.
     * <p>
     * Shifting is done with no regard to the geometry (e.g. length x width) of the slice.
     *
     * @param pixels the pixels to be shifted. This should be cloned if the contents are to remain unchanged after the
     *               shifting operation.
     * @param amount The amount to shift the pixels.
     */
    public void shift(Object pixels, double amount) {
        // Shifts every pixel in the array, using the pixel count from getNPixels, so the same
        // length rules as scale apply.
        this.shift(pixels, amount, 0, this.getNPixels(pixels));
    }

    /**
     * Shift the pixels in a supplied array in-place.
     * <p>
     * Shifting is done with no regard to the geometry (e.g. length x width) of the slice.
     *
     * @param pixels  the pixels to be shifted. This should be cloned if the contents are to remain unchanged after the
     *                shifting operation.
     * @param amount  The amount to shift the pixels.
     * @param offset  Offset for input pixels.
     * @param nPixels Number of pixels to shift
     */
    public void shift(Object pixels, double amount, int offset, int nPixels) {
        int endOffset = offset + nPixels;
        if (this.isColourType()) {
            offset *= this.getArrayElementsPerPixel();
            endOffset *= this.getArrayElementsPerPixel();
        } else if (this.isComplex()) {
            offset *= 2;
            endOffset *= 2;
        }

        IntStream stream = IntStream.range(offset, endOffset).parallel();

        switch (this) {
            case RGB_INTERLACED:
            case RGB_BY_PLANE:
            case COLOURPACKED:
            case UBYTE:
                byte[] byteArr = (byte[])pixels;
                stream.forEach(k -> {
                    // The shifted unsigned value is rounded and clipped to 0..255. For example,
                    // 250 + 10 stores 255 and 5 - 10 stores 0.
                    long rounded = Math.round((byteArr[k] & 0xff) + amount);
                    if (rounded < 0)
                        rounded = 0;
                    if (rounded > 255)
                        rounded = 255;
                    byteArr[k] = (byte)((short)rounded & 0xff);
                });
                break;
            case BYTE:
                byte[] byteArr1 = (byte[])pixels;
                stream.forEach(k -> {
                    long rounded = Math.round(byteArr1[k] + amount);
                    if (rounded < Byte.MIN_VALUE)
                        rounded = Byte.MIN_VALUE;
                    if (rounded > Byte.MAX_VALUE)
                        rounded = Byte.MAX_VALUE;
                    byteArr1[k] = (byte)rounded;
                });
                break;
            case SHORT:
                short[] shortArr = (short[])pixels;
                stream.forEach(k -> {
                    long rounded = Math.round(shortArr[k] + amount);
                    if (rounded < Short.MIN_VALUE)
                        rounded = Short.MIN_VALUE;
                    if (rounded > Short.MAX_VALUE)
                        rounded = Short.MAX_VALUE;
                    shortArr[k] = (short)rounded;
                });
                break;
            case USHORT:
                short[] unshortArr = (short[])pixels;
                stream.forEach(k -> {
                    long rounded = Math.round((unshortArr[k] & 0xffff) + amount);
                    if (rounded < 0)
                        rounded = 0;
                    if (rounded > 65535)
                        rounded = 65535;
                    unshortArr[k] = (short)((int)rounded & 0xffff);
                });
                break;
            case INT:
                int[] intArr = (int[])pixels;
                stream.forEach(k -> {
                    long rounded = Math.round(intArr[k] + amount);
                    if (rounded < Integer.MIN_VALUE)
                        rounded = Integer.MIN_VALUE;
                    if (rounded > Integer.MAX_VALUE)
                        rounded = Integer.MAX_VALUE;
                    intArr[k] = (int) rounded;
                });
                break;
            case UINT:
                int[] unIntArr = (int[])pixels;
                stream.forEach(k -> {
                    long rounded = Math.round((unIntArr[k] & 0xffffffffL) + amount);
                    if (rounded < 0)
                        rounded = 0L;
                    if (rounded > 0xffffffffL)
                        rounded = 0xffffffffL;
                    unIntArr[k] = (int) (rounded & 0xffffffffL);
                });
                break;
            case LONG:
                long[] longArr = (long[])pixels;
                stream.forEach(k -> {
                    // LONG is not clipped, and Math.round saturates at the Long limits.
                    long rounded = Math.round(longArr[k] + amount);
                    longArr[k] = rounded;
                });
                break;
            case FLOAT:
            case COMPLEX:
                float[] floatArr = (float[])pixels;
                stream.forEach(k -> floatArr[k] = (float)(floatArr[k] + amount));
                break;
            case DOUBLE:
            case DOUBLECOMPLEX:
                double[] doubleArr = (double[])pixels;
                stream.forEach(k -> doubleArr[k] += amount);
                break;
            case BINARY:
                BitSet bitSet = (BitSet)pixels;
                if (amount < -0.5) bitSet.clear(offset, endOffset);
                else if (amount >= 0.5) bitSet.set(offset, endOffset);
                break;
            default:
                throw new IllegalArgumentException("cannot rescale " + this + " pixels");
        }
    } // shift()

    /**
     * Returns the luminance value of a colour.
     * <p>
     * This is an octet value in the range 0 to 255.
     * <p>
     * The luminance value is calculated as follows:
     * <pre>
     * 0.299 * red + 0.587 * green + 0.114 * blue
     * </pre>
     *
     */
    public static short toLuminance(byte red, byte green, byte blue) {
        // Channels are masked to unsigned before weighting. The weights sum to 1, so the result
        // lies in 0..255: white (255, 255, 255) gives 255, and pure red gives 0.299 × 255 =
        // 76.245, which rounds to 76.
        return (short)Math.round((0.299F * (red & 0xff)) +
                                     (0.587F * (green & 0xff)) +
                                     (0.114F * (blue & 0xff)));
    }


    /**
     * Returns the luminance value of a colour.
     * <p>
     * This is an octet value in the range 0 to 255.
     * <p>
     * The luminance value is calculated as follows:
     * <pre>
     * 0.299 * red + 0.587 * green + 0.114 * blue
     * </pre>
     */
    public static short getLuminance(Color c) {
        // This uses the same weights as toLuminance but reads the already-unsigned channels of a
        // Color, and it ignores alpha.
        return (short)Math.round((0.299F * c.getRed()) + (0.587F * c.getGreen()) + (0.114F * c.getBlue()));
    }

    /**
     * Returns the pixel value at the designated co-ordinates.
     * <p>
     * Slice pixels are read from top left to bottom right, from left to right.  In other words, contiguous pixel
     * values lie adjacent along rows, rather than along columns.
     * <p>
     * Returns null if the supplied pixel array is null, or the given pixel co-ordinates are outside the image area.
     * <p>
     * If the image pixels are Complex, the returned pixel value will be a FloatComplex or DoubleComplex value.
     *
     * @param pixels       Slice pixels.
     * @param col          X co-ordinate in pixel units.
     * @param row          Y co-ordinate in pixel units.
     * @param yDim         Matrix size in the X direction (the number of columns in the image).
     * @param zDim         Matrix size in the Y direction (the number of rows in the image).
     * @param sliceFirstIx Index of slice (starting at zero).
     * @return The pixel value at the given location, as a Byte, a (possibly negative) Short, an Integer, a Float, a
     * Complex, or a Color, depending on the image type. Returns null if the given pixel co-ordinates are outside the
     * image area, or the supplied pixel array is null.
     */
    public Object getPixelValue(Object pixels, int col, int row, int yDim, int zDim, int sliceFirstIx) {
        // sanity check on inputs
        if (pixels == null || col < 0 || col >= yDim || row < 0 || row >= zDim)
            return null;

        Object result = null;

        // sliceFirstIx is added as a pixel offset, not a slice number. For example, yDim 256, row
        // 2, col 3 and a slice starting at pixel 65536 give 65536 + 512 + 3 = 66051. Only col and
        // row are bounds-checked, so sliceFirstIx must keep the index inside the array.
        int index = sliceFirstIx + (row * yDim) + col;  // index into pixel array
        switch (this) {
            case FLOAT:
                result = Float.valueOf(((float[])pixels)[index]);
                break;
            case DOUBLE:
                result = Double.valueOf(((double[])pixels)[index]);
                break;
            case BINARY:
                result = Boolean.valueOf(((BitSet)pixels).get(index));
                break;
            case BYTE:
                result = ((byte[])pixels)[index];
                break;
            case UBYTE:
                // Unsigned values are returned in the next wider box so that they stay
                // non-negative: UBYTE as Short, USHORT as Integer and UINT as Long. setPixelValue
                // expects the same classes back.
                result = (short)(((byte[])pixels)[index] & 0xff);
                break;
            case SHORT:
                result = ((short[])pixels)[index];
                break;
            case USHORT:
                result = Integer.valueOf(((short[])pixels)[index] & 0xffff);
                break;
            case INT:
                result = ((int[])pixels)[index];
                break;
            case UINT:
                result = Long.valueOf(((int[])pixels)[index] & 0xffffffffL);
                break;
            case COMPLEX:
                // Complex pixels occupy two slots, so the real part is at 2 * index and the
                // imaginary part at 2 * index + 1. For index 66051 these are 132102 and 132103.
                result = new FloatComplex(((float[])pixels)[2 * index], ((float[])pixels)[2 * index + 1]);
                break;
            case DOUBLECOMPLEX:
                result = new DoubleComplex(((double[])pixels)[2 * index], ((double[])pixels)[2 * index + 1]);
                break;
            case RGB_INTERLACED:
            case RGB_BY_PLANE:
            case COLOURPACKED:
                final byte[] byteImage = (byte[])pixels;
                int red, green, blue;
                if (this == PixelDataType.RGB_INTERLACED) {
                    red = byteImage[3 * index] & 0xff;
                    green = byteImage[3 * index + 1] & 0xff;
                    blue = byteImage[3 * index + 2] & 0xff;
                } else if (this == PixelDataType.RGB_BY_PLANE) {
                    // For RGB_BY_PLANE, the plane length comes from the whole array. If the array
                    // holds several slices, each plane spans them all, and index counts pixels
                    // within a plane.
                    final int length = byteImage.length / 3;
                    red = byteImage[index] & 0xff;
                    green = byteImage[index + length] & 0xff;
                    blue = byteImage[index + length + length] & 0xff;
                } else // colour packed
                {
                    red = byteImage[4 * index] & 0xff;
                    green = byteImage[4 * index + 1] & 0xff;
                    blue = byteImage[4 * index + 2] & 0xff;
                }
                result = new Color(red, green, blue);
                break;
            case LONG:
                result = Long.valueOf(((long[])pixels)[index]);
                break;
            case UNDEFINED:
            default:
                throw new InternalError("can't get pixel value for images of type " + this);
        }

        return result;
    } // getPixelValue()

    /**
     * Sets the pixel value at the designated co-ordinates.
     * <p>
     * Slice pixels are read from top left to bottom right, from left to right.  In other words, contiguous pixel
     * values lie adjacent along rows, rather than along columns.
     * <p>
     * If the supplied pixel array is null, or the given pixel co-ordinates are outside the image area, nothing is
     * performed.
     *
     * @param pixels       Slice pixels.
     * @param col          X co-ordinate in pixel units.
     * @param row          Y co-ordinate in pixel units.
     * @param yDim         Matrix size in the X direction (the number of columns in the image).
     * @param zDim         Matrix size in the Y direction (the number of rows in the image).
     * @param sliceFirstIx Index of slice (starting at zero).
     * @param newValue     the new pixel value. Depending on the current image type, the allowed classes are as follows:
     *                     <table style="background-color: #EEEEEE;" border="1" cellpadding="3">
     *                     <tr><td>{@link FLOAT}</td><td>Float</td></tr>
     *                     <tr><td>{@link DOUBLE}</td><td>Double</td></tr>
     *                     <tr><td>{@link BINARY}</td><td>Boolean</td></tr>
     *                     <tr><td>{@link BYTE}</td><td>{@link Byte}</td></tr>
     *                     <tr><td>{@link UBYTE}</td><td>{@link Short}</td></tr>
     *                     <tr><td>{@link SHORT}</td><td>{@link Short}</td></tr>
     *                     <tr><td>{@link USHORT}</td><td>{@link Integer}</td></tr>
     *                     <tr><td>{@link INT}</td><td>{@link Integer}</td></tr>
     *                     <tr><td>{@link UINT}</td><td>{@link Long}</td></tr>
     *                     <tr><td>{@link LONG}</td><td>{@link Long}</td></tr>
     *                     <tr><td>{@link COMPLEX}</td><td>{@link FloatComplex}</td></tr>
     *                     <tr><td>{@link DOUBLECOMPLEX}</td><td>{@link DoubleComplex}</td></tr>
     *                     <tr><td>{@link RGB_INTERLACED}, {@link RGB_BY_PLANE}, {@link COLOURPACKED}</td><td>{@link Color}</td></tr>
     *                     </table>
     */
    public void setPixelValue(Object pixels, int col, int row, int yDim, int zDim, int sliceFirstIx, Object newValue) {
        // sanity check on inputs
        if (pixels == null || col < 0 || col >= yDim || row < 0 || row >= zDim)
            return;

        try {
            int index = sliceFirstIx + (row * yDim) + col;  // index into pixel array
            switch (this) {
                case FLOAT:
                    ((float[])pixels)[index] = (Float)newValue;
                    break;
                case DOUBLE:
                    ((double[])pixels)[index] = (Double)newValue;
                    break;
                case BINARY:
                    ((BitSet)pixels).set(index, (Boolean)newValue);
                    break;
                case BYTE:
                    ((byte[])pixels)[index] = (Byte)newValue;
                    break;
                case UBYTE:
                    // An out-of-range Short is clipped into 0..255 before storing. For example,
                    // 300 stores 255 and -5 stores 0.
                    short newUByte = (Short)newValue;
                    if (newUByte < 0) newUByte = 0;
                    if (newUByte > 255) newUByte = 255;
                    ((byte[])pixels)[index] = (byte)(newUByte & 0xff);
                    break;
                case SHORT:
                    short newShort = (Short)newValue;
                    if (newShort < Short.MIN_VALUE) newShort = Short.MIN_VALUE;
                    if (newShort > Short.MAX_VALUE) newShort = Short.MAX_VALUE;
                    ((short[])pixels)[index] = newShort;
                    break;
                case USHORT:
                    int newUShort = (Integer)newValue;
                    if (newUShort < 0) newUShort = 0;
                    if (newUShort > 65535) newUShort = 65535;
                    ((short[])pixels)[index] = (short)(newUShort & 0xffff);
                    break;
                case INT:
                    ((int[])pixels)[index] = (Integer)newValue;
                    break;
                case UINT:
                    // A Long is clipped into the unsigned 32-bit range and stored as its low 32
                    // bits. For example, 4294967295 is stored as int -1.
                    long newUInt = (Long)newValue;
                    if (newUInt < 0) newUInt = 0;
                    if (newUInt > 0xffffffffL) newUInt = 0xffffffffL;
                    ((int[])pixels)[index] = (int)(newUInt & 0xffffffffL);
                    break;
                case LONG:
                    ((long[])pixels)[index] = (Long)newValue;
                    break;
                // The box must be FloatComplex for COMPLEX and DoubleComplex for DOUBLECOMPLEX.
                // Any other class raises ClassCastException, which becomes
                // IllegalArgumentException below.
                case COMPLEX:
                    ((float[])pixels)[2 * index] = (float)((FloatComplex)newValue).getReal();
                    ((float[])pixels)[2 * index + 1] = (float)((FloatComplex)newValue).getImag();
                    break;
                case DOUBLECOMPLEX:
                    ((double[])pixels)[2 * index] = ((DoubleComplex)newValue).getReal();
                    ((double[])pixels)[2 * index + 1] = ((DoubleComplex)newValue).getImag();
                    break;
                case RGB_INTERLACED:
                case RGB_BY_PLANE:
                case COLOURPACKED:
                    Color colour = (Color)newValue;
                    final byte[] byteImagePixels = (byte[])pixels;
                    if (this == PixelDataType.RGB_INTERLACED) {
                        byteImagePixels[3 * index] = (byte)(colour.getRed() & 0xff);
                        byteImagePixels[3 * index + 1] = (byte)(colour.getGreen() & 0xff);
                        byteImagePixels[3 * index + 2] = (byte)(colour.getBlue() & 0xff);
                    } else if (this == PixelDataType.RGB_BY_PLANE) {
                        final int length = byteImagePixels.length / 3;
                        byteImagePixels[index] = (byte)(colour.getRed() & 0xff);
                        byteImagePixels[index + length] = (byte)(colour.getGreen() & 0xff);
                        byteImagePixels[index + 2 * length] = (byte)(colour.getBlue() & 0xff);
                    } else // colour packed
                    {
                        // Only R, G and B are written into a packed pixel. The alpha byte keeps
                        // its previous value.
                        byteImagePixels[4 * index] = (byte)(colour.getRed() & 0xff);
                        byteImagePixels[4 * index + 1] = (byte)(colour.getGreen() & 0xff);
                        byteImagePixels[4 * index + 2] = (byte)(colour.getBlue() & 0xff);
                    }
                    break;
                case UNDEFINED:
                default:
                    throw new InternalError("can't set pixel value for images of type " + this);
            }
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("wrong type supplied: " + ex.getMessage(), ex);
        }
    } // setPixelValue()

    /**
     * Calculates an interpolated value of a pixel.
     * <p>
     * If the pixels supplied are Complex, the real component is interpolated and the imaginary component is scaled.
     * If the pixels supplied are colour, then interpolation is done in RGB colour space, and the resulting
     * components are clipped to the allowed range.
     * <p>
     * For integer types, the interpolated value is rounded and clipped to the range of the data type.
     *
     * @param pixel    The pixel to be interpolated.
     * @param other    The value to be used in interpolation.
     * @param fraction The amount of interpolation, in the range 0.0 (no interpolation) to 1.0 (interpolation to value).
     * @return The interpolated value of a real pixel value.  For example, if the pixels are colour, then a Color
     * object is returned.
     * @throws IllegalArgumentException if the pixel supplied is not of the appropriate type.
     */
    public Object interpolate(Object pixel, double other, double fraction) {
        try {
            // A ClassCastException from a pixel of the wrong box class becomes
            // IllegalArgumentException.
            if (this.isColourType()) {
                Color c = (Color)pixel;
                // Colour interpolation works on 0..1 components. The scalar other is spread over
                // all three channels as a grey target. For example, red 200 moved towards 100 at
                // fraction 0.5 gives 150/255 for red, while green and blue 0 give 50/255 each.
                Color3f c1 = new Color3f(c.getRed() / 255.0F,
                                         c.getGreen() / 255.0F,
                                         c.getBlue() / 255.0F);
                Color3f c2 = new Color3f((float)other / 255.0F,
                                         (float)other / 255.0F,
                                         (float)other / 255.0F);
                c1.interpolate(c2, (float)fraction);
                float[] rgb = new float[3];
                c1.get(rgb);
                // A fraction outside 0..1, or an other outside 0..255, can push components past
                // the ends, so each is clipped to 0..1 before the Color is built.
                for (int i = 0; i < 3; i++) {
                    if (rgb[i] < 0.0F) rgb[i] = 0.0F;
                    if (rgb[i] > 1.0F) rgb[i] = 1.0F;
                }
                c1.set(rgb);
                return c1.get();
            } else if (this.isComplex()) {
                if (this == PixelDataType.COMPLEX) {
                    FloatComplex comp = (FloatComplex)pixel;
                    double newReal = ((1.0D - fraction) * comp.getReal()) + (fraction * other);
                    // Only the real part moves towards other. The imaginary part is multiplied by
                    // (1 - fraction), so at fraction 1 the result is purely real and equal to
                    // other.
                    double newImag = ((1.0D - fraction) * comp.getImag());  // imaginary part is only scaled
                    return new FloatComplex((float)newReal, (float)newImag);
                } else {
                    DoubleComplex comp = (DoubleComplex)pixel;
                    double newReal = ((1.0D - fraction) * comp.getReal()) + (fraction * other);
                    double newImag = ((1.0D - fraction) * comp.getImag());  // imaginary part is only scaled
                    return new DoubleComplex(newReal, newImag);
                }
            } else {
                double newVal;
                switch (this) {
                    case BYTE:
                        // For a byte pixel, the result is linear: (1 - fraction) * pixel +
                        // fraction * other. Reaching or passing an end returns that end exactly,
                        // and otherwise the value is rounded. For example, 100 towards 120 at 0.25
                        // gives 105.
                        newVal = ((1.0D - fraction) * ((Byte)pixel).byteValue()) + (fraction * other);
                        if (newVal >= Byte.MAX_VALUE)
                            return Byte.MAX_VALUE;
                        else if (newVal <= Byte.MIN_VALUE)
                            return Byte.MIN_VALUE;
                        else
                            return (byte)StrictMath.round(newVal);
                    case UBYTE:
                        // UBYTE pixels arrive as Short and are returned as Short in 0..255,
                        // matching getPixelValue. For example, 100 towards 200 at 0.25 gives 125.
                        newVal = ((1.0D - fraction) * ((Short)pixel).shortValue()) + (fraction * other);
                        if (newVal >= 255)
                            return (short)255;
                        else if (newVal <= 0)
                            return (short)0;
                        else
                            return (short)StrictMath.round(newVal);
                    case SHORT:
                        newVal = ((1.0D - fraction) * ((Short)pixel).shortValue()) + (fraction * other);
                        if (newVal >= Short.MAX_VALUE)
                            return Short.MAX_VALUE;
                        else if (newVal <= Short.MIN_VALUE)
                            return Short.MIN_VALUE;
                        else
                            return (short)StrictMath.round(newVal);
                    case USHORT:
                        newVal = ((1.0D - fraction) * ((Integer)pixel).intValue()) + (fraction * other);
                        if (newVal >= 65535)
                            return 65535;
                        else if (newVal <= 0)
                            return 0;
                        else
                            return (int)StrictMath.round(newVal);
                    case INT:
                        newVal = ((1.0D - fraction) * ((Integer)pixel).intValue()) + (fraction * other);
                        if (newVal >= Integer.MAX_VALUE)
                            return Integer.MAX_VALUE;
                        else if (newVal <= Integer.MIN_VALUE)
                            return Integer.MIN_VALUE;
                        else
                            return (int)StrictMath.round(newVal);
                    case UINT:
                        newVal = ((1.0D - fraction) * ((Long)pixel).longValue()) + (fraction * other);
                        // UINT results stay within 0..4294967295 and are returned as Long.
                        if (newVal >= 4294967295.0D)
                            return 0xffffffffL;
                        else if (newVal <= 0)
                            return (long)0;
                        else
                            return StrictMath.round(newVal);
                    case LONG:
                        newVal = ((1.0D - fraction) * ((Long)pixel).longValue()) + (fraction * other);
                        if (newVal >= Long.MAX_VALUE)
                            return Long.MAX_VALUE;
                        else if (newVal <= Long.MIN_VALUE)
                            return Long.MIN_VALUE;
                        else
                            return StrictMath.round(newVal);
                    case FLOAT:
                        return (float)(((1.0D - fraction) * ((Float)pixel).floatValue()) + (fraction * other));
                    case DOUBLE:
                        return Double.valueOf(((1.0D - fraction) * ((Double)pixel).doubleValue()) +
                                                  (fraction * other));
                    case BINARY:
                        // The binary pixel is blended as 0 or 1 and thresholded at 0.5. For
                        // example, true towards 0 at fraction 0.5 gives exactly 0.5, so the result
                        // is TRUE.
                        return (((1.0D - fraction) * (((Boolean)pixel) ? 1.0D : 0.0D)) + (fraction * other)) >= 0.5D ?
                               Boolean.TRUE : Boolean.FALSE;
                    default:
                        throw new InternalError("pixel type " + this.toString() + " is not supported");
                }
            }
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("wrong primitive type supplied: " + ex.getMessage(), ex);
        }
    } // interpolate()

    /**
     * Flip an array of pixels in the X dimension (in-place; no extra storage required).
     * <p>
     * For example, a 3 x 3 image with the following pixel values arranged row-wise, for example:
     * <pre>
     *   1  2  3
     *   4  5  6
     *   7  8  9
     * </pre>
     * would be flipped to:
     * <pre>
     *   7  8  9
     *   4  5  6
     *   1  2  3
     * </pre>
     * <p>
     * Flipping is done with no regard to the geometry of the slice apart from the width and the height.
     *
     * @param pixels The pixels to be flipped.
     * @param width  the number of columns in a slice.
     * @param height the number of rows in a slice.
     * @throws InvalidImageException If we get an unexpected primitive type.
     */
    public void flipX(Object pixels, int width, int height) throws InvalidImageException {
        if (pixels instanceof BitSet) {
            BitSet pix = (BitSet)pixels;
            // The array must be a whole number of slices. For example, 45 values with width 5 and
            // height 4 give 2 slices, and 2 × 20 ≠ 45 throws. A width or height of zero raises
            // ArithmeticException from the division.
            int nbrSlices = pix.size() / height / width;
            if (nbrSlices * height * width != pix.size()) {
                throw new InvalidImageException("can't flip a partial slice");
            }
            for (int i = 0; i < nbrSlices; i++) {
                int sliceStart = i * height * width;
                // Despite the name, whole rows are swapped top to bottom within each slice. Only
                // height / 2 pairs are visited, so with height 5 the pairs are rows 0↔4 and 1↔3,
                // and row 2 stays in place.
                for (int row = 0; row < height / 2; row++) {
                    int rowStart = sliceStart + row * width;
                    int rowStartTranspose = sliceStart + (height - row - 1) * width;
                    for (int column = 0; column < width; column++) {
                        boolean tmp = pix.get(rowStartTranspose + column);
                        pix.set(rowStartTranspose + column, pix.get(rowStart + column));
                        pix.set(rowStart + column, tmp);
                    } // for x
                } // for y
            } // for slices
        } else if (pixels instanceof byte[]) {
            byte[] pix = (byte[])pixels;
            byte tmp;

            if (this == PixelDataType.BYTE || this == PixelDataType.UBYTE) {
                int nbrSlices = pix.length / height / width;
                if (nbrSlices * height * width != pix.length) {
                    throw new InvalidImageException("can't flip a partial slice");
                }
                for (int i = 0; i < nbrSlices; i++) {
                    int sliceStart = i * height * width;
                    for (int row = 0; row < height / 2; row++) {
                        int rowStart = sliceStart + row * width;
                        int rowStartTransposed = sliceStart + (height - row - 1) * width;
                        for (int column = 0; column < width; column++) {
                            tmp = pix[rowStartTransposed + column];
                            pix[rowStartTransposed + column] = pix[rowStart + column];
                            pix[rowStart + column] = tmp;
                        } // for x
                    } // for y
                } // for slices
            } else if (this == PixelDataType.RGB_BY_PLANE) {
                // sliceStart and the row offsets are positions within one plane. Each swap is
                // repeated in all three planes, at plane × nbrPixelsPerPlane.
                int nbrPixelsPerPlane = pix.length / 3;
                int nbrSlices = nbrPixelsPerPlane / height / width;
                if (nbrSlices * height * width * 3 != pix.length) {
                    throw new InvalidImageException("can't flip a partial slice");
                }
                for (int i = 0; i < nbrSlices; i++) {
                    int sliceStart = i * height * width;
                    for (int row = 0; row < height / 2; row++) {
                        int rowStart = sliceStart + row * width;
                        int rowStartTransposed = sliceStart + (height - row - 1) * width;
                        for (int column = 0; column < width; column++) {
                            for (int plane = 0; plane < 3; plane++) {
                                tmp = pix[rowStartTransposed + column + plane * nbrPixelsPerPlane];
                                pix[rowStartTransposed + column + plane * nbrPixelsPerPlane] =
                                    pix[rowStart + column + plane * nbrPixelsPerPlane];
                                pix[rowStart + column + plane * nbrPixelsPerPlane] = tmp;
                            } // for plane
                        } // for x
                    } // for y
                } // for slices
            } else if (this == PixelDataType.RGB_INTERLACED || this == PixelDataType.COLOURPACKED) {
                int bytesPerPixel = 3;
                if (this == PixelDataType.COLOURPACKED) {
                    bytesPerPixel = 4;
                }
                int nbrSlices = pix.length / bytesPerPixel / height / width;
                if (nbrSlices * height * width * bytesPerPixel != pix.length) {
                    throw new InvalidImageException("can't flip a partial slice");
                }
                for (int i = 0; i < nbrSlices; i++) {
                    // For interlaced and packed colour, every offset is scaled by the bytes per
                    // pixel, and all bands are swapped together so that a pixel's channels stay
                    // together, including alpha for COLOURPACKED.
                    int sliceStart = i * height * width * bytesPerPixel;
                    for (int row = 0; row < height / 2; row++) {
                        int rowStart = sliceStart + row * width * bytesPerPixel;
                        int rowStartTransposed = sliceStart + (height - row - 1) * width * bytesPerPixel;
                        for (int column = 0; column < width; column++) {
                            for (int band = 0; band < bytesPerPixel; band++) {
                                tmp = pix[rowStartTransposed + column * bytesPerPixel + band];
                                pix[rowStartTransposed + column * bytesPerPixel + band] =
                                    pix[rowStart + column * bytesPerPixel + band];
                                pix[rowStart + column * bytesPerPixel + band] = tmp;
                            } // for band
                        } // for x
                    } // for y
                } // for slices
            } else {
                throw new InvalidImageException("cannot flip images of type " + this.toString());
            }
        } else if (pixels instanceof short[]) {
            // The short, int and long branches flip one element per pixel whatever this type is.
            // The slice check is done on the raw array length.
            short[] pix = (short[])pixels;
            short tmp;

            int nbrSlices = pix.length / height / width;
            if (nbrSlices * height * width != pix.length) {
                throw new InvalidImageException("can't flip a partial slice");
            }
            for (int i = 0; i < nbrSlices; i++) {
                int sliceStart = i * height * width;
                for (int row = 0; row < height / 2; row++) {
                    int rowStart = sliceStart + row * width;
                    int rowStartTransposed = sliceStart + (height - row - 1) * width;
                    for (int column = 0; column < width; column++) {
                        tmp = pix[rowStartTransposed + column];
                        pix[rowStartTransposed + column] = pix[rowStart + column];
                        pix[rowStart + column] = tmp;
                    } // for x
                } // for y
            } // for slices
        } else if (pixels instanceof int[]) {
            int[] pix = (int[])pixels;
            int tmp;

            int nbrSlices = pix.length / height / width;
            if (nbrSlices * height * width != pix.length) {
                throw new InvalidImageException("can't flip a partial slice");
            }
            for (int i = 0; i < nbrSlices; i++) {
                int sliceStart = i * height * width;
                for (int row = 0; row < height / 2; row++) {
                    int rowStart = sliceStart + row * width;
                    int rowStartTransposed = sliceStart + (height - row - 1) * width;
                    for (int column = 0; column < width; column++) {
                        tmp = pix[rowStartTransposed + column];
                        pix[rowStartTransposed + column] = pix[rowStart + column];
                        pix[rowStart + column] = tmp;
                    } // for x
                } // for y
            } // for slices
        } else if (pixels instanceof long[]) {
            long[] pix = (long[])pixels;
            long tmp;

            int nbrSlices = pix.length / height / width;
            if (nbrSlices * height * width != pix.length) {
                throw new InvalidImageException("can't flip a partial slice");
            }
            for (int i = 0; i < nbrSlices; i++) {
                int sliceStart = i * height * width;
                for (int row = 0; row < height / 2; row++) {
                    int rowStart = sliceStart + row * width;
                    int rowStartTransposed = sliceStart + (height - row - 1) * width;
                    for (int column = 0; column < width; column++) {
                        tmp = pix[rowStartTransposed + column];
                        pix[rowStartTransposed + column] = pix[rowStart + column];
                        pix[rowStart + column] = tmp;
                    } // for x
                } // for y
            } // for slices
        } else if (pixels instanceof float[]) {
            float[] pix = (float[])pixels;
            float tmp;

            if (this == PixelDataType.FLOAT) {
                int nbrSlices = pix.length / height / width;
                if (nbrSlices * height * width != pix.length) {
                    throw new InvalidImageException("can't flip a partial slice");
                }
                for (int i = 0; i < nbrSlices; i++) {
                    int sliceStart = i * height * width;
                    for (int row = 0; row < height / 2; row++) {
                        int rowStart = sliceStart + row * width;
                        int rowStartTransposed = sliceStart + (height - row - 1) * width;
                        for (int column = 0; column < width; column++) {
                            tmp = pix[rowStartTransposed + column];
                            pix[rowStartTransposed + column] = pix[rowStart + column];
                            pix[rowStart + column] = tmp;
                        } // for x
                    } // for y
                } // for slices
            } else if (this == PixelDataType.COMPLEX) {
                // Complex slices take two floats per pixel, so the slice length and the row stride
                // are doubled, and both halves of each pixel are swapped together.
                int nbrSlices = pix.length / height / width / 2;
                if (nbrSlices * height * width * 2 != pix.length) {
                    throw new InvalidImageException("can't flip a partial slice");
                }
                for (int i = 0; i < nbrSlices; i++) {
                    int sliceStart = i * height * width * 2;
                    for (int row = 0; row < height / 2; row++) {
                        int rowStart = sliceStart + row * width * 2;
                        int rowStartTransposed = sliceStart + (height - row - 1) * width * 2;
                        for (int column = 0; column < width; column++) {
                            tmp = pix[rowStartTransposed + column * 2];
                            pix[rowStartTransposed + column * 2] = pix[rowStart + column * 2];
                            pix[rowStart + column * 2] = tmp;
                            tmp = pix[rowStartTransposed + column * 2 + 1];
                            pix[rowStartTransposed + column * 2 + 1] = pix[rowStart + column * 2 + 1];
                            pix[rowStart + column * 2 + 1] = tmp;
                        } // for x
                    } // for y
                } // for slices
            } else {
                throw new InvalidImageException("cannot flip images of type " + this.toString());
            }
        } else if (pixels instanceof double[]) {
            double[] pix = (double[])pixels;
            double tmp;

            if (this == PixelDataType.DOUBLE) {
                int nbrSlices = pix.length / height / width;
                if (nbrSlices * height * width != pix.length) {
                    throw new InvalidImageException("can't flip a partial slice");
                }
                for (int i = 0; i < nbrSlices; i++) {
                    int sliceStart = i * height * width;
                    for (int row = 0; row < height / 2; row++) {
                        int rowStart = sliceStart + row * width;
                        int rowStartTransposed = sliceStart + (height - row - 1) * width;
                        for (int column = 0; column < width; column++) {
                            tmp = pix[rowStartTransposed + column];
                            pix[rowStartTransposed + column] = pix[rowStart + column];
                            pix[rowStart + column] = tmp;
                        } // for x
                    } // for y
                } // for slices
            } else if (this == PixelDataType.DOUBLECOMPLEX) {
                int nbrSlices = pix.length / height / width / 2;
                if (nbrSlices * height * width * 2 != pix.length) {
                    throw new InvalidImageException("can't flip a partial slice");
                }
                for (int i = 0; i < nbrSlices; i++) {
                    int sliceStart = i * height * width * 2;
                    for (int row = 0; row < height / 2; row++) {
                        int rowStart = sliceStart + row * width * 2;
                        int rowStartTransposed = sliceStart + (height - row - 1) * width * 2;
                        for (int column = 0; column < width; column++) {
                            tmp = pix[rowStartTransposed + column * 2];
                            pix[rowStartTransposed + column * 2] = pix[rowStart + column * 2];
                            pix[rowStart + column * 2] = tmp;
                            tmp = pix[rowStartTransposed + column * 2 + 1];
                            pix[rowStartTransposed + column * 2 + 1] = pix[rowStart + column * 2 + 1];
                            pix[rowStart + column * 2 + 1] = tmp;
                        } // for x
                    } // for y
                } // for slices
            } else {
                throw new InvalidImageException("cannot flip images of type " + this.toString());
            }
        } else {
            throw new InvalidImageException("cannot flip images of type " + this.toString());
        }

    }

    /**
     * Flip an array of pixels in the Y dimension (in-place; no extra storage required).
     * <p>
     * For example, a 3 x 3 image with the following pixel values arranged rowwise, for example:
     * <pre>
     *   1  2  3
     *   4  5  6
     *   7  8  9
     * </pre>
     * would be flipped to:
     * <pre>
     *   3  2  1
     *   6  5  4
     *   9  8  7
     * </pre>
     * <p>
     * Flipping is done with no regard to the geometry of the slice apart from a single parameter the width.
     *
     * @param pixels The pixels to be flipped.
     * @param width  the number of columns in a slice.
     * @throws InvalidImageException if one of the rows does not have the expected width.
     */
    public void flipY(Object pixels, int width) throws InvalidImageException {
        if (pixels instanceof BitSet) {
            BitSet pix = (BitSet)pixels;
            // Each row is mirrored on its own, so slice boundaries do not matter. The array only
            // needs to be a whole number of rows of the given width.
            int nbrRows = pix.size() / width;
            if (nbrRows * width != pix.size()) {
                throw new InvalidImageException("can't flip a partial row");
            }

            for (int row = 0; row < nbrRows; row++) {
                int rowStart = row * width;
                // Only width / 2 columns are visited. With width 5, columns 0↔4 and 1↔3 are
                // swapped, and column 2 stays in place.
                for (int column = 0; column < width / 2; column++) {
                    boolean tmp = pix.get(rowStart + width - column - 1);
                    pix.set(rowStart + width - column - 1, pix.get(rowStart + column));
                    pix.set(rowStart + column, tmp);
                } // for x
            } // for y
        } else if (pixels instanceof byte[]) {
            byte[] pix = (byte[])pixels;
            byte tmp;

            if (this == PixelDataType.BYTE || this == PixelDataType.UBYTE) {
                int nbrRows = pix.length / width;
                if (nbrRows * width != pix.length) {
                    throw new InvalidImageException("can't flip a partial row");
                }

                for (int row = 0; row < nbrRows; row++) {
                    int rowStart = row * width;
                    for (int column = 0; column < width / 2; column++) {
                        tmp = pix[rowStart + width - column - 1];
                        pix[rowStart + width - column - 1] = pix[rowStart + column];
                        pix[rowStart + column] = tmp;
                    } // for x
                } // for y
            } else if (this == PixelDataType.RGB_BY_PLANE) {
                int nbrPixelsPerPlane = pix.length / 3;
                int nbrRows = nbrPixelsPerPlane / width;
                if (nbrRows * width * 3 != pix.length) {
                    throw new InvalidImageException("can't flip a partial row");
                }

                for (int row = 0; row < nbrRows; row++) {
                    // Row starts are plane positions, and each swap is repeated in the three
                    // planes, at plane × nbrPixelsPerPlane.
                    int rowStart = row * width;
                    for (int column = 0; column < width / 2; column++) {
                        for (int plane = 0; plane < 3; plane++) {
                            tmp = pix[rowStart + width - column - 1 + plane * nbrPixelsPerPlane];
                            pix[rowStart + width - column - 1 + plane * nbrPixelsPerPlane] =
                                pix[rowStart + column + plane * nbrPixelsPerPlane];
                            pix[rowStart + column + plane * nbrPixelsPerPlane] = tmp;
                        } // for plane
                    } // for x
                } // for y
            } else if (this == PixelDataType.RGB_INTERLACED || this == PixelDataType.COLOURPACKED) {
                int bytesPerPixel = 3;
                if (this == PixelDataType.COLOURPACKED) {
                    bytesPerPixel = 4;
                }
                int nbrRows = pix.length / bytesPerPixel / width;
                if (nbrRows * width * bytesPerPixel != pix.length) {
                    throw new InvalidImageException("can't flip a partial row");
                }

                for (int row = 0; row < nbrRows; row++) {
                    // Row starts and column positions are scaled by the bytes per pixel, and each
                    // byte of a pixel is swapped with the matching byte of its mirror.
                    int rowStart = row * width * bytesPerPixel;
                    for (int column = 0; column < width / 2; column++) {
                        for (int byt = 0; byt < bytesPerPixel; byt++) {
                            tmp = pix[rowStart + (width - column - 1) * bytesPerPixel + byt];
                            pix[rowStart + (width - column - 1) * bytesPerPixel + byt] =
                                pix[rowStart + column * bytesPerPixel + byt];
                            pix[rowStart + column * bytesPerPixel + byt] = tmp;
                        } // for byte
                    } // for x
                } // for y
            } else {
                throw new InvalidImageException("cannot flip images of type " + this.toString());
            }
        } else if (pixels instanceof short[]) {
            short[] pix = (short[])pixels;
            short tmp;

            int nbrRows = pix.length / width;
            if (nbrRows * width != pix.length) {
                throw new InvalidImageException("can't flip a partial row");
            }

            for (int row = 0; row < nbrRows; row++) {
                int rowStart = row * width;
                for (int column = 0; column < width / 2; column++) {
                    tmp = pix[rowStart + width - column - 1];
                    pix[rowStart + width - column - 1] = pix[rowStart + column];
                    pix[rowStart + column] = tmp;
                } // for x
            } // for y
        } else if (pixels instanceof int[]) {
            int[] pix = (int[])pixels;
            int tmp;

            int nbrRows = pix.length / width;
            if (nbrRows * width != pix.length) {
                throw new InvalidImageException("can't flip a partial row");
            }

            for (int row = 0; row < nbrRows; row++) {
                int rowStart = row * width;
                for (int column = 0; column < width / 2; column++) {
                    tmp = pix[rowStart + width - column - 1];
                    pix[rowStart + width - column - 1] = pix[rowStart + column];
                    pix[rowStart + column] = tmp;
                } // for x
            } // for y
        } else if (pixels instanceof long[]) {
            long[] pix = (long[])pixels;
            long tmp;

            int nbrRows = pix.length / width;
            if (nbrRows * width != pix.length) {
                throw new InvalidImageException("can't flip a partial row");
            }

            for (int row = 0; row < nbrRows; row++) {
                int rowStart = row * width;
                for (int column = 0; column < width / 2; column++) {
                    tmp = pix[rowStart + width - column - 1];
                    pix[rowStart + width - column - 1] = pix[rowStart + column];
                    pix[rowStart + column] = tmp;
                } // for x
            } // for y
        } else if (pixels instanceof float[]) {
            float[] pix = (float[])pixels;
            float tmp;

            if (this == PixelDataType.FLOAT) {
                int nbrRows = pix.length / width;
                if (nbrRows * width != pix.length) {
                    throw new InvalidImageException("can't flip a partial row");
                }

                for (int row = 0; row < nbrRows; row++) {
                    int rowStart = row * width;
                    for (int column = 0; column < width / 2; column++) {
                        tmp = pix[rowStart + width - column - 1];
                        pix[rowStart + width - column - 1] = pix[rowStart + column];
                        pix[rowStart + column] = tmp;
                    } // for x
                } // for y
            } else if (this == PixelDataType.COMPLEX) {
                int nbrRows = pix.length / width / 2;
                if (nbrRows * width * 2 != pix.length) {
                    throw new InvalidImageException("can't flip a partial row");
                }

                for (int row = 0; row < nbrRows; row++) {
                    // For complex rows, the stride is doubled, and the real and imaginary parts of
                    // each mirrored pair are swapped together.
                    int rowStart = row * width * 2;
                    for (int column = 0; column < width / 2; column++) {
                        tmp = pix[rowStart + (width - column - 1) * 2];
                        pix[rowStart + (width - column - 1) * 2] = pix[rowStart + column * 2];
                        pix[rowStart + column * 2] = tmp;
                        tmp = pix[rowStart + (width - column - 1) * 2 + 1];
                        pix[rowStart + (width - column - 1) * 2 + 1] = pix[rowStart + column * 2 + 1];
                        pix[rowStart + column * 2 + 1] = tmp;
                    } // for x
                } // for y
            } else {
                throw new InvalidImageException("cannot flip images of type " + this.toString());
            }
        } else if (pixels instanceof double[]) {
            double[] pix = (double[])pixels;
            double tmp;

            if (this == PixelDataType.DOUBLE) {
                int nbrRows = pix.length / width;
                if (nbrRows * width != pix.length) {
                    throw new InvalidImageException("can't flip a partial row");
                }

                for (int row = 0; row < nbrRows; row++) {
                    int rowStart = row * width;
                    for (int column = 0; column < width / 2; column++) {
                        tmp = pix[rowStart + width - column - 1];
                        pix[rowStart + width - column - 1] = pix[rowStart + column];
                        pix[rowStart + column] = tmp;
                    } // for x
                } // for y
            } else if (this == PixelDataType.DOUBLECOMPLEX) {
                int nbrRows = pix.length / width / 2;
                if (nbrRows * width * 2 != pix.length) {
                    throw new InvalidImageException("can't flip a partial row");
                }

                for (int row = 0; row < nbrRows; row++) {
                    int rowStart = row * width * 2;
                    for (int column = 0; column < width / 2; column++) {
                        tmp = pix[rowStart + (width - column - 1) * 2];
                        pix[rowStart + (width - column - 1) * 2] = pix[rowStart + column * 2];
                        pix[rowStart + column * 2] = tmp;
                        tmp = pix[rowStart + (width - column - 1) * 2 + 1];
                        pix[rowStart + (width - column - 1) * 2 + 1] = pix[rowStart + column * 2 + 1];
                        pix[rowStart + column * 2 + 1] = tmp;
                    } // for x
                } // for y
            } else {
                throw new InvalidImageException("cannot flip images of type " + this.toString());
            }
        } else {
            throw new InvalidImageException("cannot flip images of type " + this.toString());
        }
    }

    /**
     * Transposes an array of pixels in-place, using a temporary buffer of one slice.
     * <p>
     * Transposals are done with no regard to the geometry of the slice apart from two parameters, the width and the
     * height.
     * <p>
     * If the array of pixels represents more than one slice, each slice is transposed separately.
     *
     * @param pixels The pixels to be transposed.
     * @param width  the number of columns in a slice.
     * @param height the number of rows in a slice.
     * @throws InvalidImageException if the pixel array is of the wrong type or holds a partial slice.
     */
    public void transpose(Object pixels, int width, int height) throws InvalidImageException {
        // After transposing, each slice is height columns wide and width rows high. Callers must
        // swap the two dimensions they use for the result.
        int nPixelsPerSlice = width * height;
        if (pixels instanceof BitSet) {
            BitSet pix = (BitSet)pixels;

            int nSlices = pix.size() / nPixelsPerSlice;
            if (nPixelsPerSlice * nSlices != pix.size()) {
                throw new InvalidImageException("can't transpose a partial slice");
            }

            // One slice-sized buffer is reused for every slice. Every entry is overwritten on each
            // pass, so it never needs clearing between slices.
            BitSet tmpImg = new BitSet(nPixelsPerSlice);

            for (int slice = 0; slice < nSlices; slice++) {
                int sliceStart = slice * nPixelsPerSlice;

                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        // Pixel (row, column) moves to column × height + row. For example, with
                        // width 3 and height 2, source index 2 (row 0, column 2) moves to index 4,
                        // which is row 2, column 0 of the 2-wide result.
                        tmpImg.set(column * height + row, pix.get(sliceStart + row * width + column));
                    } // for x
                } // for y

                // copy transposed image back to data array
                for (int i = 0; i < nPixelsPerSlice; i++) {
                    pix.set(sliceStart + i, tmpImg.get(i));
                }
            } // for slices
        } else if (pixels instanceof byte[]) {
            byte[] pix = (byte[])pixels;

            if (this == PixelDataType.BYTE || this == PixelDataType.UBYTE) {
                int nSlices = pix.length / nPixelsPerSlice;
                if (nPixelsPerSlice * nSlices != pix.length) {
                    throw new InvalidImageException("can't transpose a partial slice");
                }

                byte[] tmpImg = new byte[nPixelsPerSlice];

                for (int slice = 0; slice < nSlices; slice++) {
                    int sliceStart = slice * nPixelsPerSlice;

                    for (int row = 0; row < height; row++) {
                        for (int column = 0; column < width; column++) {
                            tmpImg[column * height + row] = pix[sliceStart + row * width + column];
                        } // for x
                    } // for y

                    // copy transposed image back to data array
                    System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
                } // for slices
            } else if (this == PixelDataType.RGB_BY_PLANE) {
                // For RGB_BY_PLANE, the buffer holds the three planes of one slice back to back,
                // with stride nPixelsPerSlice. The source planes have stride nPixelsPerPlane and
                // cover all slices.
                int nPixelsPerPlane = pix.length / 3;
                int nSlices = nPixelsPerPlane / nPixelsPerSlice;
                if (nSlices * nPixelsPerSlice * 3 != pix.length) {
                    throw new InvalidImageException("can't transpose a partial slice");
                }

                byte[] tmpImg = new byte[nPixelsPerSlice * 3];

                for (int slice = 0; slice < nSlices; slice++) {
                    int sliceStart = slice * nPixelsPerSlice;

                    for (int row = 0; row < height; row++) {
                        for (int column = 0; column < width; column++) {
                            for (int plane = 0; plane < 3; plane++) {
                                    tmpImg[column * height + row + plane * nPixelsPerSlice] =
                                        pix[sliceStart + row * width + column + plane * nPixelsPerPlane];
                            } // for plane
                        } // for x
                    } // for y

                    // copy transposed image back to data array
                    for (int plane = 0; plane < 3; plane++) {
                        // Each plane of the buffer is copied back into its own plane of the image,
                        // at the same slice start.
                        System.arraycopy(tmpImg, nPixelsPerSlice * plane,
                                         pix, sliceStart + plane * nPixelsPerPlane,
                                         tmpImg.length / 3);
                    } // for plane
                } // for slices
            } else if (this == PixelDataType.RGB_INTERLACED || this == PixelDataType.COLOURPACKED) {
                int bytesPerPixel = 3;
                if (this == PixelDataType.COLOURPACKED) {
                    bytesPerPixel = 4;
                }
                int nSlices = pix.length / bytesPerPixel / nPixelsPerSlice;
                if (nSlices * nPixelsPerSlice * bytesPerPixel != pix.length) {
                    throw new InvalidImageException("can't transpose a partial slice");
                }

                byte[] tmpImg = new byte[nPixelsPerSlice * bytesPerPixel];

                for (int slice = 0; slice < nSlices; slice++) {
                    // For interlaced and packed colour, the slice start and each pixel position
                    // are in bytes, so all bands of a pixel move together.
                    int sliceStart = slice * nPixelsPerSlice * bytesPerPixel;

                    for (int row = 0; row < height; row++) {
                        for (int column = 0; column < width; column++) {
                            for (int band = 0; band < bytesPerPixel; band++) {
                                tmpImg[(column * height + row) * bytesPerPixel + band] =
                                    pix[sliceStart + (row * width + column) * bytesPerPixel + band];
                            } // for band
                        } // for x
                    } // for y
                    System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
                } // for slices
            } else {
                throw new InvalidImageException("cannot transpose images of type " + this.toString());
            }
        } else if (pixels instanceof short[]) {
            short[] pix = (short[])pixels;

            int nSlices = pix.length / nPixelsPerSlice;
            if (nPixelsPerSlice * nSlices != pix.length) {
                throw new InvalidImageException("can't transpose a partial slice");
            }

            short[] tmpImg = new short[nPixelsPerSlice];

            for (int slice = 0; slice < nSlices; slice++) {
                int sliceStart = slice * nPixelsPerSlice;

                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        tmpImg[column * height + row] = pix[sliceStart + row * width + column];
                    } // for x
                } // for y

                // copy transposed image back to data array
                System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
            } // for slices
        } else if (pixels instanceof int[]) {
            int[] pix = (int[])pixels;

            int nSlices = pix.length / nPixelsPerSlice;
            if (nPixelsPerSlice * nSlices != pix.length) {
                throw new InvalidImageException("can't transpose a partial slice");
            }

            int[] tmpImg = new int[nPixelsPerSlice];

            for (int slice = 0; slice < nSlices; slice++) {
                int sliceStart = slice * nPixelsPerSlice;

                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        tmpImg[column * height + row] = pix[sliceStart + row * width + column];
                    } // for x
                } // for y

                // copy transposed image back to data array
                System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
            } // for slices
        } else if (pixels instanceof long[]) {
            long[] pix = (long[])pixels;

            int nSlices = pix.length / nPixelsPerSlice;
            if (nPixelsPerSlice * nSlices != pix.length) {
                throw new InvalidImageException("can't transpose a partial slice");
            }

            long[] tmpImg = new long[nPixelsPerSlice];

            for (int slice = 0; slice < nSlices; slice++) {
                int sliceStart = slice * nPixelsPerSlice;

                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        tmpImg[column * height + row] = pix[sliceStart + row * width + column];
                    } // for x
                } // for y

                // copy transposed image back to data array
                System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
            } // for slices
        } else if (pixels instanceof float[]) {
            float[] pix = (float[])pixels;

            if (this == PixelDataType.FLOAT) {
                int nSlices = pix.length / nPixelsPerSlice;
                if (nPixelsPerSlice * nSlices != pix.length) {
                    throw new InvalidImageException("can't transpose a partial slice");
                }

                float[] tmpImg = new float[nPixelsPerSlice];

                for (int slice = 0; slice < nSlices; slice++) {
                    int sliceStart = slice * nPixelsPerSlice;

                    for (int row = 0; row < height; row++) {
                        for (int column = 0; column < width; column++) {
                            tmpImg[column * height + row] = pix[sliceStart + row * width + column];
                        } // for x
                    } // for y

                    // copy transposed image back to data array
                    System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
                } // for slices
            } else if (this == PixelDataType.COMPLEX) {
                int nSlices = pix.length / nPixelsPerSlice / 2;
                if (nPixelsPerSlice * nSlices * 2 != pix.length) {
                    throw new InvalidImageException("can't transpose a partial slice");
                }

                float[] tmpImg = new float[nPixelsPerSlice * 2];

                for (int slice = 0; slice < nSlices; slice++) {
                    int sliceStart = slice * nPixelsPerSlice * 2;

                    for (int row = 0; row < height; row++) {
                        for (int column = 0; column < width; column++) {
                            // Complex pixels move as pairs, with the real part at the even slot
                            // and the imaginary part at the odd slot after it.
                            tmpImg[(column * height + row) * 2] = pix[sliceStart + (row * width + column) * 2];
                            tmpImg[(column * height + row) * 2 + 1] = pix[sliceStart + (row * width + column) * 2 + 1];
                        } // for x
                    } // for y

                    // copy transposed image back to data array
                    System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
                } // for slices
            } else {
                throw new InvalidImageException("cannot transpose images of type " + this.toString());
            }
        } else if (pixels instanceof double[]) {
            double[] pix = (double[])pixels;

            if (this == PixelDataType.DOUBLE) {
                int nSlices = pix.length / nPixelsPerSlice;
                if (nPixelsPerSlice * nSlices != pix.length) {
                    throw new InvalidImageException("can't transpose a partial slice");
                }

                double[] tmpImg = new double[nPixelsPerSlice];

                for (int slice = 0; slice < nSlices; slice++) {
                    int sliceStart = slice * nPixelsPerSlice;

                    for (int row = 0; row < height; row++) {
                        for (int column = 0; column < width; column++) {
                            tmpImg[column * height + row] = pix[sliceStart + row * width + column];
                        } // for x
                    } // for y

                    // copy transposed image back to data array
                    System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
                } // for slices
            } else if (this == PixelDataType.DOUBLECOMPLEX) {
                int nSlices = pix.length / nPixelsPerSlice / 2;
                if (nPixelsPerSlice * nSlices * 2 != pix.length) {
                    throw new InvalidImageException("can't transpose a partial slice");
                }

                double[] tmpImg = new double[nPixelsPerSlice * 2];

                for (int slice = 0; slice < nSlices; slice++) {
                    int sliceStart = slice * nPixelsPerSlice * 2;

                    for (int row = 0; row < height; row++) {
                        for (int column = 0; column < width; column++) {
                            tmpImg[(column * height + row) * 2] = pix[sliceStart + (row * width + column) * 2];
                            tmpImg[(column * height + row) * 2 + 1] = pix[sliceStart + (row * width + column) * 2 + 1];
                        } // for x
                    } // for y

                    // copy transposed image back to data array
                    System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
                } // for slices
            } else {
                throw new InvalidImageException("cannot transpose images of type " + this.toString());
            }
        } else {
            // This message includes the runtime class of the array, to show which primitive type
            // was not recognised.
            throw new InvalidImageException("cannot transpose images of type " + this.toString() + " " +
                                                "(primitive type=" + pixels.getClass() + ")");
        }
    } // transpose()

    /**
     * Rotates an array of pixels in-place.
     * <p>
     * If the array of pixels represents more than one slice, each slice is rotated separately.
     * <p>
     * Rotations are done with no regard to the geometry of the slice apart from two parameters, the width and the
     * height.
     *
     * @param pixels The pixels to be rotated.
     * @param angle  the rotation angle.
     * @param width  the number of columns in a slice.
     * @param height the number of rows in a slice.
     * @throws InvalidImageException if the pixel array is of the wrong type.
     */
    public void rotate(Object pixels, RotationAngle angle, int width, int height) throws InvalidImageException {
        // Larger turns are built from repeated clockwise quarter turns. Any other angle leaves the
        // pixels untouched.
        switch (angle) {
            case PLUS_90:
                this.rotate90(pixels, width, height);
                break;
            case PLUS_180:
                this.rotate90(pixels, width, height);
                // The first quarter turn makes the slice height wide and width high, so the second
                // call must pass the dimensions swapped.
                this.rotate90(pixels, height, width);
                break;
            case MINUS_90:
                this.rotate90(pixels, width, height);
                this.rotate90(pixels, height, width);
                // After two turns the slice is back to width × height, so the third call uses the
                // original order again.
                this.rotate90(pixels, width, height);
                break;
            default:
                break;
        }
    } // rotate()

    /**
     * Rotates an array of pixels clockwise by 90 degrees in-place, using a temporary buffer of one slice.
     * <p>
     * If the array of pixels represents more than one slice, each slice is rotated separately.
     * <p>
     * Rotations are done with no regard to the geometry of the slice apart from two parameters, the width and the
     * height.
     *
     * @param pixels The pixels to be rotated.
     * @param width  the number of columns in a slice.
     * @param height the number of rows in a slice.
     */
    private void rotate90(Object pixels, int width, int height) throws InvalidImageException {
        // The result is height wide and width high. Callers must swap the dimensions they keep for
        // the rotated slice.
        int nPixelsPerSlice = width * height;
        if (pixels instanceof BitSet) {
            BitSet pix = (BitSet)pixels;

            int nSlices = pix.size() / nPixelsPerSlice;
            if (nPixelsPerSlice * nSlices != pix.size()) {
                throw new InvalidImageException("can't rotate a partial slice");
            }

            BitSet tmpImg = new BitSet(nPixelsPerSlice);

            for (int slice = 0; slice < nSlices; slice++) {
                int sliceStart = slice * nPixelsPerSlice;

                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        // A clockwise quarter turn sends (row, column) to column × height +
                        // (height - row - 1). For example, with width 3 and height 2, the top-left
                        // pixel goes to index 1, the top-right of the 2-wide result, and the
                        // bottom-right (row 1, column 2) goes to index 4, the bottom-left.
                        tmpImg.set(column * height + (height - row - 1), pix.get(sliceStart + row * width + column));
                    } // for x
                } // for y

                // copy rotated image back to data array
                for (int i = 0; i < nPixelsPerSlice; i++) {
                    pix.set(sliceStart + i, tmpImg.get(i));
                }
            } // for slices
        } else if (pixels instanceof byte[]) {
            byte[] pix = (byte[])pixels;

            if (this == PixelDataType.BYTE || this == PixelDataType.UBYTE) {
                int nSlices = pix.length / nPixelsPerSlice;
                if (nPixelsPerSlice * nSlices != pix.length) {
                    throw new InvalidImageException("can't rotate a partial slice");
                }

                byte[] tmpImg = new byte[nPixelsPerSlice];

                for (int slice = 0; slice < nSlices; slice++) {
                    int sliceStart = slice * nPixelsPerSlice;

                    for (int row = 0; row < height; row++) {
                        for (int column = 0; column < width; column++) {
                            tmpImg[column * height + (height - row - 1)] = pix[sliceStart + row * width + column];
                        } // for x
                    } // for y

                    // copy rotated image back to data array
                    System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
                } // for slices
            } else if (this == PixelDataType.RGB_BY_PLANE) {
                int nPixelsPerPlane = pix.length / 3;
                int nSlices = nPixelsPerPlane / nPixelsPerSlice;
                if (nSlices * nPixelsPerSlice * 3 != pix.length) {
                    throw new InvalidImageException("can't rotate a partial slice");
                }

                byte[] tmpImg = new byte[nPixelsPerSlice * 3];

                for (int slice = 0; slice < nSlices; slice++) {
                    int sliceStart = slice * nPixelsPerSlice;

                    for (int row = 0; row < height; row++) {
                        for (int column = 0; column < width; column++) {
                            for (int plane = 0; plane < 3; plane++) {
                                // The same clockwise mapping is used within one plane. The buffer
                                // is laid out plane by plane with stride nPixelsPerSlice, while
                                // the image uses stride nPixelsPerPlane.
                                tmpImg[column * height + (height - row - 1) + plane * nPixelsPerSlice] =
                                    pix[sliceStart + row * width + column + plane * nPixelsPerPlane];
                            } // for plane
                        } // for x
                    } // for y

                    // copy rotated image back to data array
                    for (int plane = 0; plane < 3; plane++) {
                        System.arraycopy(tmpImg, nPixelsPerSlice * plane,
                                         pix, sliceStart + plane * nPixelsPerPlane,
                                         tmpImg.length / 3);
                    } // for plane
                } // for slices
            } else if (this == PixelDataType.RGB_INTERLACED || this == PixelDataType.COLOURPACKED) {
                int bytesPerPixel = 3;
                if (this == PixelDataType.COLOURPACKED) {
                    bytesPerPixel = 4;
                }
                int nSlices = pix.length / bytesPerPixel / nPixelsPerSlice;
                if (nSlices * nPixelsPerSlice * bytesPerPixel != pix.length) {
                    throw new InvalidImageException("can't rotate a partial slice");
                }

                byte[] tmpImg = new byte[nPixelsPerSlice * bytesPerPixel];

                for (int slice = 0; slice < nSlices; slice++) {
                    int sliceStart = slice * nPixelsPerSlice * bytesPerPixel;

                    for (int row = 0; row < height; row++) {
                        for (int column = 0; column < width; column++) {
                            for (int band = 0; band < bytesPerPixel; band++) {
                                // Each pixel's bands move together, so channel order and alpha are
                                // kept.
                                tmpImg[(column * height + (height - row - 1)) * bytesPerPixel + band] =
                                    pix[sliceStart + (row * width + column) * bytesPerPixel + band];
                            } // for band
                        } // for x
                    } // for y
                    System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
                } // for slices
            } else {
                throw new InvalidImageException("cannot rotate images of type " + this.toString());
            }
        } else if (pixels instanceof short[]) {
            short[] pix = (short[])pixels;

            int nSlices = pix.length / nPixelsPerSlice;
            if (nPixelsPerSlice * nSlices != pix.length) {
                throw new InvalidImageException("can't rotate a partial slice");
            }

            short[] tmpImg = new short[nPixelsPerSlice];

            for (int slice = 0; slice < nSlices; slice++) {
                int sliceStart = slice * nPixelsPerSlice;

                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        tmpImg[column * height + (height - row - 1)] = pix[sliceStart + row * width + column];
                    } // for x
                } // for y

                // copy rotated image back to data array
                System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
            } // for slices
        } else if (pixels instanceof int[]) {
            int[] pix = (int[])pixels;

            int nSlices = pix.length / nPixelsPerSlice;
            if (nPixelsPerSlice * nSlices != pix.length) {
                throw new InvalidImageException("can't rotate a partial slice");
            }

            int[] tmpImg = new int[nPixelsPerSlice];

            for (int slice = 0; slice < nSlices; slice++) {
                int sliceStart = slice * nPixelsPerSlice;

                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        tmpImg[column * height + (height - row - 1)] = pix[sliceStart + row * width + column];
                    } // for x
                } // for y

                // copy rotated image back to data array
                System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
            } // for slices
        } else if (pixels instanceof long[]) {
            long[] pix = (long[])pixels;

            int nSlices = pix.length / nPixelsPerSlice;
            if (nPixelsPerSlice * nSlices != pix.length) {
                throw new InvalidImageException("can't rotate a partial slice");
            }

            long[] tmpImg = new long[nPixelsPerSlice];

            for (int slice = 0; slice < nSlices; slice++) {
                int sliceStart = slice * nPixelsPerSlice;

                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        tmpImg[column * height + (height - row - 1)] = pix[sliceStart + row * width + column];
                    } // for x
                } // for y

                // copy rotated image back to data array
                System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
            } // for slices
        } else if (pixels instanceof float[]) {
            float[] pix = (float[])pixels;

            if (this == PixelDataType.FLOAT) {
                int nSlices = pix.length / nPixelsPerSlice;
                if (nPixelsPerSlice * nSlices != pix.length) {
                    throw new InvalidImageException("can't rotate a partial slice");
                }

                float[] tmpImg = new float[nPixelsPerSlice];

                for (int slice = 0; slice < nSlices; slice++) {
                    int sliceStart = slice * nPixelsPerSlice;

                    for (int row = 0; row < height; row++) {
                        for (int column = 0; column < width; column++) {
                            tmpImg[column * height + (height - row - 1)] = pix[sliceStart + row * width + column];
                        } // for x
                    } // for y

                    // copy rotated image back to data array
                    System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
                } // for slices
            } else if (this == PixelDataType.COMPLEX) {
                int nSlices = pix.length / nPixelsPerSlice / 2;
                if (nPixelsPerSlice * nSlices * 2 != pix.length) {
                    throw new InvalidImageException("can't rotate a partial slice");
                }

                float[] tmpImg = new float[nPixelsPerSlice * 2];

                for (int slice = 0; slice < nSlices; slice++) {
                    int sliceStart = slice * nPixelsPerSlice * 2;

                    for (int row = 0; row < height; row++) {
                        for (int column = 0; column < width; column++) {
                            // Complex pixels move as real and imaginary pairs, using the same
                            // destination position.
                            tmpImg[(column * height + (height - row - 1)) * 2] =
                                pix[sliceStart + (row * width + column) * 2];
                            tmpImg[(column * height + (height - row - 1)) * 2 + 1] =
                                pix[sliceStart + (row * width + column) * 2 + 1];
                        } // for x
                    } // for y

                    // copy rotated image back to data array
                    System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
                } // for slices
            } else {
                throw new InvalidImageException("cannot rotate images of type " + this.toString());
            }
        } else if (pixels instanceof double[]) {
            double[] pix = (double[])pixels;

            if (this == PixelDataType.DOUBLE) {
                int nSlices = pix.length / nPixelsPerSlice;
                if (nPixelsPerSlice * nSlices != pix.length) {
                    throw new InvalidImageException("can't rotate a partial slice");
                }

                double[] tmpImg = new double[nPixelsPerSlice];

                for (int slice = 0; slice < nSlices; slice++) {
                    int sliceStart = slice * nPixelsPerSlice;

                    for (int row = 0; row < height; row++) {
                        for (int column = 0; column < width; column++) {
                            tmpImg[column * height + (height - row - 1)] = pix[sliceStart + row * width + column];
                        } // for x
                    } // for y

                    // copy rotated image back to data array
                    System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
                } // for slices
            } else if (this == PixelDataType.DOUBLECOMPLEX) {
                int nSlices = pix.length / nPixelsPerSlice / 2;
                if (nPixelsPerSlice * nSlices * 2 != pix.length) {
                    throw new InvalidImageException("can't rotate a partial slice");
                }

                double[] tmpImg = new double[nPixelsPerSlice * 2];

                for (int slice = 0; slice < nSlices; slice++) {
                    int sliceStart = slice * nPixelsPerSlice * 2;

                    for (int row = 0; row < height; row++) {
                        for (int column = 0; column < width; column++) {
                            tmpImg[(column * height + (height - row - 1)) * 2] =
                                pix[sliceStart + (row * width + column) * 2];
                            tmpImg[(column * height + (height - row - 1)) * 2 + 1] =
                                pix[sliceStart + (row * width + column) * 2 + 1];
                        } // for x
                    } // for y

                    // copy rotated image back to data array
                    System.arraycopy(tmpImg, 0, pix, sliceStart, tmpImg.length);
                } // for slices
            } else {
                throw new InvalidImageException("cannot rotate images of type " + this.toString());
            }
        } else {
            throw new InvalidImageException("cannot rotate images of type " + this.toString() + " " +
                                                "(primitive type=" + pixels.getClass() + ")");
        }
    } // rotate90()

    /**
     * Resample a supplied array of pixels according to a resampling factor.
     * <p>
     * The work is delegated to the pixel array class for this pixel type.
     *
     * @param factor        The resampling factor.
     * @param srcPixels     source pixels. If <code>null</code>, pixels must be provided in
     *                      <code>destPixels</code>
     * @param destPixels    destination pixels. These should be of the approprate type.
     * @param interpol      The desired interpolation type.
     * @param subSampleType The desired subsampling type.
     * @return the resampled pixels, which will be of the correct type for this representation.
     * @throws InvalidImageException if resampling is not implemented for this pixel type.
     */
    Object resample(double factor,
                    Object srcPixels,
                    Object destPixels,
                    InterpolationType interpol,
                    SubSampleType subSampleType
    ) throws InvalidImageException {
        // Resampling goes to the pixel array class that matches this type. The types with no case
        // below raise InvalidImageException.
        switch (this) {
            case RGB_INTERLACED:
                return RGBInterlacedPixArray.resample(factor, srcPixels, destPixels, interpol, subSampleType);
            case RGB_BY_PLANE:
                return RGBByPlanePixArray.resample(factor, srcPixels, destPixels, interpol, subSampleType);
            case COLOURPACKED:
                return ColourPackedPixArray.resample(factor, srcPixels, destPixels, interpol, subSampleType);
            case FLOAT:
                return FloatPixArray.resample(factor, srcPixels, destPixels, interpol, subSampleType);
            case DOUBLE:
                return DoublePixArray.resample(factor, srcPixels, destPixels, interpol, subSampleType);
            case BINARY:
                return BinaryPixArray.resample(factor, srcPixels, destPixels, interpol, subSampleType);
            case BYTE:
                return BytePixArray.resample(factor, srcPixels, destPixels, interpol, subSampleType);
            case UBYTE:
                return UBytePixArray.resample(factor, srcPixels, destPixels, interpol, subSampleType);
            case SHORT:
                return ShortPixArray.resample(factor, srcPixels, destPixels, interpol, subSampleType);
            case USHORT:
                return UShortPixArray.resample(factor, srcPixels, destPixels, interpol, subSampleType);
            case INT:
                return IntPixArray.resample(factor, srcPixels, destPixels, interpol, subSampleType);
            case UINT:
                return UIntPixArray.resample(factor, srcPixels, destPixels, interpol, subSampleType);
            case COMPLEX:
                return ComplexPixArray.resample(factor, srcPixels, destPixels, interpol, subSampleType);
            case DOUBLECOMPLEX:
                return DoubleComplexPixArray.resample(factor, srcPixels, destPixels, interpol, subSampleType);
            case LONG:
                return LongPixArray.resample(factor, srcPixels, destPixels, interpol, subSampleType);
            default:
                throw new InvalidImageException("resampling of pixel type " + this.toString() + " is not implemented");
        }
    } // resample

    /**
     * Basic constructor.
     */
    private PixelDataType(String formatString, int bitsPerPixel, int arrayElementsPerPixel, double minValue, double maxValue) {
        // Every constant fixes these five values once; nothing in the enum changes them
        // afterwards.
        this.formatString = formatString;
        this.bitsPerPixel = bitsPerPixel;
        this.arrayElementsPerPixel = arrayElementsPerPixel;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * This is the display text returned by toString, and it appears in every error message here.
     */
    private final String formatString;
    /**
     * This is the total bits over all elements of one pixel. For example, COMPLEX is 2 × 32 = 64
     * and COLOURPACKED is 4 × 8 = 32.
     */
    private final int bitsPerPixel;
    /**
     * This value drives all index arithmetic: 1 for scalar types, 2 for complex (real then
     * imaginary), 3 for the RGB layouts and 4 for COLOURPACKED. getNPixels and getPixels divide
     * and multiply by it.
     */
    private final int arrayElementsPerPixel;
    /**
     * The bounds are held as doubles. The LONG bounds round to ±2^63, and Long.MAX_VALUE + 0.0 is
     * 2^63 exactly.
     */
    private final double minValue;
    private final double maxValue;
}
