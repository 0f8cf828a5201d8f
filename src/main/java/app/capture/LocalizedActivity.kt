package app.capture

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import locale.LocaleHolder

open class LocalizedActivity : AppCompatActivity() {

    public override fun attachBaseContext(base: Context) {
        // The wrapped context carries the configured locale; without a holder base is attached.
        super.attachBaseContext(LocaleHolder.instance?.wrap(base) ?: base)
    }

}
