/*
 * Holds one parse result: the detected format, the fields read from the lines, the raw MRZ string
 * and four Boolean check flags. As a data class it compares by value and supports copy.
 */
package mrz.parse

import document.DocumentCode
import document.DocumentType
import document.Gender

data class MrzRecord(
    val format: DocumentType,
    val documentType: DocumentCode,
    val countryCode: String,
    val surnames: String,
    val givenNames: String,
    val documentNumber: String,
    val nationalityCountryCode: String,
    val birthdate: String,
    val sex: Gender,
    val expiryDate: String,
    val optionalData: String?,
    val optionalData2: String?,
    val key: String,
    val mrzString: String,
    val documentNumberHashValid: Boolean,
    val birthdateHashValid: Boolean,
    val expiryDateHashValid: Boolean,
    val finalHashValid: Boolean,
)
