package app.core

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/**
 * Span that swaps in a given typeface and fakes whatever bold or italic the text had that the new
 * face lacks; a null typeface leaves the paint untouched.
 */
class StyledTypefaceSpan(
    family: String,
    private val typeface: Typeface?
) : TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        typeface?.let { TypefaceHelper.applyTypeface(ds, it) }
    }

    override fun updateMeasureState(paint: TextPaint) {
        typeface?.let { TypefaceHelper.applyTypeface(paint, it) }
    }

    object TypefaceHelper {

        /**
         * Only styles present on the old typeface but missing from the new one are simulated, e.g.
         * old BOLD_ITALIC onto a plain face sets both fake bold and skew.
         */
        fun applyTypeface(paint: Paint, typeface: Typeface) {
            // Определяем текущий стиль шрифта
            val oldStyle = paint.typeface?.style ?: 0
            // Вычисляем стили, которых нет в новом шрифте
            val fake = oldStyle and typeface.style.inv()

            // Если жирный стиль нужно имитировать
            if ((fake and Typeface.BOLD) != 0) {
                paint.isFakeBoldText = true
            }

            // Если курсив нужно имитировать наклоном
            if ((fake and Typeface.ITALIC) != 0) {
                // Negative skew leans glyphs right; the flag is only ever set here, never cleared.
                paint.textSkewX = -0.25f
            }

            // Устанавливаем новый шрифт
            paint.typeface = typeface
        }
    }
}
