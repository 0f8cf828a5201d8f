package fields

/** MRZ field helpers: ICAO 9303 check digits (weights 7, 3, 1) and name fields. */
object MrzFieldUtils {
    private val weights = intArrayOf(7, 3, 1)

    /** Digits count as themselves, letters A..Z as 10..35, the filler '<' as 0. */
    fun checkDigit(data: String): Int =
        data.foldIndexed(0) { i, sum, c ->
            val value = when (c) {
                in '0'..'9' -> c - '0'
                in 'A'..'Z' -> c - 'A' + 10
                else -> 0
            }
            // "740812": 7·7 + 4·3 + 0·1 + 8·7 + 1·3 + 2·1 = 122, and 122 % 10 = 2.
            sum + value * weights[i % 3]
        } % 10

    /** [range] is the protected field; its check digit is the next column of [line]. */
    fun isCheckDigitValid(line: String, range: IntRange): Boolean =
        isCheckDigitValid(line.substring(range), line[range.last + 1])

    /** A non-digit check character is invalid, not an error. */
    fun isCheckDigitValid(data: String, check: Char): Boolean =
        check.isDigit() && check - '0' == checkDigit(data)

    /** Surname before the first "<<", given names after it, fillers turned into single spaces. */
    fun splitNames(line: String, range: IntRange): Pair<String, String> {
        val field = line.substring(range)
        val separator = field.indexOf("<<")
        // Without "<<" the whole field is the surname, and the given names are "".
        if (separator < 0) return splitNameSingle(field) to ""
        return splitNameSingle(field.substring(0, separator)) to splitNameSingle(field.substring(separator + 2))
    }

    fun splitNameSingle(value: String): String =
        value.replace('<', ' ').trim().replace(Regex(" +"), " ")
}
