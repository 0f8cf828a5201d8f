/*
 * Creates a new styled text view for AdviceView content: wrapped size, a left margin of 16 that
 * separates it from any preceding sibling in a horizontal row, regular font, and green text at
 * 16sp.
 */
package uz.myid.android.sdk.presentation.designsystem

import android.view.ViewGroup
import android.widget.TextView
import app.core.LayoutParamsFactory
import app.ui.ColorPalette
import app.ui2.createStyledTextView
import app.ui2.setFontResource
import uz.myid.android.sdk.R

internal class AdviceTextFactory(
    private val view: AdviceView
) : () -> TextView {
    /**
     * Each call yields a fresh instance built from the AdviceView's context.
     */
    override fun invoke(): TextView = view.context.createStyledTextView().apply {
        layoutParams = LayoutParamsFactory.createLinearLayoutParams(
            context,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            marginLeft = 16
        )
        setFontResource(R.font.myid_regular)
        setTextColor(ColorPalette.GREEN)
        textSize = 16f
    }
}
