package app.mask

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import app.affinity.AffinityStrategy

/**
 * Formats the field's text with the best fitting of [primaryFormat] and [affineFormats] (by
 * [strategy]; the primary wins a tie) and reports every edit to [valueListener]. Fixed characters
 * are completed while typing when [autocomplete] is set; with [autoskip] a deletion also drops the
 * fixed characters it leaves at the end. Only left-to-right masks without custom notations exist.
 */
class MaskTextWatcher(
    primaryFormat: String,
    affineFormats: List<String>,
    customNotations: List<String>,
    private val strategy: AffinityStrategy,
    private val autocomplete: Boolean,
    private val autoskip: Boolean,
    private val field: EditText,
    private val listener: TextWatcher?,
    private val valueListener: MaskListener?,
    rightToLeft: Boolean,
) : TextWatcher, View.OnFocusChangeListener {

    interface MaskListener {
        fun onValueChanged(isComplete: Boolean, extractedValue: String, formattedValue: String)
    }

    /**
     * The primary mask is index 0.
     */
    private val masks = (listOf(primaryFormat) + affineFormats).map(::Mask)
    private var inserting = false
    private var formatting = false

    init {
        require(customNotations.isEmpty() && !rightToLeft) { "Custom notations and right-to-left masks are not supported" }
    }

    /**
     * Among equal scores, thenByDescending ranks the lower index higher, so maxWith picks the
     * earlier mask and the primary wins a tie.
     */
    private fun format(text: String, complete: Boolean): Mask.Result =
        masks.map { it.apply(text, complete) }
            .withIndex()
            .maxWith(compareBy<IndexedValue<Mask.Result>> { strategy.affinity(it.value.taken, it.value.dropped) }.thenByDescending { it.index })
            .value

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // More characters added than replaced counts as insertion; a deletion or a same-length
        // replacement does not.
        inserting = after > count
        listener?.beforeTextChanged(s, start, count, after)
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        listener?.onTextChanged(s, start, before, count)
    }

    override fun afterTextChanged(s: Editable) {
        // setText below calls this watcher again; the flag stops that nested call from
        // reformatting.
        if (formatting) return
        // Fixed characters are completed only on insertion, so deleting one is not immediately
        // undone.
        val result = format(s.toString(), autocomplete && inserting)
        var formatted = result.formatted
        if (autoskip && !inserting) {
            // After a deletion, trailing characters that are neither letters nor digits go: "12-"
            // becomes "12".
            while (formatted.isNotEmpty() && !formatted.last().isLetterOrDigit()) formatted = formatted.dropLast(1)
        }
        if (formatted != s.toString()) {
            formatting = true
            field.setText(formatted)
            // After a rewrite the cursor always goes to the end, even when the edit was in the
            // middle.
            field.setSelection(formatted.length)
            formatting = false
        }
        // complete and extracted come from the chosen mask's result before trailing fixed
        // characters are trimmed.
        valueListener?.onValueChanged(result.complete, result.extracted, formatted)
        // The wrapped listener gets the field's text after any rewrite.
        listener?.afterTextChanged(field.text)
    }

    /** Focus on an empty field shows the fixed characters the masks start with, if any. */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus && autocomplete && field.text.isEmpty()) {
            val start = format("", true).formatted
            // setText runs afterTextChanged, which formats the text again.
            if (start.isNotEmpty()) field.setText(start)
        }
    }
}
