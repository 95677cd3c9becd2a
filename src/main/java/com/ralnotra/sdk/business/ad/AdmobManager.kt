/*
 * Builds the admob ad provider options from the app config, starts the Mobile Ads SDK, and runs
 * the User Messaging Platform consent flow. requestConsent starts a chain of callbacks: the
 * consent info update, then tryLoadConsentForm, then onConsentFormLoaded, and for REQUIRED status
 * form.show and onConsentFormShown. Each request, load or show error is reported to ErrorReporter
 * and ends the chain with (false, false). Every path calls the callback once, with whether ads may
 * be requested and whether the form was shown. ActivityHolder must hold an activity before these
 * calls, since each one dereferences it with !!.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import io.github.aakira.napier.Napier

object AdmobManager {
    const val ADAPTER_NAME = "admob"

    /**
     * Returns null when the interstitial unit id is empty, which leaves admob out of the
     * providers. The expires value is 30 * 60 * 1000 = 1,800,000.
     */
    fun createPrimaryProvider(): GuardAdManager.Option? {
        val config = SdkState.appConfig
        if (config.adAdmobInterUnionId.isEmpty()) return null
        return GuardAdManager.Option(
            platform = PlatformAdmobInter(),
            expires = 30 * 60 * 1000,
        )
    }

    /**
     * Same as the primary provider, but keyed on the reward unit id and built on
     * PlatformAdmobReward.
     */
    fun createFallbackProvider(): GuardAdManager.Option? {
        val config = SdkState.appConfig
        if (config.adAdmobRewardUnionId.isEmpty()) return null
        return GuardAdManager.Option(
            platform = PlatformAdmobReward(),
            expires = 30 * 60 * 1000,
        )
    }

    /**
     * Reduces a dotted class name to its last segment. For example, null or "" gives "admob",
     * "a.b.AdMobAdapter" gives "admob", and "a.b.FooAdapter" gives "FooAdapter".
     */
    fun resolveAdapterName(className: String?): String {
        if (className.isNullOrEmpty()) return ADAPTER_NAME
        val parts = className.split('.')
        val last = parts.lastOrNull() ?: return ADAPTER_NAME
        return if (last == "AdMobAdapter") ADAPTER_NAME else last
    }

    fun initializeSdk() {
        // The completion callback ignores the status, so nothing here waits for initialization to
        // finish.
        MobileAds.initialize(ActivityHolder.get()!!, ::onInitComplete)
    }

    /**
     * The event is logged only when the form was shown, so tab_a is always "1". The caller gets
     * only the ads-allowed flag.
     */
    fun requestConsent(fn: (Boolean) -> Unit) {
        requestConsentUpdate { canRequestAds, isShowed ->
            if (isShowed) {
                SdkState.eventReporter.logEvent(
                    "js_consent",
                    mapOf("tab_a" to if (isShowed) "1" else "0"),
                )
            }
            fn(canRequestAds)
        }
    }

    private fun requestConsentUpdate(fn: (Boolean, Boolean) -> Unit) {
        // Default parameters carry no debug or age settings.
        val params = ConsentRequestParameters.Builder().build()
        val consentInformation = UserMessagingPlatform.getConsentInformation(ActivityHolder.get()!!)
        // The update runs against ActivityHolder.current(), while the form calls use
        // ActivityHolder.get().
        consentInformation.requestConsentInfoUpdate(
            ActivityHolder.current()!!,
            params,
            { tryLoadConsentForm(consentInformation, fn) },
            { err -> onConsentRequestError(fn, err) },
        )
    }

    // loadConsentForm
    private fun tryLoadConsentForm(
        consentInformation: ConsentInformation,
        fn: (Boolean, Boolean) -> Unit
    ) {
        // With no form to load, nothing is shown, and ads are allowed as when the form is not
        // needed: for NOT_REQUIRED and OBTAINED.
        if (consentInformation.isConsentFormAvailable.not()) {
            val status = consentInformation.consentStatus
            fn(status == ConsentInformation.ConsentStatus.NOT_REQUIRED || status == ConsentInformation.ConsentStatus.OBTAINED, false)
            return
        }
        UserMessagingPlatform.loadConsentForm(
            ActivityHolder.get()!!,
            { form -> onConsentFormLoaded(consentInformation, fn, form) },
            { err -> onConsentFormLoadError(fn, err) }
        )
    }

    // loadConsentForm success
    private fun onConsentFormLoaded(
        consentInformation: ConsentInformation,
        fn: (Boolean, Boolean) -> Unit,
        form: ConsentForm,
    ) {
        Napier.d { "doConsent loadConsentForm-${consentInformation.consentStatus}" }
        // For REQUIRED, fn is not called until the form is dismissed or fails to show. UNKNOWN
        // blocks ads.
        when (consentInformation.consentStatus) {
            ConsentInformation.ConsentStatus.REQUIRED -> {
                form.show(ActivityHolder.get()!!) { err ->
                    onConsentFormShown(fn, consentInformation, err)
                }
            }

            ConsentInformation.ConsentStatus.NOT_REQUIRED,
            ConsentInformation.ConsentStatus.OBTAINED -> {
                fn(true, false)
            }

            ConsentInformation.ConsentStatus.UNKNOWN -> {
                fn(false, false)
            }
        }
    }

    // loadConsentForm error
    private fun onConsentFormLoadError(
        fn: (Boolean, Boolean) -> Unit,
        err: FormError
    ) {
        ErrorReporter.report(Exception("consent::load err-${err.message}"))
        fn(false, false)
    }

    // show callback
    private fun onConsentFormShown(
        fn: (Boolean, Boolean) -> Unit,
        consentInformation: ConsentInformation,
        err: FormError?
    ) {
        if (err != null) {
            ErrorReporter.report(Exception("consent::show err-${err.message}"))
            fn(false, false)
            return
        }
        Napier.d { "doConsent show-${consentInformation.consentStatus}" }
        // After dismissal, ads are allowed only if the status became OBTAINED, but the shown flag
        // is true either way.
        fn(
            consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED,
            true
        )
    }

    // consent error
    private fun onConsentRequestError(
        fn: (Boolean, Boolean) -> Unit,
        err: FormError,
    ) {
        ErrorReporter.report(Exception("consent::request err-${err.message}"))
        fn(false, false)
    }

    // The initialization status is not used
    private fun onInitComplete(status: InitializationStatus) {

    }
}
