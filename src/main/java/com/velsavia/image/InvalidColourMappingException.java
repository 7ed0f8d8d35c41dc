/*
 * Checked exception reporting a colour mapping that cannot be made or applied, optionally carrying
 * the failure that caused it.
 */
package com.velsavia.image;

/**
 * Exception thrown when a colour mapping cannot be made or applied.
 */
public class InvalidColourMappingException extends Exception {
    /**
     * Creates a <code>InvalidColourMappingException</code> with the specified message.
     *
     * @param message the message.
     */
    public InvalidColourMappingException(final String message) {
        super(message);
    } // constructor

    /**
     * Creates a <code>InvalidColourMappingException</code> with the specified message and root cause.
     *
     * @param message the message.
     * @param cause   the root cause Throwable.
     */
    public InvalidColourMappingException(final String message, final Throwable cause) {
        // The cause is kept so the underlying failure stays reachable through getCause().
        super(message, cause);
    } // constructor
}
