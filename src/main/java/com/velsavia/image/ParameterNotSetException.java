package com.velsavia.image;

/**
 * Exception thrown when a parameter which is required, has not been set.
 */
public class ParameterNotSetException extends Exception {
    /**
     * Creates a <code>ParameterNotSetException</code> with a default message.
     */
    public ParameterNotSetException() {
        // PhaseImage catches this when pixel sizes are unset and falls back to 1.0.
        super("parameter not set");
    } // constructor

    /**
     * Creates a <code>ParameterNotSetException</code> with a specified message.
     *
     * @param message the message.
     */
    public ParameterNotSetException(final String message) {
        super(message);
    } // constructor

    /**
     * Creates a <code>ParameterNotSetException</code> with a specified message and root cause.
     *
     * @param message the message.
     * @param cause   the root cause Throwable.
     */
    public ParameterNotSetException(final String message, final Throwable cause) {
        // Keeps the root cause for callers that wrap a lower-level failure.
        super(message, cause);
    } // constructor
}
