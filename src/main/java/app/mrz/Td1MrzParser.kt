package app.mrz

import document.DocumentCode
import document.DocumentType
import document.Gender
import parser.MrzLineParser
import parser.ParseOptions
import builder.ResultBuilder
import fields.MrzFieldUtils
import mrz.parse.MrzRecord

public class Td1MrzParser : MrzLineParser {

    override fun parse(lines: List<String>, opt: ParseOptions): MrzRecord {
        // Destructuring needs at least three lines; fewer throw before any field is read.
        val (line1, line2, line3) = lines
        val b = ResultBuilder(opt)

        with(b) {
            type = DocumentType.TD1
            documentCode = DocumentCode.parse(line1.substring(0..1))
            issuingCountry(line1.substring(2..4))
            documentNumber(line1.substring(documentNumberRange))
            documentNumberCheckValid = MrzFieldUtils.isCheckDigitValid(line1, documentNumberRange)
            opt1(line1.substring(15..29))
            birthDate(line2.substring(birthDateRange))
            birthDateCheckValid = MrzFieldUtils.isCheckDigitValid(line2, birthDateRange)
            sex(when (line2[7]) {
                'M' -> Gender.Male
                'F' -> Gender.Female
                else -> Gender.Unknown
            })
            expirationDate(line2.substring(expiryDateRange))
            expirationDateCheckValid = MrzFieldUtils.isCheckDigitValid(line2, expiryDateRange)
            nationality(line2.substring(15..17))
            opt2(line2.substring(18..28))
            finalCheckValid = MrzFieldUtils.isCheckDigitValid(
                compositeRanges.joinToString("") { lines[it.first].substring(it.second) }, line2[29])
            val names = MrzFieldUtils.splitNames(line3, 0..29)
            lastName(names.first)
            firstName(names.second)
            rawText(lines.joinToString("\n"))
        }

        return b.build()
    }

    /**
     * Each range ends one column before its check digit, e.g. birth date 0..5 is checked by column
     * 6 and the number 5..13 by column 14.
     */
    companion object {
        private val documentNumberRange = 5..13
        private val birthDateRange = 0..5
        private val expiryDateRange = 8..13
        // Line and column ranges covered by the composite check digit at line 2 column 29
        private val compositeRanges = listOf(
            0 to (5..29),
            1 to (0..6),
            1 to (8..14),
            1 to (18..28)
        )
    }
}
