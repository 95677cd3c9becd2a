/*
 * Keys for tracking payload maps, grouped as user, ad and revenue fields.
 */
package com.ralnotra.sdk.business.push

enum class TrackingKey {
    UserMethod,
    UserRegTime,
    UserId,

    AdPlatform,
    AdSource,
    AdFormat,
    AdUnitName,
    AdPrecision,
    AdPlacement,

    Value,
    Currency
}
