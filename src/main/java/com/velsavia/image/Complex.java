package com.velsavia.image;

/**
 * A complex number, as held by a pixel of a complex image.
 */
public interface Complex {
    /**
     * @return the real part.
     */
    double getReal();

    /**
     * @return the imaginary part.
     */
    double getImag();
}
