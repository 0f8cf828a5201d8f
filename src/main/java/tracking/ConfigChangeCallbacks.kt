/*
 * Binds the application so configuration changes re-apply the locale to it.
 */
package tracking

import android.app.Application

class ConfigChangeCallbacks(private val tracker: SessionTracker, private val application: Application) {

    fun onConfigurationChanged() = tracker.onConfigurationChanged(application)
}
