package app.mrz

import builder.ResultBuilder
import document.DocumentCode
import document.DocumentType
import document.Gender
import fields.MrzFieldUtils
import mrz.parse.MrzRecord
import parser.ParseOptions

/**
 * Reads the two-line layouts whose line 2 starts with document number (0..8), nationality
 * (10..12), birth date (13..18), sex (20) and expiry (21..26), each date and the number followed by
 * its check digit: TD2, MRV-A and MRV-B. The optional data runs to the line's end, or, where the
 * layout has a composite check digit (TD2), to the column before it.
 */
internal fun parseTwoLineMrz(lines: List<String>, opt: ParseOptions, docType: DocumentType, composite: Boolean): MrzRecord {
    // Fewer than two lines make this destructuring throw.
    val (line1, line2) = lines
    // The index of the last column: 35 for 36-character lines, 43 for 44-character ones.
    val last = line2.length - 1
    val b = ResultBuilder(opt)

    with(b) {
        type = docType
        documentCode = DocumentCode.parse(line1.substring(0..1))
        issuingCountry(line1.substring(2..4))
        documentNumber(line2.substring(0..8))
        documentNumberCheckValid = MrzFieldUtils.isCheckDigitValid(line2, 0..8)
        nationality(line2.substring(10..12))
        birthDate(line2.substring(13..18))
        birthDateCheckValid = MrzFieldUtils.isCheckDigitValid(line2, 13..18)
        sex(when (line2[20]) {
            'M' -> Gender.Male
            'F' -> Gender.Female
            else -> Gender.Unknown
        })
        expirationDate(line2.substring(21..26))
        expirationDateCheckValid = MrzFieldUtils.isCheckDigitValid(line2, 21..26)
        if (composite) {
            // For 36 columns the optional data is 28..34, and the composite digit is at 35.
            opt1(line2.substring(28 until last))
            // Covers the number with its check (0..9), the birth date with its check (13..19), and
            // the expiry, its check and the optional data. Nationality and sex are left out: 10 +
            // 7 + 14 = 31 characters for a 36-column line.
            val data = line2.substring(0..9) + line2.substring(13..19) + line2.substring(21 until last)
            finalCheckValid = MrzFieldUtils.isCheckDigitValid(data, line2[last])
        } else {
            // Without a composite digit the optional data includes the last column: 28..43 on a
            // 44-column line.
            opt1(line2.substring(28..last))
        }
        val names = MrzFieldUtils.splitNames(line1, 5 until line1.length)
        lastName(names.first)
        firstName(names.second)
        rawText(lines.joinToString("\n"))
    }

    return b.build()
}
