/*
 * Handles the SDK's lifecycle and init events on the event bus, pairing each flow event with a
 * handler that uses the shared AppInitializer engine and the global SdkState. Startup runs from
 * OnCreate through Init, whose setup order matters because settings are read from remote config
 * before and after a fetch. RemoteConfig results reapply settings and may trigger update checks
 * and the FAIDReady report, while AbTestConfig and AFConversion answer callers from cached or
 * freshly fetched data. The flags below are shared across handlers, so each request type changes
 * behaviour after its first run. Dependencies between events are declared with dependsOn on each
 * registration.
 */
package com.ralnotra.sdk.business.init

import com.ralnotra.sdk.Flow998_DataInit
import com.ralnotra.sdk.Flow998_InitOptions
import com.ralnotra.sdk.Flow998_SDK
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.DeviceIds
import com.ralnotra.sdk.business.ErrorMapper
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.sdkStorage
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.Language
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventCallHandler
import com.ralnotra.sdk.common.event.EventDefinition
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventBinding
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.logger.Logger
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.util.Clock
import com.ralnotra.sdk.common.util.JsonParser
import com.ralnotra.sdk.common.util.JsonUtil

class InitHandler : EventHandler {

    companion object {
        private val logger = Logger(InitHandler::class)
    }

    /**
     * Set by the first OnCreate; a repeat OnCreate is reported and ignored.
     */
    private var created = false
    private var inited = false
    private var afConversion: ReferralParams? = null
    /**
     * Becomes true once a RemoteConfig event carries 1, after which AbTestConfig answers without
     * fetching.
     */
    private var updated = false
    /**
     * Set by the first AbTestConfig request that starts a fetch, so later requests answer with
     * whatever config is present.
     */
    private var abTestPending = false
    private val engine = AppInitializer(this)

    /**
     * Declares no listened-to events; all work happens through the registrations below.
     */
    override val listeners: List<EventDefinition<*>> get() {
        return emptyList()
    }

