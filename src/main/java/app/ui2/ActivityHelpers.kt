/*
 * Extension helpers an activity uses during setup: collecting work only while started, registering
 * launchers for permission and activity results, styling the window, hiding the keyboard and
 * starting Sentry reporting. The launcher helpers must be called before the activity reaches
 * STARTED, since registerForActivityResult requires early registration. Most helpers wrap their
 * work in runCatching and only print the stack trace, so a failure there never reaches the caller.
 */
package app.ui2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun AppCompatActivity.launchOnStarted(block: suspend CoroutineScope.() -> Unit) {
    // repeatOnLifecycle cancels the block whenever the activity drops below STARTED and runs it
    // again from the start on each return to STARTED.
    lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED, block) }
}

internal fun FragmentActivity.registerPermissionsLauncher(onAction: (Boolean) -> Unit): ActivityResultLauncher<Array<String>> {
    // Reports true only when every requested permission was granted; an empty result map also
    // yields true.
    return registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        onAction(allPermissionsGranted(result))
    }
}

internal fun FragmentActivity.registerActivityResultLauncher(onAction: ActivityResult.() -> Unit): ActivityResultLauncher<Intent> {
    return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onAction(result) }
}

internal fun Activity.setBlackSystemBars() {
    window.statusBarColor = Color.BLACK
    window.navigationBarColor = Color.BLACK
}


internal fun Activity.setMaxBrightness() {
    runCatching {
        val layoutParams = window.attributes
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        // Assigning the attributes back is what makes the window apply the new brightness.
        window.attributes = layoutParams

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }.onFailure { it.printStackTrace() }
}

internal fun Activity.hideKeyboard() {
    runCatching {
        val imn = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = currentFocus
        // With no focused view there is no window token to hide from, so nothing is done.
        if (view != null) {
            imn.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }.onFailure { it.printStackTrace() }
}

internal fun Context.initSentry() {
    runCatching {
        SentryAndroid.init(this) { options -> configureSentry(options) }
        // Add an info breadcrumb in the "activity" category
        val bootUpEvent = Breadcrumb().apply {
            level = SentryLevel.INFO
            category = "activity"
        }
        Sentry.addBreadcrumb(bootUpEvent)
    }.onFailure { it.printStackTrace() }
}

private fun allPermissionsGranted(map: Map<String, Boolean>) =
    map.all { (_, isGranted) -> isGranted }

private fun configureSentry(options: SentryAndroidOptions) {
    options.environment = "myid_sdk"
    // A session ends once the app stays in the background longer than 10 seconds.
    options.sessionTrackingIntervalMillis = 10000L
    options.release = "2.1.2"
}
