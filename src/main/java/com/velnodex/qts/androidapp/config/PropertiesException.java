package com.velnodex.qts.androidapp.config;

/**
 * PropertiesException is an Exception sub-class thrown for properties error.
 *
 */

public class PropertiesException extends Exception {

    private static final long serialVersionUID = -4633188322348236017L;

    /**
     * The default constructor
     */
    public PropertiesException() {
        super();
    }

    /**
     * The exception constructor containing a message.
     *
     * @param message the message describing the error
     */
    public PropertiesException(String message) {
        super(message);
    }

    /**
     * The exception constructor containing a message and cause.
     *
     * @param message the message describing the error
     * @param cause the cause of the error
     */
    public PropertiesException(String message, Throwable cause) {
        // Keeps the underlying exception as the cause, so its stack trace is not lost.
        super(message, cause);
    }
}
