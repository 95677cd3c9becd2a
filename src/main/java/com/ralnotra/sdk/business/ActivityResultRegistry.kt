/*
 * Keeps a concurrent map from request codes to the event ids awaiting their results, and posts a
 * consent prompt, toasts and notices to the main thread so that any thread may call them. The
 * prompt and the notice report any error they throw instead of letting it escape the main-thread
 * task, while a toast is skipped when no activity is bound. Policy URLs come from manifest
 * meta-data.
 */
package com.ralnotra.sdk.business

import android.app.AlertDialog
import android.widget.Toast
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.helper.dialog.NoticeDialog
import java.util.concurrent.ConcurrentHashMap

/**
 * Maps Android request codes to the event ids that wait for their activity results, and holds
 * the small UI helpers (toast, notice, consent prompt) and the policy URLs.
 */
object ActivityResultRegistry {
    /** requestCode → event id; Flow998_SDKAndroid delivers one result to the id, then removes it. */
    val requestEventMap: MutableMap<Int, Int> = ConcurrentHashMap()

    /**
     * Read-only view of the same live map.
     */
    fun requestEvents(): Map<Int, Int> = requestEventMap

    /** The result of [requestCode] goes to [eventId] as an [OnActivityResultData]. */
    fun register(requestCode: Int, eventId: Int) {
        // Registering a code again replaces its earlier event id.
        requestEventMap[requestCode] = eventId
    }

    /**
     * Asks the player to accept the privacy policy and user agreement; [eventId] gets true on
     * accept and false on decline.
     */
    fun askPolicyConsent(eventId: Int) {
        TaskExecutor.postToMain {
            try {
                // With no activity bound the !! throws inside the try, so the error is reported
                // and eventId gets no answer; otherwise the dialog cannot be cancelled, so one of
                // the two buttons answers it.
                AlertDialog.Builder(ActivityHolder.getActivity()!!)
                    .setMessage("Please read and accept the privacy policy (${privacyUrl()}) and the user agreement (${userUrl()}).")
                    .setCancelable(false)
                    .setPositiveButton("Accept") { _, _ -> EventBus.dispatch(eventId, true, true) }
                    .setNegativeButton("Decline") { _, _ -> EventBus.dispatch(eventId, false, true) }
                    .show()
            } catch (t: Throwable) {
                ErrorReporter.report(t)
            }
        }
    }

    /** Shows [msg] as a toast; callable from any thread. */
    fun showMessage(msg: String) {
        TaskExecutor.postToMain {
            val activity = ActivityHolder.getActivity() ?: return@postToMain
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /** Shows the server's HTML notice; a forced notice has no OK button. */
    fun showNotice(notice: String, force: Boolean) {
        TaskExecutor.postToMain {
            try {
                NoticeDialog(notice, force, null, false).show()
            } catch (t: Throwable) {
                ErrorReporter.report(t)
            }
        }
    }

    fun privacyUrl(): String = metaText("flow998_privacy_url")

    fun userUrl(): String = metaText("flow998_user_url")

    /**
     * Unreadable meta-data, e.g. before a context is bound, and a missing key both give "".
     */
    private fun metaText(key: String): String =
        runCatching { readMetaData().get(key)?.toString() }.getOrNull() ?: ""
}
