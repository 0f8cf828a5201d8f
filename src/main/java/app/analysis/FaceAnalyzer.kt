/*
 * Detects faces in camera frames with ML Kit, picks the largest by bounding-box area and maps its
 * box from image coordinates into FaceGraphicView coordinates, assuming the image fills the view
 * center-cropped. The mapped box is enlarged by 10% per side length before being passed to the
 * view. An empty result resets the view, and a detection failure makes it show its status. The
 * view's size is read once, on the first frame with a face.
 */
package app.analysis

import android.content.Context
import android.graphics.RectF
import app.camera.BaseImageAnalyzer
import app.camera.ViewSize
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import uz.myid.android.sdk.capture.view.FaceGraphicView

class FaceAnalyzer(context: Context, private val faceView: FaceGraphicView) : BaseImageAnalyzer(
    context
) {
    private val detector: FaceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setMinFaceSize(0.1F)
            .build()
    )

    /**
     * lazy caches the size on first access, so if the view has not been laid out yet, zeros stay
     * for the analyzer's lifetime.
     */
    private val viewSize = lazy {
        ViewSize(faceView.width, faceView.height)
    }

    override fun stop() {
        super.stop()
        detector.close()
    }

    override fun detectImage(image: InputImage): Task<List<Face>> {
        return detector.process(image)
    }

    override fun onResults(o: Any, w: Float, h: Float) {
        @Suppress("UNCHECKED_CAST")
        val results = o as List<Face>
        if (results.isEmpty()) {
            faceView.reset()
            return
        }

        // The largest bounding-box area wins; on a tie the earlier face is kept, because the
        // comparison is strict.
        var result = results[0]
        var square = results[0].boundingBox.run { width() * height() }
        for (face in results.drop(1)) {
            val newSquare = face.boundingBox.run { width() * height() }
            if (square < newSquare) {
                square = newSquare
                result = face
            }
        }

        val box = result.boundingBox

        val size = viewSize.value
        val width = (size.width ?: 0).toFloat()
        val height = (size.height ?: 0).toFloat()

        // If the frame size is not positive, an empty RectF is sent instead of scaled bounds.
        val realBoundaries: RectF = if (h <= 0 || w <= 0) {
            RectF()
        } else {
            var scaleX = 1.0f
            var scaleY = 1.0f
            var offsetX = 0.0f
            var offsetY = 0.0f
            // The view's width is compared with the image's h and its height with w, so the frame
            // is treated as rotated. Example: view 1080x1920, w=640, h=480 gives ratio 0.75
            // against 0.5625, so the else branch sets scale 1920/640=3 and offsetX
            // (1440-1080)/2=180, trimming 180 px from each side.
            val ratio = h / w
            if (width / height > ratio) {
                // cropping needed in vertical direction
                scaleX = width / h
                scaleY = scaleX
                offsetY = (width / ratio - height) / 2
            } else {
                // cropping needed in horizontal direction
                scaleY = height / w
                scaleX = scaleY
                offsetX = (height * ratio - width) / 2
            }

            // The center is scaled first, then shifted by the cropped margin.
            var centerX = box.centerX() * scaleX - offsetX
            val centerY = box.centerY() * scaleY - offsetY

            // make boundaries slightly bigger
            val factor = 0.1f
            val left: Float = centerX - box.width() / 2.0f * scaleX
            val top: Float = centerY - box.height() / 2.0f * scaleY
            val right: Float = centerX + box.width() / 2.0f * scaleX
            val bottom: Float = centerY + box.height() / 2.0f * scaleY
            val boundaries = RectF(left, top, right, bottom)
            // The rectangle keeps its center while each dimension grows by the factor; a 200 px
            // wide box becomes 220 px wide.
            RectF(
                boundaries.centerX() - boundaries.width() * (factor + 1) / 2,
                boundaries.centerY() - boundaries.height() * (factor + 1) / 2,
                boundaries.centerX() + boundaries.width() * (factor + 1) / 2,
                boundaries.centerY() + boundaries.height() * (factor + 1) / 2
            )
        }

        faceView.onFaceDetected(result, realBoundaries)
    }

    override fun onFailure(t: Throwable) {
        faceView.showStatus()
    }
}
