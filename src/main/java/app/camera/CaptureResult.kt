/*
 * Outcome of a capture: either a bitmap or EmptyResult without one.
 */
package app.camera

import android.graphics.Bitmap

sealed class CaptureResult {
    class SuccessResult(val bitmap: Bitmap) : CaptureResult()
    object EmptyResult : CaptureResult()
}
