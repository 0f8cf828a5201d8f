/*
 * Reads a two-line TD2 zone through parseTwoLineMrz, including its composite check digit.
 */
package app.mrz

import document.DocumentType
import mrz.parse.MrzRecord
import parser.MrzLineParser
import parser.ParseOptions

public class Td2MrzParser : MrzLineParser {

    override fun parse(lines: List<String>, opt: ParseOptions): MrzRecord =
        parseTwoLineMrz(lines, opt, DocumentType.TD2, composite = true)
}
