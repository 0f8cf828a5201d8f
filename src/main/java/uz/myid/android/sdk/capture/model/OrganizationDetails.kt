/*
 * Holds an optional phone number and an optional integer logo.
 */
package uz.myid.android.sdk.capture.model

data class OrganizationDetails(
    val phoneNumber: String? = null,
    val logo: Int? = null,
)
