/*
 * Passes each created activity on to the session tracker.
 */
package tracking

import android.app.Activity

class ActivityLifecycleHandler(private val tracker: SessionTracker) {

    fun onCreated(activity: Activity) = tracker.onActivityCreated(activity)
}
