// Stand-in for the Facebook SDK for Android (com.facebook), written for this project.
package com.facebook;

public class FacebookException extends RuntimeException {
    /**
     * Only the message constructor exists here; the SDK's class also takes a cause or format
     * arguments.
     */
    public FacebookException(String message) {
        super(message);
    }
}
