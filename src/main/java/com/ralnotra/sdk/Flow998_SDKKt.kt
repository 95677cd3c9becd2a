/*
 * Sets up logging and event handling for the SDK. mainSDKInit makes LogTree Napier's log output,
 * registers the init, login, charge, banner ad, social invite, leaderboard and data handlers with
 * the EventBus, and logs that it ran.
 */
@file:JvmName("Flow998_SDKKt")

package com.ralnotra.sdk

import com.ralnotra.sdk.business.ad.BannerAdManager
import com.ralnotra.sdk.business.charge.ChargeManager
import com.ralnotra.sdk.business.data.DataModule
import com.ralnotra.sdk.business.data.LocalDataModule
import com.ralnotra.sdk.business.init.InitHandler
import com.ralnotra.sdk.business.leaderboard.LeaderboardManager
import com.ralnotra.sdk.business.login.LoginEventHandler
import com.ralnotra.sdk.business.social.SocialInviteModule
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.logger.LogTree
import io.github.aakira.napier.Napier

internal fun mainSDKInit() {
    Napier.base(LogTree())
    EventBus.get().register(InitHandler(), LoginEventHandler(), ChargeManager(), BannerAdManager(),
        SocialInviteModule(), LeaderboardManager(), LocalDataModule(), DataModule())
    Napier.i { "${Flow998_SDK::class.simpleName}::mainSDKInit" }
}
