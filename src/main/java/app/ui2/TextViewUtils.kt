/*
 * View and TextView extensions for fonts, a bold highlighted substring, relative compound
 * drawables, visibility toggling and debounced clicks.
 */
package app.ui2

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat
import app.core.StyledTypefaceSpan
import uz.myid.android.sdk.R

@Suppress("SpellCheckingInspection")
internal fun TextView.setFontResource(@FontRes fontResource: Int) {
    typeface = ResourcesCompat.getFont(context, fontResource)
}

internal fun TextView.highlightSubstring(full: String, substring: String) {
    runCatching {
        val spannableString = SpannableStringBuilder(full)
        // Only the first occurrence is highlighted; if the substring is absent, indexOf gives -1,
        // setSpan throws, and runCatching just prints the error, leaving the text unchanged.
        val startIndex = full.indexOf(substring)
        val typeface: Typeface? = ResourcesCompat.getFont(context, R.font.myid_bold)
        spannableString.setSpan(
            StyledTypefaceSpan("", typeface),
            startIndex, startIndex + substring.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        text = spannableString
    }.onFailure { it.printStackTrace() }

}

internal fun TextView.setCompoundDrawables(
    @DrawableRes start: Int = 0,
    @DrawableRes top: Int = 0,
    @DrawableRes end: Int = 0,
    @DrawableRes bottom: Int = 0,
) {
    // The relative variant places start and end by layout direction, so they swap in right-to-left
    // layouts; 0 means no drawable on that side.
    setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom)
}

internal fun View.setVisibleOrGone(isVisible: Boolean) {
    if (isVisible) show() else hide()
}

internal fun View.show() {
    visibility = View.VISIBLE
}

internal fun View.hide() {
    // GONE rather than INVISIBLE, so the hidden view takes no layout space.
    visibility = View.GONE
}

internal fun View.setDebouncedClickListener(onClickAction: () -> Unit) {
    setOnClickListener(DebouncedClickListener(onClickAction, 500))
}
