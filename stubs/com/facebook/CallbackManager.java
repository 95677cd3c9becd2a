// Stand-in for the Facebook SDK for Android (com.facebook), written for this project.
package com.facebook;

import com.facebook.internal.CallbackManagerImpl;
import android.content.Intent;

/** Routes the results of Facebook screens, forwarded by the host activity, to the registered callbacks. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
