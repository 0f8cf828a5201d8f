/*
 * Stacks a mask overlay under an oval frame and turns face detections into guidance messages for a
 * CaptureController. Each detection, throttled to one per 800 ms, is checked against the oval box
 * by the frame view. Then distance, absence, head angle and closed eyes each yield a message, and
 * each of these also cancels the timer and zeroes attemptCount. When every check passes, a Timer
 * starts running a FaceCheckTask built with this view. setCameraListener must be called before any
 * message reaches the controller.
 */
package uz.myid.android.sdk.capture.view

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import app.camera.CaptureController
import app.core.LayoutParamsFactory
import app.overlay.FaceCheckTask
import app.overlay.FaceFrameView
import app.overlay.MaskOverlayView
import com.google.mlkit.vision.face.Face
import kotlinx.coroutines.Job
import java.util.Timer
import uz.myid.android.sdk.R

class FaceGraphicView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @JvmField
    var job: Job? = null
    @JvmField
    var lastFaceCheckTime: Long = 0
    @JvmField
    var timer: Timer? = null
    @JvmField
    var attemptCount = 0
    /**
     * Created on first access, which happens in init when it is added, so it exists before any
     * detection arrives.
     */
    private val ovalView: FaceFrameView by lazy {
        FaceFrameView(context, null, 0).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        }
    }

    @JvmField
    var cameraListener: CaptureController? = null
    companion object {
        @JvmField
        var instanceCount = 0
    }

    @JvmField
    var timerStarted = false

    init {
        val maskView =
            MaskOverlayView(context).apply {
                layoutParams =
                    LayoutParamsFactory.createFrameLayoutParams(
                        context,
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT
                    )
            }

        // The mask is added before the oval, so the oval draws on top of it.
        removeAllViews()
        addView(maskView)
        addView(ovalView)
    }

    fun onFaceDetected(face: Face, detectionBox: RectF) {
        // Checks are throttled to at most one every 800 ms
        val now = System.currentTimeMillis()
        // lastFaceCheckTime starts at 0, so the first call passes. Example: last check at 1000 ms
        // and a call at 1500 ms gives 500 < 800, which is dropped, while a call at 1800 ms
        // proceeds.
        if (now - lastFaceCheckTime < 800) return
        lastFaceCheckTime = now
        this.ovalView.checkFaceBox(detectionBox, attemptCount) { detected, closer, farther ->
            val headFrontal = isHeadFrontal(face)
            val leftEye = isLeftEyeOpen(face)
            val rightEye = isRightEyeOpen(face)
            // Branch order sets priority. A face that is too close with closed eyes reports
            // zoom-out. Every failing branch passes isReady false, which stops the timer.
            when {
                closer -> {
                    showStatus(
                        context.getString(R.string.myid_msg_face_zoom_out),
                        false
                    )
                }

                farther -> {
                    showStatus(
                        context.getString(R.string.myid_msg_face_zoom_in),
                        false
                    )
                }

                !detected -> showStatus()
                !headFrontal -> {
                    showStatus(context.getString(R.string.myid_msg_face_head_rotation), false)
                }

                !leftEye || !rightEye -> {
                    showStatus(context.getString(R.string.myid_msg_face_eyes_open), false)
                }

                else -> {
                    // The flag stops repeated successful checks from starting extra timers. The
                    // task runs immediately (delay 0) and then every 1000 ms.
                    if (!timerStarted) {
                        timerStarted = true
                        timer = Timer()
                        val timerTask = FaceCheckTask(this)
                        timer?.scheduleAtFixedRate(timerTask, 0, 1000)
                    }
                }
            }
        }
    }

    private fun isRightEyeOpen(face: Face): Boolean {
        // A null probability counts as 0, so the eye is treated as closed. The threshold 0.5 is
        // inclusive.
        val rightEyeOpenProb = face.rightEyeOpenProbability ?: 0.0f
        return rightEyeOpenProb >= 0.5f
    }

    private fun isLeftEyeOpen(face: Face): Boolean {
        val leftEyeOpenProb = face.leftEyeOpenProbability ?: 0.0f
        return leftEyeOpenProb >= 0.5f
    }

    private fun isHeadFrontal(face: Face): Boolean {
        val eulerX = face.headEulerAngleX
        val eulerY = face.headEulerAngleY
        val eulerZ = face.headEulerAngleZ

        // All three angles must lie within ±12 inclusive. For example, a Y angle of 12.0 passes
        // and 12.1 fails.
        return eulerX in -12f..12f &&
                eulerY in -12f..12f &&
                eulerZ in -12f..12f
    }

    /**
     * Sends the default oval prompt, which also clears the timer, then starts the controller.
     */
    fun reset() {
        showStatus()
        cameraListener?.start()
    }

    fun setCameraListener(listener: CaptureController) {
        cameraListener = listener
        reset()
    }

    /**
     * When isReady is false the timer is reset first, so the message carries attemptCount 0. A
     * null status falls back to the in-oval prompt.
     */
    fun showStatus(status: String? = null, isReady: Boolean = false) {
        if (!isReady) {
            resetTimer()
        }
        cameraListener?.showMessage(
            status ?: context.getString(R.string.myid_msg_face_in_oval),
            attemptCount
        )
        this.ovalView.setFaceIsSuccess(isReady)
    }

    fun resetTimer() {
        // The catch still clears both counters if cancel or purge throws. The Timer reference is
        // kept, and the next successful check replaces it.
        try {
            timer?.cancel()
            timer?.purge()
            attemptCount = 0
            timerStarted = false
        } catch (e: Throwable) {
            attemptCount = 0
            timerStarted = false
        }
    }
}
