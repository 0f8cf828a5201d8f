/*
 * Builds an outlined text field in code with constraints: a title label sits on the input's top
 * border, an error line sits below it, and an optional icon button sits at the end. Callers set
 * the title and hint, then make the field a passport or date entry by attaching a mask watcher.
 * That watcher reports each edited value back and clears the error. setError and refreshState
 * share the hasError flag. Each time either runs, the title color and border stroke are rebuilt
 * from that flag and the input's current focus.
 */
package app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.view.updateLayoutParams
import app.affinity.AffinityStrategy
import app.core.LayoutParamsFactory
import app.mask.MaskInputFilter
import app.mask.MaskTextWatcher
import app.ui2.createRoundedBackground
import app.ui2.createStyledTextView
import app.ui2.dpToPx
import app.ui2.hide
import app.ui2.loadScaleAnimator
import app.ui2.setDebouncedClickListener
import app.ui2.setFontResource
import app.ui2.setVisibleOrGone
import app.ui2.show
import uz.myid.android.sdk.R

internal class InputField(context: Context) : ConstraintLayout(context) {

    /**
     * Created in init by addView, so the lazy wrapper only defers creation until then. The id set
     * below is what the ConstraintSet connects by.
     */
    private val inputView: EditText by lazy {
        EditText(context).apply {
            setFontResource(R.font.myid_regular)
            includeFontPadding = false
            // importantForAutofill exists from API 26, hence the version check; autofill is turned
            // off for this field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
            // The keyboard is asked for capitals and no suggestions. isAllCaps stays false, so
            // text is shown as typed rather than transformed.
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            isAllCaps = false
            setTextColor(ColorPalette.TEXT_DARK)
            setHintTextColor(ColorPalette.HINT_GREY)
            textSize = 16F
            id = R.id.myid_input
            // Width 0 means match constraints: with start and end both tied to the parent in init,
            // the input spans the full width.
            layoutParams = LayoutParamsFactory.createConstraintLayoutParams(
                context = context,
                width = 0,
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Starts unfocused and error-free; refreshState replaces this drawable whenever the
            // state is refreshed.
            background = createBackground(false, false)
            setPadding(
                context.dpToPx(16),
                context.dpToPx(18),
                context.dpToPx(16),
                context.dpToPx(18)
            )
        }
    }

    private val inputTitle: TextView by lazy {
        context.createStyledTextView().apply {
            id = R.id.myid_input_title
            layoutParams = LayoutParamsFactory.createConstraintLayoutParams(
                context = context,
                width = ViewGroup.LayoutParams.WRAP_CONTENT,
                height = ViewGroup.LayoutParams.WRAP_CONTENT,
                marginLeft = 12
            )
            gravity = Gravity.CENTER_VERTICAL
            setPadding(
                context.dpToPx(4),
                context.dpToPx(0),
                context.dpToPx(4),
                context.dpToPx(0)
            )
            // The opaque fill hides the input's border stroke where the title overlaps it.
            setBackgroundColor(ColorPalette.WHITE)
            // Default title until setTitleAndHint replaces it.
            text = context.getString(R.string.myid_hint_date_of_birth)
            // The title never holds focus itself, so its color comes from the fallback entry of
            // createStateColors, which is grey here.
            setTextColor(createStateColors(false, false))
            textSize = 14F
        }
    }

    private val inputMessage: TextView by lazy {
        context.createStyledTextView().apply {
            id = R.id.myid_input_message
            layoutParams = LayoutParamsFactory.createConstraintLayoutParams(
                context = context,
                width = ViewGroup.LayoutParams.WRAP_CONTENT,
                height = ViewGroup.LayoutParams.WRAP_CONTENT,
                marginLeft = 16,
                marginTop = 8
            )
            maxLines = 2
            setTextColor(ColorPalette.ERROR_RED)
            textSize = 13F
            // Stays gone until setError receives a non-empty message.
            hide()
        }
    }

    private val trailingButton: ImageButton by lazy {
        ImageButton(context).apply {
            id = R.id.myid_trailing_button
            // Height 0 with top and bottom tied to the input makes the button as tall as the
            // input, minus its top and bottom margins.
            layoutParams = LayoutParamsFactory.createConstraintLayoutParams(
                context = context,
                width = ViewGroup.LayoutParams.WRAP_CONTENT,
                height = 0,
                marginTop = 8,
                marginRight = 8,
                marginBottom = 8
            )
            stateListAnimator = context.loadScaleAnimator()
            setBackgroundColor(ColorPalette.WHITE)
            setPadding(
                context.dpToPx(8),
                context.dpToPx(0),
                context.dpToPx(8),
                context.dpToPx(0)
            )
            setImageResource(R.drawable.myid_icon_scanner)
            setColorFilter(ColorPalette.TEXT_DARK)
            // Only made visible by setEndIconOnClickListener.
            hide()
        }
    }

    /**
     * True while a non-empty error is set; createStateColors reads it to choose red over green or
     * grey.
     */
    private var hasError = false

    init {
        removeAllViews()
        // Children are added in this order so the title draws above the input and its border.
        addView(inputView)
        addView(inputTitle)
        addView(inputMessage)
        addView(trailingButton)
        // clone copies the current children's layout params before the connections are added, and
        // applyTo writes the result back.
        ConstraintSet().apply {
            clone(this@InputField)
            connect(inputView.id, START, PARENT_ID, START)
            connect(inputView.id, TOP, PARENT_ID, TOP)
            connect(inputView.id, END, PARENT_ID, END)
            connect(inputTitle.id, START, PARENT_ID, START)
            connect(inputTitle.id, TOP, PARENT_ID, TOP)
            connect(inputMessage.id, START, PARENT_ID, START)
            // The error line sits below the input rather than over it, so showing it makes the
            // whole field taller.
            connect(inputMessage.id, TOP, inputView.id, BOTTOM)
            connect(trailingButton.id, BOTTOM, inputView.id, BOTTOM)
            connect(trailingButton.id, END, PARENT_ID, END)
            connect(trailingButton.id, TOP, inputView.id, TOP)
            applyTo(this@InputField)
        }

        // Push the input down by half the title height so the title sits on its top border
        inputTitle.viewTreeObserver.addOnGlobalLayoutListener {
            // Example: a title measured at 40px gives the input a 20px top margin, which puts the
            // title's vertical center on the input's top edge.
            val offset = inputTitle.measuredHeight / 2

            // Only a changed offset asks for a new layout, which would call this listener again.
            if ((inputView.layoutParams as ViewGroup.MarginLayoutParams).topMargin != offset) inputView.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                // Also sets the other three margins of the input to zero.
                setMargins(0, offset, 0, 0)
            }
        }
    }

