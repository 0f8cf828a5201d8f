package parser

/** [strict]: a record whose check digits do not all hold is rejected instead of returned. */
data class ParseOptions(val strict: Boolean = false)
