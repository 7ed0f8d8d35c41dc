/*
 * Names the ways a complex pixel is reduced to one real value and does the reduction in getValue.
 * Each constant carries a display name, which toString returns.
 */
package com.velsavia.image;

/**
 * The ways in which a complex pixel value may be shown as a real value.
 */
public enum ComplexMode {
    /**
     * The real part.
     */
    REAL("Real"),
    /**
     * The imaginary part.
     */
    IMAGINARY("Imaginary"),
    /**
     * The modulus.
     */
    MAGNITUDE("Magnitude"),
    /**
     * The argument, in radians.
     */
    PHASE("Phase");

    /**
     * The mode used when none has been chosen.
     */
    public static final ComplexMode DEFAULT_COMPLEX_MODE = MAGNITUDE;

    private final String description;

    private ComplexMode(final String description) {
        this.description = description;
    }

    /**
     * Returns the real value that this mode takes from a complex number.
     *
     * @param real the real part.
     * @param imag the imaginary part.
     * @return the real, imaginary part, modulus or argument.
     */
    public double getValue(final double real, final double imag) {
        // MAGNITUDE falls to the default branch: real 3 and imaginary 4 give sqrt(9 + 16) = 5,
        // while PHASE gives atan2(4, 3), about 0.93 radians.
        switch (this) {
            case REAL:
                return real;
            case IMAGINARY:
                return imag;
            case PHASE:
                // atan2 takes the imaginary part first and gives -π to π.
                return StrictMath.atan2(imag, real);
            default:
                return StrictMath.sqrt(real * real + imag * imag);
        }
    }

    @Override
    public String toString() {
        return this.description;
    }
}
