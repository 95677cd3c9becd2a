// Stand-in for Firebase Authentication (com.google.firebase.auth), written for this project.
package com.google.firebase.auth;

public final class FirebaseUserMetadata {
    /**
     * No getLastSignInTimestamp here, unlike Firebase's metadata.
     */
    private final long creationTimestamp;

    FirebaseUserMetadata(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    /** Milliseconds since the epoch when the account was created. */
    public long getCreationTimestamp() {
        return creationTimestamp;
    }
}
