package com.applovin.mediation.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.CountDownTimer
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.helper.ResourceHelper
import com.safedk.android.internal.partials.AppLovinNetworkBridge
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager
import com.safedk.android.utils.Logger

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic

object AdCo1onyWebViewHelper {
    private val TAG = AdCo1onyWebViewHelper::class.simpleName

    enum class Event {
        Close,
        Click,
        LoadFinish
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(
        context: Activity,
        hasError: AtomicBoolean
    ): WebView {
        val webView = WebView(context)
        webView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        webView.settings.apply {
            javaScriptEnabled = true
            setAppCacheEnabled(true)
            // Fixes text at 100% so the system font scale does not resize the page.
            textZoom = 100
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
        }
        // CookieManager is a process-wide singleton, so this affects every WebView in the app.
        CookieManager.getInstance().setAcceptCookie(true)

        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false

        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                Log.e(TAG, "onReceivedError - $error")
                hasError.value = true
            }

            @SuppressLint("WebViewClientOnReceivedSslError")
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                Log.e(TAG, "onReceivedSslError - $error")
                hasError.value = true
                handler?.cancel()
            }

            // Web links stay in the WebView, except APKs and supported app schemes, which are opened externally
            private fun handleUrlLoading(view: WebView?, url: String?): Boolean {
                view ?: return super.shouldOverrideUrlLoading(view, url)
                url?.let {
                    Log.d(TAG, "webViewClient url: $url")

                    // A "http" prefix also matches "https". Web URLs without ".apk" return false,
                    // so they keep loading inside the WebView.
                    if (it.startsWith("http") || it.startsWith("https")) {
                        // The ".apk" match is on any part of the URL, including the query. Such
                        // URLs are handed to an external activity and never loaded here.
                        if (it.contains(".apk")) {
                            try {
                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(it)
                                )
                                startTrackedActivity(context, intent)
                            } catch (e: Throwable) {
                                ErrorReporter.report(e)
                            }
                            // Returning true even when the launch failed keeps the WebView from
                            // trying to load the URL itself.
                            return true
                        } else {
                            return false
                        }
                    }

                    if (it.startsWith("market://") ||
                        it.startsWith("zalo://") ||
                        it.startsWith("line://") ||
                        it.startsWith("whatsapp://") ||
                        it.startsWith("lazada://") ||
                        it.startsWith("tg://") ||
                        it.startsWith("tg:resolve")
                    ) {
                        try {
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(it)
                            )
                            startTrackedActivity(context, intent)
                        } catch (e: Throwable) {
                            ErrorReporter.report(e)
                        }
                        return true
                    }

                    // Any other scheme is reported and blocked, because the true below stops the
                    // WebView from loading it.
                    ErrorReporter.report(Exception("not support url - $it"))

