/*
 * Unchecked exception signalling that an image or its pixel data cannot support an operation;
 * pixel arrays throw it, for example, when asked for the value range of an image that has no
 * pixels.
 */
package com.velsavia.image;

/**
 * Exception thrown when an image, or its pixel data, is not valid for the operation requested. It is
 * unchecked: the image classes throw it from methods that don't declare it, and their callers catch it.
 */
public class InvalidImageException extends RuntimeException {
    /**
     * Creates an <code>InvalidImageException</code> with a default message.
     */
    public InvalidImageException() {
        // This form supplies a fixed generic message, so getMessage() is not null even when the
        // thrower gives no detail.
        super("invalid image");
    } // constructor

    /**
     * Creates a <code>InvalidImageException</code> with the specified message.
     *
     * @param message the message.
     */
    public InvalidImageException(final String message) {
        super(message);
    } // constructor

    /**
     * Creates a <code>InvalidImageException</code> with the specified message and root cause.
     *
     * @param message the message.
     * @param cause   the root cause Throwable.
     */
    public InvalidImageException(final String message, final Throwable cause) {
        super(message, cause);
    } // constructor
}
