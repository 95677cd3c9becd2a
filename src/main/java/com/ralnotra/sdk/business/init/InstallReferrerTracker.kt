/*
 * Reads the Play install referrer once per install and reports it, either as a gclid tracking post
 * or as a plain referrer event. scheduleConnect runs connectReferrer on the executor, and
 * connectReferrer returns at once if the stored "install_ref_sent" flag exists. On an OK setup,
 * trackGclid builds and posts tracking parameters through postTracking; when it returns false, the
 * raw referrer is logged through reportInstall instead. The stored flag, disconnectCount and
 * firstResponsePending are shared across all retries, which re-enter connectReferrer or
 * postTracking through the executor.
 */
package com.ralnotra.sdk.business.init

import android.content.pm.PackageManager
import android.os.Build
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.DeviceIds
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.StorageProvider
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.SdkInfo
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.storage.Storage
import io.github.aakira.napier.Napier
import java.util.Locale
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic

internal class InstallReferrerTracker {

    /**
     * Built on first access from ActivityHolder's context, so that context must be set before
     * connectReferrer first runs.
     */
    val referrerClient: InstallReferrerClient by lazy {
        InstallReferrerClient.newBuilder(ActivityHolder.getContext()).build()
    }
    /**
     * One counter shared by both disconnect paths, so their failures add up toward the same
     * every-fifth report.
     */
    val disconnectCount = atomic(0)
    /**
     * Cleared by the first tracking response only; later retries see false and skip the install
     * event.
     */
    val firstResponsePending = atomic(true)

    fun scheduleConnect() {
        TaskExecutor.execute {
            connectReferrer()
        }
    }

