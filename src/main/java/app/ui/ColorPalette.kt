/*
 * Holds fixed color ints for the input field and button in this package: text, borders, focus,
 * disabled and error states. They are parsed once, on first access.
 */
package app.ui

import android.graphics.Color

internal object ColorPalette {
    val GREEN: Int = Color.parseColor("#66BB6A")

    val GREEN_TRANSLUCENT: Int = Color.parseColor("#3366BB6A")

    val WHITE: Int = Color.parseColor("#FFFFFF")

    val WHITE_TRANSLUCENT: Int = Color.parseColor("#40FFFFFF")

    val TEXT_DARK: Int = Color.parseColor("#181818")

    val HINT_GREY: Int = Color.parseColor("#9E9E9E")

    val LIGHT_GREY: Int = Color.parseColor("#EEEEEE")

    val ERROR_RED: Int = Color.parseColor("#EF5350")

    val PURPLE: Int = Color.parseColor("#7B6ACF")

    val BLUE: Int = Color.parseColor("#2196f3")
}