                    return true
                } ?: return super.shouldOverrideUrlLoading(view, "")
            }

            private fun startTrackedActivity(activity: Activity, intent: Intent?) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
                if (intent == null) {
                    return
                }
                // The click is recorded before the activity starts, so it is counted even if
                // startActivity throws.
                BrandSafetyUtils.detectAdClick(intent, "com.applovin")
                activity.startActivity(intent)
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
                CreativeInfoManager.onResourceLoaded("com.applovin", view, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                CreativeInfoManager.onWebViewPageFinished("com.applovin", view, url)
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // The default response is passed in, and whatever CreativeInfoManager returns is
                // what the WebView uses.
                return CreativeInfoManager.onWebViewResponseWithHeaders(
                    "com.applovin",
                    view,
                    request,
                    super.shouldInterceptRequest(view, request)
                )
            }

            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                return CreativeInfoManager.onWebViewResponse(
                    "com.applovin",
                    view,
                    url,
                    super.shouldInterceptRequest(view, url)
                )
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Logger.d("AppLovin|SafeDK: Execution> Lcom/applovin/mediation/adapters/AdCo1onyWebViewHelper\$createWebView\$1;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)Z")
                val handled = handleUrlLoading(view, url)
                // The decision is reported before it is returned, so the handled flag it sees
                // always matches the one the WebView acts on.
                CreativeInfoManager.onOverrideUrlLoading("com.applovin", view, url, handled)
                return handled
            }
        }

        return webView
    }

    private fun setButtonAttribute(activity: Activity, button: Button) {
        val params = RelativeLayout.LayoutParams(
            ResourceHelper.dpToPx(activity, 28f),
            ResourceHelper.dpToPx(activity, 28f),
        )
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.setMargins(
            0,
            ResourceHelper.dpToPx(activity, 20f),
            ResourceHelper.dpToPx(activity, 20f),
            0
        )

        button.setBackgroundResource(ResourceHelper.getDrawableId(activity, "flow998_res_btn_close"))
        button.layoutParams = params
        // Stays hidden until the countdown finishes. The countdown sits in the same top-right
        // corner with the same 20dp margins.
        button.visibility = View.GONE
    }

    private fun setLayoutAttribute(layout: RelativeLayout) {
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        layout.layoutParams = params
    }

    private fun setProgressBarAttribute(context: Context, progressBar: ProgressBar) {
        val params = RelativeLayout.LayoutParams(
            ResourceHelper.dpToPx(context, 50f),
            ResourceHelper.dpToPx(context, 50f),
        )
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.addRule(RelativeLayout.CENTER_VERTICAL)

        progressBar.layoutParams = params
    }

    private fun setTextViewAttribute(
        activity: Activity,
        layout: RelativeLayout,
        textView: TextView
    ) {
        val textParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT,
        )
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        textParams.addRule(RelativeLayout.CENTER_VERTICAL)
        textView.setTextColor(android.graphics.Color.WHITE)
        textView.textSize = 14f
        textView.layoutParams = textParams

        val layoutParams = RelativeLayout.LayoutParams(
            ResourceHelper.dpToPx(activity, 30f),
            ResourceHelper.dpToPx(activity, 30f)
        )
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        layoutParams.setMargins(
            0,
            ResourceHelper.dpToPx(activity, 20f),
            ResourceHelper.dpToPx(activity, 20f),
            0
        )
        layout.setBackgroundResource(ResourceHelper.getDrawableId(activity, "flow998_res_web_textview_bg"))
        layout.layoutParams = layoutParams
        layout.addView(textView)
        // Shown only once loading passes the progress threshold.
        layout.visibility = View.GONE
    }

    fun getURL(url: String): String {
        // Replaces every "{gaid}" placeholder. If no GAID is available, the placeholder becomes an
        // empty string.
        return url.replace("{gaid}", ActivityHolder.getGaid(ErrorReporter) ?: "")
    }

    /**
     * Exceptions from creating views or reading the window propagate to the caller. Nothing is
     * attached in that case.
     */
    @Throws(Exception::class)
    fun loadWebView(
        url: String,
        context: Activity,
        closeDelayMS: Long,
        listener: (event: Event) -> Unit
    ) {
        // This flag is shared with the WebViewClient. Any reported load or SSL error, including
        // one for a sub-resource, stops LoadFinish from firing.
        val hasError = atomic(false)

        val webView = createWebView(context, hasError)

        val layout = RelativeLayout(context)
        val button = Button(context)
        val progressBar =
            ProgressBar(context, null, android.R.attr.progressBarStyle)

        val textViewLayout = RelativeLayout(context)
        val textView = TextView(context)
        setLayoutAttribute(layout)
        setButtonAttribute(context, button)
        setProgressBarAttribute(context, progressBar)
        setTextViewAttribute(context, textViewLayout, textView)

        // Order of adding sets stacking: the WebView sits at the bottom and the progress bar on
        // top.
        layout.addView(webView)
        layout.addView(button)
        layout.addView(textViewLayout)
        layout.addView(progressBar)

        // The overlay covers the whole activity window. The close button removes it and destroys
        // the WebView before notifying the listener.
        val rootView = context.window.decorView.rootView as ViewGroup
        button.setOnClickListener {
            rootView.removeView(layout)
            webView.destroy()
            listener(Event.Close)
        }

        var loadFinishSent = false
        var countdownStarted = false
        // Returning false lets the WebView still handle the touch. Every finger lift reports
        // Click, so one ad can report several.
        webView.setOnTouchListener { _, event ->
            if (event?.action == MotionEvent.ACTION_UP) {
                listener(Event.Click)
            }
            false
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(webView: WebView?, progress: Int) {
                super.onProgressChanged(webView, progress)
                // Runs on every progress report. At 65% or more the spinner is removed and the
                // countdown starts, once. At exactly 100% LoadFinish fires once, and only if no
                // load error has been recorded by then.
                if (progress >= 65) {
                    layout.removeView(progressBar)
                    if (progress == 100) {
                        // Progress can report 100 more than once, so this flag keeps LoadFinish
                        // from repeating.
                        if (!loadFinishSent) {
                            loadFinishSent = true
                            Log.d(TAG, "loading progressChanged - $progress, error - ${hasError.value}")
                            if (!hasError.value) {
                                listener(Event.LoadFinish)
                            }
                        }
                    }
                    if (!countdownStarted) {
                        countdownStarted = true
                        textViewLayout.visibility = View.VISIBLE
                        button.visibility = View.GONE
                        // Integer division gives whole seconds, so 5500 ms shows 5. Any delay
                        // under 1000 ms shows 0.
                        var nowCount = closeDelayMS / 1000
                        textView.text = nowCount.toString()

                        // Count down in seconds, then replace the counter with the close button
                        object : CountDownTimer(closeDelayMS, 1000) {
                            // The counter shows the whole seconds left, rounded up, so the first
                            // tick, which comes at once with the full time, keeps the start value.
                            override fun onTick(millisUntilFinished: Long) {
                                nowCount = (millisUntilFinished + 999) / 1000
                                textView.text = nowCount.toString()
                            }

                            override fun onFinish() {
                                textViewLayout.visibility = View.GONE
                                button.visibility = View.VISIBLE
                            }
                        }.start()
                    }
                }
            }
        }
        // Loading starts before the overlay is attached. Progress callbacks run on the main thread
        // after this method returns.
        AppLovinNetworkBridge.webviewLoadUrl(webView, url)

        rootView.addView(layout)
    }
}
