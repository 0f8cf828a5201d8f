/*
 * Passes configuration changes on to ConfigChangeCallbacks; low-memory calls are ignored.
 */
package tracking

import android.content.ComponentCallbacks
import android.content.res.Configuration

class ComponentCallbacksAdapter(private val callbacks: ConfigChangeCallbacks) : ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) = callbacks.onConfigurationChanged()
    override fun onLowMemory() = Unit
}
