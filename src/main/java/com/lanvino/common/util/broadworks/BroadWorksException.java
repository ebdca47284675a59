package com.lanvino.common.util.broadworks;

/**
 * A BroadWorks request that could not be made or answered.
 */
public class BroadWorksException extends Exception {

    /**
     * A checked exception, so every directory request has to handle failure.
     */
    public BroadWorksException(String message) {
        super(message);
    }

    public BroadWorksException(String message, Throwable cause) {
        super(message, cause);
    }
}
