package app.mask

import android.text.InputFilter
import android.text.Spanned

/** Keeps only what the masks can take, Latin letters and digits, with letters upper-cased. */
class MaskInputFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val typed = source.subSequence(start, end).toString()
        val kept = typed.filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }.uppercase()
        // Null keeps the typed text as it is; otherwise the filtered text replaces it, so "ab-1"
        // becomes "AB1".
        return if (kept == typed) null else kept
    }
}
