/*
 * Public singleton facade that games call for init, login, user data, local storage, billing, ads,
 * leaderboards, social invites, account linking, A/B config and data transfer. Most methods log
 * the call and post an event, keyed by a FlowEvent ordinal, on EventBus, along with an argument
 * and a result callback that a handler elsewhere invokes. Ad calls go straight to AdManager,
 * getUser reads SdkState.loginSdk, and local strings go through a lazily created Storage. The
 * object's init block schedules mainSDKInit on TaskExecutor when the object is first touched. Many
 * overloads only fill in defaults and delegate.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.business.ActivityResultRegistry
import com.ralnotra.sdk.business.ErrorMapper
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.ad.AdBase
import com.ralnotra.sdk.business.ad.AdManager
import com.ralnotra.sdk.business.login.FacebookProviders
import com.ralnotra.sdk.business.login.UserProfile
import com.ralnotra.sdk.business.social.SocialAccount
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.storage.Storage
import io.github.aakira.napier.Napier
import kotlin.jvm.JvmStatic

/**
 * Deprecated overloads here call other deprecated overloads, and the suppression keeps those
 * internal calls from raising warnings.
 */
@Suppress("DEPRECATION")
public object Flow998_SDK {
    /**
     * Created on the first call to localSetString or localGetString, and shared by both, so the
     * two read and write the same "app" storage.
     */
    private val gameStorage: Storage by lazy {
        Storage("app")
    }

    /**
     * Kotlin runs this once, when the object is first accessed by any member call. The setup is
     * handed to TaskExecutor, so that first call returns without waiting for mainSDKInit.
     */
    init {
        TaskExecutor.execute {
            mainSDKInit()
        }
    }

    /**
     * Has no effect beyond logging, but calling it is enough to trigger the object's init block
     * and so schedule setup.
     */
    internal fun initialize() {
        Napier.i { "${Flow998_SDK::class.simpleName}::initialize" }
    }

    @Deprecated(
        "fn not support",
        ReplaceWith(expression = "requestReview()", imports = ["com.ralnotra.sdk.Flow998_SDK.requestReview"])
    )
    @JvmStatic
    public fun requestReview(
        fn: ((ret: Int, msg: String, data: Any?) -> Unit)
    ) {
        // The review request is posted first. The callback then reports success on the executor
        // without waiting for any review outcome, using 1 and the Success message with null data.
        requestReview()
        TaskExecutor.execute {
            fn(1, ErrorMapper.map(ResultCode.Success), null)
        }
    }

