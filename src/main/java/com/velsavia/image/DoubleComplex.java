/*
 * Immutable double precision complex value: add and scale return new instances rather than
 * changing this one, and the getters expose the parts through the Complex interface.
 */
package com.velsavia.image;

/**
 * A double precision complex number: the value of a pixel of a {@link PixelDataType#DOUBLECOMPLEX} image, and
 * the element of the Fourier transforms.
 */
public final class DoubleComplex implements Complex {
    private final double real;
    private final double imag;

    /**
     * Creates the complex number zero.
     */
    public DoubleComplex() {
        this(0.0, 0.0);
    }

    /**
     * Creates a complex number.
     *
     * @param real the real part.
     * @param imag the imaginary part.
     */
    public DoubleComplex(final double real, final double imag) {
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
        // hypot avoids the overflow or underflow that squaring very large or very small parts
        // would cause.
        return StrictMath.hypot(this.real, this.imag);
    }

    /**
     * @return the argument, in radians (-&pi; to &pi;).
     */
    public double getArg() {
        return StrictMath.atan2(this.imag, this.real);
    }

    /**
     * @param other another complex number.
     * @return the sum of this and the other number.
     */
    public DoubleComplex add(final DoubleComplex other) {
        return new DoubleComplex(this.real + other.real, this.imag + other.imag);
    }

    /**
     * @param factor a real factor.
     * @return this number multiplied by the factor.
     */
    public DoubleComplex scale(final double factor) {
        return new DoubleComplex(this.real * factor, this.imag * factor);
    }

    @Override
    public boolean equals(final Object o) {
        // Equality compares both parts exactly with ==, with no tolerance.
        return o instanceof DoubleComplex && ((DoubleComplex)o).real == this.real && ((DoubleComplex)o).imag == this.imag;
    }

    @Override
    public int hashCode() {
        // Combines both parts' hash codes, weighting the real part by 31.
        return Double.hashCode(this.real) * 31 + Double.hashCode(this.imag);
    }

    @Override
    public String toString() {
        // The sign is written from the imaginary part and its absolute value follows, so 1 - 2i
        // prints as 1.0-2.0i rather than 1.0+-2.0i.
        return this.real + (this.imag < 0.0 ? "-" : "+") + Math.abs(this.imag) + "i";
    }
}
