// Stand-in for SafeDK (AppLovin ad review instrumentation) written for this project (only what the project calls).
package com.safedk.android.analytics.brandsafety.creatives;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Observes an ad web view's traffic. The stand-in logs what it sees and hands every response
 * back unchanged, so the web view behaves as without it.
 */
public final class CreativeInfoManager {

    private static final String TAG = "SafeDK";

    private CreativeInfoManager() {
    }

    public static void onResourceLoaded(String sdkPackage, WebView view, String url) {
        Log.d(TAG, sdkPackage + " resource loaded: " + url);
    }

    public static void onWebViewPageFinished(String sdkPackage, WebView view, String url) {
        Log.d(TAG, sdkPackage + " page finished: " + url);
    }

    public static WebResourceResponse onWebViewResponseWithHeaders(String sdkPackage, WebView view,
                                                                   WebResourceRequest request,
                                                                   WebResourceResponse response) {
        return response;
    }

    public static WebResourceResponse onWebViewResponse(String sdkPackage, WebView view, String url,
                                                        WebResourceResponse response) {
        return response;
    }

    public static void onOverrideUrlLoading(String sdkPackage, WebView view, String url,
                                            boolean handled) {
        Log.d(TAG, sdkPackage + " url " + (handled ? "handled" : "loaded") + ": " + url);
    }
}
