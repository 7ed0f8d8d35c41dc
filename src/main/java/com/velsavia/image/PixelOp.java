package com.velsavia.image;

/**
 * Whether pixel data are read from, or written to, a pixel store.
 */
public enum PixelOp {
    /**
     * Read pixels.
     */
    GET,
    /**
     * Write pixels.
     */
    PUT
}
