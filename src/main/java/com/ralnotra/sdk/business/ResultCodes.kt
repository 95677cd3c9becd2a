/*
 * Named integer constants 6001 to 6007, with 6004 absent, for result codes.
 */
package com.ralnotra.sdk.business

object ResultCodes {
    const val CODE_6001 = 6001
    const val CODE_6002 = 6002
    const val CODE_6003 = 6003
    const val CODE_6005 = 6005
    const val CODE_6006 = 6006
    const val CODE_6007 = 6007
}
