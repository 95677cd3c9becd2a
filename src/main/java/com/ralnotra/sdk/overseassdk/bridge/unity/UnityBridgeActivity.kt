/*
 * Extends the Unity player activity so that its create, pause, resume and stop callbacks and its
 * activity results reach Flow998_SDKAndroid after the Unity player has handled them. It also keeps
 * the screen on while the activity is shown.
 */
package com.ralnotra.sdk.overseassdk.bridge.unity

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.ralnotra.sdk.Flow998_SDKAndroid
import com.unity3d.player.UnityPlayerActivity

class UnityBridgeActivity : UnityPlayerActivity() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded after the superclass handles it, whatever its request code.
        Flow998_SDKAndroid.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Flow998_SDKAndroid.onCreate(this)
    }

    override fun onPause() {
        super.onPause()
        Flow998_SDKAndroid.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        Flow998_SDKAndroid.onResume(this)
    }

    override fun onStop() {
        super.onStop()
        Flow998_SDKAndroid.onStop()
    }
}
