/*
 * Error passed to onError, with an optional message and numeric code.
 */
package uz.myid.android.sdk.capture

open class MyIdException(
    val message: String? = null,
    val code: Int? = null
)
