// Stand-in for SafeDK (AppLovin ad review instrumentation) written for this project (only what the project calls).
package com.safedk.android.internal.partials;

import android.webkit.WebView;

/** The bridge SafeDK puts in front of WebView loads; it loads the URL into the web view. */
public final class AppLovinNetworkBridge {

    private AppLovinNetworkBridge() {
    }

    public static void webviewLoadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }
}
