/*
 * Frame analyzer contract: analyze takes each camera frame, and stop ends analysis.
 */
package app.camera

import androidx.camera.core.ImageProxy

interface ImageListener {
    fun analyze(image: ImageProxy)
    fun stop()
}
