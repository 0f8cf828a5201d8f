package faceDetection

import auth.Result
import model.MyIdResultModel
import uz.myid.android.sdk.presentation.MyIdFaceDetection

internal class DetectionResultHandler(val detection: MyIdFaceDetection) :
    (Result.Success) -> Unit {
    override fun invoke(it: Result.Success) {
        // A success whose data is not a MyIdResultModel throws ClassCastException here.
        val model = it.response.data as MyIdResultModel
        val s = MyIdFaceDetection.sessionCounter
        detection.handleResult(model)
    }
}
