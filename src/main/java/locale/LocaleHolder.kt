package locale

import android.content.Context
import android.content.res.Configuration
import sdk.settings.SdkState

/**
 * Gives the SDK's screens the configured locale (SdkState.localeValue). The instance in use is
 * the session tracker that MyIdClient publishes.
 */
open class LocaleHolder {

    fun wrap(base: Context): Context {
        val configuration = Configuration(base.resources.configuration)
        // Works on a copy, so the base context's configuration is left unchanged.
        configuration.setLocale(SdkState.localeValue)
        return base.createConfigurationContext(configuration)
    }

    companion object {
        /**
         * Null until set, so callers must handle null.
         */
        var instance: LocaleHolder? = null
    }
}
