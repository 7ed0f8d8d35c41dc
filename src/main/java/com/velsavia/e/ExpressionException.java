/*
 * Checked exception for expressions that cannot be evaluated or parsed; ParseException2 extends it
 * for parse errors.
 */
package com.velsavia.e;

/**
 * Exception thrown when an expression cannot be evaluated.
 */
public class ExpressionException extends Exception {
    /**
     * Creates a <code>ExpressionException</code> with the specified message.
     *
     * @param message the message.
     */
    public ExpressionException(final String message) {
        super(message);
    } // constructor

    /**
     * Creates a <code>ExpressionException</code> with the specified message and root cause.
     *
     * @param message the message.
     * @param cause   the root cause Throwable.
     */
    public ExpressionException(final String message, final Throwable cause) {
        // Keeps the cause so that its stack trace stays linked to this exception.
        super(message, cause);
    } // constructor
}
