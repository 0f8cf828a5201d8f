/*
 * Outcome passed to onSuccess: an optional bitmap, code and comparison score.
 */
package uz.myid.android.sdk.capture

import android.graphics.Bitmap

data class MyIdResult(
    val bitmap: Bitmap? = null,
    val code: String? = null,
    val comparison: Double? = null
)
