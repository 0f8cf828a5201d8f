/*
 * Reads a two-line MRV-A visa zone through parseTwoLineMrz, with no composite check digit.
 */
package app.mrz

import document.DocumentType
import mrz.parse.MrzRecord
import parser.MrzLineParser
import parser.ParseOptions

public class MrvAMrzParser : MrzLineParser {

    override fun parse(lines: List<String>, opt: ParseOptions): MrzRecord =
        parseTwoLineMrz(lines, opt, DocumentType.MRV_A, composite = false)
}
