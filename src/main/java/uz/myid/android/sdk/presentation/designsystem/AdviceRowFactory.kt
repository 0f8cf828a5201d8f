/*
 * Builds a new horizontal row container for an AdviceView: full parent width, wrapped height, a
 * top margin of 24, a rounded translucent-green background, and 16dp of padding on all four sides,
 * with children centered vertically.
 */
package uz.myid.android.sdk.presentation.designsystem

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import app.core.LayoutParamsFactory
import app.ui.ColorPalette
import app.ui2.createRoundedBackground
import app.ui2.dpToPx

internal class AdviceRowFactory(
    private val view: AdviceView
) : () -> LinearLayout {
    /**
     * Only the AdviceView's context is used. Each call returns a separate layout with no parent,
     * so the caller attaches it.
     */
    override fun invoke(): LinearLayout = LinearLayout(view.context).apply {
        layoutParams = LayoutParamsFactory.createLinearLayoutParams(
            context,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            marginTop = 24
        )

        background = context.createRoundedBackground(16, ColorPalette.GREEN_TRANSLUCENT)
        gravity = Gravity.CENTER_VERTICAL
        orientation = LinearLayout.HORIZONTAL
        val padding = context.dpToPx(16)
        setPadding(padding, padding, padding, padding)
    }
}
