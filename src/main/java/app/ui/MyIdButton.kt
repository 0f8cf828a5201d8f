/*
 * Styles a text view as a green action button with rounded corners and a white ripple. The label
 * is one line of bold text, and the button scales on state changes. When disabled, it shows a
 * translucent green fill with green text.
 */
package app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import androidx.appcompat.widget.AppCompatTextView
import app.ui2.createRoundedBackground
import app.ui2.dpToPx
import app.ui2.loadScaleAnimator
import app.ui2.setFontResource
import uz.myid.android.sdk.R

internal class MyIdButton(context: Context) : AppCompatTextView(context) {
    init {
        // With a null mask, the ripple is bounded by the rounded content layer, so the press
        // effect keeps that shape.
        background = RippleDrawable(pressedState, context.createRoundedBackground(100), null)
        backgroundTintList = buttonBackColor
        // Long labels are cut to a single line ending in an ellipsis.
        ellipsize = TextUtils.TruncateAt.END
        setFontResource(R.font.myid_bold)
        includeFontPadding = false
        isAllCaps = false
        letterSpacing = 0.05F
        setLines(1)
        setMinLines(1)
        setMaxLines(1)
        stateListAnimator = context.loadScaleAnimator()
        setPadding(context.dpToPx(20), context.dpToPx(16), context.dpToPx(20), context.dpToPx(16))
        setTextColor(buttonTextColor)
        textSize = 16F
    }

    /**
     * These getters have no backing fields, so init can read them although they are declared
     * later. Each access builds a new list.
     */
    private val buttonBackColor: ColorStateList
        get() {
            val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf())
            return ColorStateList(states, intArrayOf(ColorPalette.GREEN, ColorPalette.GREEN_TRANSLUCENT))
        }

    private val buttonTextColor: ColorStateList
        get() {
            val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf())
            return ColorStateList(states, intArrayOf(ColorPalette.WHITE, ColorPalette.GREEN))
        }

    private val pressedState: ColorStateList
        get() {
            val states = arrayOf(intArrayOf())
            return ColorStateList(states, intArrayOf(ColorPalette.WHITE_TRANSLUCENT))
        }
}
