/*
 * Drives the SDK as a Unity game would, under Robolectric. The constructor starts the server with
 * values from the manifest meta-data, hooks UnityPlayer's listener and brings both host activities
 * through their lifecycle. call then parses one text line, finds a matching method by reflection,
 * turns the words into its parameters and invokes it. Callbacks and UnitySendMessage lines both
 * raise the answers counter, which call watches to know that an asynchronous reply came. idle
 * steps the main looper and answers sign-in requests on each step, and close must run last to
 * detach the listener and stop the server.
 */
package com.ralnotra.sdk.example

import android.app.Activity
import android.app.Instrumentation
import android.content.pm.PackageManager
import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.ralnotra.sdk.Flow998_UnityActivity
import com.ralnotra.sdk.Flow998_UnityCallback
import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.overseassdk.bridge.unity.UnityBridge
import com.ralnotra.sdk.overseassdk.bridge.unity.UnityBridgeActivity
import com.ralnotra.stub.ActivityResults
import com.ralnotra.stub.server.GameServer
import com.unity3d.player.UnityPlayer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * Plays Unity's part for the SDK under Robolectric: starts the stand-in game server at the address
 * the manifest gives, builds and resumes both host activities, and calls Flow998_UnityPlugin's
 * static methods (or UnityBridge's) by name, as Unity's CallStatic would. Every callback and every
 * UnitySendMessage is printed through [out], one line each. Google's sign-in screen, once started,
 * is answered with the account that the system property google.account names.
 */
class UnityHost(private val out: (String) -> Unit = ::println) {
    val server: GameServer
    val activity: ActivityController<Flow998_UnityActivity>
    /**
     * Count of callbacks and UnitySendMessage lines seen so far; call compares it with a snapshot
     * taken before invoking.
     */
    private var answers = 0

    init {
        val app = RuntimeEnvironment.getApplication()
        val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        // Only the text after the last colon is used as the port, so a value ending in ":8080"
        // gives 8080; a missing key throws at the !!.
        val port = meta.getString("flow998_api_ip")!!.substringAfterLast(':').toInt()
        // The app id goes through toString because meta-data may hold it as a number rather than a
        // string.
        server = GameServer(port, meta.get("flow998_app_id").toString(), meta.getString("flow998_sign_key"))
        server.start()
        UnityPlayer.listener = UnityPlayer.Listener { obj, method, message ->
            answers++
            out("unity $obj $method $message")
        }
        // The game's own activity comes first and stays in front; the bridge activity only passes
        // through its lifecycle, as a second Unity host would.
        activity = Robolectric.buildActivity(Flow998_UnityActivity::class.java).setup()
        Robolectric.buildActivity(UnityBridgeActivity::class.java).setup().pause().stop()
        activity.pause().resume()
        // Gives work queued during startup 300 ms to run before the first call.
        idle(300)
    }

    /** Lets the main looper and the SDK's workers run for [ms] milliseconds. */
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Each round advances the main looper by 10 ms, then sleeps 10 ms of real time so the
        // SDK's own threads can progress; the wall clock, not the looper clock, ends the loop.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            answerSignIn()
            Thread.sleep(10)
        }
        // A last full idle runs whatever became due during the final sleep.
        ShadowLooper.idleMainLooper()
    }

    /** Plays the user's part on each Google sign-in screen started for a result: picks the account. */
    private fun answerSignIn() {
        // The activity's own instrumentation records what it started (a later test's new one would not).
        val recorder = shadowOf(ReflectionHelpers.getField<Instrumentation>(activity.get(), "mInstrumentation"))
        while (true) {
            // Each recorded start is popped once; the loop ends when the recorder returns null.
            val started = ReflectionHelpers.callInstanceMethod<IntentForResult?>(recorder, "getNextStartedActivityForResult") ?: return
            // Starts of other activities are dropped unanswered.
            if (started.intent.action != "com.google.android.gms.auth.GOOGLE_SIGN_IN") continue
            val account = System.getProperty("google.account", "player@example.test")
            ActivityResults.deliver(activity.get(), started.requestCode, Activity.RESULT_OK, GoogleSignIn.Stand.resultIntent(account))
        }
    }

    /**
     * Runs one line "method arg1 arg2 ...": a static method of Flow998_UnityPlugin, else (or when
     * written "UnityBridge.method") a method of UnityBridge.getInstance(). Arguments are strings
     * ("null" for null), ints where the method takes an int; the rest of the line goes to the last
     * string argument. Callback arguments print.
     */
    fun call(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        if (words[0].isEmpty() || words[0].startsWith("#")) return
        val name = words[0].removePrefix("UnityBridge.")
        // Plugin methods match only when the line had no prefix, so "UnityBridge.x" always goes to
        // the bridge.
        val plugin = Flow998_UnityPlugin::class.java.methods.filter { it.name == name && name == words[0] && Modifier.isStatic(it.modifiers) }
        val bridge = UnityBridge::class.java.methods.filter { it.name == name }
        // Prefers the first method, plugin before bridge, whose non-callback parameter count
        // equals the word count; e.g. a line with one word after the name, against overloads with
        // one and two plain parameters, picks the one-parameter one. Otherwise the first candidate
        // is used, and arguments rejects it if the words are too few.
        val method = (plugin + bridge).firstOrNull { m -> m.parameterTypes.count { it != Flow998_UnityCallback::class.java } == words.size - 1 }
            ?: (plugin + bridge).firstOrNull()
        if (method == null) {
            out("error ${words[0]}: no such method")
            return
        }
        val before = answers
        // Only calls that take a callback, and every bridge call, wait for an answer.
        val waits = method.parameterTypes.any { it == Flow998_UnityCallback::class.java } || method in bridge
        try {
            // Plugin methods are static, so they get a null receiver.
            val result = method.invoke(if (method in bridge) UnityBridge.getInstance() else null, *arguments(method, words.drop(1)))
            if (method.returnType != Void.TYPE) out("return ${method.name} $result")
        } catch (e: InvocationTargetException) {
            out("error ${words[0]}: ${e.targetException}")
            return
        } catch (e: IllegalArgumentException) {
            // Also catches the errors that arguments raises: too few words, and a non-numeric int
            // word, whose NumberFormatException is an IllegalArgumentException.
            out("error ${words[0]}: ${e.message}")
            return
        }
        val end = System.currentTimeMillis() + 5000
        // Waits 100 ms, then in 50 ms steps until answers moves or 5 s have passed since invoke
        // returned, then 200 ms more so follow-up output prints under this call.
        idle(100)
        while (waits && answers == before && System.currentTimeMillis() < end) idle(50)
        idle(200)
    }

    private fun arguments(method: Method, words: List<String>): Array<Any?> {
        val plain = method.parameterTypes.count { it != Flow998_UnityCallback::class.java }
        if (words.size < plain) throw IllegalArgumentException("${method.name} takes $plain arguments")
        var next = 0
        // Used to give the first callback the bare method name.
        val firstCallback = method.parameterTypes.indexOf(Flow998_UnityCallback::class.java)
        return method.parameterTypes.mapIndexed { i, type ->
            when (type) {
                // Later callbacks carry their 1-based parameter position; e.g. a second callback
                // in parameter 3 prints as "name#3".
                Flow998_UnityCallback::class.java -> callback(if (i == firstCallback) method.name else "${method.name}#${i + 1}")
                Int::class.javaPrimitiveType -> words[next++].toInt()
                Boolean::class.javaPrimitiveType -> words[next++].toBoolean()
                else -> {
                    // The last plain parameter, when it is a string, takes the rest of the line;
                    // e.g. words a b c for two string parameters give "a" and "b c", and "null"
                    // applies only when the whole remainder is exactly that.
                    val word = if (next == plain - 1) words.drop(next).joinToString(" ") else words[next]
                    next++
                    if (word == "null") null else word
                }
            }
        }.toTypedArray()
    }

    private fun callback(name: String) = object : Flow998_UnityCallback {
        override fun onFinish(result: Int, msg: String?, data: String?) {
            answers++
            out("callback $name $result $msg $data")
        }
    }

    fun close() {
        // Cleared first so that nothing arriving after close is printed or counted.
        UnityPlayer.listener = null
        server.stop()
    }
}
