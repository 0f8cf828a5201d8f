/*
 * Pads values below 10 with a leading zero, so 7 becomes "07".
 */
package app.ui2

internal fun formatTwoDigits(number: Long): String =
    if (number >= 10) "$number" else "0$number"
