package app.mrz.id

import document.DocumentCode
import document.DocumentType
import document.Gender
import parser.MrzLineParser
import parser.ParseOptions
import builder.ResultBuilder
import fields.MrzFieldUtils
import mrz.parse.MrzRecord

public class FrenchIdMrzParser : MrzLineParser {

    override fun parse(lines: List<String>, opt: ParseOptions): MrzRecord {
        val (line1, line2) = lines
        val b = ResultBuilder(opt)

        with(b) {
            type = DocumentType.FRENCH_ID
            documentCode = DocumentCode.parse(line1.substring(typeRange))
            issuingCountry(line1.substring(issuingCountryRange))
            documentNumber(line2.substring(documentNumberRange))
            documentNumberCheckValid = MrzFieldUtils.isCheckDigitValid(line2, documentNumberRange)
            opt1(line1.substring(optionalDataRange))
            birthDate(line2.substring(birthDateRange))
            birthDateCheckValid = MrzFieldUtils.isCheckDigitValid(line2, birthDateRange)
            sex(when (line2[34]) {
                'M' -> Gender.Male
                'F' -> Gender.Female
                else -> Gender.Unknown
            })
            val composite = fieldPairRanges.joinToString("") { lines[it.first].substring(it.second) }
            opt2(composite)
            finalCheckValid = MrzFieldUtils.isCheckDigitValid(composite, line2[finalCheckRange.first])
            // Each name part goes through splitNameSingle on its own, rather than one split over a
            // shared span.
            lastName(MrzFieldUtils.splitNameSingle(line1.substring(nameRange)))
            firstName(MrzFieldUtils.splitNameSingle(line2.substring(givenNamesRange)))
            rawText(lines.joinToString("\n"))
        }

        return b.build()
    }

    companion object {
        private val typeRange = 0..1
        private val issuingCountryRange = 2..4
        private val documentNumberRange = 0..11
        private val documentNumberCheckRange = 12..12
        private val optionalDataRange = 30..35
        private val birthDateRange = 27..32
        private val birthDateCheckRange = 33..33
        private val finalCheckRange = 35..35
        // Line and column ranges covered by the composite check digit
        private val fieldPairRanges = listOf(
            0 to (0..35),
            1 to (0..34)
        )
        private val nameRange = 5..29
        private val givenNamesRange = 13..26
    }
}
