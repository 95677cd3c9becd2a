// Stand-in for Google User Messaging Platform (UMP) written for this project (only what the project calls).
package com.google.android.ump;

public final class FormError {

    /**
     * Only a message; UMP's FormError also gives getErrorCode.
     */
    private final String message;

    FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
