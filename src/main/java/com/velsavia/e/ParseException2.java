/*
 * Reports a parse error with its character position appended to the message, e.g. "expected ')' at
 * position 5".
 */
package com.velsavia.e;

/**
 * Exception thrown when an expression string cannot be parsed; the message gives the position (from 0) of the
 * error in the string.
 */
public class ParseException2 extends ExpressionException {
    /**
     * Creates a <code>ParseException2</code> for an error at a position in the expression string.
     *
     * @param message  what is wrong.
     * @param position the position of the error in the string, from 0.
     */
    public ParseException2(final String message, final int position) {
        super(message + " at position " + position);
    } // constructor

    /**
     * Creates a <code>ParseException2</code> with the message of another.
     *
     * @param cause the parse error whose message this takes.
     */
    protected ParseException2(final ParseException2 cause) {
        // The message already holds the position, so it is taken whole rather than rebuilt, and
        // the original exception is kept as the cause.
        super(cause.getMessage(), cause);
    } // constructor
}
