// Stand-in for Google Play services base (com.google.android.gms.common.api), written for this project.
package com.google.android.gms.common.api;

/** A failed Play services call with its status code. */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
