package com.velsavia.image;

/**
 * The ways in which an image may be interpolated between its pixels.
 */
public enum InterpolationType {
    /**
     * Take the nearest pixel.
     */
    NEAREST_NEIGHBOUR("Nearest neighbour"),
    /**
     * Linear (bi- or tri-linear) interpolation.
     */
    LINEAR("Linear"),
    /**
     * Windowed sinc interpolation.
     */
    SINC("Sinc"),
    /**
     * Windowed sinc interpolation in-plane; linear through-plane.
     */
    SINC_IN_PLANE_LINEAR_OTHERWISE("Sinc in-plane, linear through-plane");

    private final String description;

    private InterpolationType(final String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return this.description;
    }
}