    fun connectReferrer() {
        // Storage must already be initialised. Once the flag is stored, every later call,
        // including delayed retries, stops here.
        if (Storage.get()!!.contains("install_ref_sent")) return

        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                Napier.d { "InstallReferrer onInstallReferrerSetupFinished-$responseCode" }
                when (responseCode) {
                    InstallReferrerResponse.OK -> {
                        val details = referrerClient.installReferrer
                        if (!trackGclid(details)) {
                            // Reached when the referrer has no gclid or the app version lookup
                            // failed. Passing true stores the sent flag, so no gclid post follows.
                            reportInstall(details.installBeginTimestampSeconds.toLong(), true) {
                                mapOf(
                                    "r" to details.installReferrer,
                                    "c" to details.referrerClickTimestampSeconds,
                                    "b" to details.installBeginTimestampSeconds,
                                    "sc" to details.referrerClickTimestampServerSeconds
                                )
                            }
                        }
                        // Runs on both branches after the referrer details were read.
                        referrerClient.endConnection()
                    }

                    InstallReferrerResponse.SERVICE_UNAVAILABLE,
                    InstallReferrerResponse.SERVICE_DISCONNECTED -> {
                        // For example, the 5th and 10th failures each send one report, while the
                        // 1st to 4th only retry.
                        if (disconnectCount.incrementAndGet() % 5 == 0) {
                            ErrorReporter.report(ErrorInfo("install_ref_disconnected"))
                        }
                        TaskExecutor.delay(5.seconds) {
                            connectReferrer()
                        }
                    }

                    else -> {
                        // Any other code is reported and the connection closed with no retry. The
                        // flag stays unset, so a later connectReferrer call tries again.
                        ErrorReporter.report(ErrorInfo("install_ref_fail-$responseCode"))
                        referrerClient.endConnection()
                    }
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                Napier.d { "InstallReferrer onInstallReferrerServiceDisconnected" }
                if (disconnectCount.incrementAndGet() % 5 == 0) {
                    ErrorReporter.report(ErrorInfo("install_ref_disconnected"))
                }
                TaskExecutor.delay(5.seconds) {
                    connectReferrer()
                }
            }
        })
    }

    fun trackGclid(details: ReferrerDetails): Boolean {
        val regex = Regex("gclid=([^&]+)")
        // Takes the text after "gclid=" up to the next '&'. For "utm_source=x&gclid=abc&k=v" this
        // gives "abc". Without a match it returns false, so the caller logs the raw referrer.
        val gclid = regex.find(details.installReferrer)?.groupValues?.getOrNull(1) ?: return false
        val adid = SdkState.deviceInfo.getAdId() ?: DeviceIds.getAdvertisingId()
        val rdid: CharSequence
        val lat: String
        if (adid.isNullOrEmpty()) {
            lat = "1"
            rdid = "00000000-0000-0000-0000-000000000000"
        } else {
            rdid = adid
            // An ad ID made only of zeros and dashes is sent as is, but still marks lat as "1".
            lat = if (adid.matches(Regex("[0-]+"))) "1" else "0"
        }
        val appVnParam = try {
            val pm = ActivityHolder.getContext()!!.packageManager
            val packageName = ActivityHolder.context!!.packageName
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName
        } catch (t: Throwable) {
            ErrorReporter.report(t)
            // On failure nothing is posted, and the caller falls back to the raw referrer event.
            return false
        }
        val locale = Locale.getDefault()
        val formUa = "${locale.language}_${locale.country}; ${Build.MODEL}; Build/${Build.ID};"

        if (isValidInstallTime(details.installBeginTimestampSeconds)) {
            postTracking(
                details, mapOf(
                    "ua" to formUa,
                    "rdid" to rdid,
                    "lat" to lat,
                    "appv1" to appVnParam,
                    "osv" to Build.VERSION.RELEASE,
                    "sdkv" to SdkInfo.VERSION,
                    "gclid" to gclid
                )
            )
        }
        // Returns true even when the time check skipped the post, so the caller logs nothing
        // further.
        return true
    }

    fun postTracking(details: ReferrerDetails, params: Map<String, Any?>) {
        ApiRequests.sendRequest(
            HttpRequest("POST", SdkState.buildRegionUrl("/sdk/api/tracking")), params, 0, false
        ) { error, _, _ ->
            val isSuccess = error == null
            // Retries come back through this callback too; compareAndSet lets only the first
            // outcome be reported, and a later success still stores the sent flag.
            if (firstResponsePending.compareAndSet(expect = true, update = false)) {
                val msg = if (isSuccess) "req_succ" else "req_fail"
                reportInstall(details.installBeginTimestampSeconds.toLong(), isSuccess) {
                    mapOf(
                        "r" to "${details.installReferrer}&msg=$msg",
                        "c" to details.referrerClickTimestampSeconds,
                        "b" to details.installBeginTimestampSeconds,
                        "sc" to details.referrerClickTimestampServerSeconds
                    )
                }
            } else if (isSuccess) {
                StorageProvider.of(Storage.Companion).putBoolean("install_ref_sent", true)
            }
            // Failures retry every 3 seconds until one succeeds.
            if (!isSuccess) {
                TaskExecutor.schedule(3.seconds) {
                    postTracking(details, params)
                }
            }
        }
    }

    /**
     * The map lambda runs only when the event is logged. The sent flag is stored on success even
     * when the time check blocks the event.
     */
    private fun reportInstall(installBeginTimestampSeconds: Long, success: Boolean, param: () -> Map<String, Any?>) {
        if (isValidInstallTime(installBeginTimestampSeconds)) {
            SdkState.eventReporter.logSdk(
                "/flowsdk/event", mapOf("event" to "install_ref", "data" to param()), paramType = 1
            )
        }
        if (success) {
            StorageProvider.of(Storage.Companion).putBoolean("install_ref_sent", true)
        }
    }

    // Accepts a zero timestamp or one after the fixed cut-off (in seconds).
    private fun isValidInstallTime(timeSecond: Long): Boolean {
        // Zero passes. A nonzero value passes only when greater than the cut-off.
        return !(timeSecond != 0L && !(timeSecond > 1687795200))
    }
}
