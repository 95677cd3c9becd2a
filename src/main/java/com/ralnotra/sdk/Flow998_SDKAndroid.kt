/*
 * Relays the host activity's lifecycle callbacks and activity results into the SDK's EventBus,
 * with FlowEvent ordinals as the event ids, so reordering FlowEvent constants changes those ids.
 * The object's init block runs Flow998_SDK.initialize() the first time the object is used, so the
 * first relayed callback also initializes the SDK.
 */
package com.ralnotra.sdk

import android.app.Activity
import android.content.Intent
import com.ralnotra.sdk.business.ActivityResultRegistry
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.OnActivityResultData
import com.ralnotra.sdk.common.event.EventBus

object Flow998_SDKAndroid {
    init {
        Flow998_SDK.initialize()
    }

    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val data = OnActivityResultData(requestCode, resultCode, intent)
        EventBus.dispatch(FlowEvent.OnActivityResult.ordinal, data, true)
        // A result is dispatched twice: first to every OnActivityResult listener, then to the
        // event id registered for this request code, if any, after which requestCode is removed
        // from requestEventMap.
        val id = ActivityResultRegistry.requestEvents()[requestCode]
        if (id != null) {
            EventBus.dispatch(id, data, true)
            ActivityResultRegistry.requestEventMap.remove(requestCode)
        }
    }

    @JvmStatic
    fun onCreate(activity: Activity) {
        EventBus.dispatch(FlowEvent.OnCreate.ordinal, activity, true)
    }

    @JvmStatic
    fun onPause(activity: Activity) {
        EventBus.dispatch(FlowEvent.OnPause.ordinal, activity, true)
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        EventBus.dispatch(FlowEvent.OnResume.ordinal, activity, true)
    }

    @JvmStatic
    fun onStop() {
        EventBus.dispatch(FlowEvent.OnStop.ordinal, null, true)
    }
}
