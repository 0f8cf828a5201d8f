package tracking

import android.app.Activity
import android.app.Application
import app.capture.LocalizedActivity
import locale.LocaleHolder

/**
 * Keeps the configured locale on the application and on every SDK screen, also after a
 * configuration change; the published tracker is the LocaleHolder the screens wrap their context with.
 */
class SessionTracker(private val recorder: SessionRecorder) : LocaleHolder() {

    fun start(application: Application) = recorder.record(application)

    fun onActivityCreated(activity: Activity) {
        // Only SDK screens get the configured locale; the host app's own activities keep theirs.
        if (activity is LocalizedActivity) recorder.record(activity)
    }

    fun onConfigurationChanged(application: Application) = recorder.record(application)

    companion object {
        // Reads as null when no holder is published or the published one is another LocaleHolder.
        var current: SessionTracker?
            get() = instance as? SessionTracker
            set(value) {
                instance = value
            }
    }
}
