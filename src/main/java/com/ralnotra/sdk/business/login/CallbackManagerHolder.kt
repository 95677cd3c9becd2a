/*
 * Holds one shared Facebook CallbackManager that is created lazily with double-checked locking.
 * Activity results are forwarded to it through dispatchResult. Login and share dialogs register on
 * this same instance, so their callbacks fire only if the host passes its activity results here.
 */
package com.ralnotra.sdk.business.login

import com.facebook.CallbackManager
import com.ralnotra.sdk.business.OnActivityResultData
import com.ralnotra.sdk.common.ErrorReporter

internal object CallbackManagerHolder {
    /**
     * Marked volatile so the unlocked first null check sees a fully published instance.
     */
    @Volatile
    private var _callbackManager: CallbackManager? = null

    val callbackManager: CallbackManager
        get() {
            if (_callbackManager == null) {
                synchronized(this) {
                    if (_callbackManager == null) {
                        _callbackManager = CallbackManager.Factory.create()
                    }
                }
            }
            return _callbackManager!!
        }

    fun dispatchResult(data: OnActivityResultData) {
        // Results that arrive before any manager exists are dropped.
        _callbackManager?.let {
            try {
                it.onActivityResult(data.reqCode, data.respCode, data.intent)
            } catch (t: Throwable) {
                ErrorReporter.report(t)
            }
        }
    }
}
