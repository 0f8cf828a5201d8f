package uz.myid.android.sdk.presentation.designsystem

import android.view.ViewGroup
import android.widget.ImageView
import app.core.LayoutParamsFactory
import uz.myid.android.sdk.R

/**
 * Builds the logo under the "Powered by" caption; PoweredByView tints it with setColor.
 */
internal class PoweredByLogoFactory(
    private val view: PoweredByView
) : () -> ImageView {
    /**
     * Built from the view's context so the drawable resolves with that context's resources; wrap
     * content keeps the logo at its own size.
     */
    override fun invoke(): ImageView = ImageView(view.context).apply {
        layoutParams = LayoutParamsFactory.createLinearLayoutParams(
            context,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setImageResource(R.drawable.myid_logo)
    }
}
