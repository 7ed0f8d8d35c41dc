package com.velsavia.apps.picture;

/**
 * A PictureFormatException is thrown by PictureFormat.detectFormat() if a format is not recognised.
 */
public class PictureFormatException
        extends Exception {
    /**
     * Constructs an PictureFormatException with no detail message.
     */
    public PictureFormatException() {
        super();
    }


    /**
     * Constructs an PictureFormatException with the specified detail message.
     *
     * @param s The detail message.
     */
    public PictureFormatException(String s) {
        super(s);
    }


    /**
     * Constructs an PictureFormatException with the specified detail message and cause Throwable.
     *
     * @param s  The detail message.
     * @param th The cause Throwable.
     */
    public PictureFormatException(String s, Throwable th) {
        // Keeps the underlying failure as the cause so its stack trace is not lost when it is
        // rethrown as a format error.
        super(s, th);
    }
}
