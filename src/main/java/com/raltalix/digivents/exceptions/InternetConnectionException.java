package com.raltalix.digivents.exceptions;

/**
 * Thrown when a call needs the network and the device is offline.
 */
public class InternetConnectionException extends Exception {
    public InternetConnectionException(String message) {
        super(message);
    }
}
