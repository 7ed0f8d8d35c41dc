/*
 * Maps an index that may fall outside an axis to the index to sample: it wraps the index, mirrors
 * it, or leaves it for the caller's fixed value.
 */
package com.velsavia.image;

/**
 * How values outside an image are found when it is sampled off its grid.
 */
public enum BoundaryCondition {
    /**
     * Points outside the image take a fixed (default zero) value.
     */
    FIXED,
    /**
     * The image repeats itself with the period of its size.
     */
    PERIODIC,
    /**
     * The image is mirrored at its edges.
     */
    REFLECT;

    /**
     * Maps an index along an axis to the index of the pixel whose value it takes.
     *
     * @param index the index, possibly outside the axis.
     * @param size  the number of pixels along the axis.
     * @return the index of the pixel; for FIXED, an index outside the axis is returned unchanged, and stands for
     * the fixed value.
     */
    public int getIndex(final int index, final int size) {
        // In-range indices come back at once, whatever the condition.
        if (index >= 0 && index < size)
            return index;
        switch (this) {
            case PERIODIC:
                // Java's % keeps the sign of the dividend, so the value is shifted by size and
                // reduced again: index -1 with size 5 gives (-1 + 5) % 5 = 4.
                return ((index % size) + size) % size;
            case REFLECT: {
                // mirror about the edge pixels: -1 -> 0, size -> size - 1
                final int period = 2 * size;
                final int i = ((index % period) + period) % period;
                // Example with size 5: index 7 gives i = 7 and returns 10 - 1 - 7 = 2, and index
                // -6 gives i = 4 and returns 4. PERIODIC and REFLECT need a size above zero, since
                // a zero modulus throws ArithmeticException.
                return i < size ? i : period - 1 - i;
            }
            default:
                return index;
        }
    }
}
