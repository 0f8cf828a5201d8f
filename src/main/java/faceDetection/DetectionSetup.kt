package faceDetection

import app.ui2.hide
import app.ui2.show
import auth.Result
import uz.myid.android.sdk.presentation.MyIdFaceDetection

internal class DetectionSetup(val detection: MyIdFaceDetection) : (Result.Companion) -> Unit {
    override fun invoke(p1: Result.Companion) {
        val s = MyIdFaceDetection.sessionCounter
        // Puts the screen into its loading state: content and error hidden, progress shown.
        hide(detection.contentView())
        hide(detection.errorView())
        show(detection.progressView())
    }
}
