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
    REFLECT
}
