package com.velnodex.qts.androidapp.utils;

/**
 * Thrown when a complex skip logic (CSL) expression leads to an element id that cannot be used.
 */
public class InvalidCSLException extends Exception {

    public InvalidCSLException() {
        super();
    }

    public InvalidCSLException(String message) {
        super(message);
    }
}
