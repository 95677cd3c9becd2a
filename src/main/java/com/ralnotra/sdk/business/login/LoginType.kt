/*
 * Lists login providers and parses a name into one, accepting each provider only on the platform
 * and SDK provider that supports it.
 */
package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.common.Language
import com.ralnotra.sdk.common.SdkInfo

enum class LoginType {
    fb, gp, ap, huawei;

    companion object {
        /**
         * Matching uses the exact constant name, and an unknown name returns null because the
         * valueOf failure is caught. For example, "gp" parses only on android with provider
         * firebase, "ap" only on ios, "huawei" only on android with provider huawei, and "fb"
         * everywhere.
         */
        fun parse(name: String): LoginType? {
            val loginType = try {
                LoginType.valueOf(name)
            } catch (e: Throwable) {
                return null
            }

            return loginType.let {
                if (it == LoginType.gp) {
                    if ((Language.platform == "android")
                        && (SdkInfo.provider == "firebase")
                    ) {
                        it
                    } else {
                        null
                    }
                } else if (it == LoginType.ap) {
                    if (Language.platform == "ios") {
                        it
                    } else {
                        null
                    }
                } else if (it == LoginType.huawei) {
                    if ((Language.platform == "android")
                        && (SdkInfo.provider == "huawei")
                    ) {
                        it
                    } else {
                        null
                    }
                }
                else {
                    it
                }
            }
        }
    }
}
