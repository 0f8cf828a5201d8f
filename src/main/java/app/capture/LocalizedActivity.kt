package app.capture

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import locale.LocaleHolder

open class LocalizedActivity : AppCompatActivity() {

    public override fun attachBaseContext(base: Context) {
        // The wrapped result is discarded, so base itself is what gets attached.
        LocaleHolder.instance?.wrap(base)
        super.attachBaseContext(base)
    }

}
