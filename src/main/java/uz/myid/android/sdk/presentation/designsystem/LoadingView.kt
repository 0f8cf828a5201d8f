/*
 * Shows a vertically stacked, centered loading state: an indeterminate progress bar with a custom
 * drawable above a single message line whose text callers set from a string resource. Both
 * children are lazy, but each constructor touches them when attaching, so they exist as soon as
 * the view is built. The three constructors differ only in which base constructor they call. Each
 * one then applies the same orientation, centering and 16dp padding, and attaches the bar before
 * the message.
 */
package uz.myid.android.sdk.presentation.designsystem

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import app.core.LayoutParamsFactory
import app.ui.ColorPalette
import app.ui2.createStyledTextView
import app.ui2.dpToPx
import app.ui2.setFontResource
import uz.myid.android.sdk.R

internal class LoadingView : LinearLayout {
    /**
     * The size is 64 by 64 as passed to the layout-params helper. Being indeterminate, the bar
     * animates without any progress value being set.
     */
    private val progressBar: ProgressBar by lazy {
        ProgressBar(context).apply {
            layoutParams = LayoutParamsFactory.createLinearLayoutParams(
                context,
                64,
                64
            )

            isIndeterminate = true
            indeterminateDrawable = ContextCompat.getDrawable(context, R.drawable.myid_shape_progress)
        }
    }

    /**
     * The top margin of 24 spaces the message below the progress bar. The text is centered, medium
     * weight, dark and 18sp, and is empty until setMessage is called.
     */
    private val message: TextView by lazy {
        context.createStyledTextView().apply {
            layoutParams = LayoutParamsFactory.createLinearLayoutParams(
                context,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                marginTop = 24
            )
            setFontResource(R.font.myid_medium)
            gravity = Gravity.CENTER_HORIZONTAL
            setTextColor(ColorPalette.TEXT_DARK)
            textSize = 18f
        }
    }

    constructor(context: Context) : super(context) {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val padding = this.context.dpToPx(16)
        setPadding(padding, padding, padding, padding)

        // Clearing before adding guarantees exactly two children, in the order progress bar then
        // message.
        removeAllViews()
        addView(progressBar)
        addView(message)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val padding = this.context.dpToPx(16)
        setPadding(padding, padding, padding, padding)

        removeAllViews()
        addView(progressBar)
        addView(message)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val padding = this.context.dpToPx(16)
        setPadding(padding, padding, padding, padding)

        removeAllViews()
        addView(progressBar)
        addView(message)
    }

    /**
     * The id is resolved through the view's context. An id that does not exist makes getString
     * throw Resources.NotFoundException.
     */
    fun setMessage(@StringRes resId: Int) {
        message.text = context.getString(resId)
    }
}
