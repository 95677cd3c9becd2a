/*
 * Gives each ResultCode a fixed message through a when with no else branch, so a new enum constant
 * without a message here fails to compile.
 */
package com.ralnotra.sdk.business

/**
 * Short English messages for [ResultCode]s, as shown to the game and the player.
 */
object ErrorMapper {
    fun map(code: ResultCode): String = when (code) {
        // AdBase pairs map(Success) with ret 1 and map(Fail) with ret 0 when answering callers.
        ResultCode.Success -> "success"
        ResultCode.Fail -> "fail"
        ResultCode.Unknown -> "unknown error"
        ResultCode.NotReady -> "not ready"
        ResultCode.LoginFail -> "login fail"
        ResultCode.LoginCancel -> "login cancel"
        ResultCode.LoginNoSupport -> "login type not supported"
        ResultCode.LinkTypeInValid -> "link type invalid"
        ResultCode.LinkAlready -> "account already linked"
        ResultCode.ChargeNotSupport -> "charge not supported"
        // A failed product query and a product not found have separate codes and messages, so the
        // game can tell them apart.
        ResultCode.ChargeProductFail -> "product query failed"
        ResultCode.ChargeProductError -> "product not found"
        ResultCode.ChargeOrderFail -> "order failed"
        ResultCode.ChargeTransactionFail -> "purchase failed"
        // A timeout and a cancel are reported apart from a plain purchase failure.
        ResultCode.ChargeTransactionTimeout -> "purchase timed out"
        ResultCode.ChargeTransactionCancel -> "purchase cancelled"
        ResultCode.ChargeParamsError -> "purchase parameters error"
        ResultCode.ChargeTranscationOwned -> "item already owned"
        ResultCode.ChargeTransactionInvalid -> "purchase invalid"
        ResultCode.ChargeNotifyDelay -> "purchase notification delayed"
        ResultCode.ChargeNotItemRestored -> "no item to restore"
        ResultCode.AdRewardFail -> "ad reward failed"
        ResultCode.AdAppOpenStop -> "app open ad stopped"
    }
}
