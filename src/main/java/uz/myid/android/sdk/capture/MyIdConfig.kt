/*
 * Holds the launch options that createIntent copies into SdkState. It can be built directly
 * through the public constructor, or through Builder, whose fields start from defaults: empty
 * strings, threshold 0.5, withPhoto false, and SdkDefaults for the enums, locale and organization.
 * The with setters return the builder itself through apply, so calls chain and end with build.
 * Only two setters transform their input: withThreshold range-checks and rounds, and
 * withOrganizationDetails fills in missing values. Every other value is stored as given.
 */
package uz.myid.android.sdk.capture

import java.util.Locale
import sdk.settings.SdkDefaults
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.model.OrganizationDetails

open class MyIdConfig(
    val clientId: String,
    val passportData: String,
    val dateOfBirth: String,
    val sdkHash: String,
    val externalId: String,
    val threshold: Float,
    val buildMode: MyIdBuildMode,
    val entryType: MyIdEntryType,
    val locale: Locale,
    val cameraShape: MyIdCameraShape,
    val organizationDetails: OrganizationDetails,
    val withPhoto: Boolean
) {

    /**
     * Copies the builder's fields in declaration order and is reachable only through
     * Builder.build.
     */
    private constructor(builder: Builder) : this(
        builder.clientId,
        builder.passportData,
        builder.dateOfBirth,
        builder.sdkHash,
        builder.externalId,
        builder.threshold,
        builder.buildMode,
        builder.entryType,
        builder.locale,
        builder.cameraShape,
        builder.organizationDetails,
        builder.withPhoto
    )

    /**
     * clientId is the only required argument. The other fields are public vars, so assigning them
     * directly bypasses the checks in withThreshold and withOrganizationDetails.
     */
    open class Builder(val clientId: String) {
        var passportData: String = ""
        var dateOfBirth: String = ""
        var sdkHash: String = ""
        var externalId: String = ""
        var threshold: Float = 0.5F
        var buildMode: MyIdBuildMode = SdkDefaults.buildMode
        var entryType: MyIdEntryType = SdkDefaults.entryType
        var locale: Locale = SdkDefaults.locale
        var cameraShape: MyIdCameraShape = SdkDefaults.cameraShape
        var organizationDetails: OrganizationDetails = SdkDefaults.organization
        var withPhoto: Boolean = false

        fun withPassportData(value: String) = apply { passportData = value }

        fun withBirthDate(value: String) = apply { dateOfBirth = value }

        fun withSdkHash(value: String) = apply { sdkHash = value }

        fun withExternalId(value: String) = apply { externalId = value }

        // Values inside the closed range 0.5 to 0.99 are rounded to two decimals, and anything
        // outside it, NaN included, becomes 0.5. For example, 0.876 becomes 0.88, while 0.995 and
        // 1.2 both become 0.5.
        fun withThreshold(value: Float) = apply {
            threshold = if (value in 0.5f..0.99f) {
                value.round(2)
            } else {
                0.5F
            }
        }

        fun withBuildMode(value: MyIdBuildMode) = apply { buildMode = value }

        fun withEntryType(value: MyIdEntryType) = apply { entryType = value }

        fun withLocale(value: Locale) = apply { locale = value }

        fun withCameraShape(value: MyIdCameraShape) = apply { cameraShape = value }

        // A missing or empty phone number falls back to the SdkDefaults organization's number, and
        // a missing logo falls back to R.drawable.myid_logo.
        fun withOrganizationDetails(value: OrganizationDetails) = apply {
            organizationDetails = OrganizationDetails(
                value.phoneNumber.orEmpty().ifEmpty { SdkDefaults.organization.phoneNumber },
                value.logo ?: R.drawable.myid_logo
            )
        }

        fun withPhoto(value: Boolean) = apply { withPhoto = value }

        fun build(): MyIdConfig = MyIdConfig(this)
    }

    companion object {
        fun builder(clientId: String): Builder = Builder(clientId)
    }
}

// Rounds to the given number of decimal places.
private fun Float.round(decimals: Int): Float {
    var multiplier = 1.0
    repeat(decimals) { multiplier *= 10 }
    // The multiplier is 10 raised to decimals and is computed in Double, and Math.rint rounds half
    // to even. For example, 0.876f times 100 is about 87.6, which rounds to 88 and divides back to
    // 0.88.
    return (Math.rint(this * multiplier) / multiplier).toFloat()
}
