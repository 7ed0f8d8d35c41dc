package com.velsavia.apps.register;

/**
 * An exception to use when something catastrophic happens during image registration.
 */
public class RegistrationException extends Exception
{
    /**
     * Constructor, for exception with no description.
     */
    public RegistrationException()
    {
    } // constructor with no args

    /**
     * Constructor, for an exception with description.
     *
     * @param message the description of the exception.
     */
    public RegistrationException(String message)
    {
        // The message is passed up so getMessage returns it.
        super(message);
    } // constructor with description
}
