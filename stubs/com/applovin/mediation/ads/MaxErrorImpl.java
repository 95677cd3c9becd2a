// Stand-in for the AppLovin MAX SDK written for this project (only what the project calls).
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxError;

final class MaxErrorImpl implements MaxError {

    /** Codes as the MAX SDK numbers them. */
    static final int NO_FILL = 204;
    static final int FULLSCREEN_AD_NOT_READY = -24;

    private final int code;
    private final String message;

    MaxErrorImpl(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
