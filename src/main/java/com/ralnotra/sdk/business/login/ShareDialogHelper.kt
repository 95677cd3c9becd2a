/*
 * Shares a link through Facebook's MessageDialog and reports the outcome as a Boolean. Non-empty
 * text is attached as a hashtag. The dialog's callback is registered on the shared
 * CallbackManager, so a success or cancel arrives only after the host forwards activity results.
 * Unsupported content, any thrown exception, a cancel and an error all end in finish(false).
 */
package com.ralnotra.sdk.business.login

import android.net.Uri
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.MessageDialog
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.logger.Logger

internal class ShareDialogHelper {
    companion object ShareDialogCompanion {
        private val logger = Logger(FacebookLogin::class)
    }

    fun shareLink(txt: String, url: String, finish: (Boolean) -> Unit) {
        try {
            val builder = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
            if (txt.isNotEmpty()) {
                val shareHashtag = ShareHashtag.Builder()
                    .setHashtag("#${txt}")
                    .build()
                builder.setShareHashtag(shareHashtag)
            }
            val shareContent = builder.build()
            val shareDialog = MessageDialog(ActivityHolder.activity)
            shareDialog.registerCallback(
                CallbackManagerHolder.callbackManager,
                ShareCallback(finish)
            )
            // If the dialog cannot show this content, finish(false) runs at once and no dialog
            // callback follows.
            if (shareDialog.canShow(shareContent)) {
                shareDialog.show(shareContent)
            } else {
                ErrorReporter.report(Exception("fb not support ShareLinkContent"))
                finish.invoke(false)
            }
        } catch (t: Throwable) {
            // Anything thrown while building, registering or showing, including from Uri.parse, is
            // reported and mapped to false.
            ErrorReporter.report(t)
            finish.invoke(false)
        }
    }

    private class ShareCallback(private val finish: (Boolean) -> Unit) :
        FacebookCallback<Sharer.Result> {
        override fun onSuccess(result: Sharer.Result) {
            logger.d { "invite success" }
            // Only this path reports true; the callback does not inspect the Sharer.Result.
            finish.invoke(true)
        }

        override fun onCancel() {
            logger.d { "invite cancel" }
            finish.invoke(false)
        }

        override fun onError(error: FacebookException) {
            logger.warn { "invite error" }
            // Errors are reported as well as logged, whereas a cancel is only logged.
            ErrorReporter.report(error)
            finish.invoke(false)
        }
    }
}
