package app.camera

import mrz.parse.MrzRecord

/**
 * Contract for driving a capture session: start and stop it, take a scanned record, and show a
 * guidance message with the hold-steady count.
 */
interface CaptureController {
    fun stop()
    fun start()
    fun onMrzRecord(mrz: MrzRecord)
    fun showMessage(message: String, delay: Int)
}
