// Stand-in for Firebase Authentication (com.google.firebase.auth), written for this project.
package com.google.firebase.auth;

import android.net.Uri;

/** One identity of a user: the Firebase account itself or a linked provider. */
public interface UserInfo {
    /**
     * Lacks the getEmail and getPhoneNumber of Firebase's UserInfo.
     */
    String getProviderId();

    String getUid();

    String getDisplayName();

    Uri getPhotoUrl();
}
