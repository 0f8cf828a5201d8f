/*
 * Applies the configured locale to an existing context's resources, where LocaleHolder.wrap builds
 * a new context instead.
 */
package tracking

import android.content.Context
import android.content.res.Configuration
import sdk.settings.SdkState

/** Writes the configured locale into a context's resources. */
class SessionRecorder {

    /**
     * updateConfiguration is deprecated, and the suppression silences that warning.
     */
    @Suppress("DEPRECATION")
    fun record(context: Context) {
        val resources = context.resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(SdkState.localeValue)
        // Changes the context's own resources in place.
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
