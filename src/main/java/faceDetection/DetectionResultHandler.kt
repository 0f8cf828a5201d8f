/*
 * Ends face detection on a successful API result by passing the response's data model, which may
 * be null, to finishWithResult.
 */
package faceDetection

import auth.ApiResult as Result
import model.MyIdResultModel
import uz.myid.android.sdk.presentation.MyIdFaceDetection

internal class DetectionResultHandler(val detection: MyIdFaceDetection) :
    (Result.Success<MyIdResultModel?>) -> Unit {
    override fun invoke(it: Result.Success<MyIdResultModel?>) {
        val model = it.response.data
        detection.finishWithResult(model)
    }
}
