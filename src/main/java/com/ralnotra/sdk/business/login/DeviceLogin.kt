/*
 * Signs in with an identity tied to the device: a uid is read from storage or created, set on the
 * shared profile, then traded for a custom token and a platform session. requestUserToken
 * registers one EventBus handler that takes every outcome and retries after 3 seconds.
 * scheduleUserTokenRequest makes one attempt and posts to that handler, and processUser finishes
 * with the session. An atomic flag shared across retries lets a deferred login success be reported
 * once.
 */
package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.StorageProvider
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.logger.Logger
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.util.IdGenerator
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 设备登录
 */
internal class DeviceLogin(private val manager: LoginEventHandler) {
    fun login(reConnect: Boolean) {
        logger.log { "login start" }

        val (uid, lastLoginTime, firstLogin) = loadDeviceIdentity()
        SdkState.loginSdk.setUser(uid, lastLoginTime to true)
        // newLogin is true only when the SDK has already started; handleLoginSuccess is then
        // deferred until a token response for this uid arrives.
        var newLogin = false
        if (!SdkState.startedFlag.value) {
            manager.handleLoginSuccess()
        } else {
            newLogin = true
        }
        manager.trackLoginResult("device", "device", firstLogin)
        requestUserToken(uid, newLogin, reConnect)
    }

    /**
     * The stored value has the form "time^uid". For "123^d:x_y", the split with limit 2 gives time
     * 123 and uid "d:x_y", so a uid containing '^' stays whole. A missing, empty or malformed
     * entry yields a new uid and the current time, saved before returning with firstLogin true. An
     * unparsable time falls back to now.
     */
    private fun loadDeviceIdentity(): Triple<String, Long, Boolean> {
        val storage = Storage.getInstance()!!
        storage.getString("device_uid")?.let { deviceUid ->
            if (deviceUid.isNotEmpty()) {
                val split = deviceUid.split('^', limit = 2)
                if (split.size == 2 && split[0].isNotEmpty() && split[1].isNotEmpty()) {
                    return Triple(
                        split[1], split[0].toLongOrNull() ?: System.currentTimeMillis(), false
                    )
                }
            }
        }
        val deviceUid = "d:${SdkState.deviceInfo.did}_${IdGenerator.randomId(30)}"
        val lastLoginTime = System.currentTimeMillis()
        StorageProvider.of(Storage).putString("device_uid", "$lastLoginTime^$deviceUid", true)
        return Triple(deviceUid, lastLoginTime, true)
    }


    private fun requestUserToken(uid: String, newLogin: Boolean, reConnect: Boolean) {
        logger.log { "requestUserToken start" }
        val newLoginFlag = atomic(newLogin)
        var index = 0
        // Only a reconnect of an already started SDK registers with limit 1; every other case
        // passes Int.MAX_VALUE.
        val limit: Int = if (newLogin && reConnect) 1 else Int.MAX_VALUE
        val handlerId = EventBus.register(limit) { handlerId, result, context ->
            index++
            when (result) {
                // null is posted when the profile's uid no longer matches this request. The
                // handler is removed and, if success was never reported, the user is logged out.
                null -> {
                    context.bus.removeListener(handlerId)
                    if (newLoginFlag.value) {
                        manager.callLogout()
                    }
                }

                // 1 is posted when the token request returned no info; the attempt is repeated
                // after 3 seconds on the same handler.
                1 -> {
                    if (handlerId != -1) {
                        TaskExecutor.delay(3.0.toDuration(DurationUnit.SECONDS)) {
                            scheduleUserTokenRequest(uid, newLoginFlag, handlerId)
                        }
                    }
                }

                is Throwable -> {
                    // Reports on attempts 1, 6, 11 and so on, so a long run of failures is sampled
                    // rather than reported each time.
                    if (index % 5 == 1) {
                        ErrorReporter.report(
                            ErrorInfo(
                                "LoginCustomToken_fail",
                                "times=$index,${result.message}",
                                result
                            )
                        )
                    }
                    if (handlerId != -1) {
                        TaskExecutor.delay(3.0.toDuration(DurationUnit.SECONDS)) {
                            scheduleUserTokenRequest(uid, newLoginFlag, handlerId)
                        }
                    }
                }

                is LoginSession -> {
                    // A session ends the retry loop before the profile is updated.
                    context.bus.removeListener(handlerId)
                    processUser(result)

                }
            }
        }

        scheduleUserTokenRequest(uid, newLoginFlag, handlerId)
    }


    private fun scheduleUserTokenRequest(uid: String, newLogin: AtomicBoolean, handlerId: Int) {
        TokenRequester().requestToken(uid, 1) { info ->
            if (info == null) {
                EventBus.send(handlerId, 1, true)
                return@requestToken
            }
            // Guards against a different user having been set while the token request was pending.
            if (uid != SdkState.loginSdk.getUid()) {
                EventBus.send(handlerId, null, true)
                return@requestToken
            } else {
                SdkState.loginSdk.trySetRegionCountry(info.region, info.country)
                // Clearing the shared flag keeps later retries from reporting success a second
                // time.
                if (newLogin.value) {
                    manager.handleLoginSuccess()
                    newLogin.value = false
                }

                manager.loginController.loginWithCustomToken(info.customToken, handlerId)
            }

        }
    }

    /**
     * Mirrors BaseLogin.onLoginSuccess for device sessions but passes false to updateByPlatform
     * and skips the Facebook checks and tracking. It always requests user info with isFirstUser
     * false.
     */
    private fun processUser(session: LoginSession) {
        val uid = UserProfile.withFriendPrefix(session.uid)
        val profile = SdkState.loginSdk
        if (profile.updateByPlatform(uid, false, session, "device")) {
            EventBus.send(
                FlowEvent.DisplayNameUpdate.ordinal,
                UpdateManager.DisplayNameUpdateData(
                    session.uid, profile.toDisplayName()
                )
            )
        }
        logger.log { "send PlatformLogin" }
        EventBus.send(FlowEvent.PlatformLogin.ordinal, 1)
        session.fetchIdToken(EventBus.createHandler { _, idToken: String?, _ ->
            UserInfoLoader(manager).requestUserInfo(uid, idToken, false)
        })
    }

    companion object {
        private val logger = Logger(DeviceLogin::class)
    }

}