    /**
     * Also clears any error, so a new title or hint always starts from a neutral field.
     */
    fun setTitleAndHint(title: String, hint: String) {
        inputTitle.text = title
        inputView.hint = hint
        setError(null)
    }

    /**
     * Null and empty both count as no error: the message is hidden, its text is emptied, and the
     * colors return to green or grey.
     */
    fun setError(error: String? = null) {
        hasError = !error.isNullOrEmpty()
        refreshState()
        inputMessage.setVisibleOrGone(hasError)
        inputMessage.text = error ?: ""
    }

    /**
     * Text watchers already attached to the input, such as a mask watcher, receive this change
     * just like typed input.
     */
    fun setText(text: String) {
        inputView.text = Editable.Factory.getInstance().newEditable(text)
    }

    /**
     * Each call makes the button visible and replaces the previous click listener; only the lazy
     * initializer hides the button.
     */
    fun setEndIconOnClickListener(onEndAction: () -> Unit) {
        trailingButton.show()
        trailingButton.setDebouncedClickListener {
            onEndAction()
        }
    }

    /**
     * Focus is read only at call time, so the title color holds until this or setError runs again.
     * The stroke's state list still follows the drawable's own focused state between calls.
     */
    fun refreshState() {
        inputTitle.setTextColor(createStateColors(hasError, inputView.isFocused))
        inputView.background = createBackground(hasError, inputView.isFocused)
    }

