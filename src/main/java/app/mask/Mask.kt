package app.mask

/**
 * A mask in bracket notation: inside `[...]` each `0` is a digit and each `A` a letter; `{c}` is a
 * fixed character that belongs to the value; any other character is fixed decoration.
 */
internal class Mask(format: String) {

    /**
     * A fixed slot writes its character; a free slot takes one input character that accepts
     * allows. Extracted slots go into the value.
     */
    private class Slot(val fixed: Char?, val extracted: Boolean, val accepts: (Char) -> Boolean = { false })

    class Result(val formatted: String, val extracted: String, val complete: Boolean, val taken: Int, val dropped: Int)

    private val slots = mutableListOf<Slot>()

    init {
        var i = 0
        while (i < format.length) {
            when (val c = format[i]) {
                '[' -> {
                    // A '[' without a closing ']' gives -1 here, and substring throws.
                    val end = format.indexOf(']', i)
                    format.substring(i + 1, end).forEach { slots += notation(it) }
                    // Set to the closing bracket; the i++ below steps past it.
                    i = end
                }
                '{' -> {
                    val end = format.indexOf('}', i)
                    format.substring(i + 1, end).forEach { slots += Slot(it, extracted = true) }
                    i = end
                }
                else -> slots += Slot(c, extracted = false)
            }
            i++
        }
    }

    /**
     * Only 0 and A are known; any other character inside brackets fails at construction.
     */
    private fun notation(c: Char) = when (c) {
        '0' -> Slot(null, true) { it in '0'..'9' }
        'A' -> Slot(null, true) { it.isLetter() }
        else -> throw IllegalArgumentException("Unknown mask notation $c")
    }

    /**
     * Fills the slots from [text], dropping characters a slot can't take. Fixed characters are
     * written before the next input character, and after the last one only with [autocomplete].
     */
    fun apply(text: String, autocomplete: Boolean): Result {
        val formatted = StringBuilder()
        val extracted = StringBuilder()
        var taken = 0
        var dropped = 0
        var i = 0
        var s = 0
        while (s < slots.size) {
            val slot = slots[s]
            if (slot.fixed != null) {
                // With no input left and no autocomplete, stop, so trailing fixed characters are
                // not written. Mask "[00]-[00]" on "12" gives "12", or "12-" with autocomplete.
                if (i == text.length && !autocomplete) break
                formatted.append(slot.fixed)
                if (slot.extracted) extracted.append(slot.fixed)
                // A typed character equal to the fixed one is consumed rather than counted as
                // dropped, so "12-34" and "1234" give the same "12-34".
                if (i < text.length && text[i] == slot.fixed) i++
            } else {
                while (i < text.length && !slot.accepts(text[i])) {
                    i++
                    dropped++
                }
                // Input ran out before this free slot, so the result stays incomplete.
                if (i == text.length) break
                formatted.append(text[i])
                extracted.append(text[i])
                i++
                taken++
            }
            s++
        }
        // Input left over after the last slot counts as dropped: "12345" on "[00]-[00]" drops one.
        dropped += text.length - i
        // Complete only when every slot was passed.
        return Result(formatted.toString(), extracted.toString(), s == slots.size, taken, dropped)
    }
}
