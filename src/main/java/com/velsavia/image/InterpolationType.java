/*
 * Lists the interpolation methods, each with a display description returned by toString and a
 * short name returned by toShortString.
 */
package com.velsavia.image;

/**
 * The ways in which an image may be interpolated between its pixels.
 */
public enum InterpolationType {
    /**
     * Take the nearest pixel.
     */
    NEAREST_NEIGHBOUR("Nearest neighbour", "nn"),
    /**
     * Linear (bi- or tri-linear) interpolation.
     */
    LINEAR("Linear", "linear"),
    /**
     * Windowed sinc interpolation.
     */
    SINC("Sinc", "sinc"),
    /**
     * Windowed sinc interpolation in-plane; linear through-plane.
     */
    SINC_IN_PLANE_LINEAR_OTHERWISE("Sinc in-plane, linear through-plane", "sinclinear");

    private final String description;
    private final String shortName;

    /**
     * Each constant has its own short name, so a short name picks out exactly one constant.
     */
    private InterpolationType(final String description, final String shortName) {
        this.description = description;
        this.shortName = shortName;
    }

    /**
     * @return the type's name on the command line, such as "linear".
     */
    public String toShortString() {
        // Unlike toString, this returns the short form, such as "nn" for NEAREST_NEIGHBOUR.
        return this.shortName;
    }

    @Override
    public String toString() {
        return this.description;
    }
}
