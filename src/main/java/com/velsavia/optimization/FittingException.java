/*
 * Checked exception for a failed non-linear fit, with a message and optionally the throwable that
 * caused it; NonLinearFitter raises it for a system that stays singular and for a fit that does
 * not converge.
 */
package com.velsavia.optimization;

/**
 * Exception thrown when a non-linear fit fails.
 */
public class FittingException extends Exception {
    /**
     * Creates a <code>FittingException</code> with the specified message.
     *
     * @param message the message.
     */
    public FittingException(final String message) {
        super(message);
    } // constructor

    /**
     * Creates a <code>FittingException</code> with the specified message and root cause.
     *
     * @param message the message.
     * @param cause   the root cause Throwable.
     */
    public FittingException(final String message, final Throwable cause) {
        super(message, cause);
    } // constructor
}
