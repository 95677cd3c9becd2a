// Stand-in for Firebase Authentication (com.google.firebase.auth), written for this project.
package com.google.firebase.auth;

public final class GetTokenResult {
    /**
     * No claims or expiry here; Firebase's result gives both.
     */
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    /** "it:<uid>": the stand-in game server reads the Firebase uid from it. */
    public String getToken() {
        return token;
    }
}
