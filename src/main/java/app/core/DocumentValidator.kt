package app.core

import java.util.regex.Pattern

object DocumentValidator {

    /**
     * Only the length is checked: exactly 32 characters, with no check on the character set.
     */
    fun isValidSdkHash(sdkHash: String): Boolean {
        try {
            if (sdkHash.isEmpty()) return false
            return sdkHash.length == 32
        } catch (av: Throwable) {
            return false
        }
    }

    /**
     * Accepts either a two-letter, seven-digit passport number or a 14-digit number with a valid
     * check digit.
     */
    fun isValidDocumentNumber(passportData: String): Boolean {
        try {
            return if (isValidPassport(passportData = passportData)) true
            else  hasValidChecksum(acc = passportData)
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

    fun hasValidChecksum(acc: String?): Boolean {
        if (acc == null || acc.isEmpty()) return false
        try {
            val isValidAccount = (Pattern.compile("[0-9]{14}").matcher(acc).matches())

            if (isValidAccount) {
                var tempManager = 0
                val intArray = intArrayOf(7, 3, 1)
                // The first 13 digits are weighted 7, 3, 1 repeating; e.g. digits 1,2,3 give
                // 7+6+3=16.
                for (i in 0..12) {
                    val value = acc[i].digitToInt()
                    val valueStatus = intArray[i % 3]
                    tempManager += value * valueStatus
                }
                //проверяем ключ и вернули
                return ((tempManager % 10) == acc[13].digitToInt())
            }
        } catch (thr: Throwable) {
            return false
        }
        return false
    }

}
