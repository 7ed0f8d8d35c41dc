/*
 * A checked exception for fitting failures. In this package IntensityCorrection.fit throws it when
 * there are too few voxels. Optimiser throws it when there is no convergence, and also on
 * cancellation, with the CancelledException as its cause.
 */
package com.velsavia.fourier;

/**
 * Exception thrown when a model cannot be fitted to data.
 */
public class FitException extends Exception {
    /**
     * Creates a <code>FitException</code> with the specified message.
     *
     * @param message the message.
     */
    public FitException(final String message) {
        super(message);
    } // constructor

    /**
     * Creates a <code>FitException</code> with the specified message and root cause.
     *
     * @param message the message.
     * @param cause   the root cause Throwable.
     */
    public FitException(final String message, final Throwable cause) {
        super(message, cause);
    } // constructor
}
