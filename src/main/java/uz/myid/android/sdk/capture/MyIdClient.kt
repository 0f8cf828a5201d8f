/*
 * Turns a MyIdConfig into the Intent that starts a capture flow. Every config field is copied into
 * the global SdkState, and per-run fields and the default result and exception are reset. Session
 * tracking is then attached to the Application. After that, the entry type and validators choose
 * the screen. State lives in SdkState, not in the client, so a second createIntent overwrites the
 * first run's values, and handleResult clears them again when the flow returns. createIntent must
 * run before the Intent is launched, because the launched screens read SdkState.
 */
package uz.myid.android.sdk.capture

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import tracking.ActivityCallbacksAdapter
import tracking.ActivityLifecycleHandler
import tracking.ComponentCallbacksAdapter
import tracking.ConfigChangeCallbacks
import tracking.SessionRecorder
import tracking.SessionTracker
import app.core.DateValidator
import app.core.DocumentValidator
import sdk.settings.SdkDefaults
import sdk.settings.SdkState
import uz.myid.android.sdk.presentation.MyIdFaceDetection
import uz.myid.android.sdk.presentation.auth.MyIdAuth

open class MyIdClient {

    fun createIntent(
        activity: FragmentActivity,
        myIdConfig: MyIdConfig
    ): Intent {
        // Each write replaces whatever an earlier call left in the shared SdkState object.
        SdkState.clientId = myIdConfig.clientId
        SdkState.passportData = myIdConfig.passportData
        SdkState.dateOfBirth = myIdConfig.dateOfBirth
        SdkState.sdkHash = myIdConfig.sdkHash
        SdkState.externalId = myIdConfig.externalId
        SdkState.threshold = myIdConfig.threshold
        SdkState.buildModeValue = myIdConfig.buildMode
        SdkState.entryTypeValue = myIdConfig.entryType
        SdkState.localeValue = myIdConfig.locale
        SdkState.cameraShapeValue = myIdConfig.cameraShape
        SdkState.organizationValue = myIdConfig.organizationDetails
        SdkState.withPhoto = myIdConfig.withPhoto

        // These per-run fields are not in the config, so they are reset here so that nothing from
        // a previous run is carried over.
        SdkState.photoFileName = ""
        SdkState.isPassport = true

        // handleResult hands defaultResultValue to onSuccess on code 100 and defaultExceptionValue
        // to onError on code 103, so these are what the listener receives unless they are replaced
        // first.
        SdkState.defaultResultValue = SdkDefaults.defaultResult
        SdkState.defaultExceptionValue = SdkDefaults.defaultException

        // Each call replaces the callbacks that an earlier call registered on the application.
        setupSessionTracking(activity.application)

        // AUTH opens MyIdFaceDetection when both the birth date and the document number pass
        // validation, or otherwise when the sdkHash does. Only when all of those checks fail does
        // AUTH open MyIdAuth. For example, a rejected date with an accepted hash still opens
        // MyIdFaceDetection. FACE skips validation entirely.
        return when (myIdConfig.entryType) {
            MyIdEntryType.AUTH -> {
                when {
                    DateValidator.isValidDate(myIdConfig.dateOfBirth) &&
                            DocumentValidator.isValidDocumentNumber(myIdConfig.passportData) -> Intent(
                        activity,
                        MyIdFaceDetection::class.java
                    )

                    else -> {
                        if (DocumentValidator.isValidSdkHash(myIdConfig.sdkHash)) {
                            Intent(
                                activity,
                                MyIdFaceDetection::class.java
                            )
                        } else {
                            Intent(
                                activity,
                                MyIdAuth::class.java
                            )
                        }
                    }
                }
            }

            MyIdEntryType.FACE -> Intent(
                activity,
                MyIdFaceDetection::class.java
            )
        }
    }

    private fun setupSessionTracking(application: Application) {
        // One tracker instance is shared by both adapters, so lifecycle and configuration events
        // reach the same SessionRecorder.
        val tracker = SessionTracker(SessionRecorder())
        activityCallbacks?.let { application.unregisterActivityLifecycleCallbacks(it) }
        componentCallbacks?.let { application.unregisterComponentCallbacks(it) }
        application.registerActivityLifecycleCallbacks(
            ActivityCallbacksAdapter(
                ActivityLifecycleHandler(
                    tracker
                )
            ).also { activityCallbacks = it }
        )
        application.registerComponentCallbacks(
            ComponentCallbacksAdapter(
                ConfigChangeCallbacks(
                    tracker, application
                )
            ).also { componentCallbacks = it }
        )
        // The tracker is started only after both callbacks are registered, and is then published
        // as SessionTracker.current for other code to reach.
        tracker.start(application)
        SessionTracker.current = tracker
    }

    /**
     * The companion is per class, not per instance, so a new MyIdClient still unregisters
     * callbacks registered by another one.
     */
    private companion object {
        /** The callbacks of the latest call, unregistered by the next one. */
        var activityCallbacks: Application.ActivityLifecycleCallbacks? = null
        var componentCallbacks: ComponentCallbacks? = null
    }
}
