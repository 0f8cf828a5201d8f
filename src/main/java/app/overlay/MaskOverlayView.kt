/*
 * Covers its area with an opaque white mask and clears a transparent hole shaped like the camera
 * guide. The hole is an ellipse or a circle with the same 8 dp insets as the face outline, so
 * content behind this view shows only through it.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.widget.FrameLayout
import app.ui.ColorPalette
import app.ui2.dpToPx
import sdk.settings.SdkState
import uz.myid.android.sdk.capture.MyIdCameraShape

class MaskOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clearMode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    override fun dispatchDraw(canvas: Canvas) {
        // The offscreen layer keeps the CLEAR drawing confined to this view's pixels; without it,
        // the hole would be cleared in the window buffer underneath.
        val saveCount = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.dispatchDraw(canvas)
        maskPaint.isAntiAlias = true
        maskPaint.color = ColorPalette.WHITE
        maskPaint.alpha = 255
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)

        // Punch a transparent hole in the mask with the camera shape
        maskPaint.style = Paint.Style.FILL
        maskPaint.xfermode = clearMode

        if (SdkState.cameraShapeValue == MyIdCameraShape.ELLIPSE) {
            setShapeEllipse(canvas)
        } else {
            setShapeCircle(canvas)
        }

        canvas.restoreToCount(saveCount)
        // maskPaint is reused every frame, so the xfermode is reset here; otherwise the next white
        // fill would clear the whole layer.
        maskPaint.xfermode = null
    }

    private fun setShapeEllipse(canvas: Canvas) {
        canvas.drawOval(
            getStrokeWidth(),
            2 * getStrokeWidth(),
            width.toFloat() - getStrokeWidth(),
            height.toFloat() - 2 * getStrokeWidth(),
            maskPaint
        )
    }

    private fun setShapeCircle(canvas: Canvas) {
        canvas.drawCircle(
            (width / 2).toFloat(),
            (height / 2).toFloat(),
            getRadius(),
            maskPaint
        )
    }

    private fun getRadius() = (width / 2) - getStrokeWidth()

    private fun getStrokeWidth() = context.dpToPx(8).toFloat()

}
