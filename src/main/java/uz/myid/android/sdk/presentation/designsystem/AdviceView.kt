/*
 * Builds a scrollable advice screen entirely in code: an image, a title, a raised rounded card and
 * a call row beneath it. Each child is a public lazy property, so callers reach the same instance
 * to set text, drawables or visibility. Every constructor paints the background white and then
 * calls initView, which reads each property for the first time and so creates it. The guide, the
 * three step texts and the exit button are created hidden. Everything is wrapped in one vertical
 * LinearLayout because NestedScrollView accepts only a single direct child.
 */
package uz.myid.android.sdk.presentation.designsystem

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.core.LayoutParamsFactory
import app.ui.ColorPalette
import app.ui.MyIdButton
import app.ui2.createRoundedBackground
import app.ui2.createStyledTextView
import app.ui2.dpToPx
import app.ui2.hide
import app.ui2.setFontResource
import uz.myid.android.sdk.R

internal class AdviceView : NestedScrollView {
    /**
     * No image resource is set here, so it shows nothing until a caller assigns a drawable. The
     * transparent background means only that drawable is visible.
     */
    val adviceImage: ImageView by lazy {
        ImageView(context)
            .apply {
                layoutParams = LayoutParamsFactory.createLinearLayoutParams(
                    context,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            .apply { setBackgroundColor(Color.TRANSPARENT) }
    }
    /**
     * The title text comes from the caller. textSize assigns through TextView.setTextSize(float),
     * so 20f means 20sp.
     */
    val adviceTitle: TextView by lazy {
        context.createStyledTextView()
            .apply {
                layoutParams = LayoutParamsFactory.createLinearLayoutParams(
                    context,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    marginTop = 20
                )
            }
            .apply {
                setFontResource(R.font.myid_medium)
                gravity = Gravity.CENTER_HORIZONTAL
                setTextColor(ColorPalette.TEXT_DARK)
                textSize = 20f
            }
    }
    /**
     * This is the only card view whose text is fixed at creation. Its bottom margin spaces it from
     * the first step, which has no top margin of its own.
     */
    val adviceGuide: TextView by lazy {
        context.createStyledTextView()
            .apply {
                layoutParams = LayoutParamsFactory.createLinearLayoutParams(
                    context,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    marginBottom = 24
                )
            }
            .apply {
                setFontResource(R.font.myid_bold)
                gravity = Gravity.CENTER_HORIZONTAL
                setTextColor(ColorPalette.TEXT_DARK)
                textSize = 16f
            }
            .apply { text = context.getString(R.string.myid_msg_try_this_steps) }
            .apply { hide() }
    }
    /**
     * The 16dp compoundDrawablePadding is the gap between the text and any compound drawable the
     * caller attaches. Vertical centering keeps the text aligned with that drawable.
     */
    val adviceFirst: TextView by lazy {
        context.createStyledTextView()
            .apply {
                layoutParams = LayoutParamsFactory.createLinearLayoutParams(
                    context,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            .apply {
                compoundDrawablePadding = context.dpToPx(16)
                setFontResource(R.font.myid_regular)
                gravity = Gravity.CENTER_VERTICAL
                setTextColor(ColorPalette.TEXT_DARK)
                textSize = 16f
            }
            .apply { hide() }
    }
    /**
     * Styled like adviceFirst, but with a 20 top margin that separates it from the row above.
     */
    val adviceSecond: TextView by lazy {
        context.createStyledTextView()
            .apply {
                layoutParams = LayoutParamsFactory.createLinearLayoutParams(
                    context,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    marginTop = 20
                )
            }
            .apply {
                compoundDrawablePadding = context.dpToPx(16)
                setFontResource(R.font.myid_regular)
                gravity = Gravity.CENTER_VERTICAL
                setTextColor(ColorPalette.TEXT_DARK)
                textSize = 16f
            }
            .apply { hide() }
    }
    /**
     * Same style and spacing as adviceSecond; it is the last step row before the buttons.
     */
    val adviceThird: TextView by lazy {
        context.createStyledTextView()
            .apply {
                layoutParams = LayoutParamsFactory.createLinearLayoutParams(
                    context,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    marginTop = 20
                )
            }
            .apply {
                compoundDrawablePadding = context.dpToPx(16)
                setFontResource(R.font.myid_regular)
                gravity = Gravity.CENTER_VERTICAL
                setTextColor(ColorPalette.TEXT_DARK)
                textSize = 16f
            }
            .apply { hide() }
    }
    /**
     * Built by TryAgainButtonFactory, which receives this view, so its layout and initial state
     * are decided there.
     */
    val buttonTryAgain: MyIdButton by lazy {
        TryAgainButtonFactory(this)()
    }
    /**
     * backgroundTintList recolors the button's own background red rather than replacing it.
     */
    val buttonExit: MyIdButton by lazy {
        MyIdButton(context)
            .apply {
                layoutParams = LayoutParamsFactory.createLinearLayoutParams(
                    context,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    marginTop = 20
                )
            }
            .apply { backgroundTintList = ColorStateList.valueOf(ColorPalette.ERROR_RED) }
            .apply { setText(R.string.myid_action_exit) }
            .apply { hide() }
    }
    /**
     * Comes from AdviceRowFactory. initView appends the icon, the divider and callMessage to it,
     * in that order.
     */
    val callLayout: LinearLayout by lazy {
        AdviceRowFactory(this)()
    }
    val callMessage: TextView by lazy {
        AdviceTextFactory(this)()
    }

    /**
     * Used when the view is created from code. It sets the background before initView builds the
     * children.
     */
    constructor(context: Context) : super(context) {
        setBackgroundColor(ColorPalette.WHITE)
        initView()
    }

    /**
     * The form used by XML inflation. It does the same setup as the code-only constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setBackgroundColor(ColorPalette.WHITE)
        initView()
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        setBackgroundColor(ColorPalette.WHITE)
        initView()
    }

    private fun initView() {
        // Clears any existing child first, since NestedScrollView throws if given more than one
        // direct child.
        removeAllViews()
        // Card holding the advice steps and the action buttons
        val adviceCard = LinearLayout(context).apply {
            layoutParams = LayoutParamsFactory.createLinearLayoutParams(
                context,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                marginTop = 24
            )
        }
            .apply {
                // The rounded background also supplies the outline from which the 8f elevation
                // draws its shadow. That elevation value is in pixels, not dp.
                background = context.createRoundedBackground(
                    16
                )
            }
            .apply { elevation = 8f }
            .apply {
                gravity = Gravity.CENTER_HORIZONTAL
                orientation = LinearLayout.VERTICAL
            }
            .apply {
                // dpToPx converts the padding, so the 16dp sides and 20dp top and bottom scale
                // with screen density.
                setPadding(
                    context.dpToPx(16),
                    context.dpToPx(20),
                    context.dpToPx(16),
                    context.dpToPx(20)
                )
            }
            .apply {
                // Steps and buttons are stacked in this order. The guide, the three steps and both
                // buttons start hidden, so none of them shows until the caller reveals it.
                addView(adviceGuide)
                addView(adviceFirst)
                addView(adviceSecond)
                addView(adviceThird)
                addView(buttonTryAgain)
                addView(buttonExit)
            }
        // The color filter tints the call icon green, matching the divider beside it.
        val callIcon = ImageView(context).apply {
            layoutParams = LayoutParamsFactory.createLinearLayoutParams(
                context,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
            .apply {
                setBackgroundColor(Color.TRANSPARENT)
                setImageResource(R.drawable.myid_icon_call)
                setColorFilter(ColorPalette.GREEN)
            }
        // Thin vertical divider between the call icon and the call message
        val callDivider = View(context).apply {
            // The divider is 1 wide and MATCH_PARENT tall, so it stretches to the height of the
            // call row. The 12 left margin sets it apart from the icon.
            layoutParams = LayoutParamsFactory.createLinearLayoutParams(
                context,
                1,
                ViewGroup.LayoutParams.MATCH_PARENT,
                marginLeft = 12
            )
        }
            .apply { setBackgroundColor(ColorPalette.GREEN) }
        // Child order fixes the on-screen order: icon, then divider, then message.
        callLayout.addView(callIcon)
        callLayout.addView(callDivider)
        callLayout.addView(callMessage)
        addView(
            LinearLayout(context).apply {
                layoutParams = LayoutParamsFactory.createLinearLayoutParams(
                    context,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
                .apply { clipToPadding = false }
                .apply {
                    // Children are centered horizontally, so the wrap-content image sits in the
                    // middle.
                    gravity = Gravity.CENTER_HORIZONTAL
                    orientation = LinearLayout.VERTICAL
                }
                .apply {
                    // dpToPx(20) converts the dp value once and reuses it for all four sides.
                    val padding = context.dpToPx(20)
                    setPadding(padding, padding, padding, padding)
                }
                .apply {
                    // This order sets the top-to-bottom order on screen: image, title, card, then
                    // call row.
                    addView(adviceImage)
                    addView(adviceTitle)
                    addView(adviceCard)
                    addView(callLayout)
                }
        )
    }
}
