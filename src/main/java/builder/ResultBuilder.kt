/*
 * Collects the fields a line parser reads, through public flags and setters in any order, then
 * build turns them into one MrzRecord. build needs type and document code, may reject failed
 * checks, derives a key and cleans every text field with splitNameSingle.
 */
package builder

import document.DocumentCode
import document.DocumentType
import document.Gender
import document.MrzParseException
import fields.MrzFieldUtils
import mrz.parse.MrzRecord
import parser.ParseOptions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Collects the fields a line parser reads and builds the record: fillers are stripped, dates
 * (YYMMDD) become dd.MM.yyyy. A layout without an expiry date or a composite check digit leaves
 * its flag true.
 */
class ResultBuilder(private val opt: ParseOptions) {
    /**
     * Left null, build throws MrzParseException.
     */
    var type: DocumentType? = null
    var documentCode: DocumentCode? = null
    /**
     * Start false, so a parser that never sets them yields a failed flag.
     */
    var documentNumberCheckValid: Boolean = false
    var birthDateCheckValid: Boolean = false
    var expirationDateCheckValid: Boolean = true
    var finalCheckValid: Boolean = true

    /**
     * Raw field text, fillers included, until build cleans it.
     */
    private var country = ""
    private var docNumber = ""
    private var optional1 = ""
    private var optional2 = ""
    private var birth = ""
    private var gender = Gender.Unknown
    private var expiry = ""
    private var nation = ""
    private var surnames = ""
    private var givenNames = ""
    private var raw = ""

    fun issuingCountry(value: String) { country = value }
    fun documentNumber(value: String) { docNumber = value }
    fun opt1(value: String) { optional1 = value }
    fun opt2(value: String) { optional2 = value }
    fun birthDate(value: String) { birth = value }
    fun sex(value: Gender) { gender = value }
    fun expirationDate(value: String) { expiry = value }
    fun nationality(value: String) { nation = value }
    fun lastName(value: String) { surnames = value }
    fun firstName(value: String) { givenNames = value }
    fun rawText(value: String) { raw = value }

    fun build(): MrzRecord {
        val format = type ?: throw MrzParseException("No document type")
        val kind = documentCode ?: throw MrzParseException("No document kind")
        val valid = listOf(documentNumberCheckValid, birthDateCheckValid, expirationDateCheckValid, finalCheckValid)
        // Without strict options the failed flags are still returned in the record.
        if (opt.strict && !valid.all { it }) throw MrzParseException("Check digit mismatch")
        // Check digits are recomputed, so the key does not depend on the zone's own digits. For
        // example, L898902C3, 740812 and 120415 give L898902C36, 7408122 and 1204159, and the key
        // is L898902C3674081221204159. An empty expiry adds just "0", as at the end of the French
        // ID key.
        val key = listOf(docNumber, birth, expiry).joinToString("") { it + MrzFieldUtils.checkDigit(it) }
        return MrzRecord(
            format = format,
            documentType = kind,
            countryCode = MrzFieldUtils.splitNameSingle(country),
            surnames = surnames,
            givenNames = givenNames,
            documentNumber = MrzFieldUtils.splitNameSingle(docNumber),
            nationalityCountryCode = MrzFieldUtils.splitNameSingle(nation),
            birthdate = toDate(birth, birthCentury = true),
            sex = gender,
            expiryDate = toDate(expiry, birthCentury = false),
            optionalData = MrzFieldUtils.splitNameSingle(optional1),
            optionalData2 = MrzFieldUtils.splitNameSingle(optional2),
            key = key,
            mrzString = raw,
            documentNumberHashValid = documentNumberCheckValid,
            birthdateHashValid = birthDateCheckValid,
            expiryDateHashValid = expirationDateCheckValid,
            finalHashValid = finalCheckValid,
        )
    }

    /** A birth date lies in the last hundred years; other dates use the default window. "" if not a date. */
    private fun toDate(value: String, birthCentury: Boolean): String {
        // Fillers, blanks or a wrong length give "" without parsing.
        if (!value.matches(Regex("\\d{6}"))) return ""
        val format = SimpleDateFormat("yyMMdd", Locale.US).apply {
            // Non-lenient parsing rejects impossible dates such as month 13, which then give "".
            isLenient = false
            // Two-digit birth years fall in the hundred years starting a century ago, so 740812
            // becomes 12.08.1974. Expiry keeps SimpleDateFormat's default window of 80 years back
            // to 20 ahead.
            if (birthCentury) set2DigitYearStart(Calendar.getInstance().apply { add(Calendar.YEAR, -100) }.time)
        }
        val date = runCatching { format.parse(value) }.getOrNull() ?: return ""
        return SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date)
    }
}
