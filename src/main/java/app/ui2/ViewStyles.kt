/*
 * Context and View helpers that build common styling: dp-to-pixel conversion, the theme's
 * selectable background, rounded rectangle drawables, a press scale animator and a preset text
 * view.
 */
package app.ui2

import android.animation.AnimatorInflater
import android.animation.StateListAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import app.ui.ColorPalette
import uz.myid.android.sdk.R

internal fun Context.dpToPx(dp: Int): Int {
    // Truncates toward zero, so 3 dp at density 1.5 gives 4 px, with 4.5 cut down.
    return (dp * resources.displayMetrics.density).toInt()
}

internal fun View.setSelectableBackground() {
    val typedValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)

    // The attribute may resolve to a drawable resource or to a raw color value; a zero resourceId
    // means the latter.
    if (typedValue.resourceId != 0) {
        setBackgroundResource(typedValue.resourceId)
    } else {
        setBackgroundColor(typedValue.data)
    }
}

internal fun Context.createRoundedBackground(
    @androidx.annotation.IntRange(from = 0) radius: Int,
    @ColorInt fillColor: Int = ColorPalette.WHITE
): GradientDrawable {
    return GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        // The radius arrives in dp and is converted to pixels here.
        cornerRadius = dpToPx(radius).toFloat()
        setColor(fillColor)
    }
}

internal fun Context.loadScaleAnimator(): StateListAnimator = AnimatorInflater
    .loadStateListAnimator(this, R.animator.myid_scale_animator)

internal fun Context.createStyledTextView(): TextView = TextView(this)
    .apply {
        setFontResource(R.font.myid_regular)
        includeFontPadding = false
        isAllCaps = false
        setTextColor(ColorPalette.TEXT_DARK)
        textSize = 16f
    }
