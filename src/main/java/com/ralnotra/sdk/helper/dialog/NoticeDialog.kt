/*
 * Shows a non-cancelable dialog on the activity that ActivityHolder holds, in one of two modes
 * fixed at construction. In link mode it shows an update title and body from string resources, and
 * OK opens url in a viewer. Otherwise it renders text as HTML with tappable links, and OK just
 * dismisses. onCreate inflates the layout and wires the buttons, while show parses the HTML on a
 * worker thread through TaskExecutor and posts the view changes to the main thread.
 */
package com.ralnotra.sdk.helper.dialog

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.helper.ResourceHelper

class NoticeDialog(
    private val text: String,
    private val hideOkButton: Boolean,
    private val url: String?,
    private val linkMode: Boolean
) : Dialog(ActivityHolder.getActivity()!!) {
    /**
     * These are set in onCreate and read by the tasks that show posts. Each stays null if its view
     * is not found, and the safe calls then skip it.
     */
    @Volatile var bodyView: TextView? = null
    @Volatile var okButton: TextView? = null
    @Volatile var cancelButton: TextView? = null
    @Volatile var titleView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        val popView = layoutInflater.inflate(
            ResourceHelper.getLayoutId(context, "flow998_res_notice_dialog"), null
        )
        try {
            // Initialize the view
            bodyView = popView.findViewById<TextView>(ResourceHelper.getViewId(context, "tv_notice_content")) ?: return
            okButton = popView.findViewById(ResourceHelper.getViewId(context, "tv_notice_ok"))
            cancelButton = popView.findViewById(ResourceHelper.getViewId(context, "tv_notice_cancel"))
            titleView = popView.findViewById(ResourceHelper.getViewId(context, "tv_notice_title"))
            // Set the click listener
            okButton?.setOnClickListener { onOkClick(it) }
            cancelButton?.setOnClickListener { onCancelClick(it) }
        } catch (t: Throwable) {
            // A failure while binding views also returns before the window is sized and the
            // content is set.
            ErrorReporter.report(t)
            return
        }

        // Adjust the size of the window
        val windowParams = window!!.attributes
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        window!!.attributes = windowParams
        // The default window background is replaced with a transparent one, so only the inflated
        // layout is drawn.
        window!!.setBackgroundDrawableResource(android.R.color.transparent)

        // Set the content view last
        setContentView(popView)
    }

    override fun show() {
        // Encapsulate the whole show logic processing into a task submitted to a worker thread
        TaskExecutor.execute {
            if (linkMode) {
                // Display the update card on the main thread.
                TaskExecutor.postToMain {
                    titleView?.text =
                        ResourceHelper.getString(ActivityHolder.getActivity()!!, "flow998_res_text_ui_update_title")
                    bodyView?.text =
                        ResourceHelper.getString(ActivityHolder.getActivity()!!, "flow998_res_text_ui_update_content")
                    // When the OK button is shown, link mode also reveals the cancel button, which
                    // only dismisses.
                    if (!hideOkButton) {
                        cancelButton?.visibility = View.VISIBLE
                    }
                }
            } else {

                // Displays a notification card
                val result = this.text.replace(Regex("text-align\\s*:\\s*right"), "text-align:end")

                val html = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // FROM_HTML_MODE_LEGACY is zero, so the combined flags equal
                    // FROM_HTML_MODE_COMPACT.
                    Html.fromHtml(
                        result,
                        Html.FROM_HTML_MODE_LEGACY or Html.FROM_HTML_MODE_COMPACT
                    )
                } else {
                    @Suppress("DEPRECATION")
                    Html.fromHtml(result)
                }

                // Now that we have processed the text, set it on the main thread.
                TaskExecutor.postToMain {
                    bodyView?.text = html
                    // LinkMovementMethod makes the links in the parsed HTML respond to taps.
                    bodyView?.movementMethod = LinkMovementMethod.getInstance()
                    // INVISIBLE hides the button but keeps its space in the layout.
                    okButton?.visibility = if (hideOkButton) {
                        View.INVISIBLE
                    } else {
                        View.VISIBLE
                    }
                }
            }
        }
        // This is called right after the task is submitted and does not wait for it. The posted
        // main-thread updates apply whenever they run.
        super.show()
    }

    private fun onOkClick(view: View) {
        if (linkMode) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
            ActivityHolder.getActivity()!!.startActivity(intent)
        } else {
            dismiss()
        }
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }
}
