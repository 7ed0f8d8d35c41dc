/*
 * A checked exception for a matrix that cannot be decomposed. Both constructors pass straight to
 * Exception, so the message and cause are kept as given.
 */
package com.velsavia.fourier;

/**
 * Exception thrown when a matrix cannot be decomposed (for example, it is singular).
 */
public class DecompositionException extends Exception {
    /**
     * Creates a <code>DecompositionException</code> with the specified message.
     *
     * @param message the message.
     */
    public DecompositionException(final String message) {
        super(message);
    } // constructor

    /**
     * Creates a <code>DecompositionException</code> with the specified message and root cause.
     *
     * @param message the message.
     * @param cause   the root cause Throwable.
     */
    public DecompositionException(final String message, final Throwable cause) {
        // Keeping the cause lets getCause and stack traces show the lower-level failure.
        super(message, cause);
    } // constructor
}
