/*
 * A checked exception for a failed image save, carrying a message and optionally the error that
 * caused it.
 */
package com.velsavia.image;

/**
 * Exception thrown when an image cannot be saved.
 */
public class ImageSaveException extends Exception {
    /**
     * Creates a <code>ImageSaveException</code> with the specified message.
     *
     * @param message the message.
     */
    public ImageSaveException(final String message) {
        super(message);
    } // constructor

    /**
     * Creates a <code>ImageSaveException</code> with the specified message and root cause.
     *
     * @param message the message.
     * @param cause   the root cause Throwable.
     */
    public ImageSaveException(final String message, final Throwable cause) {
        // Keeping the cause lets stack traces show the lower-level error behind the failed save.
        super(message, cause);
    } // constructor
}
