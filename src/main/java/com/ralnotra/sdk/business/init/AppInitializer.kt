/*
 * Starts the SDK's third-party services when the host app launches and ties them to the current
 * Activity. init starts attribution, push, install-referrer, notification and session tracking,
 * and when ad consent is enabled it holds back ad preloading until the consent answer arrives.
 * onActivityReady binds the Activity, installs error sinks, fetches the advertising id in the
 * background and starts the ad SDKs. Remote config fetches, review requests and the store fallback
 * report their outcome through EventBus posts, keyed either by FlowEvent ordinals or by a key the
 * caller supplies. Many calls dereference ActivityHolder.current() with !!, so they throw unless
 * an Activity has been bound.
 */
package com.ralnotra.sdk.business.init

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ralnotra.sdk.Flow998_InitOptions
import com.ralnotra.sdk.business.ActivityResultRegistry
import com.ralnotra.sdk.business.DeviceIds
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.MetaDataFlags
import com.ralnotra.sdk.business.OnActivityResultData
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.StorageKeys
import com.ralnotra.sdk.business.StorageProvider
import com.ralnotra.sdk.business.StorageScope
import com.ralnotra.sdk.business.ad.AdmobManager
import com.ralnotra.sdk.business.ad.MaxPlatform
import com.ralnotra.sdk.business.ad.PlatformMax
import com.ralnotra.sdk.business.ad.VideoAdPlatform
import com.ralnotra.sdk.business.analytics.AppsFlyerTracker
import com.ralnotra.sdk.business.login.CallbackManagerHolder
import com.ralnotra.sdk.business.notification.NotificationManager
import com.ralnotra.sdk.business.push.PushManager
import com.ralnotra.sdk.business.push.PushRegistry
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.LogSink
import com.ralnotra.sdk.common.SdkInfo
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventBinding
import com.ralnotra.sdk.common.event.EventDefinition
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.HttpClient
import com.ralnotra.sdk.common.storage.Storage
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.InstallationTokenResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.ironsource.mediationsdk.IronSource
import com.safedk.android.utils.Logger
import io.github.aakira.napier.Napier

/**
 * manager is read only in onActivityReady, where it supplies ErrorReporter's result name mapper.
 */
