// Stand-in for the AppsFlyer Android SDK (com.appsflyer), written for this project.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Events are logged and recorded (see {@link Stand#events}). With no attribution server, every
 * install is organic: after start, each conversion listener gets {"af_status":"Organic",
 * "is_first_launch":...} on the main looper; without a dev key it gets onConversionDataFail.
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerStandIn";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Test hooks of the stand-in; nothing in the real SDK. */
    public static final class Stand {
        private Stand() {
        }

        private static final List<String> EVENTS = new ArrayList<>();

        /** Every event logged so far, oldest first, as "<name> <values>". */
        public static List<String> events() {
            synchronized (EVENTS) {
                return new ArrayList<>(EVENTS);
            }
        }
    }

    private final List<AppsFlyerConversionListener> listeners = new ArrayList<>();
    private String devKey;
    private String uid;
    private int starts;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void setOutOfStore(String sourceName) {
        // Only logged, where the SDK keeps the store name for attribution.
        Log.i(TAG, "out of store: " + sourceName);
    }

    public void setPreinstallAttribution(String mediaSource, String campaign, String siteId) {
        // Only logged, where the SDK keeps these values for attribution.
        Log.i(TAG, "preinstall attribution: " + mediaSource + "/" + campaign + "/" + siteId);
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener conversionListener, Context context) {
        synchronized (this) {
            devKey = key;
            if (conversionListener != null) {
                listeners.add(conversionListener);
            }
        }
        return this;
    }

    public void start(Context context) {
        List<AppsFlyerConversionListener> toTell;
        synchronized (this) {
            starts++;
            toTell = new ArrayList<>(listeners);
        }
        Log.i(TAG, "start");
        for (AppsFlyerConversionListener l : toTell) {
            report(l);
        }
    }

    /** Once started, a listener registered later gets the conversion data too. */
    public void registerConversionListener(Context context, AppsFlyerConversionListener conversionListener) {
        boolean started;
        synchronized (this) {
            listeners.add(conversionListener);
            started = starts > 0;
        }
        if (started) {
            report(conversionListener);
        }
    }

    private void report(AppsFlyerConversionListener listener) {
        String key;
        boolean firstLaunch;
        synchronized (this) {
            key = devKey;
            // Counts starts of this process only, so each new process reports a first launch,
            // where the SDK remembers launches across runs.
            firstLaunch = starts == 1;
        }
        if (key == null || key.isEmpty()) {
            post(() -> listener.onConversionDataFail("AppsFlyer dev key is missing"));
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Organic");
        data.put("is_first_launch", firstLaunch);
        post(() -> listener.onConversionDataSuccess(data));
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        String event = eventName + " " + (eventValues == null ? "{}" : eventValues);
        Log.i(TAG, "event " + event);
        synchronized (Stand.EVENTS) {
            Stand.EVENTS.add(event);
        }
    }

    /** A per-device id in AppsFlyer's "<ms>-<number>" form. */
    public synchronized String getAppsFlyerUID(Context context) {
        // Kept only in memory, so a new process gets a new id, unlike the SDK, which keeps it
        // across launches.
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + (RANDOM.nextLong() & Long.MAX_VALUE);
        }
        return uid;
    }
}
