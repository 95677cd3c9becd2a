/*
 * Checks Google Play for an app update and runs it as a flexible (type 0) or immediate (type 1)
 * in-app update flow. startUpdate stores whether the update is forced under "update_force",
 * queries update info, and posts startUpdateFlow to TaskExecutor. checkForUpdate reads that flag
 * back to offer the restart bar for a finished flexible download, or to relaunch a forced update
 * still in progress. One lazily created AppUpdateManager and the popupShown flag live in the
 * companion object, so every instance shares them. Flow results arrive through
 * ActivityResultRegistry under a single request code.
 */
package com.ralnotra.sdk.business.init

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.ralnotra.sdk.business.OnActivityResultData
import com.ralnotra.sdk.business.ActivityResultRegistry
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.logger.Logger
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.helper.ResourceHelper
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener

/**
 * 客户端更新检测
 */
class AppUpdater {


    fun checkForUpdate() {
        // Returns early when the shared manager could not be created, so nothing runs if the first
        // creation failed.
        val updateManager = getManager() ?: return
        val force = Storage.getInstance()!!.getBoolean("update_force")
        logger.log { "onResume force:" + force }
        updateManager.getAppUpdateInfo().addOnSuccessListener {
            // Play Core install status 11 is DOWNLOADED: a flexible download has finished. When
            // the update is not forced, the user is offered the restart bar instead of an
            // automatic install.
            if ((it.installStatus() == 11 &&
                        !force)
            ) {
                showUpdatePopup(updateManager)
            }
            // Availability 3 is an update flow that was already started. Only a forced one is
            // relaunched here, and startUpdate(true) accepts this state.
            if ((it.updateAvailability() == 3)) {
                if (force) {
                    startUpdate(force)
                }
            }
        }
    }


    /**
     * @param force true强制更新,false立即有更新则走弹窗
     */
    fun startUpdate(force: Boolean) {
        logger.log { "update start type:" + force }
        val updateManager = getManager() ?: return
        // Stored before the asynchronous query so that a later checkForUpdate knows which mode
        // began the update.
        Storage.getInstance()!!.putBoolean("update_force", force, true)
        updateManager.getAppUpdateInfo()
            .addOnCompleteListener { task: Task<AppUpdateInfo> ->
                if (!task.isSuccessful) {
                    logger.log { "update complete err:" + task.exception }
                    return@addOnCompleteListener
                }
                val result = task.result
                logger.log { "update addOnSuccessListener type:" + force }
                // 直接进行更新. A forced update already in progress (3) is resumed too.
                if (result.updateAvailability() == 2 || force && result.updateAvailability() == 3) {
                    logger.log { "update has update task, update type:" + force }
                    TaskExecutor.post {
                        startUpdateFlow(updateManager, result, if (force) 1 else 0)
                    }
                }
            }
    }


    private fun startUpdateFlow(appUpdateManager: AppUpdateManager, appUpdateInfo: AppUpdateInfo, i: Int) {
        logger.log { "start Update type:" + i }
        // Kept in a var so the lambda can unregister itself. It stays null for immediate updates,
        // and the result handler uses that to tell the two types apart.
        var listener: InstallStateUpdatedListener? = null
        if (i == 0) {
            val installStateUpdatedListener =
                InstallStateUpdatedListener { installState: InstallState ->
                    if (installState.installStatus() == 11) {
                        logger.log { "startUpdate InstallStateUpdatedListener downloaded" }
                        showUpdatePopup(appUpdateManager)
                        // Unregistering after the first DOWNLOADED state stops repeated callbacks
                        // from reaching showUpdatePopup.
                        listener?.let { registered ->
                            appUpdateManager.unregisterListener(registered)
                        }
                    }
                }
            listener = installStateUpdatedListener
            appUpdateManager.registerListener(installStateUpdatedListener)
        }
        // Play Core result code 1 is RESULT_IN_APP_UPDATE_FAILED, so it is handled like a cancel.
        ActivityResultRegistry.register(REQUEST_APP_UPDATE, EventBus.createHandler { _, data: OnActivityResultData, _ ->
            when (data.respCode) {
                Activity.RESULT_OK -> logger.log { "startUpdate update OK" }
                1, Activity.RESULT_CANCELED -> {
                    logger.log { "startUpdate cancel or update fail type:" + i }
                    // 处理取消或失败的情况
                    val registered = listener
                    // For a flexible update, a cancel or failure only drops the download listener.
                    // For an immediate one, startUpdate(true) queries again and relaunches, so a
                    // forced update keeps returning until the user accepts it.
                    if (registered != null) {
                        appUpdateManager.unregisterListener(registered)
                    } else if (i == 1) {
                        // 如果是强制更新的情况，重新尝试立即更新
                        startUpdate(true)
                    }
                }
            }
        })
        // i is passed as the AppUpdateType. The !! throws if there is no current activity.
        appUpdateManager.startUpdateFlowForResult(
            appUpdateInfo, i,
            ActivityHolder.currentActivity()!!, REQUEST_APP_UPDATE
        )
    }


    private fun showUpdatePopup(appUpdateManager: AppUpdateManager) {
        TaskExecutor.post {
            // Checked inside the posted task, and popupShown is never reset, so the bar appears at
            // most once per process even after the user dismisses it.
            if (popupShown) {
                return@post
            }
            val activity = ActivityHolder.currentActivity()
            val decorView = activity!!.window.decorView.rootView as ViewGroup
            val from = LayoutInflater.from(ActivityHolder.activity)
            val inflate = from.inflate(
                ResourceHelper.getLayoutId(
                    ActivityHolder.activity!!,
                    "flow998_res_update_popwindow"
                ), null
            )
            val popupWindow = PopupWindow(inflate)
            // A full-width bar 58 dp high at the bottom.
            popupWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
            popupWindow.height =
                ResourceHelper.dpToPx(ActivityHolder.activity!!, 58.0f)
            // Not focusable, so the bar does not take key focus from the activity beneath it.
            popupWindow.isFocusable = false
            popupWindow.showAtLocation(decorView, Gravity.BOTTOM, 0, 0)
            inflate.findViewById<TextView>(
                ResourceHelper.getViewId(
                    ActivityHolder.activity!!,
                    "tv_pop_update"
                )
            )?.setOnClickListener { appUpdateManager.completeUpdate() }
            val textView = inflate.findViewById<TextView>(
                ResourceHelper.getViewId(
                    ActivityHolder.activity!!,
                    "tv_pop_cancel"
                )
            )
            // Cancel only dismisses the bar, and popupShown stays true.
            textView?.setOnClickListener { popupWindow.dismiss() }
            popupShown = true
        }
    }

    companion object {
        private const val REQUEST_APP_UPDATE = 6007

        @Volatile
        private var popupShown = false


        private val logger = Logger(AppUpdater::class)

        /**
         * 创建 AppUpdateManager
         * lazy 同步模式是 SYNCHRONIZED，多线程安全
         */
        private val manager: Lazy<AppUpdateManager?> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                try {
                    // Any throw, such as a missing current activity, is reported and becomes a
                    // cached null. Lazy does not retry, so getManager returns null from then on
                    // and both public methods do nothing.
                    AppUpdateManagerFactory.create(
                        ActivityHolder.currentActivity()!!
                    )
                } catch (t: Throwable) {
                    ErrorReporter.report(t)
                    null
                }
            }

        private fun getManager(): AppUpdateManager? {
            return manager.value
        }
    }

}
