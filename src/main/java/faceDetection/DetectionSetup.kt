/*
 * Handles the loading state of an API result by hiding the face layout and advice view and showing
 * the loading view.
 */
package faceDetection

import app.ui2.hide
import app.ui2.show
import auth.ApiResult as Result
import uz.myid.android.sdk.presentation.MyIdFaceDetection

internal class DetectionSetup(val detection: MyIdFaceDetection) : (Result.Loading) -> Unit {
    override fun invoke(loading: Result.Loading) {
        detection.faceLayout.hide()
        detection.adviceView.hide()
        detection.loadingView.show()
    }
}
