package app.mrz

import document.DocumentCode
import document.DocumentType
import document.Gender
import parser.MrzLineParser
import parser.ParseOptions
import builder.ResultBuilder
import fields.MrzFieldUtils
import mrz.parse.MrzRecord

public class Td3MrzParser : MrzLineParser {

    override fun parse(lines: List<String>, opt: ParseOptions): MrzRecord {
        // Destructuring needs at least two lines, and a shorter list throws; extra lines are not
        // parsed but still go into rawText.
        val (line1, line2) = lines
        val b = ResultBuilder(opt)

        with(b) {
            type = DocumentType.TD3
            documentCode = DocumentCode.parse(line1.substring(typeRange))
            issuingCountry(line1.substring(issuingCountryRange))
            documentNumber(line2.substring(documentNumberRange))
            documentNumberCheckValid = MrzFieldUtils.isCheckDigitValid(line2, documentNumberRange)
            opt1(line2.substring(optionalDataRange))
            birthDate(line2.substring(birthDateRange))
            birthDateCheckValid = MrzFieldUtils.isCheckDigitValid(line2, birthDateRange)
            sex(when (line2[20]) {
                'M' -> Gender.Male
                'F' -> Gender.Female
                else -> Gender.Unknown
            })
            expirationDate(line2.substring(expiryDateRange))
            expirationDateCheckValid = MrzFieldUtils.isCheckDigitValid(line2, expiryDateRange)
            nationality(line2.substring(nationalityRange))
            val composite = extraFieldRanges.joinToString("") { lines[it.first].substring(it.second) }
            opt2(composite)
            finalCheckValid = MrzFieldUtils.isCheckDigitValid(composite, line2[finalCheckRange.first])
            val names = MrzFieldUtils.splitNames(line1, nameRange)
            lastName(names.first)
            firstName(names.second)
            rawText(lines.joinToString("\n"))
        }

        return b.build()
    }

    companion object {
        private val typeRange = 0..1
        private val issuingCountryRange = 2..4
        private val documentNumberRange = 0..8
        private val documentNumberCheckRange = 9..9
        private val optionalDataRange = 28..41
        private val birthDateRange = 13..18
        private val birthDateCheckRange = 19..19
        private val expiryDateRange = 21..26
        private val expiryDateCheckRange = 27..27
        private val nationalityRange = 10..12
        private val finalCheckRange = 43..43
        // Line and column ranges covered by the composite check digit
        private val extraFieldRanges = listOf(
            1 to (0..9),
            1 to (13..19),
            1 to (21..42)
        )
        private val nameRange = 5..43
    }
}
