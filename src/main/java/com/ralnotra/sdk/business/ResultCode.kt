/*
 * Lists the SDK result codes; as they travel as ordinals, adding or reordering constants changes
 * the numbers callers receive.
 */
package com.ralnotra.sdk.business

/**
 * Result codes of SDK calls. They cross the event bus as ordinals, and [ErrorMapper.map] turns
 * each one into the message the game receives.
 */
enum class ResultCode {
    /**
     * Success is ordinal 0 and Fail ordinal 1.
     */
    Success,
    Fail,
    Unknown,
    NotReady,
    LoginFail,
    LoginCancel,
    LoginNoSupport,
    LinkTypeInValid,
    LinkAlready,
    ChargeNotSupport,
    ChargeProductFail,
    ChargeProductError,
    ChargeOrderFail,
    ChargeTransactionFail,
    ChargeTransactionTimeout,
    ChargeTransactionCancel,
    ChargeParamsError,
    ChargeTranscationOwned,
    ChargeTransactionInvalid,
    ChargeNotifyDelay,
    ChargeNotItemRestored,
    AdRewardFail,
    /**
     * Appending new constants after this one keeps every earlier ordinal unchanged.
     */
    AdAppOpenStop,
}
