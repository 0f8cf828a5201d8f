/*
 * Checks identifiers by shape. An SDK hash must be exactly 32 characters. A document number passes
 * either as two Latin letters followed by seven digits, or as fourteen digits whose last digit is
 * a weighted checksum of the other thirteen.
 */
package app.core

import java.util.regex.Pattern

object DocumentValidator {

    fun isValidSdkHash(sdkHash: String): Boolean {
        try {
            if (sdkHash.isEmpty()) return false
            return sdkHash.length == 32
        } catch (av: Throwable) {
            return false
        }
    }

    fun isValidDocumentNumber(passportData: String): Boolean {
        try {
            return if (isValidPassport(passportData = passportData)) true
            else  hasValidChecksum(pinfl = passportData)
        } catch (av: Throwable) {
            return false
        }
    }

    fun isValidPassport(passportData: String): Boolean {
        return try {
            val pat = Pattern.compile("[a-zA-Z]{2}[0-9]{7}")
            pat.matcher(passportData).matches()
        } catch (av: Throwable) {
            false
        }
    }

    fun hasValidChecksum(pinfl: String?): Boolean {
        if (pinfl == null || pinfl.isEmpty()) return false
        try {
            // Digits 0–12 are weighted 7, 3, 1 in turn, and the sum modulo 10 must equal digit 13;
            // "12345678901233" sums to 173, so its last digit must be 3.
            val isFourteenDigits = (Pattern.compile("[0-9]{14}").matcher(pinfl).matches())

            if (isFourteenDigits) {
                var sum = 0
                val weights = intArrayOf(7, 3, 1)
                for (i in 0..12) {
                    val value = pinfl[i].digitToInt()
                    val weight = weights[i % 3]
                    sum += value * weight
                }
                //проверяем ключ и вернули
                return ((sum % 10) == pinfl[13].digitToInt())
            }
        } catch (thr: Throwable) {
            return false
        }
        return false
    }

}
