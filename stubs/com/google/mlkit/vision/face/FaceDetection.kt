/*
 * Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no registry this
 * project reaches serves. It holds only the members the SDK calls and has no model: a detector
 * completes every frame with the faces it sees, none. Whoever plays the camera hands a [Face] to
 * FaceGraphicView.onFaceDetected directly.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class Face(
    val boundingBox: Rect,
    val headEulerAngleX: Float = 0f,
    val headEulerAngleY: Float = 0f,
    val headEulerAngleZ: Float = 0f,
    val leftEyeOpenProbability: Float? = null,
    val rightEyeOpenProbability: Float? = null,
)

interface FaceDetector : AutoCloseable {
    fun process(image: InputImage): Task<List<Face>>
    override fun close()
}

object FaceDetection {
    /**
     * The options are never read here, while ML Kit builds its detector from them.
     */
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = object : FaceDetector {
        override fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(emptyList())
        override fun close() = Unit
    }
}

class FaceDetectorOptions private constructor(builder: Builder) {
    val landmarkMode = builder.landmarkMode
    val contourMode = builder.contourMode
    val classificationMode = builder.classificationMode
    val performanceMode = builder.performanceMode
    val minFaceSize = builder.minFaceSize

    class Builder {
        internal var landmarkMode = 1
        internal var contourMode = 1
        internal var classificationMode = 1
        internal var performanceMode = PERFORMANCE_MODE_FAST
        internal var minFaceSize = 0.1f

        fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
        fun setContourMode(mode: Int) = apply { contourMode = mode }
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
        fun build() = FaceDetectorOptions(this)
    }

    companion object {
        const val LANDMARK_MODE_ALL = 2
        const val CONTOUR_MODE_ALL = 2
        const val CLASSIFICATION_MODE_ALL = 2
        const val PERFORMANCE_MODE_FAST = 1
    }
}
