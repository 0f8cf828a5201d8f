/*
 * Selects which flow createIntent opens: AUTH with validation, or FACE directly.
 */
package uz.myid.android.sdk.capture

enum class MyIdEntryType {
    AUTH,
    FACE
}
