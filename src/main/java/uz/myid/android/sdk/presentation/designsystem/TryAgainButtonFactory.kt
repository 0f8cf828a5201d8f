/*
 * Creates a new wrapped-size MyIdButton for an AdviceView, labeled with the try-again string
 * resource and spaced by a top margin of 24. hide() is applied before the button is returned, so a
 * caller that wants it visible must reverse that.
 */
package uz.myid.android.sdk.presentation.designsystem

import android.view.ViewGroup
import app.core.LayoutParamsFactory
import app.ui.MyIdButton
import app.ui2.hide
import uz.myid.android.sdk.R

internal class TryAgainButtonFactory(
    private val view: AdviceView
) : () -> MyIdButton {
    override fun invoke(): MyIdButton = MyIdButton(view.context).apply {
        layoutParams = LayoutParamsFactory.createLinearLayoutParams(
            context,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            marginTop = 24
        )
        text = context.getString(R.string.myid_action_try_again)
        hide()
    }
}
