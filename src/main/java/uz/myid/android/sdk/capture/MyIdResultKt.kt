/*
 * Receives the result of a capture flow and turns it into listener callbacks. The takeUserResult
 * extensions register an ActivityResult launcher on an activity or a fragment. Both paths end in
 * handleResult with a Context, which maps the result code to a callback. It then resets every
 * SdkState field that createIntent sets, plus adviceOverride, and shuts Sentry down. AndroidX
 * requires registerForActivityResult to run before the owner reaches STARTED, so takeUserResult
 * belongs in creation code. The JvmName annotation gives Java callers the class name MyIdResultKt.
 */
@file:JvmName("MyIdResultKt")

package uz.myid.android.sdk.capture

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.sentry.Sentry
import sdk.settings.SdkDefaults
import sdk.settings.SdkState
import uz.myid.android.sdk.R

/**
 * The returned launcher is meant to be launched with the Intent from MyIdClient.createIntent.
 */
fun FragmentActivity.takeUserResult(
    listener: MyIdResultListener
): ActivityResultLauncher<Intent> {
    return this.registerForActivityResult(
        StartActivityForResult()
    ) { result ->
        handleActivityResult(this, listener, result)
    }
}

fun Fragment.takeUserResult(
    listener: MyIdResultListener
): ActivityResultLauncher<Intent> {
    return registerForActivityResult(
        StartActivityForResult()
    ) { result ->
        handleFragmentResult(this, listener, result)
    }
}

fun handleActivityResult(
    activity: FragmentActivity,
    listener: MyIdResultListener,
    result: ActivityResult
) {
    handleResult(result, activity, listener)
}

fun handleFragmentResult(
    fragment: Fragment,
    listener: MyIdResultListener,
    result: ActivityResult
) {
    // requireContext throws if the fragment is detached, and that throw happens outside
    // handleResult's try block.
    handleResult(result, fragment.requireContext(), listener)
}

fun handleResult(
    result: ActivityResult,
    context: Context,
    listener: MyIdResultListener
) {
    try {
        val resultCode = result.resultCode
        // Codes 102 and 20 build errors from string resources, 103 and 100 deliver the values
        // stored in SdkState, and every other code, including RESULT_OK (-1) and RESULT_CANCELED
        // (0), becomes onUserExited.
        when {
            resultCode == 102 -> listener.onError(
                MyIdException(context.getString(R.string.myid_msg_permissions_not_granted), 102)
            )

            resultCode == 20 -> listener.onError(
                MyIdException(context.getString(R.string.myid_title_blur_detected), 20)
            )

            resultCode == 103 -> listener.onError(SdkState.defaultExceptionValue)

            resultCode == 100 -> listener.onSuccess(SdkState.defaultResultValue)

            else -> listener.onUserExited()
        }
    } catch (t: Throwable) {
        // Reporting to Sentry is wrapped separately, so a Sentry failure only prints and the
        // fallback callback below still runs.
        try {
            Sentry.captureException(Throwable("ActivityResult.getResult.catch()" + ": $t"))
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        // The fallback success rebuilds the result from code and comparison only and leaves bitmap
        // null.
        if (result.resultCode == 100) {
            listener.onSuccess(
                MyIdResult(
                    code = SdkState.defaultResultValue.code,
                    comparison = SdkState.defaultResultValue.comparison
                )
            )
        } else {
            listener.onUserExited()
        }
    }

    // Resets to the same defaults createIntent starts from; threshold 0.5f matches the
    // builder's threshold default.
    SdkState.clientId = ""
    SdkState.passportData = ""
    SdkState.dateOfBirth = ""
    SdkState.sdkHash = ""
    SdkState.externalId = ""
    SdkState.threshold = 0.5f
    SdkState.buildModeValue = SdkDefaults.buildMode
    SdkState.entryTypeValue = SdkDefaults.entryType
    SdkState.localeValue = SdkDefaults.locale
    SdkState.cameraShapeValue = SdkDefaults.cameraShape
    SdkState.organizationValue = SdkDefaults.organization
    SdkState.withPhoto = false
    // adviceOverride is cleared here, but createIntent never resets it.
    SdkState.photoFileName = ""
    SdkState.isPassport = true
    SdkState.adviceOverride = ""

    SdkState.defaultResultValue = SdkDefaults.defaultResult
    SdkState.defaultExceptionValue = SdkDefaults.defaultException

    // Sentry is closed after every result, and a failure at any step is only printed.
    try {
        Sentry.clearBreadcrumbs()
        Sentry.endSession()
        Sentry.close()
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}
