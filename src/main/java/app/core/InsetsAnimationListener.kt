package app.core

import android.view.View
import android.view.Window
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Pads the root so its content stays above the system bars and the keyboard, also while the
 * keyboard animates. The window stops fitting system windows, so insets and animations reach it.
 */
class InsetsAnimationListener(window: Window) :
    WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_CONTINUE_ON_SUBTREE), OnApplyWindowInsetsListener {

    /**
     * Kept from the last onApplyWindowInsets, because onProgress gets the insets but no view.
     */
    private var view: View? = null

    init {
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        view = v
        applyPadding(v, insets)
        // The insets are returned unconsumed, so children still receive them.
        return insets
    }

    override fun onProgress(
        insets: WindowInsetsCompat,
        runningAnimations: List<WindowInsetsAnimationCompat>
    ): WindowInsetsCompat {
        // Before any insets have been applied, view is null and animation progress is ignored.
        view?.let { applyPadding(it, insets) }
        return insets
    }

    private fun applyPadding(v: View, insets: WindowInsetsCompat) {
        // The combined type gives, per side, the larger of the bar and keyboard insets, so with
        // the keyboard up the bottom padding is the keyboard's height.
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
    }
}