class AppInitializer(
    val manager: InitHandler,
) {
    /**
     * Mirrors MetaDataFlags.isRecordingScreen; runAfterInit uses it to decide whether a policy
     * consent prompt gates the action.
     */
    fun isEnabled(): Boolean = MetaDataFlags.isRecordingScreen

    /**
     * Returns false unconditionally.
     */
    fun isDisabled(): Boolean = false

    fun init(options: Flow998_InitOptions) {
        AppsFlyerTracker.instance.initialize()

        PushManager.getInstance().clear()
        AppsFlyerTracker.instance.runInstance {
            // The AppsFlyer UID is stored as the OAID; the !! throws if no Activity is bound when
            // this block runs.
            SdkState.deviceInfo.setOaid(getAppsFlyerUID(ActivityHolder.current()!!))
        }
        PushRegistry.getInstance().register { analytics ->
            val appInstanceId = analytics.appInstanceId
            // FAIDReady is posted only after the app instance id task succeeds, so listeners of
            // that event can read the id from deviceInfo.
            appInstanceId.addOnSuccessListener {
                SdkState.deviceInfo.setFaid(appInstanceId.result)
                EventBus.post(
                    key = FlowEvent.FAIDReady.ordinal,
                    isHandled = true,
                )
            }
        }

        InstallReferrerTracker().scheduleConnect()
        NotificationManager.getInstance().setup()
        fetchInstallationToken()
        SessionStarter.sendStart()
        if (SdkState.appConfig.isAdConsentEnabled) {
            // With isAdConsentEnabled set, ads are preloaded only after the consent answer, instead of in
            // onActivityReady.
            AdmobManager.requestConsent { refreshAds(it) }
        }
    }

    /**
     * getToken(false) asks for the token without forcing a refresh; a synchronous throw is
     * reported here, while asynchronous failures reach logInstallationToken.
     */
    fun fetchInstallationToken() {
        runCatching {
            FirebaseInstallations.getInstance()
                .getToken(false)
                .addOnCompleteListener { logInstallationToken(it) }
        }.onFailure { ErrorReporter.report(it) }
    }

    /**
     * Each safe-call skips a platform whose guardManager is null, so one platform can preload
     * while the other does nothing.
     */
    private fun refreshAds(didConsent: Boolean) {
        MaxPlatform.guardManager?.preloadOptions()
        VideoAdPlatform.guardManager?.preloadOptions()
    }

    private fun logInstallationToken(
        task: Task<InstallationTokenResult>,
    ) {
        // Branches are tried in order: a successful task with a result logs the token, otherwise
        // an exception message, otherwise a fallback line; the token is only logged, never stored.
        when {
            task.isSuccessful && task.result != null ->
                Napier.i { "Installation auth token:" + task.result.token }

            task.exception != null ->
                Napier.i { "Installation auth token msg:" + task.exception!!.message }

            else ->
                Napier.i { "Installation auth token not msg" }
        }
    }

    /**
     * With the flag set, action waits for the policy consent answer: granted runs it, refused ends
     * the process with exit status 1. Without the flag, action runs at once.
     */
    fun runAfterInit(action: () -> Unit) {
        if (isEnabled()) {
            // Continue only when the event reports success; otherwise the process exits.
            val preConsentBusOff = EventBus.subscribe { _, isGranted: Boolean, _ ->
                if (isGranted) {
                    action()
                } else {
                    System.exit(1)
                }
            }
            ActivityResultRegistry.askPolicyConsent(preConsentBusOff)
        } else {
            action()
        }
        // Runs after the consent request has been started but does not wait for its answer.
        PostInitTasks.run()
    }

    fun getRemoteConfigString(key: String): String =
        FirebaseRemoteConfig.getInstance().getString(key)

    /**
     * Subscribers of key receive payload 1 on success and 0 on a failed task or a synchronous
     * throw. The listener is scoped to the current Activity, so if that Activity stops before
     * completion, Firebase removes the listener and nothing is posted.
     */
    fun fetchRemoteConfig(key: Int) {
        runCatching {
            FirebaseRemoteConfig.getInstance()
                .fetchAndActivate()
                .addOnCompleteListener(ActivityHolder.current()!!) { task ->
                    if (task.isSuccessful) {
                        EventBus.post(key = key, payload = 1)
                    } else {
                        EventBus.post(key = key, payload = 0)
                    }
                }
        }.onFailure { throwable ->
            ErrorReporter.report(throwable)
            EventBus.post(key = key, payload = 0)
        }
    }

    /**
     * Cached values count as fresh for 720 seconds (12 minutes) between fetches, and a single
     * fetch gives up after 60 seconds.
     */
    fun configureRemoteConfig() {
        val settings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(720L)
            .setFetchTimeoutInSeconds(60L)
            .build()
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(settings)
    }

    fun applyApiIp() {
        val value = getRemoteConfigString("api_ip")
        // An empty remote value falls back to SdkInfo.defaultApiIp before the host pin is set for
        // the current region.
        val ip = value.ifEmpty { SdkInfo.defaultApiIp }
        HttpClient.hostPins.configure(SdkState.region.value, ip)
    }

    /**
     * The unchecked cast throws ClassCastException for anything other than an Activity.
     */
    fun onActivityReady(activity: Any?) {
        val currentActivity = activity as Activity
        ActivityHolder.bind(ErrorReporter, currentActivity)
        currentActivity.application.registerActivityLifecycleCallbacks(
            PushHeartBeatManager.getInstance(),
        )
        // The handler is registered before OnBecomeActive is posted, so its bindings are already
        // in place for later lifecycle events.
        EventBus.register(LifecycleEventHandler())
        EventBus.post(
            key = FlowEvent.OnBecomeActive.ordinal,
            isHandled = true,
        )
        val state = SdkState
        state.appConfig.validate()
        FirebaseCrashlytics.getInstance().setUserId(state.deviceInfo.did)
        // The registry is cleared and then given a callback that sets the analytics user id to the
        // same did that Crashlytics uses.
        PushRegistry.getInstance().clear()
        PushRegistry.getInstance().register { analytics ->
            val deviceInfo = SdkState.deviceInfo
            analytics.setUserId(deviceInfo.did)
        }
        // Routes ErrorReporter messages to the SDK event reporter and exceptions to Crashlytics.
        ErrorReporter.setSink(object : LogSink {
            override fun logMessage(value: String) {
                SdkState.eventReporter.reportMessage(value)
            }

            override fun reportException(throwable: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(throwable)
            }
        })
        ErrorReporter.setNameMapper(manager.resultNameMapper())
        TaskExecutor.execute {
            // If no advertising id is available, the task returns early, so nothing is set, bound
            // or saved.
            val id = DeviceIds.fetch() ?: return@execute
            SdkState.deviceInfo.setAdId(id)
            ActivityHolder.bindAdvertisingId(ErrorReporter, id)
            Storage.save(
                StorageProvider.of(Storage.DEFAULT),
                StorageScope.of(StorageKeys.SignatureHelper),
                id,
            )
        }
        // Both ad SDKs are initialized off the calling thread, and preloading in this block
        // happens only after both init calls return.
        TaskExecutor.executeAsync {
            PlatformMax.initialize()
            AdmobManager.initializeSdk()
            // Without isAdConsentEnabled no consent step runs, so ads preload right after both SDKs start.
            if (!SdkState.appConfig.isAdConsentEnabled) {
                MaxPlatform.guardManager?.preloadOptions()
                VideoAdPlatform.guardManager?.preloadOptions()
            }
        }
    }

    fun requestReviewIfNeeded() {
        val config = FirebaseRemoteConfig.getInstance()
        // The || short-circuits: when review_shop is "1", the store listing opens without trying
        // in-app review; otherwise it opens only if tryRequestReview returns false.
        if (config.getString("review_shop") == "1" || !tryRequestReview()) {
            openStoreListing()
        }
    }

    /**
     * true means only that the review request was started; later failures are handled in
     * launchReview and do not fall back to the store.
     */
    fun tryRequestReview(): Boolean =
        runCatching {
            val activity = ActivityHolder.current()!!
            val reviewManager = ReviewManagerFactory.create(activity)
            reviewManager.requestReviewFlow().addOnCompleteListener { task ->
                launchReview(reviewManager, task)
            }
            true
        }.getOrElse { throwable ->
            ErrorReporter.report(throwable)
            false
        }

    private fun launchReview(
        reviewManager: ReviewManager,
        task: Task<ReviewInfo>,
    ) {
        // Either branch ends with the same RequestView result (status 1, Success code), so waiting
        // callers see completion whether or not the review flow was obtained.
        if (task.isSuccessful) {
            reviewManager.launchReviewFlow(
                ActivityHolder.current()!!,
                task.result,
            ).addOnCompleteListener { onReviewFlowComplete(it) }
        } else {
            ErrorReporter.report(task.exception!!)
            EventBus.postResult(
                key = FlowEvent.RequestView.ordinal,
                status = 1,
                code = ResultCode.Success.ordinal,
            )
        }
    }

    private fun onReviewFlowComplete(@Suppress("UNUSED_PARAMETER") task: Task<Void>) {
        EventBus.postResult(
            key = FlowEvent.RequestView.ordinal,
            status = 1,
            code = ResultCode.Success.ordinal,
        )
    }

    /**
     * The package name comes from ActivityHolder.current() but the start uses
     * ActivityHolder.activity, so both must be non-null. NEW_TASK lets the Play Store app open in
     * its own task.
     */
    fun openStoreListing() {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://play.google.com/store/apps/details?id=${ActivityHolder.current()!!.packageName}")
            setPackage("com.android.vending")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(ActivityHolder.activity!!, intent)
        EventBus.postResult(
            key = FlowEvent.RequestView.ordinal,
            status = 1,
            code = ResultCode.Success.ordinal,
        )
    }

    fun setConversionListener(eventId: Int) {
        AppsFlyerTracker.instance.setConversionListener(eventId)
    }

    /**
     * Each resume starts an update check; IronSource is notified only when the payload is an
     * Activity.
     */
    fun onResume(payload: Any?) {
        AppUpdater().checkForUpdate()
        if (payload is Activity) {
            IronSource.onResume(payload)
        }
    }

    /**
     * Registered on EventBus by onActivityReady. It declares no event definitions and handles only
     * OnActivityResult and OnPause.
     */
    class LifecycleEventHandler : EventHandler {
        override val listeners: List<EventDefinition<*>> get() = emptyList()

        override val eventHandlers: List<EventRegistration<*, *>> get() = listOf(
            EventBinding(FlowEvent.OnActivityResult.ordinal, ::onActivityResult),
            EventBinding(FlowEvent.OnPause.ordinal, ::onPause),
        )

        fun onActivityResult(
            @Suppress("UNUSED_PARAMETER") key: Int,
            data: OnActivityResultData,
            @Suppress("UNUSED_PARAMETER") context: EventHandlerContext,
        ) {
            Napier.d { "onActivityResult - " + data }
            // Activity results are forwarded to CallbackManagerHolder, which dispatches them to
            // its registered callbacks.
            CallbackManagerHolder.dispatchResult(data)
        }

        fun onPause(
            @Suppress("UNUSED_PARAMETER") key: Int,
            activity: Activity,
            @Suppress("UNUSED_PARAMETER") context: EventHandlerContext,
        ) {
            // Pairs with IronSource.onResume in onResume above.
            IronSource.onPause(activity)
        }
    }

    companion object {
        /**
         * Logs a fixed debug line, then starts the activity; a null intent returns without
         * starting anything.
         */
        @JvmStatic
        fun safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
