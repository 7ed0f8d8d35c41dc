/*
 * Signals an iterative calculation that failed to converge, as a kind of FitException, so a
 * handler for fitting failures also catches it; both constructors pass their arguments straight to
 * it.
 */
package com.velsavia.fourier;

/**
 * Exception thrown when an iterative calculation fails to converge.
 */
public class ConvergenceException extends FitException {
    /**
     * Creates a <code>ConvergenceException</code> with the specified message.
     *
     * @param message the message.
     */
    public ConvergenceException(final String message) {
        super(message);
    } // constructor

    /**
     * Creates a <code>ConvergenceException</code> with the specified message and root cause.
     *
     * @param message the message.
     * @param cause   the root cause Throwable.
     */
    public ConvergenceException(final String message, final Throwable cause) {
        super(message, cause);
    } // constructor
}
