/*
 * Draws the face guide outline, an ellipse or a circle chosen by SdkState.cameraShapeValue. It
 * also judges whether a detected face box fits that shape and sits at a suitable distance.
 * checkFaceBox recomputes the outline bounds with the same 8 dp inset that onDraw uses, so the two
 * must change together. setFaceIsSuccess switches the outline between green and red and redraws
 * only when that state flips.
 */
package app.overlay

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.ui.ColorPalette
import app.ui2.dpToPx
import sdk.settings.SdkState
import uz.myid.android.sdk.capture.MyIdCameraShape

class FaceFrameView @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : View(context, attrs, defStyleAttr) {

    private var fillColor = ColorPalette.ERROR_RED
    /**
     * Holds the negation of the last applied success value. It starts true to match the red
     * starting colour and becomes false after a success.
     */
    private var faceSuccess = true


    override fun onDraw(canvas: Canvas?) {

        if (canvas != null) {
            val circlePaint = Paint()
            circlePaint.color = fillColor
            circlePaint.alpha = 255
            circlePaint.strokeWidth = 8f
            circlePaint.style = Paint.Style.STROKE
            if (SdkState.cameraShapeValue == MyIdCameraShape.ELLIPSE) {
                canvas.drawOval(
                    getStrokeWidth(),
                    2 * getStrokeWidth(),
                    canvas.width.toFloat() - getStrokeWidth(),
                    canvas.height.toFloat() - 2 * getStrokeWidth(),
                    circlePaint
                )

            } else {
                canvas.drawCircle(
                    (canvas.width / 2).toFloat(),
                    (canvas.height / 2).toFloat(),
                    getRadius(),
                    circlePaint
                )
            }
        }

        super.onDraw(canvas)
    }


    fun checkFaceBox(faceBox: RectF, timerAttempts: Int, listener: (success: Boolean, tooFar: Boolean, tooNear: Boolean) -> Unit) {
        val top = faceBox.top
        val right = faceBox.right
        val bottom = faceBox.bottom
        val left = faceBox.left

        val strokeWidth = getStrokeWidth()
        val t: Float
        val b: Float
        val r: Float

        if (SdkState.cameraShapeValue == MyIdCameraShape.ELLIPSE) {
            t = 2 * strokeWidth
            b = height.toFloat() - 2 * strokeWidth
            r = width.toFloat() - strokeWidth
        } else {
            // The Int division of height happens before the Float radius is subtracted. For
            // example, width 1000, height 1200 and a 24 px stroke give radius 476, t = 124 and b =
            // 1076.
            t = height / 2 - getRadius()
            b = height / 2 + getRadius()
            r = width.toFloat() - strokeWidth

        }
        // The frame bounds are only enforced in portrait orientation
        val isInFrame = !(context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT && ((top < t) || (bottom > b ) || (left < strokeWidth) || (right > r)))

        // Distance is judged by face height relative to view height. A 696 px face in a 1200 px
        // view gives 0.58, which is not too far on attempts 1 and 2 (limit 0.55) but is too far
        // otherwise (limit 0.60).
        val faceBoxHeightPercentage = faceBox.height() / this.height.toFloat()
        // The first attempts use slightly looser distance thresholds
        val tooFarThreshold = if (timerAttempts > 0 && timerAttempts <= 2) 0.55f else 0.60f

        val tooCloseThreshold = if (timerAttempts > 0 && timerAttempts <= 2) 1.05f else 1.0f

        val tooFar = faceBoxHeightPercentage <= tooFarThreshold
        val tooClose = faceBoxHeightPercentage >= tooCloseThreshold
        listener.invoke(isInFrame, tooFar, tooClose)

    }

    private fun getRadius() = (width / 2) - getStrokeWidth()

    private fun getStrokeWidth() = context.dpToPx(8).toFloat()

    fun setFaceIsSuccess(success: Boolean) {
        // Returns early when the requested state is already shown, so repeated calls with the same
        // value cause no redraw.
        if ((faceSuccess && !success) || (!faceSuccess && success)) {
            return
        }
        faceSuccess = !success
        this.fillColor = if (success) ColorPalette.GREEN else ColorPalette.ERROR_RED
        postInvalidate()
    }

}
