/*
 * Keeps mutable, process-wide settings for one SDK session in a singleton. The string fields start
 * empty, and the flags start as false for photo output and true for passport. The remaining
 * settings start from SdkDefaults. Any code in the module can read or reassign these values, and
 * they persist until reassigned.
 */
package sdk.settings

import java.util.Locale

import uz.myid.android.sdk.capture.MyIdBuildMode
import uz.myid.android.sdk.capture.MyIdCameraShape
import uz.myid.android.sdk.capture.MyIdEntryType
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.capture.MyIdResult
import uz.myid.android.sdk.capture.model.OrganizationDetails

internal object SdkState {
    var clientId: String = ""
    var passportData: String = ""
    var dateOfBirth: String = ""
    var sdkHash: String = ""
    var externalId: String = ""
    /**
     * The face-match threshold sent with the job; 0.5 by default, as the builder's.
     */
    var threshold: Float = 0.5f

    /**
     * These fields take SdkDefaults' objects when SdkState is first initialized. Assigning a new
     * value here leaves SdkDefaults unchanged.
     */
    var buildModeValue: MyIdBuildMode = SdkDefaults.buildMode
    var entryTypeValue: MyIdEntryType = SdkDefaults.entryType
    var localeValue: Locale = SdkDefaults.locale
    var cameraShapeValue: MyIdCameraShape = SdkDefaults.cameraShape
    var organizationValue: OrganizationDetails = SdkDefaults.organization

    var withPhoto: Boolean = false
    var photoFileName: String = ""
    var isPassport: Boolean = true
    var adviceOverride: String = ""

    var defaultResultValue: MyIdResult = SdkDefaults.defaultResult
    var defaultExceptionValue: MyIdException = SdkDefaults.defaultException
}
