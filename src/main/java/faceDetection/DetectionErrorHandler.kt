/*
 * Passes the exception carried by a failed API result to the face detection screen's onException.
 */
package faceDetection

import auth.ApiResult as Result
import uz.myid.android.sdk.presentation.MyIdFaceDetection

internal class DetectionErrorHandler(val detection: MyIdFaceDetection) :
    (Result.Failure) -> Unit {
    override fun invoke(it: Result.Failure) {
        detection.onException(it.exception)
    }
}
