/*
 * Immutable single precision complex value. The Complex getters widen its float parts to double,
 * and getMod and getArg work on the widened values.
 */
package com.velsavia.image;

/**
 * A single precision complex number: the value of a pixel of a {@link PixelDataType#COMPLEX} image.
 */
public final class FloatComplex implements Complex {
    private final float real;
    private final float imag;

    /**
     * Creates a complex number.
     *
     * @param real the real part.
     * @param imag the imaginary part.
     */
    public FloatComplex(final float real, final float imag) {
        this.real = real;
        this.imag = imag;
    }

    @Override
    public double getReal() {
        return this.real;
    }

    @Override
    public double getImag() {
        return this.imag;
    }

    /**
     * @return the modulus.
     */
    public double getMod() {
        // hypot avoids the overflow that squaring large parts would cause, working in double on
        // the widened parts.
        return StrictMath.hypot(this.real, this.imag);
    }

    /**
     * @return the argument, in radians (-&pi; to &pi;).
     */
    public double getArg() {
        return StrictMath.atan2(this.imag, this.real);
    }

    @Override
    public boolean equals(final Object o) {
        // Equality compares both float parts exactly, with no tolerance.
        return o instanceof FloatComplex && ((FloatComplex)o).real == this.real && ((FloatComplex)o).imag == this.imag;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(this.real) * 31 + Float.hashCode(this.imag);
    }

    @Override
    public String toString() {
        // The sign comes from the imaginary part and its absolute value follows, so 1 - 2i prints
        // as 1.0-2.0i.
        return this.real + (this.imag < 0.0f ? "-" : "+") + Math.abs(this.imag) + "i";
    }
}
