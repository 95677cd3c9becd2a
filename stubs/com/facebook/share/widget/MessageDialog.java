// Stand-in for the Facebook SDK for Android (com.facebook), written for this project.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.ralnotra.stub.ActivityResults;

/**
 * Messenger share of a link. No Messenger screen opens: the share succeeds at once, as RESULT_OK
 * to the activity's onActivityResult, which the host forwards to the registered CallbackManager.
 */
public class MessageDialog {
    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public MessageDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.MESSAGE_REQUEST_CODE,
                (resultCode, data) -> {
                    if (resultCode == Activity.RESULT_OK) {
                        callback.onSuccess(new Sharer.Result());
                    } else {
                        callback.onCancel();
                    }
                    return true;
                });
    }

    /** A link share needs a URL. */
    public boolean canShow(ShareLinkContent content) {
        // A URL is enough here; the SDK's check also needs Messenger to be able to take the share.
        return content != null && content.getContentUrl() != null;
    }

    public void show(ShareLinkContent content) {
        if (activity == null || !canShow(content)) {
            FacebookCallback<Sharer.Result> cb = callback;
            if (cb != null) {
                new Handler(Looper.getMainLooper()).post(() ->
                        cb.onError(new FacebookException(activity == null ? "No activity to show the dialog" : "Cannot show this content")));
            }
            return;
        }
        Log.i("FacebookStandIn", "Messenger share of " + content.getContentUrl());
        ActivityResults.deliver(activity, CallbackManagerImpl.MESSAGE_REQUEST_CODE, Activity.RESULT_OK, null);
    }
}
