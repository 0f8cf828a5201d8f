/*
 * Draws a QR frame image with a thin red bar over it that sweeps vertically inside the frame. The
 * bar's travel depends on the frame's measured height. Each constructor therefore waits for the
 * first global layout, removes its listener, and only then builds and starts an endlessly
 * reversing translation animation. The animator is kept in a field so onDetachedFromWindow can
 * cancel it. The three constructors differ only in which base constructor they call.
 */
package uz.myid.android.sdk.presentation.designsystem

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import app.ui.ColorPalette
import app.ui2.createRoundedBackground
import app.ui2.dpToPx
import uz.myid.android.sdk.R

internal class QrFrameView : FrameLayout {
    /**
     * The height matches the parent, and adjustViewBounds lets the wrapped width follow the
     * drawable's aspect ratio. The resulting laid-out height sets the animation range.
     */
    private val frameImage: ImageView by lazy {
        ImageView(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)

            adjustViewBounds = true
            setBackgroundColor(Color.TRANSPARENT)
            setImageResource(R.drawable.myid_icon_qr_frame)
        }
    }
    /**
     * A full-width bar 3dp tall, inset 14dp on each side, with a rounded red background. In a
     * FrameLayout it starts at the top, so translationY alone positions it.
     */
    private val scannerBar: View by lazy {
        View(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dpToPx(3)).also { params ->
                params.setMargins(context.dpToPx(14), context.dpToPx(0), context.dpToPx(14), context.dpToPx(0))
            }

            background = context.createRoundedBackground(100, ColorPalette.ERROR_RED)
        }
    }

    /** The bar's sweep, cancelled when the view leaves the window. */
    private var animator: ObjectAnimator? = null

    constructor(context: Context) : super(context) {
        removeAllViews()
        addView(frameImage)
        addView(scannerBar)

        // Once the frame is laid out, sweep the scanner bar up and down inside it.
        frameImage.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes the setup run once. Otherwise every later
                // layout pass would create and start another animator.
                frameImage.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // Animates translationY from 16dp down to 16dp short of the frame's height. For
                // example, a 300px frame at density 2.0 gives 32px to 268px. If the frame is
                // shorter than twice the inset, the end value falls below the start and the bar
                // moves upward.
                animator = ObjectAnimator.ofFloat(
                    scannerBar,
                    "translationY",
                    this@QrFrameView.context.dpToPx(16).toFloat(),
                    frameImage.height.toFloat() - this@QrFrameView.context.dpToPx(16)
                ).apply {
                    repeatMode = ObjectAnimator.REVERSE
                    // Repeats until cancelled, reversing each pass; one full down-and-up cycle takes 3200 ms.
                    repeatCount = ObjectAnimator.INFINITE
                    // The accelerate-decelerate curve makes the bar slow down near both ends of
                    // its travel.
                    interpolator = AccelerateDecelerateInterpolator()
                    duration = 1600
                    start()
                }
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        removeAllViews()
        addView(frameImage)
        addView(scannerBar)

        // Once the frame is laid out, sweep the scanner bar up and down inside it.
        frameImage.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Same one-shot, layout-dependent animation setup as in the single-argument
            // constructor.
            override fun onGlobalLayout() {
                frameImage.viewTreeObserver.removeOnGlobalLayoutListener(this)

                animator = ObjectAnimator.ofFloat(
                    scannerBar,
                    "translationY",
                    this@QrFrameView.context.dpToPx(16).toFloat(),
                    frameImage.height.toFloat() - this@QrFrameView.context.dpToPx(16)
                ).apply {
                    repeatMode = ObjectAnimator.REVERSE
                    repeatCount = ObjectAnimator.INFINITE
                    interpolator = AccelerateDecelerateInterpolator()
                    duration = 1600
                    start()
                }
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        removeAllViews()
        addView(frameImage)
        addView(scannerBar)

        // Once the frame is laid out, sweep the scanner bar up and down inside it.
        frameImage.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Same one-shot, layout-dependent animation setup as in the single-argument
            // constructor.
            override fun onGlobalLayout() {
                frameImage.viewTreeObserver.removeOnGlobalLayoutListener(this)

                animator = ObjectAnimator.ofFloat(
                    scannerBar,
                    "translationY",
                    this@QrFrameView.context.dpToPx(16).toFloat(),
                    frameImage.height.toFloat() - this@QrFrameView.context.dpToPx(16)
                ).apply {
                    repeatMode = ObjectAnimator.REVERSE
                    repeatCount = ObjectAnimator.INFINITE
                    interpolator = AccelerateDecelerateInterpolator()
                    duration = 1600
                    start()
                }
            }
        })
    }

    /**
     * Cancelling ends the infinite animation once the view leaves the window. If no layout has
     * happened yet, animator is still null and nothing runs. Reattaching does not restart the
     * sweep, because the layout listener has already removed itself.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
    }
}
