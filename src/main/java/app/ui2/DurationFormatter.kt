/*
 * String helpers: a seconds count rendered as localized hour, minute and second parts, an
 * empty-to-null conversion, and a check that text parses as a JSON object or array.
 */
package app.ui2

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uz.myid.android.sdk.R

internal fun Context.formatDuration(duration: Long): String {
    val hours = duration / 3600
    val minutes = duration % 3600 / 60
    val seconds = duration % 3600 % 60
    // Example: 3725 gives 1 hour, 2 minutes, 5 seconds, rendered as "01 <hour> 02 <minutes> 05
    // <seconds> " with a trailing space; zero parts are skipped, so 0 gives an empty string.
    return when {
        hours == 1L -> "${formatTwoDigits(hours)} ${getString(R.string.myid_hour)} "
        hours > 1L -> "${formatTwoDigits(hours)} ${getString(R.string.myid_hours)} "
        else -> ""
    } + when {
        minutes == 1L -> "${formatTwoDigits(minutes)} ${getString(R.string.myid_minute)} "
        minutes > 1L -> "${formatTwoDigits(minutes)} ${getString(R.string.myid_minutes)} "
        else -> ""
    } + when {
        seconds == 1L -> "${formatTwoDigits(seconds)} ${getString(R.string.myid_second)} "
        seconds > 1L -> "${formatTwoDigits(seconds)} ${getString(R.string.myid_seconds)} "
        else -> ""
    }
}

internal fun String?.nullIfEmpty(): String? = if (isNullOrEmpty()) null else this

internal fun String?.isValidJson(): Boolean {
    try {
        JSONObject(this.orEmpty())
    } catch (_: JSONException) {
        try {
            JSONArray(this.orEmpty())
        } catch (_: JSONException) {
            return false
        }
    }
    return true
}
