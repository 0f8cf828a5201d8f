/*
 * Runs the action only when clicks on the same view are more than the interval apart.
 */
package app.ui2

import android.os.SystemClock
import android.view.View
import java.util.WeakHashMap

internal class DebouncedClickListener(
    private val onClickAction: () -> Unit,
    private val debounceIntervalMillis: Long
) : View.OnClickListener {

    // Track last click times using WeakHashMap to avoid memory leaks
    private val lastClickTimes = WeakHashMap<View, Long>()

    override fun onClick(clickedView: View) {
        val lastClickTime = lastClickTimes[clickedView]
        val currentTime = SystemClock.uptimeMillis()

        // The time is stored even for suppressed clicks, so steady rapid tapping stays suppressed
        // until a long enough pause.
        lastClickTimes[clickedView] = currentTime

        if (lastClickTime == null || (currentTime - lastClickTime) > debounceIntervalMillis) {
            onClickAction()
        }
    }
}
