package app.camera

import mrz.parse.MrzRecord

/**
 * Contract for driving a capture session: start and stop it, register a record callback, and write
 * output to a directory.
 */
interface CaptureController {
    fun stop()
    fun start()
    fun onMrzRecord(mrz: MrzRecord)
    fun writeFile(dir: String, mode: Int)
}