    override val eventHandlers: List<EventRegistration<*, *>> get() {
        return listOf(
            EventBinding(FlowEvent.OnCreate.ordinal) { _: Int, args: Any?, _: EventHandlerContext ->
                logger.debug { "onCreate - ${Clock.isDebug()} - ${SdkState.startTimeMillis}" }
                // Guards the engine, the heartbeat and auto-start so they run once per handler
                // instance.
                if (created) {
                    ErrorReporter.report(ErrorInfo("duplicate onCreate"))
                    return@EventBinding
                }
                created = true
                engine.onActivityReady(args)
                StartupChecks.startHeartbeat()
                val appConfig = SdkState.appConfig
                // Auto-start is posted to TaskExecutor so init and login run outside this handler.
                if (appConfig.isEnabled) {
                    TaskExecutor.post {
                        val deviceInfo = SdkState.deviceInfo
                        Flow998_SDK.init(deviceInfo.pkgv) { code, msg, _ ->
                            logger.info { "autoStart init callback, ret:$code, msg:$msg" }
                            // Login is attempted only when init reports code 1; any other code
                            // only logs.
                            if (code == 1) {
                                Flow998_SDK.login({ loginRet, loginMsg, _ ->
                                    logger.debug { "autoStart login callback, ret:$loginRet, msg:$loginMsg" }
                                }, null)
                            }
                        }

                    }
                }
            },
            EventBinding(FlowEvent.OnResume.ordinal) { eventId: Int, args: Any?, ctx: EventHandlerContext ->
                logger.debug { "onResume" }
                engine.onResume(args)
                // Re-triggers this event after the engine has handled the resume.
                EventBus.trigger(eventId)
            },
            EventCallHandler(FlowEvent.Init.ordinal) { eventId: Int, args: Flow998_InitOptions, _: EventHandlerContext ->
                logger.debug { "callInit,inited=$inited" }
                // Builds the init data; login types are comma-joined, so a list of two types a and
                // b becomes "a,b", and screen recording is reported only on the android platform.
                fun callback() {
                    val data = Flow998_DataInit(
                        Language.platform,
                        SdkState.deviceInfo.did,
                        args.appv,
                        SdkState.deviceInfo.pkgv,
                        SdkState.deviceInfo.sdkv,
                        SdkState.appConfig.loginTypes.joinToString(","),
                        Clock.isDebug(),
                        Language.platform == "android" && SdkState.recordingScreen.value,
                        false
                    )
                    // Marks init done before responding so any later Init call skips setup and
                    // answers directly.
                    inited = true
                    logger.debug { "callInit,inited=$inited,data=$data" }
                    EventBus.respond(eventId, 1, ResultCode.Success.ordinal, data)
                }
                // First call runs setup in order: version and region flag, remote config setup,
                // settings from current config values, API IP, engine init, then the fetch and the
                // deferred callback.
                if (!inited) {
                    SdkState.deviceInfo.setAppVersion(args.appv)
                    SdkState.startedFlag.value = args.useRegion
                    // Must precede applySettings, which reads values through the engine's remote
                    // config.
                    engine.configureRemoteConfig()
                    applySettings()
                    engine.applyApiIp()
                    engine.init(args)
                    // recordingScreen is set after engine.init because callback reports it in the init
                    // data.
                    SdkState.recordingScreen.value = engine.isEnabled()
                    // The fetch result arrives as a RemoteConfig event, handled below.
                    engine.fetchRemoteConfig(FlowEvent.RemoteConfig.ordinal)
                    engine.runAfterInit(::callback)
                } else {
                    callback()
                }
            }.dependsOn(FlowEvent.OnCreate.ordinal, FlowEvent.OnBecomeActive.ordinal),
            EventCallHandler(FlowEvent.AFConversion.ordinal) { eventId: Int, _: Unit, _: EventHandlerContext ->
                if (afConversion != null) {
                    // Returns the in-memory conversion data when present.
                    EventBus.respond(eventId, 1, ResultCode.Success.ordinal, afConversion!!)
                    return@EventCallHandler
                }
                // Falls back to the stored conversion string; this throws if Storage.instance is
                // null.
                val s = Storage.instance!!.getString("af_conversion")
                if (!s.isNullOrEmpty()) {
                    // When the stored text cannot be parsed, the handler falls through and waits
                    // for fresh conversion data.
                    val params = ReferralParams.parse(s)
                    if (params != null) {
                        EventBus.respond(eventId, 1, ResultCode.Success.ordinal, params)
                        return@EventCallHandler
                    }
                }

                // Missing keys become empty strings in the ReferralParams.
                val subscriber = EventBus.get().subscribe { _: Int, args: Map<String, Any>?, _: EventHandlerContext ->
                    if (args == null) {
                        EventBus.respond(eventId, 0, ResultCode.Fail.ordinal)
                    } else {
                        val params = ReferralParams(
                            (args["media_source"] ?: "").toString(),
                            (args["campaign"] ?: "").toString(),
                            (args["af_sub1"] ?: "").toString(),
                            (args["af_sub2"] ?: "").toString()
                        )
                        logger.debug { "callAFConversion,data1=$args" }
                        // Persisted so a later call can answer from storage without waiting for
                        // the listener.
                        Storage.sdkStorage().putString("af_conversion", params.toString())
                        EventBus.respond(FlowEvent.AFConversion.ordinal, 1, ResultCode.Success.ordinal, params)
                    }
                }
                engine.setConversionListener(subscriber)
            }.dependsOn(FlowEvent.Init.ordinal),
            EventBinding(FlowEvent.RemoteConfig.ordinal) { _: Int, args: Int, _: EventHandlerContext ->
                if (args == 1) {
                    updated = true
                    applySettings()
                    engine.applyApiIp()
                }
                val updateValue = engine.getRemoteConfigString("update").trim()
                if (updateValue.isNotEmpty()) {
                    // For an update value of "1,abc" this calls checkUpdate(true, "abc"); for "0"
                    // it calls checkUpdate(false, null).
                    val parts = updateValue.split(',')
                    DeviceIds.checkUpdate(parts[0] == "1", parts.getOrNull(1))
                }
                // A non-empty ab_id is stored on device info and triggers the FAID report.
                val abId = engine.getRemoteConfigString("ab_id")
                if (abId.isNotEmpty()) {
                    SdkState.deviceInfo.setAbTest(abId)
                    EventBus.post(FlowEvent.FAIDReady.ordinal)
                }
            },
            EventCallHandler(FlowEvent.AbTestConfig.ordinal) { eventId: Int, _: Unit, ctx: EventHandlerContext ->
                fun callback() {
                    val tagJs = engine.getRemoteConfigString("js_content")
                    val tagAb = engine.getRemoteConfigString("ab_content")
                    // js_content is parsed first, then ab_content is merged over it, so ab_content
                    // wins for a shared key.
                    val data = parseParams(tagJs)
                    data.putAll(parseParams(tagAb))
                    logger.info { "callAbTestConfig,data=$data" }
                    EventBus.respond(eventId, 1, ResultCode.Success.ordinal, data)
                }
                // Skips a fetch once one was started or config was already updated.
                if (abTestPending || updated) {
                    callback()
                    return@EventCallHandler
                }
                abTestPending = true
                // The subscriber reposts the fetch result as a RemoteConfig event so settings are
                // applied, then answers this request.
                val subscriber = ctx.bus.register { _: Int, args2: Any?, _: EventHandlerContext ->
                    EventBus.post(FlowEvent.RemoteConfig.ordinal, args2, true)
                    callback()
                }
                engine.fetchRemoteConfig(subscriber)
            }.dependsOn(FlowEvent.RemoteConfig.ordinal),
            EventCallHandler(FlowEvent.RequestView.ordinal) { _: Int, _: Unit, _: EventHandlerContext ->
                engine.requestReviewIfNeeded()
            },
            EventBinding(FlowEvent.FAIDReady.ordinal) { _: Int, _: Any?, _: EventHandlerContext ->
                // The FAID event is only reported within 72 hours of the recorded time
                val lastLoginTime = System.currentTimeMillis() - SdkState.loginSdk.getRegTime().first
                // 72 hours is 259,200,000 ms; older registration times skip the report.
                if (lastLoginTime > 1000L * 3600 * 72) {
                    return@EventBinding
                }
                SdkState.eventReporter.logSdk(
                    "/flowsdk/event",
                    mapOf("event" to "faid", "data" to mapOf<String, Any>()),
                    paramType = 1
                )
            }.dependsOn(FlowEvent.Login.ordinal),
        )
    }

