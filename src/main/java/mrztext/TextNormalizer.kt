package mrztext

/**
 * "\r\n" and "\n\r" come before "\r" in the alternation, so each pair becomes one newline, not
 * two.
 */
object TextNormalizer {
    /** Every newline style other than a plain "\n". */
    val newlineRegex = Regex("\r\n|\n\r|\r")
}
