/*
 * While the keyboard animates, one view is made visible only when the keyboard's bottom inset does
 * not exceed the system bars' bottom inset.
 */
package app.core

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import app.ui2.setVisibleOrGone

class InsetsAnimationCallback(
    val view: View
) : WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_STOP) {

    override fun onProgress(
        insets: WindowInsetsCompat,
        runningAnimations: List<WindowInsetsAnimationCompat>
    ): WindowInsetsCompat {
        // With an IME bottom of 800 and bars of 48, 752 remains and the view is hidden; when the
        // keyboard is closed, 0 - 48 clamps to 0 and the view shows.
        view.setVisibleOrGone(
            !Insets.max(
                Insets.subtract(insets.getInsets(WindowInsetsCompat.Type.ime()), insets.getInsets(WindowInsetsCompat.Type.systemBars())),
                Insets.NONE
            ).let { it.bottom > 0 }
        )
        return insets
    }

    override fun onEnd(animation: WindowInsetsAnimationCompat) {
    }
}