    @JvmStatic
    public fun requestReview() {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "requestReview" }
        // The callback passed to the bus only logs, so callers of this overload get no result.
        EventBus.post<Any>(FlowEvent.RequestView.ordinal) { _, _, _ ->
            Napier.i(tag = Flow998_SDK::class.simpleName) { "requestReview callback" }
        }
    }

    @JvmStatic
    public fun init(
        appv: String,
        fn: ((ret: Int, msg: String, info: Flow998_DataInit?) -> Unit)
    ) {
        // Wraps appv in Flow998_InitOptions so both init overloads post the same event shape.
        init(Flow998_InitOptions(appv), fn)
    }

    @JvmStatic
    public fun init(
        options: Flow998_InitOptions,
        fn: ((ret: Int, msg: String, info: Flow998_DataInit?) -> Unit)
    ) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "init" }
        // The Init handler receives the options and answers through fn with a Flow998_DataInit, or
        // null.
        EventBus.post(FlowEvent.Init.ordinal, options, fn)
    }

    @JvmStatic
    public fun getUser(): Flow998_DataGetUser {
        // Reads the current login state each time. A missing uid or displayName becomes "", and
        // the photo value is decoded from the stored photo URL.
        return SdkState.loginSdk.let {
            // Region, country and hasData are passed through exactly as loginSdk returns them.
            // Only uid and displayName get a "" fallback.
            Flow998_DataGetUser(
                it.getUid() ?: "",
                it.getDisplayName() ?: "",
                UserProfile.fromPhotoUrl(it.getPhotoUrl()),
                it.getRegion(),
                it.getCountry(),
                it.getHasData()
            )
        }
    }

    @JvmStatic
    public fun updateUser(
        options: Flow998_UpdateUserOptions,
        fn: ((ret: Int, msg: String, data: Any?) -> Unit)
    ) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "updateUser" }
        EventBus.post(FlowEvent.UpdateUser.ordinal, options, fn)
    }

    @JvmStatic
    public fun manageSubscriptions(sku: String? = null) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "manageSubscriptions" }
        // No callback is passed, so the caller learns nothing about the outcome. A null sku is
        // posted unchanged.
        EventBus.post<Any>(FlowEvent.ManageSubscriptions.ordinal, sku)
    }

    @JvmStatic
    public fun login(
        fn: ((ret: Int, msg: String, info: Flow998_DataLogin?) -> Unit)
    ) {
        login(fn, null)
    }

    @JvmStatic
    public fun login(
        fn: ((ret: Int, msg: String, info: Flow998_DataLogin?) -> Unit),
        chargeFn: ((ret: Int, msg: String, data: Flow998_DataCharge?) -> Unit)?
    ) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "login" }
        // All login variants post the same Login event and differ only in the argument: null here,
        // "token" for customLoginToken, or the caller's type for customLogin. When chargeFn is
        // non-null, it is registered through chargeSetCallback after the login event is posted.
        // When it is null, the method returns early.
        EventBus.post<Flow998_DataLogin>(FlowEvent.Login.ordinal, null, fn)
        (chargeFn ?: return).apply { chargeSetCallback(this) }
    }

    @JvmStatic
    public fun customLoginToken(
        fn: ((ret: Int, msg: String, info: Flow998_DataLogin?) -> Unit)
    ) {
        customLoginToken(fn, null)
    }

    @JvmStatic
    public fun customLoginToken(
        fn: ((ret: Int, msg: String, info: Flow998_DataLogin?) -> Unit),
        chargeFn: ((ret: Int, msg: String, data: Flow998_DataCharge?) -> Unit)?
    ) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "customLoginToken" }
        // The literal "token" is what tells the Login handler to use the custom-token path.
        EventBus.post<Flow998_DataLogin>(FlowEvent.Login.ordinal, "token", fn)
        (chargeFn ?: return).apply { chargeSetCallback(this) }
    }

    @JvmStatic
    public fun customLogin(
        type: String,
        fn: ((ret: Int, msg: String, info: Flow998_DataLogin?) -> Unit)
    ) {
        customLogin(type, fn, null)
    }

    @JvmStatic
    public fun customLogin(
        type: String,
        fn: ((ret: Int, msg: String, info: Flow998_DataLogin?) -> Unit),
        chargeFn: ((ret: Int, msg: String, data: Flow998_DataCharge?) -> Unit)?
    ) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "customLogin" }
        // The type string is forwarded verbatim as the Login argument, so it must be one the Login
        // handler recognises.
        EventBus.post<Flow998_DataLogin>(FlowEvent.Login.ordinal, type, fn)
        (chargeFn ?: return).apply { chargeSetCallback(this) }
    }

    @JvmStatic
    public fun localSetString(key: String, value: String) {
        // Writes into the same lazily created storage that localGetString reads from.
        gameStorage.put(key, value, true)
    }

    @JvmStatic
    public fun localGetString(key: String): String? {
        return gameStorage.getString(key)
    }

    @JvmStatic
    public fun logout(
        fn: ((ret: Int, msg: String, data: Any?) -> Unit)
    ) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "logout" }
        // The Logout event carries no argument, and the handler reports only through fn.
        EventBus.post<Any>(FlowEvent.Logout.ordinal, null, fn)
    }

    @JvmStatic
    public fun pushEvent(event: String, data: Map<String, Any?>) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "pushEvent-${event}" }
        // Skips EventBus entirely and goes straight to the reporter held in SdkState, passing the
        // event name and data map unchanged.
        SdkState.eventReporter.logEvent(event, data, true)
    }

    @JvmStatic
    public fun rewardAdPreload() {
        // Both non-deprecated overloads fill in an empty unionId, and this one also passes no
        // callback.
        rewardAdPreload("", null)
    }

    @JvmStatic
    public fun rewardAdPreload(
        fn: ((ret: Int, msg: String, unionId: String) -> Unit)
    ) {
        rewardAdPreload("", fn)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    public fun rewardAdPreload(
        unionId: String,
        fn: ((ret: Int, msg: String, unionId: String) -> Unit)? = null
    ) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "rewardAdPreload" }
        // Adapts AdManager's nullable msg and unionId to the non-null strings fn expects. For
        // example, a result of (1, null, null) reaches fn as (1, "", ""). With a null fn, the
        // result is dropped.
        AdManager.dispatchRewardPreload(AdBase.ShowStatus(false), { ret, msg, unionId: String? ->
            fn?.invoke(ret, msg ?: "", unionId ?: "")
        })
    }

    @Deprecated("unionId not support")
    @JvmStatic
    public fun rewardAdPreload(unionId: String) {
        rewardAdPreload(unionId, null)
    }

    @JvmStatic
    public fun rewardAdShow(
        pname: String,
        fn: ((ret: Int, msg: String, unionId: String) -> Unit)
    ) {
        rewardAdShow("", pname, fn)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    public fun rewardAdShow(
        unionId: String,
        pname: String,
        fn: ((ret: Int, msg: String, unionId: String) -> Unit)
    ) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "rewardAdShow" }
        // fn is stored in ShowOptions, and AdManager invokes it with the show result.
        AdManager.dispatchRewardShow(AdBase.ShowOptions(pname, fn))
    }

    @JvmStatic
    public fun fullVideoAdPreload() {
        fullVideoAdPreload("")
    }

    @Deprecated("unionId not support")
    @JvmStatic
    public fun fullVideoAdPreload(unionId: String) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "fullVideoAdPreload" }
        // The preload result is only logged, and no caller callback exists for interstitial
        // preloads.
        AdManager.dispatchInterPreload(AdBase.ShowStatus(false)) { ret: Int, msg, unionId: String? ->
            Napier.i(tag = "fullVideoAdPreload") { "ret=$ret" }
        }
    }

    @JvmStatic
    public fun fullVideoAdShow(
        pname: String,
        fn: ((ret: Int, msg: String, unionId: String) -> Unit)
    ) {
        fullVideoAdShow("", pname, fn)
    }

    @JvmStatic
    public fun fullVideoAdShow(
        unionId: String,
        pname: String,
        fn: ((ret: Int, msg: String, unionId: String) -> Unit)
    ) {
        // Defaults showFlag to false, whereas app-open shows pass true in the same ShowOptions
        // position.
        fullVideoAdShow(unionId, pname, false, fn)
    }

    @JvmStatic
    public fun fullVideoAdShow(
        unionId: String,
        pname: String,
        showFlag: Boolean,
        fn: ((ret: Int, msg: String, unionId: String) -> Unit)
    ) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "fullVideoAdShow" }
        // showFlag becomes the third ShowOptions field, next to pname and the callback.
        AdManager.dispatchInterShow(AdBase.ShowOptions(pname, fn, showFlag))
    }

    @JvmStatic
    public fun appOpenAdLoad() {
        // Like fullVideoAdPreload, the load result is only logged.
        AdManager.dispatchAdOpenPreload(AdBase.ShowStatus(false)) { ret: Int, msg, unionId: String? ->
            Napier.i(tag = "appOpenAdLoad") { "unionId=${unionId},ret=$ret" }
        }
    }

    @JvmStatic
    public fun appOpenAdStart(fn: (ret: Int, msg: String, unionId: String) -> Unit) {
        // Uses "start" as the default placement name.
        appOpenAdStart("start", fn)
    }

    @JvmStatic
    public fun appOpenAdStart(
        pname: String,
        fn: ((ret: Int, msg: String, unionId: String) -> Unit)
    ) {
        // Passes true as the third ShowOptions field, the flag that interstitial shows default to
        // false.
        AdManager.dispatchAdOpenShow(AdBase.ShowOptions(pname, fn, true))
    }

    @JvmStatic
    public fun appOpenAdStop() {
        // Stopping goes through EventBus rather than AdManager, unlike appOpenAdStart, and carries
        // no callback.
        EventBus.post<Any>(FlowEvent.AdOpenAppStop.ordinal)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    public fun bannerAdInit(pname: String, unionId: String) {
        // Defaults to bottom-center placement with no color.
        bannerAdInit(pname, unionId, Flow998_BannerOptions.Position.BottomCenter)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    public fun bannerAdInit(pname: String, unionId: String, color: Int) {
        bannerAdInit(pname, unionId, Flow998_BannerOptions.Position.BottomCenter, color)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    public fun bannerAdInit(
        pname: String,
        unionId: String,
        position: Flow998_BannerOptions.Position,
        color: Int? = null
    ) {
        // Every single-banner overload builds a one-element list through the Builder, so all
        // banner setup reaches the list overload and one AdBannerInit event.
        bannerAdInit(
            listOf(Flow998_BannerOptions.Builder(pname).setPosition(position).setColor(color).build())
        )
    }

    @JvmStatic
    public fun bannerAdInit(pname: String) {
        // Supplies an empty unionId and bottom-center position to the deprecated overload.
        bannerAdInit(pname, "", Flow998_BannerOptions.Position.BottomCenter)
    }

    @JvmStatic
    public fun bannerAdInit(
        pname: String,
        position: Flow998_BannerOptions.Position,
        color: Int? = null
    ) {
        bannerAdInit(
            listOf(Flow998_BannerOptions.Builder(pname).setPosition(position).setColor(color).build())
        )
    }

    @JvmStatic
    public fun bannerAdInit(list: List<Flow998_BannerOptions>) {
        // The list is posted as given, including when it is empty, and no callback is attached.
        EventBus.post<Any>(FlowEvent.AdBannerInit.ordinal, list)
    }

    @JvmStatic
    public fun bannerAdShow(pname: String) {
        // Wraps the name in a one-element list so both overloads post the same AdBannerShow
        // payload.
        bannerAdShow(listOf(pname))
    }

    @JvmStatic
    public fun bannerAdShow(pnames: List<String>) {
        EventBus.post<Any>(FlowEvent.AdBannerShow.ordinal, pnames)
    }

    @JvmStatic
    public fun bannerAdFitHeightPx(): Int {
        // Returns AdManager's current banner height in pixels as a direct read, with no event
        // posted.
        return AdManager.bannerHeightPx
    }

    @JvmStatic
    public fun getLinkedList(): List<String> {
        return FacebookProviders.linkedProviders
    }

    @JvmStatic
    public fun getPrivacyURL(): String {
        return ActivityResultRegistry.privacyUrl()
    }

    @JvmStatic
    public fun getUserURL(): String {
        return ActivityResultRegistry.userUrl()
    }

    @JvmStatic
    public fun charge(productId: String) {
        // Wraps the bare product id in default Flow998_ChargeOptions and takes the same path as
        // the options overload.
        charge(Flow998_ChargeOptions(productId))
    }

    /**
     * Also called by the login variants when they receive a non-null chargeFn, so registering a
     * charge callback is itself just an event.
     */
    @JvmStatic
    public fun chargeSetCallback(
        fn: ((ret: Int, msg: String, data: Flow998_DataCharge?) -> Unit)
    ) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "chargeSetCallback" }
        // passed as plain data, not as the result callback
        EventBus.post<Any>(FlowEvent.ChargeSetCallback.ordinal, fn)
    }

    @JvmStatic
    public fun chargeFinish(orderSn: String) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "chargeFinish" }
        // Posts the order serial for the ChargeFinished handler, with no callback.
        EventBus.post<Any>(FlowEvent.ChargeFinished.ordinal, orderSn)
    }

    @JvmStatic
    public fun chargeProducts(
        list: List<String>,
        fn: ((ret: Int, msg: String, data: List<Flow998_DataChargeProduct>?) -> Unit)
    ) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "chargeProducts" }
        // The product id list is the argument, and the handler answers with product details, or
        // null, through fn.
        EventBus.post(FlowEvent.ChargeProducts.ordinal, list, fn)
    }

    @JvmStatic
    public fun chargeRecovery() {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "chargeRecovery" }
        // The message shown depends on ret. When ret is 1, the ChargeNotItemRestored text is
        // shown. Any other ret shows the handler's own msg, so a result of (0, "x") displays "x".
        // The third value is ignored.
        EventBus.post<Any>(FlowEvent.ChargeRecovery.ordinal) { ret: Int, msg, state ->
            if (ret != 1) {
                ActivityResultRegistry.showMessage(msg)
            } else
                ActivityResultRegistry.showMessage(
                    ErrorMapper.map(ResultCode.ChargeNotItemRestored)
                )
        }
    }

    @JvmStatic
    public fun charge(options: Flow998_ChargeOptions) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "charge" }
        // Only failures surface here, as a shown message. When ret is 1, this callback does
        // nothing.
        EventBus.post<Any>(FlowEvent.Charge.ordinal, options) { ret: Int, msg: String, _ ->
            if (ret != 1)
                ActivityResultRegistry.showMessage(msg)
        }
    }


    @JvmStatic
    public fun lbGlobalQuery(up: Boolean, fn: ((ret: Int, msg: String, data: List<Flow998_DataLbQuery>?) -> Unit)) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "lbGlobalQuery - $up" }
        // The query argument is a Pair of the global type and the up flag, so the handler reads
        // both from one value.
        EventBus.post(FlowEvent.LeaderboardQuery.ordinal, Pair(Flow998_LbQueryInitOptions.Type.global, up), fn)
    }

    @JvmStatic
    public fun lbGlobalQuery(fn: ((ret: Int, msg: String, data: List<Flow998_DataLbQuery>?) -> Unit)) {
        // Defaults up to false.
        lbGlobalQuery(false, fn)
    }

    @JvmStatic
    public fun lbQueryInit(options: Flow998_LbQueryInitOptions) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "lbQueryInit" }
        // Configuration only, with no callback, so a failure is not reported back to the caller.
        EventBus.post<Any>(FlowEvent.LeaderboardQueryInit.ordinal, options)
    }

    @JvmStatic
    public fun lbScore(score: Int) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "lbScore" }
        // The score is posted as an Int with no callback.
        EventBus.post<Any>(FlowEvent.LeaderboardScore.ordinal, score)
    }

    @JvmStatic
    public fun socialFrom(fn: (ret: Int, msg: String, data: Flow998_DataSocialFrom?) -> Unit) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "socialFrom" }
        // fn is passed in the argument position that other posts use for data, the same as in
        // chargeSetCallback.
        EventBus.post(FlowEvent.SocialFrom.ordinal, fn)
    }

    @JvmStatic
    public fun socialInvite(type: String, fn: (ret: Int, msg: String, successed: Any?) -> Unit) {
        socialInvite(type, null, null, fn)
    }

    @JvmStatic
    public fun socialInvite(type: String, name: String, fn: (ret: Int, msg: String, successed: Any?) -> Unit) {
        // The name becomes the channel, and the token is left null.
        socialInvite(type, null, name, fn)
    }

    @JvmStatic
    public fun socialInvite(
        type: String,
        token: String?,
        channel: String?,
        fn: (ret: Int, msg: String, successed: Any?) -> Unit,
    ) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "socialInvite" }
        // SocialAccount takes channel before token, which is the reverse of this method's
        // parameter order.
        EventBus.post<Any>(FlowEvent.SocialInvite.ordinal, SocialAccount(type, channel, token), fn)
    }

    @JvmStatic
    public fun socialInviteCount(fn: (ret: Int, msg: String, count: Int?) -> Unit) {
        // A null channel is posted as is.
        socialInviteCount(null, fn)
    }

    @JvmStatic
    public fun socialInviteCount(channel: String?, fn: (ret: Int, msg: String, count: Int?) -> Unit) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "socialInviteCount" }
        // The channel, possibly null, is the event argument, and the count arrives through fn.
        EventBus.post(FlowEvent.SocialInviteCount.ordinal, channel, fn)
    }

    @JvmStatic
    public fun socialInviteReward(fn: (ret: Int, msg: String, successed: Any?) -> Unit) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "socialInviteReward" }
        // fn is posted in the data position, as with socialFrom.
        EventBus.post<Any>(FlowEvent.SocialInviteReward.ordinal, fn)
    }

    @JvmStatic
    public fun link(
        type: String,
        fn: (ret: Int, msg: String, data: Any?) -> Unit
    ) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "link" }
        // The provider type string is forwarded unchanged to the Link handler.
        EventBus.post<Any>(FlowEvent.Link.ordinal, type, fn)
    }

    @JvmStatic
    public fun linkSwitch(
        switchAccount: Boolean, fn: (ret: Int, msg: String, data: Flow998_DataLogin?) -> Unit
    ) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "linkSwitch - $switchAccount" }
        // The Boolean is the event argument, and the handler reports the resulting login data
        // through fn.
        EventBus.post(FlowEvent.LinkSwitch.ordinal, switchAccount, fn)
    }

    @JvmStatic
    public fun unlink(
        type: String,
        fn: (ret: Int, msg: String, data: Any?) -> Unit
    ) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "unlink" }
        // Mirrors link, posting the same type string to the Unlink event.
        EventBus.post<Any>(FlowEvent.Unlink.ordinal, type, fn)
    }

    @JvmStatic
    public fun abtestConfig(fn: (ret: Int, msg: String, data: Map<String, String>?) -> Unit) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "abtestConfig" }
        // fn is posted in the data position, and config arrives as a String-to-String map, or
        // null.
        EventBus.post(FlowEvent.AbTestConfig.ordinal, fn)
    }

    @JvmStatic
    public fun transferLoad(fn: (ret: Int, msg: String, data: String?) -> Unit) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "transferLoad" }
        // fn is posted in the data position, and the loaded data arrives as a nullable String.
        EventBus.post(FlowEvent.TransferLoad.ordinal, fn)
    }

    @JvmStatic
    public fun transferSave(data: String, fn: (ret: Int, msg: String, data: Any?) -> Unit) {
        Napier.d(tag = Flow998_SDK::class.simpleName) { "transferSave" }
        // The data string is the event argument, and only success or failure comes back through
        // fn.
        EventBus.post<Any>(FlowEvent.TransferSave.ordinal, data, fn)
    }

}
