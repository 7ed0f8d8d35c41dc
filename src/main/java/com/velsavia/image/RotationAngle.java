package com.velsavia.image;

/**
 * The angles by which a slice may be rotated in-plane (clockwise positive).
 */
public enum RotationAngle {
    /**
     * A quarter turn clockwise.
     */
    PLUS_90,
    /**
     * A half turn.
     */
    PLUS_180,
    /**
     * A quarter turn anti-clockwise.
     */
    MINUS_90
}
