/*
 * Holds process-wide references that SDK code reads from any thread, which is why the fields are
 * volatile. The activity is held through a WeakReference, so once it is collected every activity
 * getter returns null until bind runs again. The application context is set once, by the first
 * bind. The advertising id is set by bindAdvertisingId.
 */
package com.ralnotra.sdk.common

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference

/**
 * The current activity (weakly held, set by bind on each onCreate), the application context taken
 * from it, and the advertising id once it is known. The getters are one value under the names
 * callers use.
 */
object ActivityHolder {
    @Volatile
    private var currentRef: WeakReference<Activity>? = null

    @Volatile
    private var app: Context? = null

    @Volatile
    private var advertisingId: String? = null

    val activity: Activity? get() = currentRef?.get()

    fun activity(): Activity? = activity

    /**
     * JvmName keeps this function's JVM name apart from the getter of the activity property, which
     * also compiles to getActivity.
     */
    @JvmName("activityOrNull")
    fun getActivity(): Activity? = activity

    fun currentActivity(): Activity? = activity

    fun current(): Activity? = activity

    fun get(): Activity? = activity

    /** The current activity, for callers that need an Activity as their Context. */
    val appContext: Activity? get() = activity

    /** The application context of the first bound activity. */
    val applicationContext: Context? get() = app

    val context: Context? get() = app

    /**
     * JvmName is needed because the context property's getter also compiles to getContext.
     */
    @JvmName("contextOrNull")
    fun getContext(): Context? = app

    /** reporter is the SDK's ErrorReporter; a null application context is reported to it. */
    fun bind(reporter: ErrorReporter, activity: Activity) {
        currentRef = WeakReference(activity)
        // Only the first bind sets app; later binds change only currentRef. When
        // applicationContext is null, the activity itself is stored as app and the case is
        // reported.
        if (app == null) {
            app = activity.applicationContext ?: activity.also {
                reporter.report(ErrorInfo("activity_no_app_context", activity.toString()))
            }
        }
    }

    fun bindAdvertisingId(reporter: ErrorReporter, id: String) {
        // An empty id is reported and leaves any earlier id in place.
        if (id.isEmpty()) reporter.report(ErrorInfo("advertising_id_empty")) else advertisingId = id
    }

    /** The advertising id bound this run, or null before it is known. */
    fun getGaid(@Suppress("UNUSED_PARAMETER") reporter: ErrorReporter): String? = advertisingId
}
