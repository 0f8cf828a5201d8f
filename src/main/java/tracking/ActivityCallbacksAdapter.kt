/*
 * Hands each activity creation the application reports to ActivityLifecycleHandler and on to the
 * session tracker; every other lifecycle callback does nothing.
 */
package tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Hands activity creation to the handler; the other callbacks are not needed. */
class ActivityCallbacksAdapter(private val handler: ActivityLifecycleHandler) : Application.ActivityLifecycleCallbacks {
    /**
     * Fires for every activity, not only SDK screens; SessionTracker filters to LocalizedActivity.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = handler.onCreated(activity)
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
