/*
 * On each timer tick, cancels the view's previous coroutine job and launches a new one on the main
 * thread, which Android requires for view updates. Each tick either raises the attempt count and
 * shows a hold-steady prompt, or, once the count equals 2, resets the timer, clears the prompt and
 * stops the camera listener.
 */
package app.overlay

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.TimerTask
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.view.FaceGraphicView

internal class FaceCheckTask(private val view: FaceGraphicView) : TimerTask() {

    override fun run() {
        try {
            if (view.job?.isActive == true) view.job?.cancel()
        } catch (e: Throwable) {
            view.showStatus()
        }

        view.job = CoroutineScope(Dispatchers.Main).launch {
            try {
                if (view.attemptCount == 2) {
                    view.resetTimer()
                    view.showStatus("", true)
                    view.cameraListener?.stop()
                } else {
                    view.attemptCount++
                    view.showStatus(view.context.getString(R.string.myid_msg_face_hold_steady), true)
                }
            } catch (e: Throwable) {
                view.showStatus()
            }
        }
    }
}
