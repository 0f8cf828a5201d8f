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
        // Handling leaves the camera callback and runs in the screen's lifecycle scope, on the main
        // thread, since its results change the screen.
        detection.lifecycleScope.launch {
            runCatching {
                // Turning the frame into a result runs on the IO dispatcher.
                when (val result = withContext(Dispatchers.IO) {
                    ImageCaptureJob(image, detection).run()
                }) {
                    is CaptureResult.SuccessResult -> {
                        detection.onPhotoCaptured(result.bitmap)
                    }
                    else -> {
                        // Any result other than success shows the default error, not a specific
                        // one.
                        detection.onException(detection.blurDetectedException)
                    }
                }
            }.onFailure {
                // Exceptions thrown while capturing or handling the result also end in the default
                // error.
                detection.onException(detection.blurDetectedException)
            }
            // The frame is released only after processing has finished.
            image.close()
        }
    }

    override fun onError(exception: ImageCaptureException) {
        // The capture exception's details are dropped, and the default error is shown.
        detection.onException(detection.blurDetectedException)
    }
}
