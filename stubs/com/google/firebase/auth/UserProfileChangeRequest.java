// Stand-in for Firebase Authentication (com.google.firebase.auth), written for this project.
package com.google.firebase.auth;

import android.net.Uri;

/** Fields left null are not changed. */
public class UserProfileChangeRequest {
    final String displayName;
    final Uri photoUri;

    private UserProfileChangeRequest(String displayName, Uri photoUri) {
        this.displayName = displayName;
        this.photoUri = photoUri;
    }

    public static class Builder {
        private String displayName;
        private Uri photoUri;

        public Builder() {
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Null means "unchanged" here because build cannot tell it from unset; in Firebase,
         * setting a field to null clears it.
         */
        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Uri getPhotoUri() {
            return photoUri;
        }

        public Builder setPhotoUri(Uri photoUri) {
            this.photoUri = photoUri;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(displayName, photoUri);
        }
    }
}
