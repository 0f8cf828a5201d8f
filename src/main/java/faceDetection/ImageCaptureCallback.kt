package faceDetection

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.lifecycle.lifecycleScope
import app.camera.CaptureResult
import app.camera.ImageCaptureJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uz.myid.android.sdk.presentation.MyIdFaceDetection

internal class ImageCaptureCallback(val detection: MyIdFaceDetection) :
    ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        // Handling leaves the camera callback and runs in the screen's lifecycle scope.
        detection.lifecycleScope.launch(Dispatchers.Default) {
            runCatching {
                // Turning the frame into a result runs on the IO dispatcher.
                when (val result = withContext(Dispatchers.IO) {
                    ImageCaptureJob(image, detection)
                }) {
                    is CaptureResult.SuccessResult -> {
                        MyIdFaceDetection.onImageCaptured(detection, result.bitmap)
                    }
                    else -> {
                        // Any result other than success shows the default error, not a specific
                        // one.
                        MyIdFaceDetection.showError(detection, MyIdFaceDetection.defaultError(detection))
                    }
                }
            }.onFailure {
                // Exceptions thrown while capturing or handling the result also end in the default
                // error.
                MyIdFaceDetection.showError(detection, MyIdFaceDetection.defaultError(detection))
            }
            // The frame is released only after processing has finished.
            image.close()
        }
    }

    override fun onError(exception: ImageCaptureException) {
        // The capture exception's details are dropped, and the default error is shown.
        MyIdFaceDetection.showError(detection, MyIdFaceDetection.defaultError(detection))
    }
}
