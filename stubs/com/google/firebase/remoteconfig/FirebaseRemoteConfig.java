// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), written for this project.
package com.google.firebase.remoteconfig;

import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

/**
 * The "server" values are those set with {@link #setLocalValue} and the system properties
 * remoteconfig.&lt;key&gt; (a set local value wins). As with Firebase, getString reads only
 * activated values: "" until fetchAndActivate has copied the server values in.
 */
public class FirebaseRemoteConfig {
    private static final String TAG = "RemoteConfig";
    private static final String PROPERTY_PREFIX = "remoteconfig.";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Map<String, String> localValues = new HashMap<>();

    private final Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Test hook: the value the console would publish for key (null removes it). */
    public static void setLocalValue(String key, String value) {
        synchronized (localValues) {
            if (value == null) {
                localValues.remove(key);
            } else {
                localValues.put(key, value);
            }
        }
    }

    private static Map<String, String> serverValues() {
        Map<String, String> values = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PROPERTY_PREFIX)) {
                values.put(name.substring(PROPERTY_PREFIX.length()), System.getProperty(name));
            }
        }
        synchronized (localValues) {
            values.putAll(localValues);
        }
        return values;
    }

    /** The activated value, "" when the key has none. */
    public String getString(String key) {
        synchronized (active) {
            String v = active.get(key);
            return v == null ? "" : v;
        }
    }

    /** Succeeds with true when the activated values changed. */
    public Task<Boolean> fetchAndActivate() {
        // Reads the values synchronously on every call and returns a completed task; Firebase
        // fetches over the network asynchronously.
        Map<String, String> fetched = serverValues();
        boolean changed;
        synchronized (active) {
            changed = !active.equals(fetched);
            active.clear();
            active.putAll(fetched);
        }
        Log.i(TAG, "fetched and activated " + fetched.size() + " values, changed=" + changed);
        return Tasks.forResult(changed);
    }

    /**
     * Settings are only logged; Firebase applies the minimum fetch interval, so fetches within it
     * reuse cached values instead of reaching the server.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Log.i(TAG, "settings " + settings);
        return Tasks.forResult(null);
    }
}
