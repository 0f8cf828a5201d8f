/*
 * Validates a "dd.MM.yyyy" date with three checks that isValidDate chains: a SimpleDateFormat
 * parse, a regex plus day-of-month check, and a minimum age of fourteen years against the device's
 * current date. Every helper catches any Throwable and answers false or null, so bad input never
 * throws out of the object.
 */
package app.core

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

object DateValidator {

    fun isValidDate(date: String): Boolean {
        try {
            // The reformatted string is only tested for null or empty and then dropped; a wrong
            // length or an unparsable date fails here before the other checks run.
            val reformat = reformatDate(date)
            if (reformat.isNullOrEmpty()) return false
            if (!isValidCalendarDate(date)) return false
            if (!isOldEnough(date)) return false
            return true
        } catch (e: Throwable) {
            return false
        }
    }

    fun isValidCalendarDate(date: String?): Boolean {
        if (date == null) return false
        try {
            // Day 01–31, month 01–12 and year 1800–2099, all with leading zeros; dots become
            // slashes before matching, so "05.03.2010" is tested as "05/03/2010".
            val compile = Pattern.compile("^(0[1-9]|1[0-9]|2[0-9]|3[0-1])/(0[1-9]|1[0-2])/(18[0-9][0-9]|19[0-9][0-9]|20[0-9][0-9])$")
            val matcher = compile.matcher(date.replace(".", "/"))
            if (!matcher.matches()){
                return false
            }
            if (!matcher.reset().find()){
                return false
            }

            // "05/03/2010" also matches the pattern, but splitting it on "." yields one element,
            // so split[1] throws and the catch returns false.
            val split = date.split(".")
            val d = split[0]
            val m = split[1]
            val y = split[2]

            if (isThirtyFirstInShortMonth(d,m)){
                return false
            }

            // Any year divisible by four allows day 29, so "29.02.2024" gives true and
            // "29.02.2023" gives false; days 30 and 31 always fail.
            if (m == "2" || m == "02"){
                val l = if (y.toInt() % 4 == 0){
                    if (d == "30" || d == "31") false else true
                } else {
                    if (d == "29" || d == "30" || d == "31") false else true
                }
                return l
            }

        } catch (throwable: Throwable) {
            return false
        }
        return true
    }


    fun reformatDate(date: String?): String? {
        if (date.isNullOrEmpty()) return null
        try {
            if (date.length != 10) return null

            val format = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            format.setTimeZone(TimeZone.getTimeZone("GMT"))

            val formatOut = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            formatOut.setTimeZone(TimeZone.getTimeZone("GMT"))

            val parse = format.parse(date) ?: return null
            return formatOut.format(parse)
        } catch (throwable: Throwable) {
            return null
        }
    }

    fun isOldEnough(date: String): Boolean {
        try {
            val dateParts = date.split(".")
            val day = dateParts[0].toInt()
            val month = dateParts[1].toInt()
            val year = dateParts[2].toInt()

            val dateNow = Calendar.getInstance()
            val dateToCheck = Calendar.getInstance()

            // Calendar months are zero-based, so the month set here is corrected by the next line.
            dateToCheck.set(year, month, day)

            dateToCheck.set(year, month - 1, day)

            // The year difference drops by one while today's day of year is before the birth
            // date's; day 100 of 2024 against day 150 of 2010 gives 13, so the result is false.
            val difference = dateNow.get(Calendar.YEAR) - dateToCheck.get(Calendar.YEAR)

            val dateNowYear = dateNow.get(Calendar.DAY_OF_YEAR)
            val dateToCheckYear = dateToCheck.get(Calendar.DAY_OF_YEAR)

            val isVal = if (dateNowYear < dateToCheckYear) (difference - 1) >= 14 else difference >= 14
            return isVal

        } catch (throwable: Throwable) {
            return false
        }
    }

    fun isThirtyFirstInShortMonth(d: String, m: String): Boolean {
        return if (d == "31") {
            if (m == "4" ||
                m == "6" ||
                m == "9" ||
                m == "11" ||
                m == "04" ||
                m == "06" ||
                m == "09"
            ) {
                true
            } else false
        } else false
    }
}
