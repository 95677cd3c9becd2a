// Stand-in for the Unity Android player (com.unity3d.player), written for this project.
package com.unity3d.player;

import android.util.Log;

/** Messages to Unity scripts are logged and handed to {@link #listener}, which plays the game side. */
public class UnityPlayer {

    /** Receives what the native side sends to a Unity game object. */
    public interface Listener {
        void onMessage(String gameObject, String method, String message);
    }

    /** Set by the host (e.g. the start example or a test); null drops messages after logging. */
    public static volatile Listener listener;

    /**
     * Unity calls the game object's method; this stub only logs and forwards to listener.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
        Listener l = listener;
        if (l != null) {
            l.onMessage(gameObject, method, message);
        }
    }
}
