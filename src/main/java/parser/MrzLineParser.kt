package parser

import mrz.parse.MrzRecord

/** Reads the lines of one MRZ layout into a record. */
interface MrzLineParser {
    /**
     * The lines must already have the layout's count and length; parsers index columns directly
     * and throw otherwise.
     */
    fun parse(lines: List<String>, opt: ParseOptions): MrzRecord
}
