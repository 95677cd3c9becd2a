// Stand-in for Google Play services base (com.google.android.gms.common.api), written for this project.
package com.google.android.gms.common.api;

/** A failed Play services call; its message starts with the status code. */
public class ApiException extends Exception {

    /**
     * There is no getStatusCode here; the code is only in the message.
     */
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
