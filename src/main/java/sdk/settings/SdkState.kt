package sdk.settings

import java.util.Locale

import uz.myid.android.sdk.capture.MyIdBuildMode
import uz.myid.android.sdk.capture.MyIdCameraShape
import uz.myid.android.sdk.capture.MyIdEntryType
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.capture.MyIdResult
import uz.myid.android.sdk.capture.model.OrganizationDetails

/**
 * Process-wide mutable settings shared by the whole SDK; values persist between sessions until
 * overwritten.
 */
internal object SdkState {
    var primaryText: String = ""
    var secondaryText: String = ""
    var tertiaryText: String = ""
    var quaternaryText: String = ""
    var fifthText: String = ""
    /**
     * Half-transparent by default, expected in the 0 to 1 range.
     */
    var overlayAlpha: Float = 0.5f

    /**
     * These start from SdkDefaults, so resetting means reassigning the defaults.
     */
    var buildModeValue: MyIdBuildMode = SdkDefaults.buildMode
    var entryTypeValue: MyIdEntryType = SdkDefaults.entryType
    var localeValue: Locale = SdkDefaults.locale
    var cameraShapeValue: MyIdCameraShape = SdkDefaults.cameraShape
    var organizationValue: OrganizationDetails = SdkDefaults.organization

    var featureFlag: Boolean = false
    var lastMessage: String = ""
    var enabled: Boolean = true
    var adviceOverride: String = ""

    var defaultResultValue: MyIdResult = SdkDefaults.defaultResult
    var defaultExceptionValue: MyIdException = SdkDefaults.defaultException
}
