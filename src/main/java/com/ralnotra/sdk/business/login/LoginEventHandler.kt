/*
 * Handles the Login and Logout events on the EventBus and reports their results back through it.
 * callLogin picks one of three paths: resume the current session, start a LoginTask for a parsed
 * LoginType, or fall back to DeviceLogin. Those paths report back through handleLoginSuccess or
 * handleLoginFail, which post EventBus.onResult for the event id. Logout signs out, clears
 * SdkState.loginSdk and the bus events, then runs loginController. trackLoginResult reports login
 * and reg events and keeps a per-uid storage flag so Reg tracking is dispatched once.
 */
package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.Flow998_DataLogin
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.StorageKeys
import com.ralnotra.sdk.business.eventHookCanNotLogout
import com.ralnotra.sdk.business.push.EventReporter
import com.ralnotra.sdk.business.push.EventType
import com.ralnotra.sdk.business.push.TrackingDispatcher
import com.ralnotra.sdk.business.push.TrackingKey
import com.ralnotra.sdk.business.sdkStorage
import com.ralnotra.sdk.common.Language
import com.ralnotra.sdk.common.event.EventCallHandler
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventDefinition
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.event.HookedEventHandler
import com.ralnotra.sdk.common.logger.Logger
import com.ralnotra.sdk.common.storage.Storage

class LoginEventHandler : EventHandler {
    internal val loginController = LoginController(this)

    override val listeners: List<EventDefinition<*>>
        get() = emptyList()

    /**
     * Each read triggers CanLogout and builds a new list. Login waits for Init and uses
     * eventHookCanNotLogout as its hook, while Logout waits for CanLogout. linkHook and
     * updateManager then add their own registrations to the same list. They are initialized after
     * this getter's declaration, so the getter must not be read before construction finishes.
     */
    override val eventHandlers: List<EventRegistration<*, *>> get() {
        EventBus.trigger(FlowEvent.CanLogout.ordinal)

        return mutableListOf<EventRegistration<*, *>>(
            HookedEventHandler(FlowEvent.Login.ordinal, ::callLogin, ::eventHookCanNotLogout)
                .withDependencies(FlowEvent.Init.ordinal),
            EventCallHandler(FlowEvent.Logout.ordinal, ::callLogout)
                .withDependencies(FlowEvent.CanLogout.ordinal),
        )
            .also { linkHook.registerHandlers(it) }
            .also { updateManager.registerHandlers(it) }
    }

    private val linkHook = LoginEventHook(this)
    private val updateManager = UpdateManager()

    /**
     * Clearing both Login and PlatformLogin lets the next Login event run again instead of reusing
     * a stored result.
     */
    fun resetLoginState() {
        SdkState.loginSdk.clear()
        EventBus.clearEvent(FlowEvent.Login.ordinal, FlowEvent.PlatformLogin.ordinal)
    }

    fun callLogin(eventId: Int, param: String?, context: EventHandlerContext) {
        logger.debug { "callLogin" }
        val state = SdkState
        val user = state.loginSdk

        // An existing login skips every provider and reports success straight away.
        if (user.isLoggedIn) {
            logger.info { "callLogin,logined,uid=${user.getUid()}" }
            handleLoginSuccess()
            return
        }

        var autoParam = param
        // "token" only resumes the current session and never starts a new login
        if (autoParam == null || autoParam == "token") {
            val session = LoginController.currentSession

            logger.debug { "callLogin,currentUser - ${session?.uid}" }

            // A live session is reused only when param is null or "token". With "token" and no
            // session, the login fails. With null and no session, the code falls through to a
            // provider login.
            if (session != null) {
                BaseLogin(this).onLoginSuccess(session, "firebase")
                return
            } else if (autoParam == "token") {
                handleLoginFail()
                return
            }
        }

        // Records whether the caller named a type before the config default fills autoParam. For
        // example, with a null param and loginTypes ["x"], this is false and "x" is parsed. If the
        // list is empty, or parse returns null, DeviceLogin runs.
        val hasLocalType = autoParam != null
        var providerType: LoginType? = null

        if (autoParam == null) {
            autoParam = state.appConfig.loginTypes.firstOrNull()
        }

        if (autoParam != null) {
            providerType = LoginType.parse(autoParam)
        }

        if (providerType != null) {
            LoginTask(this, providerType).onLogin(hasLocalType)
        } else {
            DeviceLogin(this).login(hasLocalType)
        }
    }