    /**
     * api_url and login_types overwrite state only when non-empty, and login types only when
     * parsing yields at least one type.
     */
    private fun applySettings() {
        val apiUrl = engine.getRemoteConfigString("api_url").trim()
        if (apiUrl.isNotEmpty()) {
            SdkState.region.value = apiUrl
        }
        val loginTypes = engine.getRemoteConfigString("login_types")
        if (loginTypes.isNotEmpty()) {
            val types = AppConfig.parseLoginTypes(loginTypes)
            if (types.isNotEmpty()) {
                SdkState.appConfig.loginTypes = types
            }
        }
        val pushLog = engine.getRemoteConfigString("enable_push_runtime_log")
        // These two flags are always set: only "1" enables them, and empty or other values disable
        // them.
        ErrorReporter.pushRuntimeLogEnabled.value = pushLog == "1"
        val adGuardSkip = engine.getRemoteConfigString("ad_guard_skip")
        SdkState.adGuardSkip.value = adGuardSkip == "1"
    }

    /**
     * Returns an empty map for null, empty or unparsable JSON, and drops entries whose values
     * JsonUtil.asString turns into null.
     */
    private fun parseParams(value: String?): MutableMap<String, String> {
        val data = mutableMapOf<String, String>()
        if (value.isNullOrEmpty()) {
            return data
        }
        val parsed = JsonParser.parseToMap(value) ?: return data
        parsed.forEach { (key, text) ->
            val next = JsonUtil.asString(text)
            if (next != null) {
                data[key] = next
            }
        }
        return data
    }

    /**
     * Maps a numeric result to an error name; an index outside ResultCode, such as -1, throws and
     * falls back to Unknown.
     */
    fun resultNameMapper(): (Int) -> String = { result ->
        val resultCode = try {
            ResultCode.values()[result]
        } catch (e: Throwable) {
            ResultCode.Unknown
        }
        ErrorMapper.map(resultCode)
    }
}
