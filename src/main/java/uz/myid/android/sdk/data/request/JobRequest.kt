/*
 * Groups the data of a job request into immutable values, each defaulting to null except threshold
 * (0.5) and platform ("Android"), with nested types for a camera photo and the device.
 */
package uz.myid.android.sdk.data.request

data class JobRequest(
    val pinfl: String? = null,
    val passportData: String? = null,
    val birthDate: String? = null,
    val sdkHash: String? = null,
    val photoFromCamera: PhotoFromCamera? = null,
    val device: Device? = null,
    val threshold: Float = 0.5F,
    val oauth2Id: String? = null,
    val externalId: String? = null
) {

    data class PhotoFromCamera(
        val front: String? = null
    )

    data class Device(
        val uuid: String? = null,
        val device: DeviceInfo? = null,
        val platform: String = "Android"
    ) {
        /**
         * Holds hardware details; isEmulator defaults to false, so a caller that omits it reports
         * a non-emulator device.
         */
        data class DeviceInfo(
            val model: String? = null,
            val isEmulator: Boolean = false,
            val manufacturer: String? = null,
            val sdkVersion: String? = null
        ) {
            // Rendered under the name "Device"
            override fun toString(): String =
                "Device(model=$model, isEmulator=$isEmulator, manufacturer=$manufacturer, sdkVersion=$sdkVersion)"
        }
    }
}
