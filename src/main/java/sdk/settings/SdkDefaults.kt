/*
 * Holds fixed fallback values for the SDK's settings: production build mode, AUTH entry, the "uz"
 * locale, a circle camera shape, organization details with the SDK logo, and an empty result and
 * exception. SdkState starts its matching fields from these values.
 */
package sdk.settings

import java.util.Locale

import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdBuildMode
import uz.myid.android.sdk.capture.MyIdCameraShape
import uz.myid.android.sdk.capture.MyIdEntryType
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.capture.MyIdResult
import uz.myid.android.sdk.capture.model.OrganizationDetails

internal object SdkDefaults {
    val buildMode: MyIdBuildMode = MyIdBuildMode.PRODUCTION
    val entryType: MyIdEntryType = MyIdEntryType.AUTH
    val locale: Locale = Locale("uz")
    val cameraShape: MyIdCameraShape = MyIdCameraShape.CIRCLE
    val organization: OrganizationDetails = OrganizationDetails("710000000", R.drawable.myid_logo)
    val defaultResult: MyIdResult = MyIdResult()
    val defaultException: MyIdException = MyIdException()
}
