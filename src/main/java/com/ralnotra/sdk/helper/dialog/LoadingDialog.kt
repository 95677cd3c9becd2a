/*
 * Keeps one shared, non-cancelable progress dialog tied to the activity that ActivityHolder holds,
 * with a custom layout whose text view shows the loading message. Callers use instance, which
 * reuses the cached dialog while its activity is still the held one. The layout is built in
 * onCreate, so setMessage has an effect only after the dialog has been created by its first show.
 */
package com.ralnotra.sdk.helper.dialog

import android.app.ProgressDialog
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.helper.ResourceHelper

/**
 * The constructor takes whatever activity ActivityHolder holds when the instance is created, and
 * the shared dialog is made anew once ActivityHolder holds another activity.
 */
class LoadingDialog : ProgressDialog(ActivityHolder.getActivity()) {
    companion object {
        // Initialize when needed
        var instanceLazy = lazy { LoadingDialog() }
            private set
        /**
         * The activities are compared by reference. When the held activity has changed, a new
         * dialog is built and stored with lazyOf, and later reads reuse it until the activity
         * changes again.
         */
        val instance: LoadingDialog
            get() = instanceLazy.value.takeIf { it.activity === ActivityHolder.getActivity() }
                ?: LoadingDialog().also { instanceLazy = lazyOf(it) }
    }

    private val activity = ActivityHolder.getActivity()

    private var loadingText: TextView? = null

    private fun initView() {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        try {
            val view = layoutInflater.inflate(
                ResourceHelper.getLayoutId(context, "flow998_res_custom_dialog"), null
            )
            loadingText = view.findViewById(ResourceHelper.getViewId(context, "tv_load_dialog"))
            setContentView(view)
        } catch (e: Throwable) {
            // Report the exception
            ErrorReporter.report(e)
        }
        // This runs even when inflation failed and sizes the window to its content.
        window!!.attributes.also {
            it.width = WindowManager.LayoutParams.WRAP_CONTENT
            it.height = WindowManager.LayoutParams.WRAP_CONTENT
            window!!.attributes = it
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
    }

    fun setMessage(message: String?) {
        // Before onCreate runs, loadingText is null and the message is dropped. A null or empty
        // message clears the text.
        loadingText?.text = if (message.isNullOrEmpty()) "" else message
    }
}
