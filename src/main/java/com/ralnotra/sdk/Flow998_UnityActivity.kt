/*
 * Unity player activity that keeps the screen on and forwards its activity results and its create,
 * pause, resume and stop callbacks to Flow998_SDKAndroid, each after the Unity base method has
 * run.
 */
package com.ralnotra.sdk

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.unity3d.player.UnityPlayerActivity

class Flow998_UnityActivity: UnityPlayerActivity() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Flow998_SDKAndroid.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置屏幕常亮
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
        // onStop passes no activity, so OnStop handlers receive null data.
        Flow998_SDKAndroid.onStop()
    }
}
