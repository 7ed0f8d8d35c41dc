package com.velsavia.image;

/**
 * The ways in which pixel data may be sub-sampled to a coarser grid.
 */
public enum SubSampleType {
    /**
     * Nearest-neighbour: take the nearest input pixel.
     */
    NN,
    /**
     * Each output pixel is the average of the input pixels that it covers.
     */
    BY_AVERAGING,
    /**
     * The input is low-pass filtered before it is sampled.
     */
    LPF
}
