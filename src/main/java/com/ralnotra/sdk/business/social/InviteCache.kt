/*
 * Both invite paths answer through EventBus.post(callbackId, value), a notification that reaches
 * the callback registered under that id. The Facebook path waits for the result from
 * ShareDialogHelper. The system path posts 1 as soon as the chooser starts, without knowing
 * whether anything was shared.
 */
package com.ralnotra.sdk.business.social

import android.content.Intent
import com.ralnotra.sdk.business.login.ShareDialogHelper
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus

/**
 * Opens the invite share for SocialInviteModule. Each call ends by posting 1 (shared) or 0 to
 * callbackId.
 */
internal class InviteCache(module: SocialInviteModule) {

    /**
     * Facebook Messenger link share; text becomes the hashtag when not empty.
     */
    fun inviteByFb(text: String, url: String, callbackId: Int) {
        ShareDialogHelper().shareLink(text, url) { ok ->
            EventBus.post(callbackId, if (ok) 1 else 0)
        }
    }

    /**
     * The system share sheet with the text and the link; 1 once the sheet is opened.
     */
    fun inviteByOther(text: String, url: String, callbackId: Int) {
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                // Example: text "Join" with url "u" gives "Join u"; empty text sends the url
                // alone.
                putExtra(Intent.EXTRA_TEXT, if (text.isEmpty()) url else "$text $url")
            }
            // A null activity throws at this point, so control reaches the catch block and 0 is
            // posted.
            ActivityHolder.activity!!.startActivity(Intent.createChooser(intent, null))
            EventBus.post(callbackId, 1)
        } catch (t: Throwable) {
            ErrorReporter.report(t)
            EventBus.post(callbackId, 0)
        }
    }
}
