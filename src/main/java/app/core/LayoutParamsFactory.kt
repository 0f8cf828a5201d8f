/*
 * Builds layout params for ConstraintLayout, FrameLayout and LinearLayout children from sizes and
 * margins given in dp. Width and height go through toPixels, while margins are always converted
 * with dpToPx, even when negative.
 */
package app.core

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui2.dpToPx

object LayoutParamsFactory {

    /**
     * Negative sizes pass through unchanged, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) keep their
     * meaning; 0 and positive values are converted by dpToPx.
     */
    fun toPixels(context: Context, dp: Int): Int {
        return if (dp >= 0) context.dpToPx(dp) else dp
    }

    /**
     * ConstraintLayout: создает LayoutParams для элемента
     */
    fun createConstraintLayoutParams(
        context: Context,
        width: Int,
        height: Int,
        marginLeft: Int = 0,
        marginTop: Int = 0,
        marginRight: Int = 0,
        marginBottom: Int = 0
    ): ConstraintLayout.LayoutParams {
        // Each margin defaults to 0 dp and is converted separately before setMargins.
        val params = ConstraintLayout.LayoutParams(
            toPixels(context, width),
            toPixels(context, height)
        ).apply {
            setMargins(
                context.dpToPx(marginLeft),
                context.dpToPx(marginTop),
                context.dpToPx(marginRight),
                context.dpToPx(marginBottom)
            )
        }
        return params
    }

    /**
     * FrameLayout: создает LayoutParams для элемента
     */
    fun createFrameLayoutParams(
        context: Context,
        width: Int,
        height: Int
    ): FrameLayout.LayoutParams {
        // This variant takes no margins, so the frame params keep their default margins.
        return FrameLayout.LayoutParams(
            toPixels(context, width),
            toPixels(context, height)
        )
    }

    /**
     * LinearLayout: создает LayoutParams для элемента
     */
    fun createLinearLayoutParams(
        context: Context,
        width: Int,
        height: Int,
        marginLeft: Int = 0,
        marginTop: Int = 0,
        marginRight: Int = 0,
        marginBottom: Int = 0
    ): LinearLayout.LayoutParams {
        // Uses the same conversion as the ConstraintLayout variant; no weight or gravity is set,
        // so those keep the LinearLayout.LayoutParams defaults.
        val params = LinearLayout.LayoutParams(
            toPixels(context, width),
            toPixels(context, height)
        ).apply {
            setMargins(
                context.dpToPx(marginLeft),
                context.dpToPx(marginTop),
                context.dpToPx(marginRight),
                context.dpToPx(marginBottom)
            )
        }
        return params
    }
}