    /**
     * The defaults let code call this directly, outside the bus. The session is signed out before
     * the local state is cleared, and success with count 1 is reported last.
     */
    fun callLogout(eventId: Int = FlowEvent.Logout.ordinal, param: Any? = null, context: EventHandlerContext? = null) {
        LoginController.currentSession?.signOut()
        resetLoginState()
        loginController.execute()
        EventBus.onResult(eventId, 1, ResultCode.Success.ordinal)
    }

    fun trackLoginResult(loginType: String, regType: String, newUser: Boolean?) {
        val state = SdkState
        val user = state.loginSdk

        // first is compared with System.currentTimeMillis(), so it is used as milliseconds.
        val regTime = user.getRegTime()

        val data = mutableMapOf(
            "login_type" to loginType,
            "headurl" to user.getPhotoUrl(),
            "nickname" to user.getDisplayName(),
            "language" to Language.getAppLanguage()
        )

        // regtime is sent only when regTime.second is false.
        if (!regTime.second) {
            data["regtime"] = regTime.first.toString()
        }

        state.eventReporter.logSdk(EventReporter.PATH_EVENT, mapOf("event" to "login", "data" to data), paramType = EventReporter.PARAM_USER)

        // 注册用户
        if (System.currentTimeMillis() - regTime.first <= 86400000L) {
            val regData = data.toMutableMap()
            regData["reg_type"] = regType
            regData.remove("login_type")

            state.eventReporter.logSdk(EventReporter.PATH_EVENT, mapOf("event" to "reg", "data" to regData), paramType = EventReporter.PARAM_USER)
        }

        // storage key that marks the registration of this uid as already tracked
        val regKey = StorageKeys.regKey(user.getUid() ?: "")

        // An explicit newUser wins; otherwise the uid counts as new until its reg flag is stored.
        // Storage.getInstance() must be set up here or this throws.
        val isNew: Boolean = newUser
            ?: !Storage.getInstance()!!.getBoolean(regKey)

        // event track
        val trackingData = mapOf(
            TrackingKey.UserId to user.getUid(),
            TrackingKey.UserMethod to regType,
            TrackingKey.UserRegTime to regTime
        )
        // Storing the flag after Reg means a later call with a null newUser dispatches Login for
        // this uid.
        if (isNew) {
            TrackingDispatcher.dispatch(EventType.Reg, trackingData)
            Storage.sdkStorage().putBoolean(regKey, true)
        } else {
            TrackingDispatcher.dispatch(EventType.Login, trackingData)
        }
    }

    fun handleLoginSuccess(eventId: Int = FlowEvent.Login.ordinal) {
        val state = SdkState
        val data = Flow998_DataLogin(
            uid = state.loginSdk.getUid() ?: "",
            sid = state.loginSdk.getEncodedUid() ?: "",
            displayName = state.loginSdk.getDisplayName() ?: "",
            photoUrl = UserProfile.fromPhotoUrl(state.loginSdk.getPhotoUrl()),
            hasData = state.loginSdk.getHasData()
        )

        // Country and region are only filled in once startedFlag is set.
        if (state.startedFlag.value) {
            data.country = state.loginSdk.getCountry()
            data.region = state.loginSdk.getRegion()
        }

        logger.debug { "handleLoginSuccessCallback,data=$data" }

        // When success answers a different event, Login is also triggered so that handlers waiting
        // on Login still run.
        if (eventId != FlowEvent.Login.ordinal) {
            EventBus.trigger(FlowEvent.Login.ordinal, 1)
        }
        EventBus.onResult(eventId, 1, ResultCode.Success.ordinal, data)
    }

    fun handleLoginFail(errorCode: Int = 0, eventId: Int = FlowEvent.Login.ordinal) {
        // errorCode defaults to 0 and is passed as onResult's second argument, where the success
        // path passes 1.
        EventBus.onResult(eventId, errorCode, ResultCode.LoginFail.ordinal)
    }

    companion object {
        private val logger = Logger(LoginEventHandler::class)
    }
}
