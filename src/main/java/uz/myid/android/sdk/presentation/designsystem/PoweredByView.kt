/*
 * Stacks a small "Powered by" caption above a logo, centered horizontally with 16dp padding. The
 * caption is built here, while the logo comes from PoweredByLogoFactory. Both are lazy and are
 * first touched in whichever constructor runs, which attaches the caption, then the logo. setColor
 * recolors both with one value so the caption and logo stay matched.
 */
package uz.myid.android.sdk.presentation.designsystem

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import app.core.LayoutParamsFactory
import app.ui.ColorPalette
import app.ui2.createStyledTextView
import app.ui2.dpToPx

internal class PoweredByView : LinearLayout {
    private val message: TextView by lazy {
        context.createStyledTextView().apply {
            layoutParams = LayoutParamsFactory.createLinearLayoutParams(
                context,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            gravity = Gravity.CENTER_HORIZONTAL
            setTextColor(ColorPalette.PURPLE)
            text = "Powered by"
            // A null typeface makes the caption fall back to the platform default font instead of
            // a font resource.
            typeface = null
            textSize = 12f
        }
    }

    private val imageLogo: ImageView by lazy {
        PoweredByLogoFactory(this).invoke()
    }

    constructor(context: Context) : super(context) {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val padding = this.context.dpToPx(16)
        setPadding(padding, padding, padding, padding)

        // Clearing first leaves exactly the caption and logo as children, in that order.
        removeAllViews()
        addView(message)
        addView(imageLogo)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val padding = this.context.dpToPx(16)
        setPadding(padding, padding, padding, padding)

        removeAllViews()
        addView(message)
        addView(imageLogo)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val padding = this.context.dpToPx(16)
        setPadding(padding, padding, padding, padding)

        removeAllViews()
        addView(message)
        addView(imageLogo)
    }

    /**
     * The caption and the logo get the same color. ImageView.setColorFilter(int) tints the image
     * using SRC_ATOP, so the logo's shape keeps its alpha while taking the new color.
     */
    fun setColor(@ColorInt color: Int) {
        message.setTextColor(color)
        imageLogo.setColorFilter(color)
    }
}
