package com.velsavia.apps.jim;

/**
 * An exception that is thrown if the user asks for an out-of-range slice number.
 */
final class SliceOutOfRangeException extends Exception
{
    /**
     * The message is fixed; the requested slice number is not recorded.
     */
    public SliceOutOfRangeException()
    {
        super("Slice out of range.");
    }
} // SliceOutOfRangeException() class
