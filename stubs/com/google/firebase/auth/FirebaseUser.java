// Stand-in for Firebase Authentication (com.google.firebase.auth), written for this project.
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A Firebase account of this device's stand-in auth store; one object per uid. */
public class FirebaseUser implements UserInfo {
    /**
     * No getEmail, isAnonymous, delete or reload here, all of which Firebase's user offers;
     * anonymity is kept only in the package-private field.
     */
    private final String uid;
    private final long creationTimestamp;
    private String displayName;
    private Uri photoUrl;
    /** providerId -> provider identity, in link order */
    final Map<String, UserInfo> providers = new LinkedHashMap<>();
    /** Made by signInAnonymously and not linked since. */
    boolean anonymous;

    FirebaseUser(String uid) {
        this.uid = uid;
        this.creationTimestamp = System.currentTimeMillis();
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getDisplayName() {
        synchronized (FirebaseAuth.class) {
            return displayName;
        }
    }

    @Override
    public Uri getPhotoUrl() {
        synchronized (FirebaseAuth.class) {
            return photoUrl;
        }
    }

    /** The Firebase entry first, then each linked provider. */
    public List<? extends UserInfo> getProviderData() {
        synchronized (FirebaseAuth.class) {
            List<UserInfo> list = new ArrayList<>();
            list.add(new Identity("firebase", uid, displayName, photoUrl));
            list.addAll(providers.values());
            return list;
        }
    }

    public FirebaseUserMetadata getMetadata() {
        return new FirebaseUserMetadata(creationTimestamp);
    }

    /** Fails when this user is not the signed-in one. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored, so every call gives the same token; Firebase fetches a fresh
        // token when it is true.
        if (FirebaseAuth.getInstance().getCurrentUser() != this) {
            return FirebaseAuth.failure(new Exception("There is no user signed in with uid " + uid + "."));
        }
        return Tasks.forResult(new GetTokenResult("it:" + uid));
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.link(this, credential);
    }

    public Task<AuthResult> unlink(String provider) {
        return FirebaseAuth.unlink(this, provider);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (FirebaseAuth.class) {
            // A null field leaves the value as it was, so a name or photo can never be cleared;
            // Firebase clears a field that is explicitly set to null.
            if (request.displayName != null) {
                displayName = request.displayName;
            }
            if (request.photoUri != null) {
                photoUrl = request.photoUri;
            }
        }
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        return "FirebaseUser{uid=" + uid + ", providers=" + providers.keySet() + "}";
    }

    /** One provider identity of a user. */
    static final class Identity implements UserInfo {
        private final String providerId;
        private final String uid;
        private final String displayName;
        private final Uri photoUrl;

        Identity(String providerId, String uid, String displayName, Uri photoUrl) {
            this.providerId = providerId;
            this.uid = uid;
            this.displayName = displayName;
            this.photoUrl = photoUrl;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public Uri getPhotoUrl() {
            return photoUrl;
        }
    }
}
