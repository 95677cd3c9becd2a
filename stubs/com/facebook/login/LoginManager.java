// Stand-in for the Facebook SDK for Android (com.facebook), written for this project.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.ralnotra.stub.ActivityResults;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Login with a local test account: no Facebook screen opens; the "screen" answers at once with
 * RESULT_OK to the activity's onActivityResult, and the login completes when the host forwards
 * that result to CallbackManager.onActivityResult. The account's user id is the system property
 * facebook.userId (default 100000000000001); each login issues token "fb-token-<userId>-<n>".
 */
public class LoginManager {
    private static final String TAG = "FacebookStandIn";
    private static final String EXTRA_TOKEN = "com.facebook.stand.TOKEN";
    private static final String EXTRA_USER_ID = "com.facebook.stand.USER_ID";
    private static final String EXTRA_PERMISSIONS = "com.facebook.stand.PERMISSIONS";
    /**
     * The expiry is set here to 60 days after the login is received; the SDK takes the expiry from
     * the server's answer.
     */
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static final LoginManager INSTANCE = new LoginManager();

    private int tokenCount;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                (resultCode, data) -> {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        callback.onCancel();
                    } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_TOKEN)) {
                        AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                                data.getStringExtra(EXTRA_USER_ID), data.getStringArrayListExtra(EXTRA_PERMISSIONS),
                                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
                        AccessToken.setCurrentAccessToken(token);
                        callback.onSuccess(new LoginResult(token));
                    } else {
                        callback.onError(new FacebookException("Unexpected login result " + resultCode));
                    }
                    return true;
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Every requested permission goes into the token as granted, without asking; the SDK's
        // login can decline some.
        String userId = System.getProperty("facebook.userId", "100000000000001");
        int n;
        synchronized (this) {
            n = ++tokenCount;
        }
        Intent data = new Intent()
                .putExtra(EXTRA_TOKEN, "fb-token-" + userId + "-" + n)
                .putExtra(EXTRA_USER_ID, userId)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        Log.i(TAG, "login of " + userId + " with " + permissions);
        ActivityResults.deliver(activity, CallbackManagerImpl.LOGIN_REQUEST_CODE, Activity.RESULT_OK, data);
    }

    /**
     * Clears only the access token; the SDK's logOut also clears the current Profile and
     * authentication token.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