    /**
     * Installs one watcher that serves as both the text listener and the focus listener. As the
     * focus listener, it replaces any earlier one. Each value change clears the error and passes
     * completeness together with the formatted text.
     */
    fun setPassportInput(onAction: (Boolean, String) -> Unit) {
        // The primary mask comes first, with PINFL_MASK as the alternative mask, matched against
        // the whole string.
        MaskTextWatcher(
            PASSPORT_MASK,
            listOf(PINFL_MASK),
            emptyList(),
            AffinityStrategy.WHOLE_STRING,
            true,
            false,
            inputView,
            null,
            object : MaskTextWatcher.MaskListener {
                override fun onValueChanged(
                    isComplete: Boolean,
                    extractedValue: String,
                    formattedValue: String
                ) {
                    setError()
                    onAction(isComplete, formattedValue)
                }
            },
            false
        ).also {
            inputView.addTextChangedListener(it)
            inputView.onFocusChangeListener = it
        }
        // Replaces any existing input filters with the mask filter alone.
        inputView.filters = arrayOf<InputFilter>(MaskInputFilter())
        // Overwrites earlier IME options and asks the keyboard for ASCII characters.
        inputView.imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
    }

    /**
     * Set up like setPassportInput, but the callback receives only the formatted text.
     * Completeness is dropped, so partial dates reach the caller too.
     */
    fun setDateInput(onAction: (String) -> Unit) {
        MaskTextWatcher(
            "[00]{.}[00]{.}[0000]",
            emptyList(),
            emptyList(),
            AffinityStrategy.WHOLE_STRING,
            true,
            false,
            inputView,
            null,
            object : MaskTextWatcher.MaskListener {
                override fun onValueChanged(
                    isComplete: Boolean,
                    extractedValue: String,
                    formattedValue: String
                ) {
                    setError()
                    onAction(formattedValue)
                }
            },
            false
        ).also {
            inputView.addTextChangedListener(it)
            inputView.onFocusChangeListener = it
        }

        // Requests a numeric keyboard; the key listener below accepts only digits and the dot.
        inputView.inputType = InputType.TYPE_CLASS_NUMBER
        inputView.keyListener = DigitsKeyListener.getInstance("0123456789.")
    }

    /**
     * Each call makes a new rounded drawable with a 1dp stroke colored by createStateColors.
     * refreshState assigns it as the input's background.
     */
    fun createBackground(hasError: Boolean, isFocused: Boolean): GradientDrawable {
        return context.createRoundedBackground(8).apply {
            setStroke(
                context.dpToPx(1), createStateColors(hasError, isFocused)
            )
        }
    }

    /**
     * Entries are matched in order: focused, hovered, then the empty set, which matches any state.
     * With an error, all three are red. Otherwise focused or hovered views get green, and the
     * fallback follows the isFocused argument: green or grey. Example: the title is never focused,
     * so with hasError false and the input focused, the title shows green through the fallback.
     */
    fun createStateColors(hasError: Boolean, isFocused: Boolean): ColorStateList {
        return ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_hovered),
                intArrayOf()
            ),
            intArrayOf(
                if (hasError) ColorPalette.ERROR_RED else ColorPalette.GREEN,
                if (hasError) ColorPalette.ERROR_RED else ColorPalette.GREEN,
                if (hasError) ColorPalette.ERROR_RED else {
                    if (isFocused) ColorPalette.GREEN else ColorPalette.HINT_GREY
                }
            )
        )
    }

    companion object {
        /**
         * The primary mask that setPassportInput hands to the watcher.
         */
        private const val PASSPORT_MASK = "[AA][0000000]"
        /**
         * Fourteen digits, the PINFL: the alternative mask for digit-only entry.
         */
        private const val PINFL_MASK = "[000][000][000][000][00]"
    }
}
